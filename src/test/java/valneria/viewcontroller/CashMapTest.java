package valneria.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.lib.cwmoneyex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CashMapTest {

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
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void theEntryScreenGetsTheConfirmedPointAsDoubles() {
        CashMap a = start(OutView.class);
        ((EditText) a.findViewById(R.id.cashmapLat)).setText("25.04");
        a.findViewById(R.id.cashmapOk).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(25.04, result.getExtras().getDouble("Bundle_GPS_Lat"), 1e-9);
        assertEquals(121.56, result.getExtras().getDouble("Bundle_GPS_Lon"), 1e-9);
    }
}
