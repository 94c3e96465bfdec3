package valneria.common;

import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import valneria.common.update.UpdateChecker;

/** Takes out of the preference screen the entries that do not apply to this edition. */
public class PreferenceFilter {

    /** The EX edition has no use for "get the EX edition" (keyGoEX). */
    public static void removeUnusedPreferences(PreferenceActivity activity) {
        if (UpdateChecker.isExEdition(activity)) {
            removePreference(activity.getPreferenceScreen(), "keyGoEX");
        }
    }

    private static boolean removePreference(PreferenceGroup group, String key) {
        if (group == null) {
            return false;
        }
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (key.equals(preference.getKey())) {
                return group.removePreference(preference);
            }
            if (preference instanceof PreferenceGroup && removePreference((PreferenceGroup) preference, key)) {
                return true;
            }
        }
        return false;
    }
}
