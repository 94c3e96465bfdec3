/*
 * Checks that the SDK's forwarding activity refuses to go on when the licence manager app is not
 * installed. The nested launcher names MainMenu as the screen to forward to. The test builds it
 * under Robolectric with activity resolution turned on. It compares the latest dialog's title,
 * message and two buttons with strings from the "ui" resource bundle. It then drains the started
 * intents to confirm that none targets MainMenu.
 */
package net.renvifen.hamiapps.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.lib.valneria.MainMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ResourceBundle;

@RunWith(RobolectricTestRunner.class)
public class ForwardActivityTest {

    /** An edition's launcher: the SDK's activity, handing it the app's main screen. */
    public static class Launcher extends ForwardActivity {
        @Override
        public Class getMainActivityClass() {
            // The class returned here is the one the final loop checks for among the started
            // intents.
            return MainMenu.class;
        }
    }

    @Test
    public void withoutTheLicenceManagerTheLauncherRefusesAndMainMenuIsNotStarted() {
        // As on a device: an activity that no installed app has can't be started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        ResourceBundle ui = ResourceBundle.getBundle("ui");
        assertEquals(ui.getString("AM_NOT_FOUND_ALERT_TITLE"), shadowOf(dialog).getTitle().toString());
        assertEquals(ui.getString("AM_NOT_FOUND_ALERT_MESSAGE"), shadowOf(dialog).getMessage().toString());
        assertEquals(ui.getString("CONTINUE"), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(ui.getString("EXIT"), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // Reads started intents until getNextStartedActivity returns null, so every queued intent
        // is checked; an empty queue passes without any assertion.
        for (Intent started; (started = shadowOf(launcher).getNextStartedActivity()) != null; ) {
            assertNotEquals(MainMenu.class.getName(), started.getComponent().getClassName());
        }
    }
}
