/*
 * Records an expense: the screen loads kinds, sub-kinds, accounts and items from SQLite into
 * parallel lists behind icon spinners, lets the user add to each, and gathers amount, date,
 * remark, invoice (by QR scan), photo and location. onCreate loads the lists, fills the fields
 * from a stored row in edit mode and starts location updates. Listeners and onActivityResult feed
 * camera, album, crop, voice, map and QR results into the fields. Saving runs save, then
 * validateInputs, then saveRecord, which adjusts account balances, writes the row and returns the
 * values in the launching intent.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.maps.GeoPoint;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.lib.valneria.AppUtils;
import com.lib.valneria.widget2;
import com.lib.cwmoneyex.R;

import valneria.common.AnalyticsTracker;
import valneria.backup.DbHelper;
import valneria.einv.Invoice;
import valneria.lib.DateUtils;
import valneria.lib.DialogHelper;
import valneria.lib.GeocodeHelper;
import valneria.lib.PhotoHelper;
import valneria.lib.Prefs;
import valneria.lib.ThemeHelper;
import valneria.summary.IconSpinnerAdapter;
import valneria.view.AmountDialog;
import valneria.view.CWSpinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 支出記帳畫面
 */
public class OutView extends Activity {

    /**
     * These, lastPoint aside, are static, so they are shared by every instance of this screen and
     * stay set while the process lives; lastPoint is this screen's own latest fix.
     */
    private static GeoPoint firstPoint;
    /**
     * saveRecord falls back to lastPoint for the GPS extra only when latLng is null and GPS is on.
     * It is first set from the last known location in onCreate, then by each update in
     * locationListener.
     */
    private GeoPoint lastPoint;
    /**
     * photoPath holds the camera output path, or the album file's path, that cropImage reads.
     * catchPath holds the _catch.jpg target that cropImage writes and that request code 5 loads
     * into photoFile.
     */
    private static String photoPath = "";
    private static String catchPath = "";

    private LinearLayout btnMap;
    private TextView caption;
    private IconSpinnerAdapter kindAdapter;
    private IconSpinnerAdapter subKindAdapter;
    private IconSpinnerAdapter accountAdapter;
    private IconSpinnerAdapter itemAdapter;
    private ArrayAdapter<String> cardTypeAdapter;
    private CWSpinner kindSpinner;
    private CWSpinner subKindSpinner;
    private CWSpinner accountSpinner;
    private CWSpinner itemSpinner;
    private Button btnSave;
    private Button btnSaveNew;
    private Button btnCancel;
    /**
     * Extras of the launching intent, read in onCreate to set mode, modeId, exDate, exMoney and
     * keyQuick.
     */
    Bundle extras;
    /**
     * A non-null mode means edit mode. onCreate then loads the rec_table row whose _id equals
     * modeId, and saveRecord calls updateRecord instead of addRecord after first returning the
     * original amount to the original account.
     */
    private String mode;
    private String modeId;
    /**
     * When non-empty, exDate and exMoney overwrite the date and amount fields at the end of
     * onCreate, after any edit-mode record has been loaded, so they take precedence over the
     * stored values.
     */
    private String exDate = "";
    private String exMoney = "";
    private TextView txtLocation;

    /**
     * latLng is the point that saveRecord writes as "lat , lon". It is set from the last known
     * location, from each live update, from a stored record's GPS text or from a map pick, and it
     * is passed to CashMap as the starting point.
     */
    private LatLng latLng;
    /** True once latLng holds a point picked on the map; fixes then leave it. */
    private boolean pointChosen = false;
    Intent returnIntent;// 回傳結果用的 intent（取自 getIntent()）
    /**
     * Each cursor field is reassigned to a fresh query and closed right after its rows are copied
     * into the lists, so no cursor stays open between callbacks.
     */
    public Cursor kindCursor;
    public Cursor subKindCursor;
    public Cursor accountCursor;
    public Cursor itemCursor;
    /**
     * One DbHelper serves the whole screen: code calls getDatabase for raw queries and close
     * afterwards, and finalize closes it once more.
     */
    public DbHelper dbHelper;
    public ImageView photoView;
    private ImageView kindIcon;

    /**
     * year, month and day start at today and follow the date picker. month is 0-based as in
     * Calendar, so the displayed text adds 1. hour and minute are set once in onCreate and only
     * seed the time picker.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private EditText dateEdit;
    private EditText moneyEdit;
    private EditText remarkEdit;
    private EditText invoiceEdit;
    private ScrollView scrollView;
    private Button btnPhoto;
    private Button btnInvoice;
    private LinearLayout btnVoice;

    /**
     * Icon code for a kind being added. The new-kind dialog resets it to "k99", each icon in the
     * picker sets its own code, and addKind receives it on OK.
     */
    private String kindCode = "";
    /**
     * The _id string of the edited row, empty for a new record. It travels as the "_ID" extra and
     * is the id that updateRecord receives.
     */
    private String recordId = "";
    /**
     * Raw JSON of the online invoice query (empty when the reply has no data), or the stored value
     * in edit mode. Both addRecord and updateRecord write it with the record.
     */
    private String invoiceJson = "";
    /**
     * originalMoney and originalAccount hold the amount and account id of the record as loaded in
     * edit mode. saveRecord adds that amount back to that account before charging the new one.
     */
    private float originalMoney = 0;
    private int originalAccount = 0;

    /**
     * Holds the recognizer's candidate phrases so the choice dialog's click handler can map the
     * chosen row back to its text.
     */
    private List<String> voiceResults = new ArrayList<String>();
    /**
     * The name and id lists share one layout: index 0 is a placeholder (the "new ..." label, id
     * -1) and real rows follow, so spinner position p reads list index p + 1. kindIcons,
     * accountIcons and accountCurrencies have no placeholder, so they are read at p directly.
     * Example: kindIds = [-1, 4, 7] backs a two-entry spinner, and position 1 means kind id 7.
     */
    private List<String> kindNames = new ArrayList<String>();
    private List<String> kindIcons = new ArrayList<String>();
    private List<Integer> kindIds = new ArrayList<Integer>();
    private List<String> subKindNames = new ArrayList<String>();
    private List<Integer> subKindIds = new ArrayList<Integer>();
    private List<String> accountNames = new ArrayList<String>();
    private List<String> accountIcons = new ArrayList<String>();
    private List<Integer> accountIds = new ArrayList<Integer>();
    /**
     * Balances parallel to accountIds, placeholder included; saveRecord reads them to compute new
     * balances.
     */
    private List<Float> accountMoneys = new ArrayList<Float>();
    private List<String> accountCurrencies = new ArrayList<String>();
    private List<String> itemNames = new ArrayList<String>();
    private List<Integer> itemIds = new ArrayList<Integer>();
    /**
     * The photo path stored with the record. Album, camera and crop results set it, and the
     * long-press menu clears it. An empty value makes the view-photo option show an error.
     */
    private String photoFile = "";
    /**
     * The "GPS" or "NET" label that initLocation picks, depending on which provider gave the last
     * known location. It is shown in the title beside the coordinates.
     */
    private String providerName = "";
    /**
     * The provider that location updates are requested from; null when neither GPS nor network is
     * enabled.
     */
    private String bestProvider = "";
    /**
     * GPS text of the record in edit mode, in the "lat , lon" form saveRecord writes. When it is
     * non-empty, onCreate shows it instead of starting live location.
     */
    private String gpsText = "";
    /**
     * Latest reverse-geocoded address, or the stored one in edit mode; it is saved with the
     * record. A failed lookup leaves the previous value in place.
     */
    private String address = "";
    /**
     * invoiceNumber and invoiceRandom travel together as "number,random" in the "Invoice" extra,
     * and onCreate splits a stored value on the comma to restore both.
     */
    private String invoiceNumber = "";
    private String invoiceRandom = "";
    /**
     * Blocks the automatic sub-kind popup for the selection event caused by onCreate's
     * setSelection(0). The kind listener clears it after its first event.
     */
    private boolean firstKindSelect = true;
    /**
     * Stays true only when the screen starts without extras; onDestroy then starts the widget
     * update service.
     */
    private boolean startWidgetOnExit = true;

