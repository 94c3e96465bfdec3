/*
 * Runs HamiVerifier.verify on a context whose package name is overridden to the cht edition, with
 * Servers started, and then waits for an alert dialog. The server's refusal must appear as the
 * CHT_ERR_012 string in both verifier.message and the dialog. No verify time is stored, and
 * keyHamiLostCount rises to 1.
 */
package valneria.common.update;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;

import com.lib.cwmoneyex.R;
import com.lib.valneria.Until;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInRunner;
import valneria.lib.Prefs;

@RunWith(StandInRunner.class)
public class HamiVerifierTest {

    @Test
    public void theHamiPassServerRefusesTheChtEditionAndTheLostCheckIsCounted() throws Exception {
        standin.Servers.start();
        // The HamiPass edition: the same app under the package com.lib.cwmoneyex.cht.
        Context cht = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.lib.cwmoneyex.cht";
            }
        };
        HamiVerifier verifier = new HamiVerifier();
        verifier.verify(cht);
        Until.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(cht.getString(R.string.CHT_ERR_012), verifier.message);
        assertEquals(verifier.message, shadowOf(dialog).getMessage().toString());
        assertEquals("", Prefs.getString(cht, "keyHamiVerifyTime", ""));
        assertEquals(1, Prefs.getInt(cht, "keyHamiLostCount", 0));
    }
}
