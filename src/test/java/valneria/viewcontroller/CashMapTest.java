/*
 * Checks that CashMap, when opened from the record list, hides its OK button, and that pressing
 * the button anyway leaves the result canceled. start builds the activity with fixed coordinates
 * and a chosen calling activity.
 */
package valneria.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.lib.cwmoneyex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CashMapTest {

    /**
     * The calling activity is set on the shadow before setup, so it is already in place while
     * onCreate runs.
     */
    private CashMap start(Class<?> caller) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CashMap.class);
        // A zero latitude keeps GeocodeHelper off the network.
        intent.putExtra("Bundle_GPS_Lat", 0.0);
        intent.putExtra("Bundle_GPS_Lon", 121.56);
        ActivityController<CashMap> controller = Robolectric.buildActivity(CashMap.class, intent);
        shadowOf(controller.get()).setCallingActivity(
                new ComponentName(RuntimeEnvironment.getApplication(), caller));
        return controller.setup().get();
    }

    @Test
    public void viewingFromTheRecordListNeverReturnsOk() {
        CashMap a = start(RecView.class);
        assertEquals(View.GONE, a.findViewById(R.id.cashmapOk).getVisibility());
        a.findViewById(R.id.cashmapOk).performClick();
        // RESULT_CANCELED is also the default, so this shows that the click set no OK result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