    /**
     * Position -1 opens a dialog to add a kind, with an icon chosen via kindIconClickListener; any
     * other position rebuilds the sub-kind list for that kind. After an add, the kind lists and
     * adapter are rebuilt from kind_table and the spinner jumps to j - 1, where j counts the rows
     * read; with 6 rows that is position 5, the last entry.
     */
    private AdapterView.OnItemSelectedListener kindSelectListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (pos == -1) {
                AppUtils.vibrate(OutView.this);
                final LayoutInflater factory2 = LayoutInflater.from(OutView.this);
                final View view2 = factory2.inflate(R.layout.kindinput, null);
                final EditText kindInput = (EditText) view2.findViewById(R.id.input_kind);
                final TextView view3 = (TextView) view2.findViewById(R.id.inputtitle_kind);
                view3.setText(getResources().getString(R.string.out_new_kind));
                view3.setVisibility(View.GONE);
                kindIcon = (ImageView) view2.findViewById(R.id.preIcon_kind);
                kindIcon.setOnClickListener(kindIconClickListener);
                // The preview and kindCode start at "k99", so a kind saved without touching the
                // picker still gets an icon code.
                kindIcon.setImageResource(R.drawable.k99);
                kindCode = "k99";
                new AlertDialog.Builder(OutView.this)
                        .setTitle(getString(R.string.out_new_kind))
                        .setView(view2).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (Prefs.isEmpty(kindInput.getText().toString())) {
                                    DialogHelper.showMessage(OutView.this, getString(R.string.alert_title), getString(R.string.msg_addnull));
                                    // An empty name is refused with a message and nothing is
                                    // written; restoreSelection is called on the spinner, just as
                                    // on Cancel.
                                    kindSpinner.restoreSelection();
                                } else {
                                    Integer j = 0;
                                    dbHelper.addKind(kindInput.getText().toString(), kindCode);
                                    // The row order from queryTable decides which kind lands at
                                    // position j - 1; onCreate, by contrast, sorts its own SQL by
                                    // sort descending, then _id.
                                    kindCursor = dbHelper.queryTable("kind_table");
                                    kindIcons.clear();
                                    kindNames.clear();
                                    kindIds.clear();
                                    // The placeholder goes back at index 0 before the rows, which
                                    // keeps the p + 1 mapping used by validateInputs, save and
                                    // saveRecord.
                                    kindNames.add(getResources().getString(
                                            R.string.out_new_kind));
                                    kindIds.add(-1);
                                    if (kindCursor.moveToFirst()) {
                                        do {
                                            kindIcons.add(kindCursor.getString(4));
                                            kindNames.add(kindCursor.getString(1));
                                            kindIds.add(kindCursor.getInt(0));
                                            j++;
                                        } while (kindCursor.moveToNext());
                                    }
                                    kindCursor.close();

                                    List<String> names = new ArrayList<String>();
                                    List<Integer> icons = new ArrayList<Integer>();

                                    // Icons come from kindIcons, which has no placeholder, while
                                    // names skip index 0, so the two adapter lists line up row for
                                    // row.
                                    for (String name : kindIcons) {
                                        icons.add(AppUtils.findExpenseDrawableId(OutView.this, name));
                                    }

                                    for (int i = 1; i < kindNames.size(); i++) {
                                        names.add(kindNames.get(i));
                                    }
                                    kindAdapter = new IconSpinnerAdapter(OutView.this, names, icons);
                                    kindSpinner.setAdapter(kindAdapter);
                                    kindSpinner.setSelection(j - 1);
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                kindSpinner.restoreSelection();
                            }
                        }).show();
            } else {
                // A real kind was chosen. loadSubKinds repeats this reset and does the full
                // rebuild for that position.
                subKindNames.clear();
                subKindIds.clear();
                subKindNames.add(getResources().getString(R.string.out_new_skind));
                subKindIds.add(-1);
                int pos1 = kindSpinner.getSelectedItemPosition();
                loadSubKinds(pos1);
                pos1++;
                // The sub-kind spinner opens by itself only when all of these hold: the autoPopup
                // setting is on, a kind is selected, the adapter has at least three sub-kinds, and
                // this is not the first selection event.
                if (AppUtils.autoPopup && pos1 >= 1 && subKindAdapter.getCount() >= 3 && !firstKindSelect) {
                    subKindSpinner.performClick();
                }
                firstKindSelect = false;
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Position -1 adds a sub-kind, but only while a kind is selected, because the new row is
     * stored under the kind id at kind position + 1. After the insert, loadSubKinds rebuilds the
     * list and the last spinner entry is selected.
     */
    private AdapterView.OnItemSelectedListener subKindSelectListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (pos == -1) {
                if (kindSpinner.getSelectedItemPosition() >= 0) {
                    if (AppUtils.vibrateEnabled) {
                        Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        vibe.vibrate(AppUtils.vibrateDuration);
                    }
                    final LayoutInflater factory2 = LayoutInflater.from(OutView.this);
                    final View view2 = factory2.inflate(R.layout.datainput, null);
                    final EditText subKindInput = (EditText) view2.findViewById(R.id.input);
                    new AlertDialog.Builder(OutView.this).setTitle(
                            getString(R.string.out_new_skind)).setView(view2).setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (Prefs.isEmpty(subKindInput.getText().toString())) {
                                        DialogHelper.showMessage(OutView.this, getString(R.string.alert_title), getString(R.string.msg_addnull));
                                        subKindSpinner.restoreSelection();
                                    } else {
                                        dbHelper.addSubKind(
                                                kindIds.get(kindSpinner.getSelectedItemPosition() + 1),
                                                subKindInput.getText().toString());
                                        loadSubKinds(kindSpinner.getSelectedItemPosition());
                                        // getCount() - 1 is the last entry of the rebuilt list,
                                        // whose order comes from "sort desc, _id" in loadSubKinds.
                                        subKindSpinner.setSelection(subKindSpinner.getCount() - 1);
                                    }
                                }
                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    subKindSpinner.restoreSelection();
                                }
                            }).show();
                }
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Converts degrees to the integer micro-degree form that GeoPoint takes, and returns null for
     * a null location. Example: latitude 25.0330 × 1E6 = 25033000; the int cast drops any fraction
     * beyond six decimals. Readers divide by 1000000.0 to get degrees back.
     */
    private GeoPoint toGeoPoint(Location location) {
        GeoPoint gp = null;
        if (location == null) {
            return null;
        }
        try {
            double geoLatitude = location.getLatitude() * 1E6;
            double geoLongitude = location.getLongitude() * 1E6;
            gp = new GeoPoint((int) geoLatitude, (int) geoLongitude);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gp;
    }

    private LocationManager locationManager;
    /**
     * Registered in onCreate through requestLocationUpdates with a 2000 ms minimum interval and a
     * 10 m minimum distance. It is removed on Cancel, on Save with GPS on, on Back and in
     * onDestroy.
     */
    public final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // Each fix updates lastPoint and the title with provider and coordinates.
            lastPoint = toGeoPoint(location);
            double lat = lastPoint.getLatitudeE6() / 1000000.0;
            double lon = lastPoint.getLongitudeE6() / 1000000.0;
            setTitle(getResources().getString(R.string.out_caption) + " (" + providerName + ":" + Double.toString(lat) + " , " + Double.toString(lon) + ")");
            // Each fix sets latLng and is geocoded, unless latLng holds a point picked on the map.
            if (!pointChosen) {
                latLng = new LatLng(lat, lon);// 使用GPS或網路定位
                GeocodeHelper.reverseGeocode(latLng, new GeocodeHelper.GeocodeCallback() {
                    @Override
                    public void onResult(boolean success, String address) {
                        if (success) {
                            OutView.this.address = address;
                            txtLocation.setText(address);
                        } else {
                            txtLocation.setText(Double.toString(latLng.latitude) + " , " + Double.toString(latLng.longitude));
                        }
                    }
                });
            }
        }

        // Provider and status changes are ignored; only new locations change anything.
        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Position -1 opens an add-account dialog with name, number, opening amount and one of five
     * card-type labels. The type is stored as "m" + (type position + 1), so the first type gives
     * "m1". On OK the account lists are requeried from acc_table by accsort descending and the
     * spinner moves to the last row.
     */
    private AdapterView.OnItemSelectedListener accountSelectListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (pos == -1) {
                if (AppUtils.vibrateEnabled) {
                    Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibe.vibrate(AppUtils.vibrateDuration);
                }
                final LayoutInflater factory2 = LayoutInflater.from(OutView.this);
                final View view2 = factory2.inflate(R.layout.accinput, null);
                final EditText accName = (EditText) view2.findViewById(R.id.a_input1);
                final EditText accNumber = (EditText) view2.findViewById(R.id.a_input2);
                final EditText accMoney = (EditText) view2.findViewById(R.id.a_input3);
                String[] cardtypes = {
                        getResources().getString(R.string.card_type1),
                        getResources().getString(R.string.card_type2),
                        getResources().getString(R.string.card_type3),
                        getResources().getString(R.string.card_type4),
                        getResources().getString(R.string.card_type5)
                };
                final Spinner cardTypeSpinner = (Spinner) view2.findViewById(R.id.a_type);
                cardTypeAdapter = new ArrayAdapter<String>(OutView.this,
                        android.R.layout.simple_spinner_item, cardtypes);
                cardTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                cardTypeSpinner.setAdapter(cardTypeAdapter);
                new AlertDialog.Builder(OutView.this)
                        .setTitle(getString(R.string.acc_add)).setView(view2)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // A blank name is refused with the account hint, and no row is
                                // inserted.
                                if (Prefs.isEmpty(accName.getText().toString())) {
                                    DialogHelper.showMessage(OutView.this, getString(R.string.alert_title), getString(R.string.out_account_hint));
                                    accountSpinner.restoreSelection();
                                } else {
                                    Integer j = 0;
                                    dbHelper.insertAccount(accName.getText().toString(),
                                            accNumber.getText().toString(),
                                            accMoney.getText().toString(),
                                            "m" + (cardTypeSpinner.getSelectedItemPosition() + 1));
                                    SQLiteDatabase db2 = dbHelper.getDatabase();
                                    String sort = "select * from acc_table order by accsort desc";
                                    accountCursor = db2.rawQuery(sort, null);
                                    accountNames.clear();
                                    accountIds.clear();
                                    accountMoneys.clear();
                                    accountIcons.clear();
                                    accountCurrencies.clear();
                                    accountNames.add(getResources().getString(R.string.out_new_account));
                                    accountIds.add(-1);
                                    // The placeholder balance is parseFloatOrZero("-1"), matching
                                    // the -1 placeholder id, so accountMoneys stays aligned with
                                    // accountIds.
                                    accountMoneys.add(AppUtils.parseFloatOrZero("-1"));
                                    if (accountCursor.moveToFirst()) {
                                        do {
                                            String r = "";
                                            String b = "";
                                            // With rates on, r is "(" + column 2 + ":1),". Unless
                                            // balances are hidden, b is two spaces, the currency
                                            // name and the formatted column 4 balance. Example
                                            // with rates on and column 2 = "USD": "Wallet(USD:1),"
                                            // followed by b.
                                            if (AppUtils.rateEnabled) {
                                                r = "(" + accountCursor.getString(2) + ":1)" + ",";
                                            }
                                            if (!AppUtils.hideBalance) {
                                                b = "  " + AppUtils.currencyName + AppUtils.formatNumber("", accountCursor.getFloat(4));
                                            }
                                            accountNames.add(accountCursor.getString(1) + r + b);
                                            accountIds.add(accountCursor.getInt(0));
                                            accountMoneys.add(accountCursor.getFloat(4));
                                            accountCurrencies.add(accountCursor.getString(2));
                                            // An empty or "0" icon column falls back to "m1", so
                                            // every listed account has an icon code.
                                            if (Prefs.isEmpty(accountCursor.getString(6))
                                                    || accountCursor.getString(6).equalsIgnoreCase("0")) {
                                                accountIcons.add("m1");
                                            } else {
                                                accountIcons.add(accountCursor.getString(6));
                                            }
                                            j++;
                                        } while (accountCursor.moveToNext());
                                    }
                                    accountCursor.close();
                                    db2.close();

                                    List<String> names = new ArrayList<String>();
                                    List<Integer> icons = new ArrayList<Integer>();

                                    for (String name : accountIcons) {
                                        icons.add(AppUtils.findExpenseDrawableId(OutView.this, name));
                                    }

                                    for (int i = 1; i < accountNames.size(); i++) {
                                        names.add(accountNames.get(i));
                                    }
                                    accountAdapter = new IconSpinnerAdapter(OutView.this, names, icons);
                                    accountSpinner.setAdapter(accountAdapter);
                                    accountSpinner.setSelection(j - 1);
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                accountSpinner.restoreSelection();
                            }
                        }).show();
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Position -1 adds an item by name only. The list is requeried from item_table by rev1
     * descending, the spinner moves to its last row, and every item shares the "item" icon.
     */
    private AdapterView.OnItemSelectedListener itemSelectListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (pos == -1) {
                if (AppUtils.vibrateEnabled) {
                    Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibe.vibrate(AppUtils.vibrateDuration);
                }
                final LayoutInflater factory2 = LayoutInflater.from(OutView.this);
                final View view2 = factory2.inflate(R.layout.datainput, null);
                final EditText itemInput = (EditText) view2.findViewById(R.id.input);
                new AlertDialog.Builder(OutView.this)
                        .setTitle(getString(R.string.out_new_item))
                        .setView(view2).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (Prefs.isEmpty(itemInput.getText().toString())) {
                                    DialogHelper.showMessage(OutView.this, getString(R.string.alert_title), getString(R.string.msg_addnull));
                                    itemSpinner.restoreSelection();
                                } else {
                                    Integer j = 0;
                                    dbHelper.addItem(itemInput.getText().toString());
                                    SQLiteDatabase db2 = dbHelper.getDatabase();
                                    String sort = "select * from item_table order by rev1 desc";
                                    itemCursor = db2.rawQuery(sort, null);
                                    itemNames.clear();
                                    itemIds.clear();
                                    itemNames.add(getResources().getString(R.string.out_new_item));
                                    itemIds.add(-1);
                                    if (itemCursor.moveToFirst()) {
                                        do {
                                            itemNames.add(itemCursor.getString(1));
                                            itemIds.add(itemCursor.getInt(0));
                                            j++;
                                        } while (itemCursor.moveToNext());
                                    }
                                    itemCursor.close();

                                    List<String> names = new ArrayList<String>();
                                    List<Integer> icons = new ArrayList<Integer>();

                                    for (int i = 1; i < itemNames.size(); i++) {
                                        names.add(itemNames.get(i));
                                        icons.add(AppUtils.findExpenseDrawableId(OutView.this, "item"));
                                    }
                                    itemAdapter = new IconSpinnerAdapter(OutView.this, names, icons);
                                    itemSpinner.setAdapter(itemAdapter);
                                    itemSpinner.setSelection(j - 1);
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                itemSpinner.restoreSelection();
                            }
                        })
                        .show();
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Opens AmountDialog on whichever EditText was tapped, so the listener works for any amount
     * field it is attached to; here it is attached only to the money field.
     */
    private View.OnClickListener amountClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (AppUtils.vibrateEnabled) {
                Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(AppUtils.vibrateDuration);
            }
            // The shared AmountDialog.resultIntent is set to this screen's returnIntent before the
            // dialog opens.
            AmountDialog.resultIntent = returnIntent;
            AmountDialog.show(OutView.this, (EditText) v);
        }
    };

    /**
     * The picker opens at the stored year, month and day. On set, those fields and the text change
     * together, with the text in year/MM/DD form; month 0 and day 5 give ".../01/05".
     */
    private View.OnClickListener dateClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (AppUtils.vibrateEnabled) {
                Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(AppUtils.vibrateDuration);
            }
            new DatePickerDialog(OutView.this, new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year1, int monthOfYear, int dayOfMonth) {
                    year = year1;
                    month = monthOfYear;
                    day = dayOfMonth;
                    dateEdit.setText(new StringBuilder().append(year1).append("/").append(padTwoDigits(monthOfYear + 1)).append("/").append(padTwoDigits(dayOfMonth)));
                }
            }, year, month, day).show();
        }
    };

    /**
     * Writes 24-hour HH:mm into dateEdit, replacing its text. hour and minute only seed the picker
     * and are not changed here.
     */
    private View.OnClickListener timeClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (AppUtils.vibrateEnabled) {
                Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(AppUtils.vibrateDuration);
            }
            new TimePickerDialog(
                    OutView.this,
                    new TimePickerDialog.OnTimeSetListener() {
                        public void onTimeSet(TimePicker mytimePicker, int myhour, int myminute) {
                            dateEdit.setText(new StringBuilder().append(padTwoDigits(myhour)).append(":").append(padTwoDigits(myminute)));
                        }
                    }, hour, minute, true).show();
        }
    };

    /**
     * Left-pads one-digit numbers with a zero: 7 gives "07" and 12 stays "12". A negative single
     * digit such as -5 already has length 2 and is returned unchanged.
     */
    private String padTwoDigits(int n) {
        String s = "" + n;
        if (s.length() == 1)
            s = "0" + n;
        return s;
    }

    /**
     * ScrollView clamps scrolling to its content, so a 10000-pixel step lands at the bottom of any
     * form shorter than that. It runs both when focus is gained and when it is lost.
     */
    private View.OnFocusChangeListener focusScrollListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            scrollView.scrollBy(0, 10000);
        }
    };

    /**
     * The same jump on a tap, which also covers a field that already has focus and so receives no
     * focus change.
     */
    private View.OnClickListener clickScrollListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            scrollView.scrollBy(0, 10000);
        }
    };

    private View.OnClickListener voiceClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (AppUtils.vibrateEnabled) {
                Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(AppUtils.vibrateDuration);
            }
            startVoiceInput();
        }
    };

    /**
     * Opens CashMap with request code 10005, passing the current latLng as Bundle_GPS_Lat and
     * Bundle_GPS_Lon when one exists; the pick comes back in onActivityResult.
     */
    private View.OnClickListener mapClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (AppUtils.vibrateEnabled) {
                Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(AppUtils.vibrateDuration);
            }
            Intent myIntent = new Intent();
            myIntent.setClass(OutView.this, CashMap.class);
            if (latLng != null) {
                myIntent.putExtra("Bundle_GPS_Lat", latLng.latitude);
                myIntent.putExtra("Bundle_GPS_Lon", latLng.longitude);
            }
            startActivityForResult(myIntent, 10005);
        }
    };

    /**
     * One listener serves three buttons, told apart by identity. Cancel stops location updates
     * when GPS is on and returns RESULT_CANCELED with the launching intent. Save and Save-new both
     * go through save(v), which later uses v to decide whether to finish.
     */
    private View.OnClickListener saveCancelListener = new View.OnClickListener() {
        public void onClick(final View v) {
            AppUtils.vibrate(OutView.this);
            if (v == btnCancel) {
                if (AppUtils.gpsEnabled) {
                    if (locationManager != null) {
                        locationManager.removeUpdates(locationListener);
                    }
                }
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            } else if (v == btnSave || v == btnSaveNew) {
                save(v);
            }
        }
    };

    /**
     * Checks run in order and stop at the first failure with a toast: kind, sub-kind (a -1
     * position or only the placeholder left), account, item, then validateInputs. An amount text
     * of exactly "0" asks for confirmation before saveRecord; the comparison is on the string, so
     * "0.0" saves without asking.
     */
    private void save(final View v) {
        // 驗證
        if (kindSpinner.getSelectedItemPosition() == -1 || kindIds.size() <= 1) {
            AppUtils.showToast(this, getResources().getString(R.string.in_hint2), false);
            return;
        } else if (subKindSpinner.getSelectedItemPosition() == -1 || subKindIds.size() <= 1) {
            AppUtils.showToast(this, getResources().getString(R.string.in_hint3), false);
            return;
        } else if (accountSpinner.getSelectedItemPosition() == -1) {
            AppUtils.showToast(this, getResources().getString(R.string.in_hint4), false);
            return;
        } else if (itemSpinner.getSelectedItemPosition() == -1) {
            AppUtils.showToast(this, getResources().getString(R.string.in_hint5), false);
            return;
        } else if (!validateInputs()) {
            return;
        }
        if (moneyEdit.getText().toString().equalsIgnoreCase("0")) {
            DialogHelper.showConfirm(this, getString(R.string.alert_title), getString(R.string.msg_money_zero), new DialogHelper.ConfirmCallback() {
                @Override
                public void onResult(boolean confirmed) {
                    if (confirmed) {
                        saveRecord(v);
                    }
                }
            });
        } else {
            saveRecord(v);
        }
    }

    /**
     * Takes a kind spinner position, reads the kind id at pos + 1 and fills the sub-kind lists
     * from kinds_table rows for that id, placeholder first. Every sub-kind shows its parent's
     * icon, kindIcons.get(pos). The sub-kind listener is detached while the adapter is replaced
     * and attached again at the end, and dbHelper is closed once the rows are read.
     */
    private void loadSubKinds(int pos) {
        int kindid = kindIds.get(pos + 1);
        subKindSpinner.setOnItemSelectedListener(null);
        subKindNames.clear();
        subKindIds.clear();
        subKindNames.add(getResources().getString(R.string.out_new_skind));
        subKindIds.add(-1);
        SQLiteDatabase mDb = dbHelper.getDatabase();
        String sql = "select * from kinds_table where kindid=" + kindid + " order by sort desc,_id";
        subKindCursor = mDb.rawQuery(sql, null);
        if (subKindCursor.moveToFirst()) {
            do {
                int kid = subKindCursor.getInt(1);
                // The SQL already filters on kindid; this column 1 check applies the same filter
                // again to each row.
                if (kindid == kid) {
                    subKindNames.add(subKindCursor.getString(2));
                    subKindIds.add(subKindCursor.getInt(0));
                }
            } while (subKindCursor.moveToNext());
        }
        subKindCursor.close();
        dbHelper.close();
        List<String> names = new ArrayList<String>();
        List<Integer> icons = new ArrayList<Integer>();
        for (int i = 1; i < subKindNames.size(); i++) {
            names.add(subKindNames.get(i));
            icons.add(AppUtils.findExpenseDrawableId(this, kindIcons.get(pos)));
        }
        subKindAdapter = new IconSpinnerAdapter(this, names, icons);
        subKindSpinner.setAdapter(subKindAdapter);
        subKindSpinner.setOnItemSelectedListener(subKindSelectListener);
    }

    /**
     * Puts every field into returnIntent as extras, adjusts balances in acc_table, rebuilds the
     * account lists, then reads the extras back to write the row. Ids come from the lists at
     * spinner position + 1; Rate comes from accountCurrencies at the plain position, since that
     * list has no placeholder.
     */
    private void saveRecord(View v) {
        returnIntent.putExtra("_ID", recordId);
        returnIntent.putExtra("Money", moneyEdit.getText().toString());
        returnIntent.putExtra("Date", dateEdit.getText().toString());
        returnIntent.putExtra("Kind", kindIds.get(kindSpinner.getSelectedItemPosition() + 1));
        returnIntent.putExtra("Kinds", subKindIds.get(subKindSpinner.getSelectedItemPosition() + 1));
        returnIntent.putExtra("Account", accountIds.get(accountSpinner.getSelectedItemPosition() + 1));
        returnIntent.putExtra("Item", itemIds.get(itemSpinner.getSelectedItemPosition() + 1));
        returnIntent.putExtra("Rate", accountCurrencies.get(accountSpinner.getSelectedItemPosition()));
        returnIntent.putExtra("Remark", remarkEdit.getText().toString());
        returnIntent.putExtra("Photo", photoFile);
        invoiceNumber = invoiceEdit.getText().toString();
        returnIntent.putExtra("Invoice", invoiceNumber + "," + invoiceRandom);
        // With GPS on, updates stop here before the record is written; with GPS off, "GPS" is
        // cleared first. In both cases the block below sets the final "GPS" value.
        if (AppUtils.gpsEnabled) {
            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
            }
        } else {
            returnIntent.putExtra("GPS", "");
        }
        // GPS precedence: latLng (from a map pick, the latest fix or the loaded record) wins, then,
        // with GPS on, this screen's lastPoint, else an empty string.
        if (latLng != null) {
            returnIntent.putExtra("GPS", Double.toString(latLng.latitude) + " , " + Double.toString(latLng.longitude));
        } else if (AppUtils.gpsEnabled && lastPoint != null) {
            double latitude = lastPoint.getLatitudeE6() / 1E6;
            double longitude = lastPoint.getLongitudeE6() / 1E6;
            returnIntent.putExtra("GPS", Double.toString(latitude) + " , " + Double.toString(longitude));
        } else {
            returnIntent.putExtra("GPS", "");
        }
        // Edit-mode example: the record took 100 from account A, whose balance now reads 400, so A
        // goes back to 500 here. If the edited amount is 120 on A, the next step reads 500 from
        // accountMoneys, updated here, and writes 380.
        if (mode != null) {// 修改模式：先把原金額加回原帳戶
            float mo = accountMoneys.get(AppUtils.indexOfValue(accountIds, originalAccount));
            mo = mo + originalMoney;
            dbHelper.updateColumn("acc_table",
                    accountIds.get(AppUtils.indexOfValue(accountIds, originalAccount)),
                    "accMoney",
                    Float.toString(mo));
            accountMoneys.set(AppUtils.indexOfValue(accountIds, originalAccount), mo);
        }
        // 扣除帳戶金額
        float mo = accountMoneys.get(accountSpinner.getSelectedItemPosition() + 1);
        mo = mo - AppUtils.parseFloatOrZero(moneyEdit.getText().toString());
        dbHelper.updateColumn("acc_table", accountIds.get(accountSpinner.getSelectedItemPosition() + 1), "accMoney", Float.toString(mo));
        // The lists are rebuilt from acc_table, so labels and balances show the values just
        // written.
        accountNames.clear();
        accountIds.clear();
        accountMoneys.clear();
        accountIcons.clear();
        accountCurrencies.clear();
        accountNames.add(getResources().getString(R.string.out_new_account));
        accountIds.add(-1);
        accountMoneys.add(AppUtils.parseFloatOrZero("-1"));
        SQLiteDatabase db2 = dbHelper.getDatabase();
        String sort = "select * from acc_table order by accsort desc";
        accountCursor = db2.rawQuery(sort, null);
        if (accountCursor.moveToFirst()) {
            do {
                String r = "";
                String b = "";
                if (AppUtils.rateEnabled) {
                    r = "(" + accountCursor.getString(2) + ":1)" + ",";
                }
                if (!AppUtils.hideBalance) {
                    b = "  " + AppUtils.currencyName + AppUtils.formatNumber("", accountCursor.getFloat(4));
                }
                accountNames.add(accountCursor.getString(1) + r + b);
                accountIds.add(accountCursor.getInt(0));
                accountMoneys.add(accountCursor.getFloat(4));
                accountCurrencies.add(accountCursor.getString(2));
                if (Prefs.isEmpty(accountCursor.getString(6))
                        || accountCursor.getString(6).equalsIgnoreCase("0")) {
                    accountIcons.add("m1");
                } else {
                    accountIcons.add(accountCursor.getString(6));
                }
            } while (accountCursor.moveToNext());
        }
        accountCursor.close();
        db2.close();
        // save to DB
        Bundle extras2 = returnIntent.getExtras();
        String idstr = extras2.getString("_ID");
        String moneystr = extras2.getString("Money");
        String datestr = extras2.getString("Date");
        String kindstr = Integer.toString(extras2.getInt("Kind"));
        String kindstr2 = Integer.toString(extras2.getInt("Kinds"));
        String accountstr = Integer.toString(extras2.getInt("Account"));
        String remarkstr = extras2.getString("Remark");
        String itemstr = Integer.toString(extras2.getInt("Item"));
        String photo = extras2.getString("Photo");
        String invoice = extras2.getString("Invoice");
        String gps = extras2.getString("GPS");
        String rate = extras2.getString("Rate");
        // A failure in updateRecord or addRecord is caught and only changes the toast; the rest of
        // saveRecord, including finish for Save, still runs.
        if (mode != null) {
            try {
                dbHelper.updateRecord(idstr, moneystr, datestr, kindstr, kindstr2, accountstr, remarkstr, itemstr, DateUtils.formatToday(1), photo, invoice, gps, address, rate, invoiceJson);
                AppUtils.showToast(this, getResources().getString(R.string.out_edit_hint1), false);
            } catch (Exception e) {
                AppUtils.showToast(this, getResources().getString(R.string.out_edit_hint2), false);
            }
        } else {
            try {
                dbHelper.addRecord(moneystr, datestr, kindstr, kindstr2, accountstr, remarkstr, itemstr, DateUtils.formatToday(1), "1", photo, invoice, gps, address, "0", rate, invoiceJson);
                AppUtils.showToast(this, getResources().getString(R.string.out_add_hint1), false);
            } catch (Exception e) {
                AppUtils.showToast(this, getResources().getString(R.string.out_add_hint2), false);
            }
        }
        // keyLastTrack gets the current time in epoch milliseconds, a value that does not depend
        // on the time zone chosen.
        long nowTime = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime().getTime();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String ringSound = String.valueOf(settings.getString("keyOutRing", ""));
        Boolean defRing = settings.getBoolean("keyOutDef", false);
        SharedPreferences.Editor m = settings.edit();
        m.putLong("keyLastTrack", nowTime);
        m.commit();
        // With keyOutDef false the bundled ring1 sound plays; with it true, the keyOutRing URI
        // plays. Errors from either are swallowed, so a sound failure does not stop the save.
        if (!defRing) {
            try {
                AppUtils.playSound(OutView.this, R.raw.ring1, Uri.parse(""));
            } catch (Exception e) {
            }
        } else {
            try {
                AppUtils.playSound(OutView.this, -1, Uri.parse(ringSound));
            } catch (Exception e) {
            }
        }
        // Save returns RESULT_OK with returnIntent and closes. Save-new stays open, resets the
        // amount to "0", clears remark and invoice, and reloads accounts so labels show the new
        // balances. Kind, date, photo and location keep their values for the next entry.
        if (v == btnSave) {
            setResult(RESULT_OK, returnIntent);
            finish();
        } else {
            moneyEdit.setText("0");
            remarkEdit.setText("");
            invoiceEdit.setText("");
            loadAccounts();
            accountAdapter.notifyDataSetChanged();
        }
    }

    // 重新載入帳戶清單並保留目前選取位置
    private void loadAccounts() {
        accountIcons.clear();
        accountNames.clear();
        accountIds.clear();
        accountCurrencies.clear();
        accountNames.add(getResources().getString(R.string.out_new_account));
        accountIds.add(-1);
        SQLiteDatabase db2 = dbHelper.getDatabase();
        String sort = "select * from acc_table order by accsort desc";
        accountCursor = db2.rawQuery(sort, null);
        if (accountCursor.moveToFirst()) {
            do {
                String r = "";
                String b = "";
                if (AppUtils.rateEnabled) {
                    r = "(" + accountCursor.getString(2) + ":1)" + ",";
                }
                if (!AppUtils.hideBalance) {
                    b = "  " + AppUtils.currencyName + AppUtils.formatNumber("", accountCursor.getFloat(4));
                }
                accountNames.add(accountCursor.getString(1) + r + b);
                accountIds.add(accountCursor.getInt(0));
                accountMoneys.add(accountCursor.getFloat(4));
                accountCurrencies.add(accountCursor.getString(2));
                if (Prefs.isEmpty(accountCursor.getString(6))
                        || accountCursor.getString(6).equalsIgnoreCase("0")) {
                    accountIcons.add("m1");
                } else {
                    accountIcons.add(accountCursor.getString(6));
                }
            } while (accountCursor.moveToNext());
        }
        accountCursor.close();
        db2.close();

        List<String> names = new ArrayList<String>();
        List<Integer> icons = new ArrayList<Integer>();
        for (String name : accountIcons) {
            icons.add(AppUtils.findExpenseDrawableId(this, name));
        }
        for (int i = 1; i < accountNames.size(); i++) {
            names.add(accountNames.get(i));
        }
        accountAdapter = new IconSpinnerAdapter(this, names, icons);
        int selected = accountSpinner.getSelectedItemPosition();
        accountSpinner.setAdapter(accountAdapter);
        accountSpinner.setOnItemSelectedListener(accountSelectListener);
        accountSpinner.setSelection(selected);
    }

    /**
     * Long press offers view and remove. View opens photoFile with ACTION_VIEW (request 8000) and
     * shows the photo error when the path is empty or no viewer starts; remove clears photoFile
     * and shows the placeholder image. Returning true consumes the long press, so the normal click
     * does not also fire.
     */
    private View.OnLongClickListener photoLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            List<String> items = new ArrayList<String>();
            items.add(getResources().getString(R.string.main_menu9_1));
            items.add(getResources().getString(R.string.main_menu9_2));
            CharSequence[] items2 = items.toArray(new String[items.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(OutView.this);
            builder.setSingleChoiceItems(items2, 0,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            dialog.cancel();
                            if (item == 0) {
                                if (photoFile.equalsIgnoreCase("")) {
                                    AppUtils.showToast(OutView.this, getResources().getString(R.string.photoerror), false);
                                } else {
                                    try {
                                        Intent i = new Intent();
                                        i.setType("image/*");
                                        i.setAction(Intent.ACTION_VIEW);
                                        i.setDataAndType(Uri.fromFile(new File(photoFile)), "image/*");
                                        startActivityForResult(i, 8000);
                                    } catch (Exception e) {
                                        AppUtils.showToast(OutView.this, getResources().getString(R.string.photoerror), false);
                                    }
                                }
                            }
                            if (item == 1) {
                                photoFile = "";
                                photoView.setImageResource(R.drawable.coolpix);
                            }
                        }
                    });
            builder.setTitle(getResources().getString(R.string.main_menu9_title));
            builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }
    };

    private Uri photoUri;
    private View.OnClickListener photoClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (AppUtils.vibrateEnabled) {
                Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(AppUtils.vibrateDuration);
            }
            List<String> items = new ArrayList<String>();
            items.add(getResources().getString(R.string.menu_camera));
            items.add(getResources().getString(R.string.menu_album));
            CharSequence[] items2 = items.toArray(new String[items.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(OutView.this);
            builder.setSingleChoiceItems(items2, 0, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    dialog.cancel();
                    // For the camera, both names come from the current time: the photo file and
                    // the _catch file that cropImage receives in onActivityResult. The valneria
                    // folder is created first.
                    if (item == 0) {
                        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        String basename = Environment.getExternalStorageDirectory() + "/valneria/valneria_" + String.valueOf(System.currentTimeMillis());
                        String catchName = basename + "_catch.jpg";
                        String photoName = basename + ".jpg";
                        new File(Environment.getExternalStorageDirectory() + "/valneria").mkdir();
                        File photo = new File(photoName);
                        photoUri = Uri.fromFile(photo);
                        photoPath = photo.getPath();
                        catchPath = catchName;
                        PhotoHelper.capturePhoto(OutView.this, photoPath);
                    } else if (item == 1) {
                        String basename = Environment.getExternalStorageDirectory() + "/valneria/valneria_" + String.valueOf(System.currentTimeMillis());
                        catchPath = basename + "_catch.jpg";
                        PhotoHelper.pickPhoto(OutView.this);
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    };

    /**
     * Starts a QR-only scan through IntentIntegrator. The result reaches onActivityResult, where
     * parseActivityResult picks it up and handleInvoice parses it.
     */
    private View.OnClickListener invoiceClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (AppUtils.vibrateEnabled) {
                Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(AppUtils.vibrateDuration);
            }
            AnalyticsTracker.trackScreen(OutView.this, "/OutView_QRCode");
            AppUtils.showToast(OutView.this, getResources().getString(R.string.scanhint), true);
            IntentIntegrator integrator = new IntentIntegrator(OutView.this);
            integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
        }
    };

	/**
	 * Parses the QR text into an Invoice; an empty invNum counts as a failed scan. Online, a
	 * loading dialog covers fetchDetails and the callback updates the views on the UI thread;
	 * offline, fields are filled straight from the QR data. Amount, date, number and random code
	 * are filled in both paths.
	 */
	private void handleInvoice(String qrText) {
		final Invoice invoice = new Invoice(qrText);
		if (Prefs.isEmpty(invoice.invNum) == false) {
			if (Prefs.isNetworkAvailable(this)) {
				final DialogHelper dialog = new DialogHelper();
				dialog.showLoading(this, getString(R.string.msg_wait_invoice));
				invoice.fetchDetails(new Invoice.QueryCallback() {
					@Override
					public void onResult(final boolean success, final JSONObject data) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									moneyEdit.setText(invoice.totalAmount);
									dateEdit.setText(invoice.invDate);
									invoiceEdit.setText(invoice.invNum);
									invoiceRandom = invoice.randomNumber;
									// save json data
									invoiceJson = data == null ? "" : data.toString();
									// With a reply whose code is "200", the remark lists each
									// detail; otherwise it uses itemListA, itemListB and remark
									// from the QR text. A success with null data throws on code
									// and lands in the catch.
									String code = data == null ? null : data.getString("code");
									if (success && code.equalsIgnoreCase("200")) {
										StringBuffer sb = new StringBuffer();
										JSONArray details = data.getJSONArray("details");
										for (int i = 0; i < details.length(); i++) {
											JSONObject obj = details.getJSONObject(i);
											// Each pass appends one line and rewrites the remark,
											// so after the loop it holds every line. Example:
											// details Tea/2/60 and Bread/1/35 give
											// "Teax2=60,\nBreadx1=35,\n".
											String item = String.format("%sx%s=%s,\n",
													obj.getString("description"),
													obj.getString("quantity"),
													obj.getString("amount"));
											sb.append(item);
											String remark = sb.toString();
											remarkEdit.setText(remark);
										}
									} else {
										String remark = String.format("%sx%s=%s",
												invoice.itemListA,
												invoice.itemListB,
												invoice.remark);
										remarkEdit.setText(remark);
									}
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									// The loading dialog is dismissed after success, fallback or
									// exception alike.
									dialog.dismiss();
								}
							}
						});
					}
				});
			} else {// offline
				// Offline, the QR content alone fills amount, date, number and random code, and
				// the remark uses the QR item fields; invoiceJson keeps its previous value.
				moneyEdit.setText(invoice.totalAmount);
				dateEdit.setText(invoice.invDate);
				invoiceEdit.setText(invoice.invNum);
				invoiceRandom = invoice.randomNumber;
				String remark = String.format("%sx%s=%s",
						invoice.itemListA,
						invoice.itemListB,
						invoice.remark);
				remarkEdit.setText(remark);
			}
		} else {
			// An empty invoice number shows the scan-failed toast and changes nothing.
			AppUtils.showToast(this, getString(R.string.msg_scan_invoice_fail), false);
		}
	}

	/**
	 * 驗證分類、帳戶與項目的選擇
	 */
	private boolean validateInputs() {
		// Each spinner position becomes a list index (+1); the index must lie inside its list, and
		// the id there must not be the -1 placeholder. Example with kindIds = [-1, 4, 7]: position
		// 1 gives index 2 and id 7, accepted; position 2 gives index 3, which is not below size 3,
		// so the user is asked to choose again.
		int kindpos = kindSpinner.getSelectedItemPosition() + 1;
		int subkindpos = subKindSpinner.getSelectedItemPosition() + 1;
		int accountpos = accountSpinner.getSelectedItemPosition() + 1;
		int itempos = itemSpinner.getSelectedItemPosition() + 1;

		if (kindpos >= kindIds.size()) {
			AppUtils.showToast(this, getString(R.string.plz_rechoice_kind), false);
			return false;
		} else if (subkindpos >= subKindIds.size()) {
			AppUtils.showToast(this, getString(R.string.plz_rechoice_subkind), false);
			return false;
		} else if (accountpos >= accountIds.size()) {
			AppUtils.showToast(this, getString(R.string.plz_rechoice_account), false);
			return false;
		} else if (itempos >= itemIds.size()) {
			AppUtils.showToast(this, getString(R.string.plz_rechoice_item), false);
			return false;
		} else if (kindIds.get(kindpos) < 0) {
			AppUtils.showToast(this, getString(R.string.plz_add_kind), false);
			return false;
		} else if (subKindIds.get(subkindpos) < 0) {
			AppUtils.showToast(this, getString(R.string.plz_add_subkind), false);
			return false;
		} else if (accountIds.get(accountpos) < 0) {
			AppUtils.showToast(this, getString(R.string.plz_add_account), false);
			return false;
		} else if (itemIds.get(itempos) < 0) {
			AppUtils.showToast(this, getString(R.string.plz_add_item), false);
			return false;
		}

		return true;
	}

	/**
	 * Free-form recognition with a prompt, under request code 1234. If no activity can take the
	 * intent, startActivityForResult throws and a toast is shown instead.
	 */
	private void startVoiceInput() {
		Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		try {
			voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			voiceIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources().getString(R.string.soft_voicetxt));
			startActivityForResult(voiceIntent, 1234);
		} catch (Exception e) {
			AppUtils.showToast(this, getResources().getString(R.string.soft_voice), true);
		}
	}

	/**
	 * The photo button goes straight to the album picker, without the camera-or-album menu that a
	 * tap on the photo shows.
	 */
	private View.OnClickListener btnPhotoClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (AppUtils.vibrateEnabled) {
				Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibe.vibrate(AppUtils.vibrateDuration);
			}
			PhotoHelper.pickPhoto(OutView.this);
		}
	};

	/**
	 * Opens a dimmed, untitled dialog with a grid of kind icons. Tapping one sets kindCode and the
	 * preview in the new-kind dialog, then closes this dialog. The icon views are looked up again
	 * on every open, so iconClickListener compares against the views of the dialog now showing.
	 */
	private View.OnClickListener kindIconClickListener = new View.OnClickListener() {
		private ImageView icon1, icon2, icon3, icon4, icon5, icon6, icon7,
				icon8, icon9, icon10, icon11, icon12, icon13, icon14, icon15,
				icon16, icon17, icon18, icon19, icon99, icon101, icon102, icon103, icon104,
				icon105, icon106, icon107, icon108, icon109, icon110, icon111, icon112, icon113,
				icon114, icon115, icon116, icon117, icon118, icon119, icon120;
		// Each comparison is by identity against the icon fields of the latest inflated layout. kd
		// is set in onClick before any icon can be tapped, so it is the dialog dismissed at the
		// end.
		private View.OnClickListener iconClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (AppUtils.vibrateEnabled) {
					Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vibe.vibrate(AppUtils.vibrateDuration);
				}
				if (v == icon1) {
					kindCode = "k1";
					kindIcon.setImageResource(R.drawable.k1);
				}
				if (v == icon2) {
					kindCode = "k2";
					kindIcon.setImageResource(R.drawable.k2);
				}
				if (v == icon3) {
					kindCode = "k3";
					kindIcon.setImageResource(R.drawable.k3);
				}
				if (v == icon4) {
					kindCode = "k4";
					kindIcon.setImageResource(R.drawable.k4);
				}
				if (v == icon5) {
					kindCode = "k5";
					kindIcon.setImageResource(R.drawable.k5);
				}
				if (v == icon6) {
					kindCode = "k6";
					kindIcon.setImageResource(R.drawable.k6);
				}
				if (v == icon7) {
					kindCode = "k7";
					kindIcon.setImageResource(R.drawable.k7);
				}
				if (v == icon8) {
					kindCode = "k8";
					kindIcon.setImageResource(R.drawable.k8);
				}
				if (v == icon9) {
					kindCode = "k9";
					kindIcon.setImageResource(R.drawable.k9);
				}
				if (v == icon10) {
					kindCode = "k10";
					kindIcon.setImageResource(R.drawable.k10);
				}
				if (v == icon11) {
					kindCode = "k11";
					kindIcon.setImageResource(R.drawable.k11);
				}
				if (v == icon12) {
					kindCode = "k12";
					kindIcon.setImageResource(R.drawable.k12);
				}
				if (v == icon13) {
					kindCode = "k13";
					kindIcon.setImageResource(R.drawable.k13);
				}
				if (v == icon14) {
					kindCode = "k14";
					kindIcon.setImageResource(R.drawable.k14);
				}
				if (v == icon15) {
					kindCode = "k15";
					kindIcon.setImageResource(R.drawable.k15);
				}
				if (v == icon16) {
					kindCode = "k99";
					kindIcon.setImageResource(R.drawable.k99);
				}
				if (v == icon17) {
					kindCode = "k17";
					kindIcon.setImageResource(R.drawable.k17);
				}
				if (v == icon18) {
					kindCode = "k18";
					kindIcon.setImageResource(R.drawable.k18);
				}
				if (v == icon19) {
					kindCode = "k19";
					kindIcon.setImageResource(R.drawable.k19);
				}
				if (v == icon99) {
					kindCode = "k99";
					kindIcon.setImageResource(R.drawable.k99);
				}
				if (v == icon101) {
					kindCode = "k101";
					kindIcon.setImageResource(R.drawable.k101);
				}
				if (v == icon102) {
					kindCode = "k102";
					kindIcon.setImageResource(R.drawable.k102);
				}
				if (v == icon103) {
					kindCode = "k103";
					kindIcon.setImageResource(R.drawable.k103);
				}
				if (v == icon104) {
					kindCode = "k104";
					kindIcon.setImageResource(R.drawable.k104);
				}
				if (v == icon105) {
					kindCode = "k105";
					kindIcon.setImageResource(R.drawable.k105);
				}
				if (v == icon106) {
					kindCode = "k106";
					kindIcon.setImageResource(R.drawable.k106);
				}
				if (v == icon107) {
					kindCode = "k107";
					kindIcon.setImageResource(R.drawable.k107);
				}
				if (v == icon108) {
					kindCode = "k108";
					kindIcon.setImageResource(R.drawable.k108);
				}
				if (v == icon109) {
					kindCode = "k109";
					kindIcon.setImageResource(R.drawable.k109);
				}
				if (v == icon110) {
					kindCode = "k110";
					kindIcon.setImageResource(R.drawable.k110);
				}
				if (v == icon111) {
					kindCode = "k111";
					kindIcon.setImageResource(R.drawable.k111);
				}
				if (v == icon112) {
					kindCode = "k112";
					kindIcon.setImageResource(R.drawable.k112);
				}
				if (v == icon113) {
					kindCode = "k113";
					kindIcon.setImageResource(R.drawable.k113);
				}
				if (v == icon114) {
					kindCode = "k114";
					kindIcon.setImageResource(R.drawable.k114);
				}
				if (v == icon115) {
					kindCode = "k115";
					kindIcon.setImageResource(R.drawable.k115);
				}
				if (v == icon116) {
					kindCode = "k116";
					kindIcon.setImageResource(R.drawable.k116);
				}
				if (v == icon117) {
					kindCode = "k117";
					kindIcon.setImageResource(R.drawable.k117);
				}
				if (v == icon118) {
					kindCode = "k118";
					kindIcon.setImageResource(R.drawable.k118);
				}
				if (v == icon119) {
					kindCode = "k119";
					kindIcon.setImageResource(R.drawable.k119);
				}
				if (v == icon120) {
					kindCode = "k120";
					kindIcon.setImageResource(R.drawable.k120);
				}
				kd.dismiss();
			}
		};
		private Dialog kd;

		public void onClick(View v) {
			if (AppUtils.vibrateEnabled) {
				Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibe.vibrate(AppUtils.vibrateDuration);
			}
			final LayoutInflater factory3 = LayoutInflater.from(OutView.this);
			final View view3 = factory3.inflate(R.layout.kindicon, null);
			icon1 = (ImageView) view3.findViewById(R.id.preIcon_kind1);
			icon2 = (ImageView) view3.findViewById(R.id.preIcon_kind2);
			icon3 = (ImageView) view3.findViewById(R.id.preIcon_kind3);
			icon4 = (ImageView) view3.findViewById(R.id.preIcon_kind4);
			icon5 = (ImageView) view3.findViewById(R.id.preIcon_kind5);
			icon6 = (ImageView) view3.findViewById(R.id.preIcon_kind6);
			icon7 = (ImageView) view3.findViewById(R.id.preIcon_kind7);
			icon8 = (ImageView) view3.findViewById(R.id.preIcon_kind8);
			icon9 = (ImageView) view3.findViewById(R.id.preIcon_kind9);
			icon10 = (ImageView) view3.findViewById(R.id.preIcon_kind10);
			icon11 = (ImageView) view3.findViewById(R.id.preIcon_kind11);
			icon12 = (ImageView) view3.findViewById(R.id.preIcon_kind12);
			icon13 = (ImageView) view3.findViewById(R.id.preIcon_kind13);
			icon14 = (ImageView) view3.findViewById(R.id.preIcon_kind14);
			icon15 = (ImageView) view3.findViewById(R.id.preIcon_kind15);
			icon16 = (ImageView) view3.findViewById(R.id.preIcon_kind16);
			icon17 = (ImageView) view3.findViewById(R.id.preIcon_kind17);
			icon18 = (ImageView) view3.findViewById(R.id.preIcon_kind18);
			icon19 = (ImageView) view3.findViewById(R.id.preIcon_kind19);
			icon99 = (ImageView) view3.findViewById(R.id.preIcon_kind99);
			icon101 = (ImageView) view3.findViewById(R.id.preIcon_kind101);
			icon102 = (ImageView) view3.findViewById(R.id.preIcon_kind102);
			icon103 = (ImageView) view3.findViewById(R.id.preIcon_kind103);
			icon104 = (ImageView) view3.findViewById(R.id.preIcon_kind104);
			icon105 = (ImageView) view3.findViewById(R.id.preIcon_kind105);
			icon106 = (ImageView) view3.findViewById(R.id.preIcon_kind106);
			icon107 = (ImageView) view3.findViewById(R.id.preIcon_kind107);
			icon108 = (ImageView) view3.findViewById(R.id.preIcon_kind108);
			icon109 = (ImageView) view3.findViewById(R.id.preIcon_kind109);
			icon110 = (ImageView) view3.findViewById(R.id.preIcon_kind110);
			icon111 = (ImageView) view3.findViewById(R.id.preIcon_kind111);
			icon112 = (ImageView) view3.findViewById(R.id.preIcon_kind112);
			icon113 = (ImageView) view3.findViewById(R.id.preIcon_kind113);
			icon114 = (ImageView) view3.findViewById(R.id.preIcon_kind114);
			icon115 = (ImageView) view3.findViewById(R.id.preIcon_kind115);
			icon116 = (ImageView) view3.findViewById(R.id.preIcon_kind116);
			icon117 = (ImageView) view3.findViewById(R.id.preIcon_kind117);
			icon118 = (ImageView) view3.findViewById(R.id.preIcon_kind118);
			icon119 = (ImageView) view3.findViewById(R.id.preIcon_kind119);
			icon120 = (ImageView) view3.findViewById(R.id.preIcon_kind120);
			icon1.setOnClickListener(iconClickListener);
			icon2.setOnClickListener(iconClickListener);
			icon3.setOnClickListener(iconClickListener);
			icon4.setOnClickListener(iconClickListener);
			icon5.setOnClickListener(iconClickListener);
			icon6.setOnClickListener(iconClickListener);
			icon7.setOnClickListener(iconClickListener);
			icon8.setOnClickListener(iconClickListener);
			icon9.setOnClickListener(iconClickListener);
			icon10.setOnClickListener(iconClickListener);
			icon11.setOnClickListener(iconClickListener);
			icon12.setOnClickListener(iconClickListener);
			icon13.setOnClickListener(iconClickListener);
			icon14.setOnClickListener(iconClickListener);
			icon15.setOnClickListener(iconClickListener);
			icon16.setOnClickListener(iconClickListener);
			icon17.setOnClickListener(iconClickListener);
			icon18.setOnClickListener(iconClickListener);
			icon19.setOnClickListener(iconClickListener);
			icon99.setOnClickListener(iconClickListener);
			icon101.setOnClickListener(iconClickListener);
			icon102.setOnClickListener(iconClickListener);
			icon103.setOnClickListener(iconClickListener);
			icon104.setOnClickListener(iconClickListener);
			icon105.setOnClickListener(iconClickListener);
			icon106.setOnClickListener(iconClickListener);
			icon107.setOnClickListener(iconClickListener);
			icon108.setOnClickListener(iconClickListener);
			icon109.setOnClickListener(iconClickListener);
			icon110.setOnClickListener(iconClickListener);
			icon111.setOnClickListener(iconClickListener);
			icon112.setOnClickListener(iconClickListener);
			icon113.setOnClickListener(iconClickListener);
			icon114.setOnClickListener(iconClickListener);
			icon115.setOnClickListener(iconClickListener);
			icon116.setOnClickListener(iconClickListener);
			icon117.setOnClickListener(iconClickListener);
			icon118.setOnClickListener(iconClickListener);
			icon119.setOnClickListener(iconClickListener);
			icon120.setOnClickListener(iconClickListener);

			// The dialog's top bar takes the theme's dialog-header background.
			ThemeHelper theme = new ThemeHelper(OutView.this);
			RelativeLayout top = (RelativeLayout) view3.findViewById(R.id.top);
			top.setBackgroundResource(theme.getResId(ThemeHelper.ThemeKey.DlgTopBG));

			kd = new Dialog(OutView.this, R.style.NewDialog);
			kd.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Window window = kd.getWindow();
			// A ColorDrawable of 0 is fully transparent, so only the layout draws a background;
			// dimAmount 0.7 with FLAG_DIM_BEHIND darkens the screen behind the dialog.
			window.setBackgroundDrawable(new ColorDrawable(0));

			// 半透明
			kd.setContentView(view3);
			kd.getWindow().getAttributes().dimAmount = 0.7f;
			kd.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			kd.show();
		}
	};

	/**
	 * Needs locationManager to be set. With GPS or network enabled, it picks bestProvider among
	 * enabled providers (fine accuracy, low power, cost allowed, no altitude or bearing) and takes
	 * the last known GPS location, falling back to network and relabelling providerName "NET".
	 * With both off, bestProvider becomes null and lastLocation stays as it was.
	 */
	public void initLocation() {
		Criteria c = new Criteria();
		c.setAccuracy(Criteria.ACCURACY_FINE);
		c.setAltitudeRequired(false);
		c.setBearingRequired(false);
		c.setCostAllowed(true);
		c.setPowerRequirement(Criteria.POWER_LOW);
		final boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		final boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (gpsEnabled || networkEnabled) {
			bestProvider = locationManager.getBestProvider(c, true);
			lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			providerName = "GPS";
			if (lastLocation == null) {
				providerName = "NET";
				lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} else {
			bestProvider = null;
		}
	}

	/**
	 * Last known location from initLocation; onCreate uses it to show a position at once, before
	 * any live update.
	 */
	private Location lastLocation;

	@Override
	protected void finalize() {
		dbHelper.close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes through IntentIntegrator.parseActivityResult first. A non-null return is handled as an
		// invoice scan, and the request-code checks below still run.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (scanResult != null) {
			String qrText = scanResult.getContents();
			// A scan result with null contents shows the failure toast.
			if (qrText != null) {
				handleInvoice(qrText);
			} else {
				AppUtils.showToast(this, getString(R.string.msg_scan_invoice_fail), false);
			}
		}
		// Every recognizer candidate becomes a choice, with none preselected (-1). The chosen
		// phrase is appended to the remark rather than replacing it.
		if (requestCode == 1234 && resultCode == RESULT_OK) {
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			voiceResults.clear();
			for (int i = 0; i < matches.size(); i++)
				voiceResults.add(matches.get(i));
			CharSequence[] items2 = voiceResults.toArray(new String[voiceResults.size()]);
			AlertDialog.Builder builder = new AlertDialog.Builder(OutView.this);
			builder.setSingleChoiceItems(items2, -1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							remarkEdit.setText(remarkEdit.getText() + voiceResults.get(item));
							dialog.cancel();
						}
					});
			builder.setTitle(getResources().getString(R.string.out_selectvoice));
			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} else if (requestCode == 121 && resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			String s = extras.getString("Number");
			moneyEdit.setText(s);
		} else if (requestCode == 122 && resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			String s = extras.getString("Number");
			invoiceEdit.setText(s);
		} else if (requestCode == 1010 && resultCode == RESULT_OK) {
			Uri photo = data.getData();
			if (photo.toString().indexOf("content://") >= 0) {
				photoFile = PhotoHelper.getPathFromUri(this, photo);
			} else {
				photoFile = photo.getPath();
			}
			Bitmap bmp = AppUtils.decodeSampledBitmap(photoFile);
			photoView.setImageBitmap(bmp);
		} else if (requestCode == 1009 && resultCode == RESULT_OK) {
			if (data != null) {
				if (data.getExtras() != null) {
					photoFile = photoUri.getPath();
					Bitmap bmp = AppUtils.decodeSampledBitmap(photoUri.getPath());
					photoView.setImageBitmap(bmp);
				} else {
					photoFile = OutView.photoPath;
					Bitmap bmp = AppUtils.decodeSampledBitmap(photoUri.getPath());
					photoView.setImageBitmap(bmp);
				}
			} else {
				try {
					photoFile = photoUri.getPath();
					Bitmap bmp = AppUtils.decodeSampledBitmap(photoUri.getPath());
					photoView.setImageBitmap(bmp);
				} catch (Exception e) {
					AppUtils.showToast(this, getResources().getString(R.string.out_dc_err), false);
				}
			}
		}
		// Code 100001 crops photoPath into catchPath; the crop result comes back with code 5.
		if (requestCode == 100001 && resultCode == RESULT_OK) {
			PhotoHelper.cropImage(this, photoPath, catchPath);
		} else if (requestCode == 100002 && resultCode == RESULT_OK) {
			photoFile = PhotoHelper.getPathFromUri(this, data.getData());
			photoPath = PhotoHelper.getPathFromIntent(this, data);
			if (Prefs.isEmpty(photoPath) == false) {
				String basename = Environment.getExternalStorageDirectory() + "/valneria/valneria_" + String.valueOf(System.currentTimeMillis());
				String catchName = basename + "_catch.jpg";
				new File(Environment.getExternalStorageDirectory() + "/valneria").mkdir();
				catchPath = catchName;
				PhotoHelper.cropImage(this, photoPath, catchPath);
			} else {
				AppUtils.showToast(this, getString(R.string.msg_album_err), false);
			}
		}
		// Code 5 adopts the crop target: catchPath becomes photoFile and is shown.
		if (requestCode == 5 && resultCode == RESULT_OK) {
			photoFile = catchPath;
			Bitmap bmp = AppUtils.decodeSampledBitmap(catchPath);
			photoView.setImageBitmap(bmp);
		}
		// Code 10005 (map): the pick sets latLng and pointChosen, so later updates no longer
		// replace it, and the GPS extra is written right away. After a failed geocode the
		// coordinates are shown, unless either one is exactly 0, in which case the location text
		// stays as it was.
		if (requestCode == 10005 && resultCode == RESULT_OK) {
			final double lat = data.getExtras().getDouble("Bundle_GPS_Lat");
			final double lon = data.getExtras().getDouble("Bundle_GPS_Lon");
			latLng = new LatLng(lat, lon);
			pointChosen = true;
			returnIntent.putExtra("GPS", Double.toString(lat) + " , " + Double.toString(lon));
            GeocodeHelper.reverseGeocode(new LatLng(lat, lon), new GeocodeHelper.GeocodeCallback() {
                @Override
                public void onResult(boolean success, String address) {
                    if (success) {
                        OutView.this.address = address;
                        txtLocation.setText(address);
                    } else {
                        if (lat != 0 && lon != 0) {
                            txtLocation.setText(Double.toString(lat) + "," + Double.toString(lon));
                        }
                    }
                }
            });
		}
		// The superclass call comes last, after all of this screen's handling.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// The no-title feature has to be requested before setContentView, which comes a few
			// steps later; a failure is only logged.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		AppUtils.packageName = getPackageName().toString();
		invoiceJson = "";// reset json
		AnalyticsTracker.trackScreen(OutView.this, "/OutView");
		AppUtils.setLanguage(this, AppUtils.language);
		setContentView(R.layout.outview);

		setTitle(getResources().getString(R.string.app_name) + "-" + getResources().getString(R.string.out_title));

		int keyQuick = 0;
		// returnIntent is the launching intent itself, so extras added while editing go back with
		// setResult. Any extras at all turn startWidgetOnExit off.
		returnIntent = getIntent();
		scrollView = (ScrollView) findViewById(R.id.scrollview);
		if (returnIntent.getExtras() != null) {
			extras = returnIntent.getExtras();
			mode = extras.getString("mode");
			modeId = extras.getString("modeid");
			exDate = extras.getString("exdate");
			exMoney = extras.getString("exmoney");
			keyQuick = extras.getInt("keyQuick");
			startWidgetOnExit = false;
		}
		// get the current date
		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);
		dateEdit = (EditText) findViewById(R.id.oDate);
		dateEdit.setText(new StringBuilder().append(year).append("/")
				.append(padTwoDigits(month + 1)).append("/").append(padTwoDigits(day)));
		dateEdit.setOnClickListener(dateClickListener);
		moneyEdit = (EditText) findViewById(R.id.oMoney);
		moneyEdit.setOnClickListener(amountClickListener);
		photoView = (ImageView) findViewById(R.id.outPhoto);
		photoView.setOnClickListener(photoClickListener);
		photoView.setOnLongClickListener(photoLongClickListener);
		btnPhoto = (Button) findViewById(R.id.btnPhoto);
		btnPhoto.setOnClickListener(btnPhotoClickListener);
		btnInvoice = (Button) findViewById(R.id.btnInvoice);
		btnInvoice.setOnClickListener(invoiceClickListener);
		// sp_kind
		kindSpinner = (CWSpinner) findViewById(R.id.oKind);
		subKindSpinner = (CWSpinner) findViewById(R.id.oKind_small);
		accountSpinner = (CWSpinner) findViewById(R.id.oAccount);
		itemSpinner = (CWSpinner) findViewById(R.id.oItem);
		
		kindSpinner.setDialogText(getString(R.string.out_in_dlg_title1), getString(R.string.out_in_dlg_add1));
		subKindSpinner.setDialogText(getString(R.string.out_in_dlg_title2), getString(R.string.out_in_dlg_add2));
		accountSpinner.setDialogText(getString(R.string.out_in_dlg_title3), getString(R.string.out_in_dlg_add3));
		itemSpinner.setDialogText(getString(R.string.out_in_dlg_title4), getString(R.string.out_in_dlg_add4));
		
		txtLocation = (TextView) findViewById(R.id.txtLocation);
		// Placeholders go in at index 0 before any row, setting up the p + 1 mapping;
		// accountMoneys gets its -1 placeholder too.
		kindNames.add(getResources().getString(R.string.out_new_kind));
		subKindNames.add(getResources().getString(R.string.out_new_skind));
		accountNames.add(getResources().getString(R.string.out_new_account));
		itemNames.add(getResources().getString(R.string.out_new_item));
		kindIds.add(-1);
		subKindIds.add(-1);
		accountIds.add(-1);
		itemIds.add(-1);
		accountMoneys.add(AppUtils.parseFloatOrZero("-1"));

		dbHelper = new DbHelper(this);
		SQLiteDatabase db2 = dbHelper.getDatabase();
		// Kinds are ordered by sort descending, then _id. Column 4 is the icon code, column 1 the
		// name and column 0 the id.
		String kindsql = "select * from kind_table order by sort desc,_id";
		kindCursor = db2.rawQuery(kindsql, null);
		if (kindCursor.moveToFirst()) {
			do {
				kindIcons.add(kindCursor.getString(4));
				kindNames.add(kindCursor.getString(1));
				kindIds.add(kindCursor.getInt(0));
			} while (kindCursor.moveToNext());
		}
		kindCursor.close();

		// Same label and icon rules as in the add-account dialog.
		String sort = "select * from acc_table order by accsort desc";
		accountCursor = db2.rawQuery(sort, null);
		if (accountCursor.moveToFirst()) {
			do {
				String r = "";
				String b = "";
				if (AppUtils.rateEnabled) {
					r = "(" + accountCursor.getString(2) + ":1)" + ",";
				}
				if (!AppUtils.hideBalance) {
					b = "  " + AppUtils.currencyName + AppUtils.formatNumber("", accountCursor.getFloat(4));
				}
				accountNames.add(accountCursor.getString(1) + r + b);
				accountIds.add(accountCursor.getInt(0));
				accountMoneys.add(accountCursor.getFloat(4));
				accountCurrencies.add(accountCursor.getString(2));
				if (Prefs.isEmpty(accountCursor.getString(6))
						|| accountCursor.getString(6).equalsIgnoreCase("0")) {
					accountIcons.add("m1");
				} else {
					accountIcons.add(accountCursor.getString(6));
				}
			} while (accountCursor.moveToNext());
		}
		accountCursor.close();
		db2.close();

		SQLiteDatabase db3 = dbHelper.getDatabase();
		String itemsql = "select * from item_table order by rev1 desc";
		itemCursor = db3.rawQuery(itemsql, null);
		if (itemCursor.moveToFirst()) {
			do {
				itemNames.add(itemCursor.getString(1));
				itemIds.add(itemCursor.getInt(0));
			} while (itemCursor.moveToNext());
		}
		itemCursor.close();
		db3.close();

		List<String> names = new ArrayList<String>();
		List<Integer> icons = new ArrayList<Integer>();
		for (String name : kindIcons) {
			icons.add(AppUtils.findExpenseDrawableId(OutView.this, name));
		}
		for (int i = 1; i < kindNames.size(); i++) {
			names.add(kindNames.get(i));
		}
		kindAdapter = new IconSpinnerAdapter(this, names, icons);
		kindSpinner.setAdapter(kindAdapter);
		// firstKindSelect is set just before the listener and setSelection(0), so the first event
		// loads sub-kinds for the first kind without popping up the sub-kind list.
		firstKindSelect = true;
		kindSpinner.setOnItemSelectedListener(kindSelectListener);
		kindSpinner.setSelection(0);

		List<String> accountNames1 = new ArrayList<String>();
		List<Integer> accountImages = new ArrayList<Integer>();
		for (String name : accountIcons) {
			accountImages.add(AppUtils.findExpenseDrawableId(OutView.this, name));
		}
		for (int i = 1; i < accountNames.size(); i++) {
			accountNames1.add(accountNames.get(i));
		}
		accountAdapter = new IconSpinnerAdapter(this, accountNames1, accountImages);
		accountSpinner.setAdapter(accountAdapter);
		accountSpinner.setOnItemSelectedListener(accountSelectListener);

		List<String> itemNames1 = new ArrayList<String>();
		List<Integer> itemImages = new ArrayList<Integer>();
		for (int i = 1; i < itemNames.size(); i++) {
			itemNames1.add(itemNames.get(i));
			itemImages.add(AppUtils.findExpenseDrawableId(OutView.this, "item"));
		}
		itemAdapter = new IconSpinnerAdapter(this, itemNames1, itemImages);
		itemSpinner.setAdapter(itemAdapter);
		itemSpinner.setOnItemSelectedListener(itemSelectListener);

		remarkEdit = (EditText) findViewById(R.id.oRemark);
		invoiceEdit = (EditText) findViewById(R.id.oInvoice);
		btnVoice = (LinearLayout) findViewById(R.id.btnVoice);
		btnMap = (LinearLayout) findViewById(R.id.btnMap);
		btnSave = (Button) findViewById(R.id.btnSave);
		btnSaveNew = (Button) findViewById(R.id.btnSaveNew);
		btnCancel = (Button) findViewById(R.id.btnCancel);

		remarkEdit.setOnFocusChangeListener(focusScrollListener);
		invoiceEdit.setOnFocusChangeListener(focusScrollListener);

		remarkEdit.setOnClickListener(clickScrollListener);
		invoiceEdit.setOnClickListener(clickScrollListener);

		btnVoice.setOnClickListener(voiceClickListener);
		btnSave.setOnClickListener(saveCancelListener);
		btnCancel.setOnClickListener(saveCancelListener);
		btnSaveNew.setOnClickListener(saveCancelListener);
		btnMap.setOnClickListener(mapClickListener);

		// The loads above closed their databases; edit mode opens one again through getDatabase.
		dbHelper.close();
		// Edit mode: the rec_table row with _id = modeId fills every field. Columns read: 1
		// amount, 2 date, 3 kind, 4 sub-kind, 5 account, 6 remark, 7 item, 10 photo, 11 invoice,
		// 13 GPS, 15 address, 16 invoice JSON.
		if (mode != null) {
			String query = "select * FROM " + "rec_table"
					+ " WHERE  " + "_id" + " =? ";
			String[] args = { modeId };
			SQLiteDatabase db1 = dbHelper.getDatabase();
			Cursor cursor = db1.rawQuery(query, args);
			if (cursor.moveToFirst()) {
				recordId = cursor.getString(0);
				caption = (TextView) findViewById(R.id.oCaption);
				caption.setText(getResources().getString(R.string.out_modify));
				moneyEdit.setText(cursor.getString(1));
				dateEdit.setText(cursor.getString(2));
				// Each stored id's list index minus 1 gives a spinner position: id 7 at index 2 of
				// kindIds becomes position 1. Sub-kinds are loaded for that kind before the
				// sub-kind id is looked up, because subKindIds depends on the kind.
				kindSpinner.selectItem(AppUtils.indexOfValue(kindIds, cursor.getInt(3)) - 1, true);
				loadSubKinds(kindSpinner.getSelectedItemPosition());
				subKindSpinner.selectItem(AppUtils.indexOfValue(subKindIds, cursor.getInt(4)) - 1, true);
				accountSpinner.selectItem(AppUtils.indexOfValue(accountIds, cursor.getInt(5)) - 1, true);
				itemSpinner.selectItem(AppUtils.indexOfValue(itemIds, cursor.getInt(7)) - 1, true);
				remarkEdit.setText(cursor.getString(6));
				// The invoice column holds "number,random": "X,Y" restores number X and random Y,
				// and a value without a comma restores only the number.
				String ci = cursor.getString(11);
				if (!Prefs.isEmpty(ci)) {
					String[] citem = ci.split(",");
					if(citem.length > 0) {
						invoiceNumber = citem[0];
					}
					if(citem.length > 1) {
						invoiceRandom = citem[1];
					}
					invoiceEdit.setText(invoiceNumber);
				}
				originalAccount = cursor.getInt(5);
				originalMoney = cursor.getFloat(1);
				photoFile = cursor.getString(10);
				gpsText = cursor.getString(13);
				address = cursor.getString(15);
				invoiceJson = cursor.getString(16);
				// A stored address that is neither empty nor "0", together with GPS text, is shown
				// as is. GPS text alone is geocoded unless it is "0,0". Parsing strips spaces and
				// splits on the comma, so "25.03 , 121.56" gives LatLng(25.03, 121.56).
				if (Prefs.isEmpty(address) == false
						&& Prefs.isEmpty(gpsText) == false
						&& !address.equalsIgnoreCase("0")) {
					String gps1 = gpsText.replaceAll(" ", "");
					String[] temp = gps1.split(",");
					latLng = new LatLng(Double.valueOf(temp[0]),
							Double.valueOf(temp[1]));
					txtLocation.setText(address);
				} else if (Prefs.isEmpty(gpsText) == false
						&& !gpsText.equalsIgnoreCase("0,0")) {
					try {
						String gps1 = gpsText.replaceAll(" ", "");
						String[] temp = gps1.split(",");
						latLng = new LatLng(Double.valueOf(temp[0]),
								Double.valueOf(temp[1]));
						GeocodeHelper.reverseGeocode(latLng, new GeocodeHelper.GeocodeCallback() {
                            @Override
                            public void onResult(boolean success, String address) {
                                if (success) {
                                    OutView.this.address = address;
                                    txtLocation.setText(address);
                                } else {
                                    txtLocation.setText(gpsText);
                                }
                            }
                        });
					} catch (Exception ex) {
						ex.printStackTrace();
						AppUtils.showToast(this, "GPS Error", false);
					}
				}
				// The stored photo is shown only if it decodes to a non-null bitmap.
				Bitmap bmp = AppUtils.decodeSampledBitmap(photoFile);
				if (bmp != null) {
					photoView.setImageBitmap(bmp);
				}
			}
			cursor.close();
			db1.close();
			// Edit mode hides Save-new and swaps the bottom bar background.
			LinearLayout lay = (LinearLayout) findViewById(R.id.bottom_line);
			lay.setBackgroundResource(R.drawable.img_btn_bg2);
			btnSaveNew.setVisibility(Button.GONE);
		} else {
			// 直接呼叫計算機
			if (AppUtils.autoCalc || keyQuick == 1) {
				// With autoCalc on, or keyQuick 1 from the caller, the amount dialog opens at once
				// for a new record, writing to the same shared resultIntent as a tap on the
				// amount.
				AmountDialog.resultIntent = returnIntent;
				AmountDialog.show(this, moneyEdit);
			}
		}
		if (exDate != null && !exDate.equalsIgnoreCase("")) {
			dateEdit.setText(exDate);
		}
		if (exMoney != null && !exMoney.equalsIgnoreCase("")) {
			moneyEdit.setText(exMoney);
		}
		// GPS定位
		if (AppUtils.gpsEnabled) {
			// 已有GPS資料則不即時定位
			if (Prefs.isEmpty(gpsText) == true) {
				// Live location starts only when GPS is on and no GPS text is stored. With a last
				// known location, it is shown and geocoded at once, and updates then follow from
				// bestProvider. Without one, updates start only if a provider is enabled;
				// otherwise the GPS error toast appears.
				locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				if (locationManager != null) {
					initLocation();
					if (lastLocation != null) {
						firstPoint = toGeoPoint(lastLocation);
						lastPoint = firstPoint;
						final double lat = lastPoint.getLatitudeE6() / 1000000.0;
						final double lon = lastPoint.getLongitudeE6() / 1000000.0;
						setTitle(getResources().getString(R.string.out_caption) + " (" + providerName + ":" + Double.toString(lat) + " , " + Double.toString(lon) + ")");
						latLng = new LatLng(lat, lon);
						GeocodeHelper.reverseGeocode(latLng, new GeocodeHelper.GeocodeCallback() {
                            @Override
                            public void onResult(boolean success, String address) {
                                if (success) {
                                    OutView.this.address = address;
                                    txtLocation.setText(address);
                                } else {
                                    txtLocation.setText(Double.toString(lat) + " , " + Double.toString(lon));
                                }
                            }
                        });
						if (locationManager != null)
							locationManager.requestLocationUpdates(bestProvider, 2000, 10, locationListener);
					} else if (locationManager != null && bestProvider != null) {
						locationManager.requestLocationUpdates(bestProvider, 2000, 10, locationListener);
					} else {
						AppUtils.showToast(this, getResources().getString(R.string.alert_gpserror), false);
					}
				} else {
					AppUtils.showToast(this, getString(R.string.alert_gpserror), false);
				}
			}
		}
		// applyTheme runs last, after every view it touches has been found and filled.
		applyTheme();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Updates are removed here whichever path closed the screen. The widget update service
		// starts only for a plain launch without extras.
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		if (startWidgetOnExit) {
			Intent i = new Intent(this, widget2.UpdateService.class);
			startService(i);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back (first press, not auto-repeat) acts like Cancel: it stops updates when GPS is on
		// and returns RESULT_CANCELED. Every other key goes to the superclass. Returning true
		// marks Back as handled.
		boolean ret = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (AppUtils.gpsEnabled) {
				if (locationManager != null) {
					locationManager.removeUpdates(locationListener);
				}
			}
			setResult(RESULT_CANCELED, returnIntent);
			finish();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	/**
	 * Looks up each themed view by id and applies the ThemeHelper resource for its key:
	 * backgrounds, text colours, and the spinners' colour mode, which uses the dialog-header key.
	 */
	private void applyTheme() {
		ThemeHelper theme = new ThemeHelper(this);
		
		RelativeLayout listHeader = (RelativeLayout) findViewById(R.id.listHeader);
		listHeader.setBackgroundResource(theme.getResId(ThemeHelper.ThemeKey.HeaderBG));
		
		LinearLayout outView = (LinearLayout) findViewById(R.id.bg_outview);
		outView.setBackgroundResource(theme.getResId(ThemeHelper.ThemeKey.BG));
		
		RelativeLayout bottom = (RelativeLayout) findViewById(R.id.bottom);
		bottom.setBackgroundResource(theme.getResId(ThemeHelper.ThemeKey.BottomBtnBG));
		
		TextView btnCancelView = (TextView) findViewById(R.id.btnCancel);
		// The cancel button takes a colour state list, while the other buttons each take a single
		// colour.
		btnCancelView.setTextColor(getResources().getColorStateList(theme.getResId(ThemeHelper.ThemeKey.BtnBackColor)));
		
		// 儲存新增btnSaveNew
		btnSaveNew.setTextColor(getResources().getColor(theme.getResId(ThemeHelper.ThemeKey.BtnTextColor)));
		// 儲存btnSave
		btnSave.setTextColor(getResources().getColor(theme.getResId(ThemeHelper.ThemeKey.BtnTextColor)));
		
		Button btnInvoice = (Button) findViewById(R.id.btnInvoice);
		btnInvoice.setTextColor(getResources().getColor(theme.getResId(ThemeHelper.ThemeKey.BtnTextColor)));
		
		EditText oMoney = (EditText) findViewById(R.id.oMoney);
		oMoney.setBackgroundResource(theme.getResId(ThemeHelper.ThemeKey.BtnExpense));
		
		LinearLayout btnMap = (LinearLayout) findViewById(R.id.btnMap);
		btnMap.setBackgroundResource(theme.getResId(ThemeHelper.ThemeKey.BtnExpense));
		
		LinearLayout btnVoice = (LinearLayout) findViewById(R.id.btnVoice);
		btnVoice.setBackgroundResource(theme.getResId(ThemeHelper.ThemeKey.BtnExpense));
		
		TextView title_account = (TextView) findViewById(R.id.title_account);
		title_account.setTextColor(getResources().getColor(theme.getResId(ThemeHelper.ThemeKey.TextColor)));
		TextView title_invoice = (TextView) findViewById(R.id.title_invoice);
		title_invoice.setTextColor(getResources().getColor(theme.getResId(ThemeHelper.ThemeKey.TextColor)));
		TextView title_item = (TextView) findViewById(R.id.title_item);
		title_item.setTextColor(getResources().getColor(theme.getResId(ThemeHelper.ThemeKey.TextColor)));
		TextView title_remark = (TextView) findViewById(R.id.title_remark);
		title_remark.setTextColor(getResources().getColor(theme.getResId(ThemeHelper.ThemeKey.TextColor)));
		TextView title_skind = (TextView) findViewById(R.id.title_skind);
		title_skind.setTextColor(getResources().getColor(theme.getResId(ThemeHelper.ThemeKey.TextColor)));
		
		TextView title_voice = (TextView) findViewById(R.id.title_voice);
		title_voice.setTextColor(getResources().getColor(theme.getResId(ThemeHelper.ThemeKey.TextColor)));
		
		TextView title_kind = (TextView) findViewById(R.id.title_kind);
		title_kind.setTextColor(getResources().getColor(theme.getResId(ThemeHelper.ThemeKey.TextColor)));
		
		TextView title_location = (TextView) findViewById(R.id.txtLocation);
		title_location.setTextColor(getResources().getColor(theme.getResId(ThemeHelper.ThemeKey.TextColor)));
		// icon color
		kindSpinner.setColorMode(theme.getResId(ThemeHelper.ThemeKey.DlgTopBG));
		subKindSpinner.setColorMode(theme.getResId(ThemeHelper.ThemeKey.DlgTopBG));
		accountSpinner.setColorMode(theme.getResId(ThemeHelper.ThemeKey.DlgTopBG));
		itemSpinner.setColorMode(theme.getResId(ThemeHelper.ThemeKey.DlgTopBG));
	}

}
