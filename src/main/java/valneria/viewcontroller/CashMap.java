package valneria.viewcontroller;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.lib.valneria.AppUtils;
import com.lib.cwmoneyex.R;

import valneria.common.AnalyticsTracker;
import valneria.lib.GeocodeHelper;

/**
 * 地圖：顯示記錄的位置，或讓記帳畫面確認一個位置。
 * No map tiles are available, so the point is shown as coordinates with its address. The point
 * comes from the double extras Bundle_GPS_Lat/Bundle_GPS_Lon, else from the last known location.
 * Only when InView or OutView started it can the user confirm a point, which goes back in the same
 * two extras with RESULT_OK. RecView and RecordAdapter only view it: they read RESULT_OK for 1001
 * as an edit result, so viewing always ends with RESULT_CANCELED.
 */
public class CashMap extends Activity {

    private EditText latEdit;
    private EditText lonEdit;
    private TextView addressText;
    private Button btnOk;
    private Button btnBack;
    private boolean pickMode = false;

    private View.OnClickListener buttonListener = new View.OnClickListener() {
        public void onClick(View v) {
            AppUtils.vibrate(CashMap.this);
            if (v == btnOk && pickMode) {
                double lat;
                double lon;
                try {
                    lat = Double.parseDouble(latEdit.getText().toString().trim());
                    lon = Double.parseDouble(lonEdit.getText().toString().trim());
                } catch (NumberFormatException e) {
                    AppUtils.showToast(CashMap.this, getString(R.string.cashmap_hint_invalid), false);
                    return;
                }
                Intent intent = getIntent();
                intent.putExtra("Bundle_GPS_Lat", lat);
                intent.putExtra("Bundle_GPS_Lon", lon);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    };

    /** The last fix of the GPS provider, else of the network one; null without either fix or without the permission. */
    private Location lastKnownLocation() {
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc == null) {
                loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            return loc;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AnalyticsTracker.trackScreen(CashMap.this, "/CashMap");
        AppUtils.setLanguage(this, AppUtils.language);
        setContentView(R.layout.cashmap);

        // Picking is allowed only for the entry screens; the extras alone cannot tell the callers
        // apart, since RecView and RecordAdapter pass the same two doubles.
        ComponentName caller = getCallingActivity();
        pickMode = caller != null && (caller.getClassName().equals(InView.class.getName())
                || caller.getClassName().equals(OutView.class.getName()));

        latEdit = (EditText) findViewById(R.id.cashmapLat);
        lonEdit = (EditText) findViewById(R.id.cashmapLon);
        addressText = (TextView) findViewById(R.id.cashmapAddress);
        btnOk = (Button) findViewById(R.id.cashmapOk);
        btnBack = (Button) findViewById(R.id.cashmapBack);
        btnOk.setOnClickListener(buttonListener);
        btnBack.setOnClickListener(buttonListener);
        btnOk.setVisibility(pickMode ? View.VISIBLE : View.GONE);
        latEdit.setEnabled(pickMode);
        lonEdit.setEnabled(pickMode);

        Intent intent = getIntent();
        boolean hasPoint = intent.hasExtra("Bundle_GPS_Lat") && intent.hasExtra("Bundle_GPS_Lon");
        double lat = intent.getDoubleExtra("Bundle_GPS_Lat", 0);
        double lon = intent.getDoubleExtra("Bundle_GPS_Lon", 0);
        if (!hasPoint) {
            Location loc = lastKnownLocation();
            if (loc != null) {
                hasPoint = true;
                lat = loc.getLatitude();
                lon = loc.getLongitude();
            }
        }
        if (hasPoint) {
            latEdit.setText(Double.toString(lat));
            lonEdit.setText(Double.toString(lon));
            addressText.setText(getString(R.string.cashmap_address_wait));
            GeocodeHelper.reverseGeocode(new LatLng(lat, lon), new GeocodeHelper.GeocodeCallback() {
                @Override
                public void onResult(boolean success, String address) {
                    if (success && address != null && !address.equals("")) {
                        addressText.setText(address);
                    } else {
                        addressText.setText(getString(R.string.cashmap_no_address));
                    }
                }
            });
        } else {
            addressText.setText(getString(R.string.cashmap_no_location));
        }
    }
}
