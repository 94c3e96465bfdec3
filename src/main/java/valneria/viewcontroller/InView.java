/*
 * Shows a form for entering a new income record or editing an existing one, and writes the result
 * both to the database and to the intent that started the screen. onCreate loads kinds, accounts
 * and items into parallel name, id and icon lists whose index 0 is an add-new sentinel with id -1,
 * then builds icon spinner adapters from the entries after it, so spinner position p reads list
 * index p + 1. A selection event at position -1 opens a dialog that inserts a row and rebuilds
 * that spinner's lists. Saving runs trySave, validateSelection and saveRecord, which adjust
 * account balances, store the record, then either finish or clear the form. Location, photo,
 * voice, map and calculator results arrive through onActivityResult by request code.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Service;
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
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.lib.valneria.AppUtils;
import com.lib.valneria.widget2;
import com.lib.cwmoneyex.R;

import valneria.backup.DbHelper;
import valneria.common.AnalyticsTracker;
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

public class InView extends Activity {
    /**
     * Non-null only when the launching intent carried a "mode" extra. Every edit-versus-new branch
     * here tests this field: reversing the old amount, calling updateRecord instead of addRecord,
     * and hiding save-and-new.
     */
    private String mode;
    /**
     * The _id of the record to edit, passed as the only bound argument of the rec_table lookup in
     * onCreate.
     */
    private String modeId;
    /**
     * Date text supplied by the caller as "exdate". When non-empty it replaces the date field
     * after all other loading, including a stored record's own date.
     */
    private String exDate = "";
    /**
     * Amount text supplied as "exmoney". Like exDate, it is applied last and so wins over an
     * edited record's stored amount.
     */
    private String exMoney = "";
    private TextView captionView;
    private EditText dateEdit;
    private EditText moneyEdit;
    private CWSpinner kindSpinner, subKindSpinner, accountSpinner, itemSpinner;
    private Button cancelButton;
    private Button saveNewButton;
    private Button saveButton;
    private ImageView kindIconView;
    private EditText remarkEdit;
    private EditText invoiceEdit;
    private TextView locationText;
    private ScrollView scrollView;

    private IconSpinnerAdapter kindAdapter;
    private IconSpinnerAdapter subKindAdapter;
    private IconSpinnerAdapter accountAdapter;
    private IconSpinnerAdapter itemAdapter;
    private ArrayAdapter<String> accountTypeAdapter;
    Intent resultIntent;
    /**
     * The last picked date, set to today in onCreate. The date picker opens on these values and
     * stores its result back into them, so it reopens on the previous choice. pickMonth is
     * 0-based, as Calendar and DatePicker use it.
     */
    private int pickYear;
    private int pickMonth;
    private int pickDay;
    /**
     * Set once from the clock in onCreate. The time picker opens on them but never writes them
     * back.
     */
    private int pickHour;
    private int pickMinute;
    /**
     * Static, so the camera target path outlives this instance. It is set when a capture starts
     * and read when the capture result triggers the crop in onActivityResult.
     */
    private static String photoFilePath = "";
    /**
     * Static crop destination, always named with a _catch suffix. The crop result under request 5
     * turns it into photoPath.
     */
    private static String catchFilePath = "";
    /**
     * File URI of the camera target. The capture-result branches read its path, so the camera
     * choice must have set it before that result arrives.
     */
    private Uri photoUri;
    /**
     * Filled from the last known location during onCreate and copied into currentPoint.
     */
    private static com.google.android.maps.GeoPoint startPoint;
    /** This screen's own latest fix, so a record saved without one takes no earlier screen's. */
    private com.google.android.maps.GeoPoint currentPoint;
    public DbHelper dbHelper; // 資料庫物件
    /**
     * These are fields so the add dialogs can reassign them. Each query here closes its cursor
     * right after copying the rows into the lists.
     */
    public Cursor kindCursor; // 類別資料指標
    public Cursor subKindCursor; // 子類別資料指標
    public Cursor accountCursor; // 帳戶資料指標
    public Cursor itemCursor; // 項目資料指標
    public ImageView photoView;
    Bundle modeExtras; // 傳入之參數值

    /**
     * Icon key for the kind being added. It is reset to i99 each time the add-kind dialog opens,
     * changed by the icon picker, and passed to addInKind on OK.
     */
    private String kindIconKey = "";
    /**
     * Amount and account of the record as loaded for editing. saveRecord subtracts oldMoney from
     * oldAccountId's balance before adding the new amount to the chosen account.
     */
    private float oldMoney = 0f;
    private int oldAccountId = 0;
    /**
     * kindNames and kindIds start with the sentinel (label, -1), so kind position p reads index p
     * + 1. kindIcons holds one icon per real kind and is read at index p directly. Example:
     * kindIds [-1, 7, 3] with kindIcons [a, b] gives two entries, id 7 with icon a and id 3 with
     * icon b.
     */
    private List<String> kindNames = new ArrayList<>();
    private List<String> kindIcons = new ArrayList<>();
    private List<Integer> kindIds = new ArrayList<>();
    /**
     * Both sub-kind lists carry the sentinel at index 0. subKindIds of size 1 therefore means the
     * selected kind has no sub-kinds, which trySave rejects.
     */
    private List<String> subKindNames = new ArrayList<>();
    private List<Integer> subKindIds = new ArrayList<>();
    /**
     * accountNames, accountIds and accountMoneys put the sentinel first, with -1 as its money.
     * accountIcons and accountRates start directly with real accounts. For that reason saveRecord
     * reads the balance at position + 1 but the rate at the bare position.
     */
    private List<String> accountNames = new ArrayList<>();
    private List<String> accountIcons = new ArrayList<>();
    private List<Integer> accountIds = new ArrayList<>();
    private List<Float> accountMoneys = new ArrayList<>();
    private List<String> accountRates = new ArrayList<>();
    /**
     * Item lists with the sentinel at index 0. Every item shares the one drawable looked up for
     * the key item.
     */
    private List<String> itemNames = new ArrayList<>();
    private List<Integer> itemIds = new ArrayList<>();
    /**
     * The _id read back from the edited record. It is sent as the _ID extra and handed to
     * updateRecord, and stays null for a new record.
     */
    private String recordId;
    /**
     * Recognised phrases from the last voice result, kept so the choice dialog can map the clicked
     * index back to its text.
     */
    private List<String> voiceResults = new ArrayList<>();
    /**
     * Path stored with the record. The long-press view action treats an empty value as no photo.
     */
    private String photoPath = "";
    /**
     * GPS or NET, shown in the title. initLocation sets it according to which provider it asked
     * last for the known location.
     */
    private String locationProvider = "";
    /**
     * Null when neither GPS nor network is enabled. The startup blocks then skip requesting
     * updates and show the GPS error.
     */
    private String bestProvider = "";
    /**
     * The stored "lat , lng" text of an edited record. While it is empty, the second GPS block in
     * onCreate seeds latLng from the last known location.
     */
    private String savedGps = "";
    /**
     * Address passed to addRecord or updateRecord. It comes from the edited record or from a
     * successful reverse geocode, and a failed geocode leaves it unchanged.
     */
    private String locationAddress = "";
    /**
     * True from onCreate until the first kind selection event, which skips the sub-kind auto-popup
     * and then clears it.
     */
    private boolean firstKindSelection = true;
    /**
     * Cleared whenever the launching intent had any extras. onDestroy starts the widget update
     * service only while it is still true.
     */
    private boolean newRecord = true;
    private LinearLayout voiceButtonLayout;
    private LinearLayout mapButtonLayout;
    /**
     * Last known location read by initLocation, first from GPS and then from network. It is the
     * starting point for the title, latLng and currentPoint.
     */
    private Location lastLocation;
    /**
     * Point saved with the record and handed to the map screen. Location updates overwrite it only
     * while pointChosen is false.
     */
    private LatLng latLng;
    /** True once latLng holds a point picked on the map or the edited record's own; fixes leave it. */
    private boolean pointChosen = false;
    /**
     * Set only when GPS is enabled in settings. Every removeUpdates call checks it for null first.
     */
    private LocationManager locationManager;

    /**
     * OnItemSelectedListener - 類別 物件
     */
    private AdapterView.OnItemSelectedListener kindSelectListener = new AdapterView.OnItemSelectedListener() {
        // Position -1 is the add entry and opens a dialog that inserts a kind and rebuilds the
        // kind lists. Any other position reloads the sub-kinds for the selected kind.
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            if (position == -1) {
                if (AppUtils.vibrateEnabled == true) {
                    Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                    vibrator.vibrate(AppUtils.vibrateDuration);
                }
                LayoutInflater factory = LayoutInflater.from(InView.this);
                // The preview view is kept in kindIconView so the icon picker can update it. It
                // starts as i99 to match the kindIconKey reset just below.
                final View textEntryView = factory.inflate(R.layout.kindinput, null);
                final EditText input = (EditText) textEntryView
                        .findViewById(R.id.input_kind);
                kindIconView = (ImageView) textEntryView
                        .findViewById(R.id.preIcon_kind);
                kindIconView.setOnClickListener(kindIconClickListener);
                kindIconView.setImageResource(R.drawable.i99);
                kindIconKey = "i99";
                new AlertDialog.Builder(InView.this)
                        .setTitle(getString(R.string.in_new_kind))
                        .setView(textEntryView)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // The name is checked with Prefs.isEmpty before anything
                                        // is written, so a blank name inserts nothing.
                                        if (Prefs.isEmpty(input.getText().toString()) == true) {
                                            DialogHelper.showMessage(InView.this, getString(R.string.alert_title), getString(R.string.msg_addnull));
                                            kindSpinner.restoreSelection();
                                        } else {
                                            // j counts the rows read back, so j - 1 is the
                                            // position of the last kind in the rebuilt spinner.
                                            // With three kinds, j ends at 3 and position 2 is
                                            // selected.
                                            Integer j = 0;
                                            dbHelper.addInKind(input.getText()
                                                    .toString(), kindIconKey);
                                            // All three kind lists are cleared together and the
                                            // sentinel is re-added before the rows, so names and
                                            // ids stay parallel with the sentinel at index 0. The
                                            // rows come through queryTable rather than the ordered
                                            // query onCreate uses.
                                            kindCursor = dbHelper.queryTable("in_kind_table");
                                            kindIcons.clear();
                                            kindNames.clear();
                                            kindNames
                                                    .add(getResources()
                                                            .getString(
                                                                    R.string.in_new_kind));
                                            kindIds.clear();
                                            kindIds.add(-1);
                                            if (kindCursor.moveToFirst()) {
                                                do {
                                                    kindIcons
                                                            .add(kindCursor.getString(4));
                                                    kindNames
                                                            .add(kindCursor.getString(1));
                                                    kindIds.add(kindCursor.getInt(0));
                                                    j++;
                                                } while (kindCursor.moveToNext());
                                            }

                                            kindCursor.close();
                                            // The adapter gets every name after the sentinel plus
                                            // one drawable per icon, so its entry p lines up with
                                            // kindIds at p + 1 and kindIcons at p.
                                            List<String> kindNames1 = new ArrayList<>();
                                            List<Integer> kindImages = new ArrayList<>();
                                            for (String s : kindIcons) {
                                                kindImages.add(AppUtils.findIncomeDrawableId(InView.this, s));
                                            }
                                            for (int m = 1; m < kindNames.size(); m++) {
                                                kindNames1.add(kindNames.get(m));
                                            }
                                            kindAdapter = new IconSpinnerAdapter(InView.this, kindNames1, kindImages);
                                            kindSpinner.setAdapter(kindAdapter);
                                            kindSpinner.setSelection(j - 1);
                                        }
                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // restoreSelection is also called on a blank name or Cancel, so the spinner does not
                        // stay on the add entry.
                        kindSpinner.restoreSelection();
                    }
                }).show();
            } else {
                // The reset here is followed by loadSubKinds, which clears the lists again and
                // reloads them for the selected kind.
                subKindNames.clear();
                subKindNames.add(getResources().getString(
                        R.string.in_new_skind));
                subKindIds.clear();
                subKindIds.add(-1);
                int itemSelected = kindSpinner.getSelectedItemPosition();
                loadSubKinds(itemSelected);
                itemSelected = itemSelected + 1;
                // itemSelected is now position + 1, so the >= 1 test means a real kind is
                // selected. The dropdown opens only when auto-popup is on, the adapter has at
                // least three sub-kinds (sentinel excluded), and this is not the first selection
                // after onCreate.
                if ((AppUtils.autoPopup == true) && (itemSelected >= 1)
                        && (subKindAdapter.getCount() >= 3)
                        && (firstKindSelection == false)) {
                    subKindSpinner.performClick();
                }
                firstKindSelection = false;
            }
        }

        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    /**
     * OnItemSelectedListener - 子類別 物件
     */
    private AdapterView.OnItemSelectedListener subKindSelectListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View v,
                                   int position, long id) {
            // The add dialog opens only while a kind is selected, because the new sub-kind is
            // stored under kindIds at kind position + 1.
            if ((position == -1) && (kindSpinner.getSelectedItemPosition() >= 0)) {
                if (AppUtils.vibrateEnabled == true) {
                    Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                    vibrator.vibrate(AppUtils.vibrateDuration);
                }
                LayoutInflater factory = LayoutInflater.from(InView.this);
                final View textEntryView = factory.inflate(
                        R.layout.datainput, null);
                final EditText input = (EditText) textEntryView
                        .findViewById(R.id.input);
                new AlertDialog.Builder(InView.this)
                        .setTitle(getString(R.string.in_new_skind))
                        .setView(textEntryView)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        if (Prefs.isEmpty(input.getText().toString()) == true) {
                                            DialogHelper.showMessage(InView.this, getString(R.string.alert_title), getString(R.string.msg_addnull));
                                            subKindSpinner.restoreSelection();
                                        } else {
                                            // The sub-kind is stored under the selected kind, then
                                            // loadSubKinds rebuilds the lists and the last
                                            // position is selected. Rows are ordered by sort
                                            // descending, then _id, so which entry is last depends
                                            // on those columns.
                                            dbHelper.addInSubKind(
                                                    kindIds.get(kindSpinner
                                                            .getSelectedItemPosition() + 1),
                                                    input.getText().toString());
                                            loadSubKinds(kindSpinner
                                                    .getSelectedItemPosition());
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

        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    /**
     * OnItemSelectedListener - 帳戶 物件
     */
    private AdapterView.OnItemSelectedListener accountSelectListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View v,
                                   int position, long id) {
            // Position -1 opens the add-account dialog with name, number, opening amount and one
            // of five card types.
            if (position == -1) {
                if (AppUtils.vibrateEnabled == true) {
                    Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                    vibrator.vibrate(AppUtils.vibrateDuration);
                }
                LayoutInflater factory = LayoutInflater.from(InView.this);
                final View textEntryView = factory.inflate(
                        R.layout.accinput, null);
                final EditText accName = (EditText) textEntryView
                        .findViewById(R.id.a_input1);
                final EditText accNumber = (EditText) textEntryView
                        .findViewById(R.id.a_input2);
                final EditText accMoney = (EditText) textEntryView
                        .findViewById(R.id.a_input3);
                // The five labels fill the type spinner in this order. Their 1-based position
                // becomes the stored icon key.
                final String[] cardType = new String[]{
                        getResources().getString(R.string.card_type1),
                        getResources().getString(R.string.card_type2),
                        getResources().getString(R.string.card_type3),
                        getResources().getString(R.string.card_type4),
                        getResources().getString(R.string.card_type5)};
                final Spinner cardTypeSpinner = (Spinner) textEntryView
                        .findViewById(R.id.a_type);
                accountTypeAdapter = new ArrayAdapter<>(
                        InView.this,
                        android.R.layout.simple_spinner_item, cardType);
                accountTypeAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                cardTypeSpinner.setAdapter(accountTypeAdapter);
                new AlertDialog.Builder(InView.this)
                        .setTitle(getString(R.string.acc_add))
                        .setView(textEntryView)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // A blank name shows the account hint instead of
                                        // inserting.
                                        if (Prefs.isEmpty(accName.getText().toString()) == true) {
                                            DialogHelper.showMessage(InView.this, getString(R.string.alert_title), getString(R.string.in_account_hint));
                                            accountSpinner.restoreSelection();
                                        } else {
                                            // k counts the rebuilt accounts, so k - 1 is the last
                                            // position in the new spinner. With four accounts,
                                            // position 3 is selected.
                                            Integer k = 0;
                                            // The account type is stored as the icon name of
                                            // the chosen entry's 1-based position, "m1" to "m5".
                                            dbHelper.insertAccount(accName
                                                            .getText().toString(),
                                                    accNumber.getText()
                                                            .toString(), accMoney
                                                            .getText().toString(),
                                                    "m" + (cardTypeSpinner
                                                            .getSelectedItemPosition() + 1));
                                            // The lists are rebuilt from acc_table ordered by
                                            // accsort descending. Names, ids and money get the
                                            // sentinel first; rates and icons get none.
                                            SQLiteDatabase db = dbHelper
                                                    .getDatabase();
                                            accountCursor = db
                                                    .rawQuery(
                                                            "select * from acc_table order by accsort desc",
                                                            null);
                                            accountNames.clear();
                                            accountMoneys.clear();
                                            accountRates.clear();
                                            accountIds.clear();
                                            accountIcons.clear();
                                            accountNames
                                                    .add(getResources()
                                                            .getString(
                                                                    R.string.in_new_account));
                                            accountIds.add(-1);
                                            accountMoneys.add(AppUtils.parseFloatOrZero("-1"));
                                            if (accountCursor.moveToFirst()) {
                                                do {
                                                    String ac = "";
                                                    String am = "";
                                                    // A label is the name, then "(rate:1)," when rates
                                                    // are enabled, then spaces, then the currency name
                                                    // and formatted balance unless balances are hidden.
                                                    // An account named Cash with rate 1 and both options
                                                    // on starts "Cash(1:1),".
                                                    if (AppUtils.rateEnabled == true) {
                                                        ac = "("
                                                                + accountCursor
                                                                .getString(2) + ":1),";
                                                    }
                                                    if (AppUtils.hideBalance == false) {
                                                        am = "  "
                                                                + AppUtils.currencyName
                                                                + AppUtils.formatNumber(
                                                                "",
                                                                accountCursor
                                                                        .getFloat(4));
                                                    }

                                                    accountNames
                                                            .add(accountCursor
                                                                    .getString(1)
                                                                    + ac
                                                                    + "  "
                                                                    + am);
                                                    accountIds
                                                            .add(accountCursor
                                                                    .getInt(0));
                                                    accountMoneys
                                                            .add(accountCursor
                                                                    .getFloat(4));
                                                    accountRates
                                                            .add(accountCursor
                                                                    .getString(2));
                                                    // Column 6 holds the account's icon key. An empty
                                                    // value or "0" falls back to m1.
                                                    if (Prefs.isEmpty(accountCursor
                                                            .getString(6)) == false
                                                            && !accountCursor
                                                            .getString(6)
                                                            .equalsIgnoreCase(
                                                                    "0")) {
                                                        accountIcons
                                                                .add(accountCursor
                                                                        .getString(6));
                                                    } else {
                                                        accountIcons
                                                                .add("m1");
                                                    }
                                                    k++;
                                                } while (accountCursor
                                                        .moveToNext());
                                            }

                                            accountCursor.close();
                                            db.close();
                                            List<String> accountNames1 = new ArrayList<>();
                                            List<Integer> accountImages = new ArrayList<>();
                                            for (String s : accountIcons) {
                                                // One drawable per icon, with no sentinel, matches
                                                // the adapter's names taken from index 1 onward.
                                                accountImages.add(AppUtils.findIncomeDrawableId(InView.this, s));
                                            }
                                            for (int m = 1; m < accountNames
                                                    .size(); m++) {
                                                accountNames1
                                                        .add(accountNames
                                                                .get(m));
                                            }
                                            accountAdapter = new IconSpinnerAdapter(InView.this, accountNames1, accountImages);
                                            accountSpinner.setAdapter(accountAdapter);
                                            accountSpinner.setSelection(k - 1);
                                        }
                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        accountSpinner.restoreSelection();
                    }
                }).show();
            }
        }

        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    /**
     * OnItemSelectedListener - 項目 物件
     */
    private AdapterView.OnItemSelectedListener itemSelectListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View v,
                                   int position, long id) {
            // Position -1 opens the add-item dialog. On OK the item is inserted and the item lists
            // are rebuilt, newest rev1 first.
            if (position == -1) {
                if (AppUtils.vibrateEnabled == true) {
                    Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                    vibrator.vibrate(AppUtils.vibrateDuration);
                }
                LayoutInflater factory = LayoutInflater.from(InView.this);
                final View textEntryView = factory.inflate(
                        R.layout.datainput, null);
                final EditText input = (EditText) textEntryView
                        .findViewById(R.id.input);
                new AlertDialog.Builder(InView.this)
                        .setTitle(getString(R.string.in_new_item))
                        .setView(textEntryView)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        if (Prefs.isEmpty(input.getText().toString()) == true) {
                                            DialogHelper.showMessage(InView.this, getString(R.string.alert_title), getString(R.string.msg_addnull));
                                            itemSpinner.restoreSelection();
                                        } else {
                                            Integer k = 0;
                                            dbHelper.addItem(input.getText()
                                                    .toString());
                                            SQLiteDatabase db = dbHelper
                                                    .getDatabase();
                                            // Cursor 查詢資料庫中所有項目資料
                                            itemCursor = db
                                                    .rawQuery(
                                                            "select * from item_table order by rev1 desc",
                                                            null);
                                            itemNames.clear();
                                            itemNames.add(getResources()
                                                    .getString(R.string.in_new_item));
                                            itemIds.clear();
                                            itemIds.add(-1);
                                            // 移到第一筆資料
                                            if (itemCursor.moveToFirst()) {
                                                do {
                                                    itemNames
                                                            .add(itemCursor.getString(1));
                                                    itemIds.add(itemCursor
                                                            .getInt(0));
                                                    // k counts the items read back, so k - 1 selects the
                                                    // last position of the rebuilt spinner.
                                                    k++;
                                                } while (itemCursor.moveToNext());
                                            }

                                            itemCursor.close();
                                            List<String> itemNames1 = new ArrayList<>();
                                            List<Integer> itemImages = new ArrayList<>();
                                            for (int m = 1; m < itemNames
                                                    .size(); m++) {
                                                itemNames1
                                                        .add(itemNames
                                                                .get(m));
                                                // Items have no icons of their own. Each entry gets
                                                // the drawable found for the key item.
                                                itemImages
                                                        .add(AppUtils.findIncomeDrawableId(InView.this, "item"));
                                            }
                                            itemAdapter = new IconSpinnerAdapter(InView.this, itemNames1, itemImages);
                                            itemSpinner.setAdapter(itemAdapter);
                                            itemSpinner.setSelection(k - 1);
                                        }
                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        itemSpinner.restoreSelection();
                    }
                }).show();
            }
        }

        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    /**
     * OnClickListener - 金額 物件
     */
    private View.OnClickListener moneyClickListener = new View.OnClickListener() {
        // Opens AmountDialog on the tapped field. AmountDialog.resultIntent is static, so it is
        // pointed at this screen's result intent right before each show.
        public void onClick(View v) {
            if (AppUtils.vibrateEnabled == true) {
                Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                vibrator.vibrate(AppUtils.vibrateDuration);
            }
            EditText et = (EditText) v;
            AmountDialog.resultIntent = resultIntent;
            AmountDialog.show(InView.this, et);
        }
    };
    private View.OnClickListener calcClickListener = new View.OnClickListener() {
        // Opens CalcView with kind 1 under request 122. onActivityResult puts the returned Number
        // into the invoice field.
        public void onClick(View v) {
            if (AppUtils.vibrateEnabled == true) {
                Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                vibrator.vibrate(AppUtils.vibrateDuration);
            }
            Intent intent = new Intent();
            intent.setClass(InView.this, CalcView.class);
            Bundle bundle = new Bundle();
            bundle.putString("kind", "1");
            intent.putExtras(bundle);
            startActivityForResult(intent, 122);
        }
    };
    /**
     * OnClickListener - 日期 物件
     */
    private View.OnClickListener dateClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The picker opens on the last picked date. On set it stores the values and writes
            // yyyy/MM/dd, adding 1 to the 0-based month, so month 2 and day 5 end in /03/05.
            DatePickerDialog dp = new DatePickerDialog(InView.this,
                    new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker datePick, int year,
                                              int month, int day) {
                            pickYear = year;
                            pickMonth = month;
                            pickDay = day;
                            dateEdit.setText(new StringBuilder().append(year)
                                    .append("/")
                                    .append(padTwoDigits(month + 1))
                                    .append("/").append(padTwoDigits(day)));
                        }
                    }, pickYear, pickMonth, pickDay);
            dp.show();
        }
    };
    private View.OnClickListener timeClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The chosen time replaces the whole date field text with HH:mm, so hour 9 and minute
            // 5 give 09:05. The picker always opens on the time read in onCreate.
            TimePickerDialog tp = new TimePickerDialog(InView.this,
                    new TimePickerDialog.OnTimeSetListener() {
                        public void onTimeSet(TimePicker view, int hour,
                                              int minute) {
                            dateEdit.setText(new StringBuilder()
                                    .append(padTwoDigits(hour)).append(":")
                                    .append(padTwoDigits(minute)));
                        }
                    }, pickHour, pickMinute, true);
            tp.show();
        }
    };
    /**
     * OnClickListener - 相片資料 物件
     */
    private View.OnClickListener galleryClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (AppUtils.vibrateEnabled == true) {
                Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                vibrator.vibrate(AppUtils.vibrateDuration);
            }
            // Asks any image picker for content under request 1010. That result branch resolves
            // content URIs to a file path before decoding.
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, 1010);
        }
    };
    /**
     * OnClickListener - 語音選單 物件
     */
    private View.OnClickListener voiceClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (AppUtils.vibrateEnabled == true) {
                Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                vibrator.vibrate(AppUtils.vibrateDuration);
            }
            startVoiceInput();
        }
    };
    /**
     * OnClickListener - 地圖選單 物件
     */
    private View.OnClickListener mapClickListener = new View.OnClickListener() {
        // Opens CashMap under request 10005, passing the current point as extras when there is
        // one. The result sets latLng and pointChosen.
        public void onClick(View v) {
            if (AppUtils.vibrateEnabled == true) {
                Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                vibrator.vibrate(AppUtils.vibrateDuration);
            }
            Intent intent = new Intent();
            intent.setClass(InView.this, CashMap.class);
            if (latLng != null) {
                intent.putExtra("Bundle_GPS_Lat", latLng.latitude);
                intent.putExtra("Bundle_GPS_Lon", latLng.longitude);
            }
            startActivityForResult(intent,
                    10005);
        }
    };
    /**
     * OnClickListener - 存檔選單 物件
     */
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        // One listener serves cancel, save and save-and-new, telling them apart by comparing the
        // clicked view with each button.
        public void onClick(View v) {
            if (AppUtils.vibrateEnabled == true) {
                Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                vibrator.vibrate(AppUtils.vibrateDuration);
            }
            if (v == cancelButton) {
                // Cancel stops location updates and returns RESULT_CANCELED with the result
                // intent, and nothing is written to the database.
                if (AppUtils.gpsEnabled == true) {
                    if (locationManager != null) {
                        locationManager.removeUpdates(locationListener);
                    }
                }
                setResult(RESULT_CANCELED, resultIntent);
                finish();
            } else if ((v == saveButton) || (v == saveNewButton)) {
                // The clicked view is passed along so saveRecord can decide between finishing and
                // staying for another entry.
                trySave(v);
            }
        }
    };
    /**
     * OnClickListener - 相機選單 物件
     */
    private View.OnClickListener photoClickListener = new View.OnClickListener() {
        // Offers camera or album. Camera builds a timestamped base name in the valneria folder on
        // external storage, puts the photo in base.jpg and prepares base_catch.jpg for the crop.
        // Album only prepares a _catch name.
        public void onClick(View v) {
            if (AppUtils.vibrateEnabled == true) {
                Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                vibrator.vibrate(AppUtils.vibrateDuration);
            }
            List<String> items = new ArrayList<>();
            items.add(getResources().getString(R.string.menu_camera));
            items.add(getResources().getString(R.string.menu_album));
            CharSequence[] itemsC = items.toArray(new String[items.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(InView.this);
            builder.setSingleChoiceItems(itemsC, 0,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String photoName = "";
                            dialog.cancel();
                            if (which == 0) {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                String baseName = Environment.getExternalStorageDirectory()
                                        + "/valneria/valneria_" + String.valueOf(System.currentTimeMillis());
                                String fileName = baseName + "_catch" + ".jpg";
                                photoName = baseName + ".jpg";
                                File vFile = new File(Environment.getExternalStorageDirectory()
                                        + "/valneria");
                                // Creates the folder for the capture and crop files. A folder that
                                // already exists is left as it is.
                                vFile.mkdir();
                                File out = new File(photoName);
                                photoUri = Uri.fromFile(out);
                                // The static paths carry these names to onActivityResult, where
                                // the capture result starts the crop from photoFilePath into
                                // catchFilePath.
                                photoFilePath = out.getPath();
                                catchFilePath = fileName;
                                PhotoHelper.capturePhoto(InView.this, photoFilePath);

                            } else if (which == 1) {  // 開啟相簿
                                String fileName = Environment.getExternalStorageDirectory() +
                                        "/valneria/valneria_" + String.valueOf(System.currentTimeMillis()) + "_catch" + ".jpg";

                                catchFilePath = fileName;
                                PhotoHelper.pickPhoto(InView.this);
                            }

                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    };
    /**
     * OnLongClickListener - 相片 物件
     */
    private View.OnLongClickListener photoLongClickListener = new View.OnLongClickListener() {
        // Long press offers view or remove. View hands the file to any image viewer under request
        // 8000 and shows the photo error when photoPath is empty or no viewer starts. Remove
        // clears photoPath and restores the placeholder, leaving the file itself in place.
        public boolean onLongClick(View v) {
            List<String> items = new ArrayList<>();
            items.add(getResources().getString(R.string.main_menu9_1));
            items.add(getResources().getString(R.string.main_menu9_2));

            CharSequence[] itemsC = items.toArray(new String[items.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(InView.this);
            builder.setSingleChoiceItems(itemsC, 0,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            if (which == 0) {
                                if (photoPath.equalsIgnoreCase("")) {
                                    AppUtils.showToast(InView.this, getResources().getString(R.string.photoerror), false);
                                } else {
                                    try {
                                        Intent intent = new Intent();
                                        intent.setType("image/*");
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.setDataAndType(Uri.fromFile(new File(photoPath)), "image/*");
                                        startActivityForResult(intent, 8000);
                                    } catch (Exception e1) {
                                        AppUtils.showToast(InView.this, getResources().getString(R.string.photoerror), false);
                                    }

                                }
                            }
                            if (which == 1) {
                                photoPath = "";
                                photoView.setImageResource(R.drawable.coolpix);
                            }
                        }
                    });
            builder.setTitle(getResources().getString(R.string.main_menu9_title));
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            // Returning true consumes the long press, so the photo click menu does not also open.
            return true;
        }
    };
    /**
     * OnClickListener - 收支類別 物件
     */
    private View.OnClickListener kindIconClickListener = new View.OnClickListener() {
        // Icon views of the picker dialog. They are refilled each time the picker opens so
        // iconPickListener can compare the clicked view against them.
        private ImageView icon1View;
        private ImageView icon2View;
        private ImageView icon3View;
        private ImageView icon4View;
        private ImageView icon5View;
        private ImageView icon6View;
        private ImageView icon7View;
        private ImageView icon8View;
        private ImageView icon9View;
        private ImageView icon99View;
        private Dialog iconDialog;
        private View.OnClickListener iconPickListener = new View.OnClickListener() {
            // Each icon view maps to one key, i1 to i9 or i99, plus its drawable. Both go to
            // kindIconKey and the add-kind preview, and the picker closes after any pick.
            public void onClick(View v) {
                if (AppUtils.vibrateEnabled == true) {
                    Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                    vibrator.vibrate(AppUtils.vibrateDuration);
                }
                if (v == icon1View) {
                    kindIconKey = "i1";
                    kindIconView.setImageResource(R.drawable.i1);
                }
                if (v == icon2View) {
                    kindIconKey = "i2";
                    kindIconView.setImageResource(R.drawable.i2);
                }
                if (v == icon3View) {
                    kindIconKey = "i3";
                    kindIconView.setImageResource(R.drawable.i3);
                }
                if (v == icon4View) {
                    kindIconKey = "i4";
                    kindIconView.setImageResource(R.drawable.i4);
                }
                if (v == icon5View) {
                    kindIconKey = "i5";
                    kindIconView.setImageResource(R.drawable.i5);
                }
                if (v == icon6View) {
                    kindIconKey = "i6";
                    kindIconView.setImageResource(R.drawable.i6);
                }
                if (v == icon7View) {
                    kindIconKey = "i7";
                    kindIconView.setImageResource(R.drawable.i7);
                }
                if (v == icon8View) {
                    kindIconKey = "i8";
                    kindIconView.setImageResource(R.drawable.i8);
                }
                if (v == icon9View) {
                    kindIconKey = "i9";
                    kindIconView.setImageResource(R.drawable.i9);
                }
                if (v == icon99View) {
                    kindIconKey = "i99";
                    kindIconView.setImageResource(R.drawable.i99);
                }
                iconDialog.dismiss();
            }
        };

        // Inflates the picker and wires all ten icon views to iconPickListener. It themes the
        // header and shows a dialog with no title, a transparent window and a 0.7 dim behind it.
        public void onClick(View v) {
            if (AppUtils.vibrateEnabled == true) {
                Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                vibrator.vibrate(AppUtils.vibrateDuration);
            }
            LayoutInflater factory = LayoutInflater.from(InView.this);
            View textEntryView = factory
                    .inflate(R.layout.kindicon_in, null);
            icon1View = textEntryView
                    .findViewById(R.id.preIcon_in_kind1);
            icon2View = textEntryView
                    .findViewById(R.id.preIcon_in_kind2);
            icon3View = textEntryView
                    .findViewById(R.id.preIcon_in_kind3);
            icon4View = textEntryView
                    .findViewById(R.id.preIcon_in_kind4);
            icon5View = textEntryView
                    .findViewById(R.id.preIcon_in_kind5);
            icon6View = textEntryView
                    .findViewById(R.id.preIcon_in_kind6);
            icon7View = textEntryView
                    .findViewById(R.id.preIcon_in_kind7);
            icon8View = textEntryView
                    .findViewById(R.id.preIcon_in_kind8);
            icon9View = textEntryView
                    .findViewById(R.id.preIcon_in_kind9);
            icon99View = textEntryView
                    .findViewById(R.id.preIcon_in_kind99);
            icon1View.setOnClickListener(iconPickListener);
            icon2View.setOnClickListener(iconPickListener);
            icon3View.setOnClickListener(iconPickListener);
            icon4View.setOnClickListener(iconPickListener);
            icon5View.setOnClickListener(iconPickListener);
            icon6View.setOnClickListener(iconPickListener);
            icon7View.setOnClickListener(iconPickListener);
            icon8View.setOnClickListener(iconPickListener);
            icon9View.setOnClickListener(iconPickListener);
            icon99View.setOnClickListener(iconPickListener);
            ThemeHelper mTheme = new ThemeHelper(InView.this);
            RelativeLayout layout = (RelativeLayout) textEntryView
                    .findViewById(R.id.top);
            layout.setBackgroundResource(mTheme
                    .getResId(ThemeHelper.ThemeKey.DlgTopBG));

            iconDialog = new Dialog(InView.this, R.style.NewDialog);
            iconDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            iconDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            iconDialog.setContentView(textEntryView);
            iconDialog.getWindow().getAttributes().dimAmount = 0.7f;
            iconDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            iconDialog.show();
        }
    };
    /**
     * OnFocusChangeListener 物件
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        // The large fixed offset is clamped by ScrollView, so any focus change on the remark or
        // invoice field, gained or lost, brings the bottom of the form into view.
        public void onFocusChange(View v, boolean hasFocus) {
            scrollView.scrollBy(0, 10000);
        }
    };
    /**
     * OnClickListener 物件
     */
    private View.OnClickListener scrollClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            scrollView.scrollBy(0, 10000);
        }
    };
    /**
     * LocationListener - GPS 物件
     */
    public final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // Each update goes through microdegree integers and back, so the title and stored
            // point carry at most six decimals, truncated. The title shows provider and point even
            // when latLng is not replaced.
            currentPoint = toGeoPoint(location);
            double lat = currentPoint.getLatitudeE6() / 1E6;
            double lng = currentPoint.getLongitudeE6() / 1E6;
            setTitle(getResources().getString(R.string.out_caption)
                    + " (" + locationProvider + ":" + Double.toString(lat) + " , "
                    + Double.toString(lng) + ")");

            // Each fix sets latLng and starts geocoding, unless latLng holds a chosen point.
            if (!pointChosen) {
                latLng = new LatLng(lat, lng);
                GeocodeHelper.reverseGeocode(latLng, new GeocodeHelper.GeocodeCallback() {
                    @Override
                    public void onResult(boolean success, String address) {
                        if (success) {
                            locationAddress = address;
                            locationText.setText(address);
                        } else {
                            locationText.setText(Double.toString(latLng.latitude) + " , " +
                                    Double.toString(latLng.longitude));
                        }
                    }
                });
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * toGeoPoint 方法
     */
    private com.google.android.maps.GeoPoint toGeoPoint(Location location) {
        // Returns null for a null location. Coordinates are multiplied by one million and cast to
        // int, which truncates toward zero: latitude 12.3456789 becomes 12345678 and reads back as
        // 12.345678.
        com.google.android.maps.GeoPoint p = null;
        if (location != null) {
            try {
                double geoLatitude = location.getLatitude() * 1E6;
                double geoLongitude = location.getLongitude() * 1E6;
                p = new com.google.android.maps.GeoPoint((int) geoLatitude, (int) geoLongitude);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            p = null;
        }
        return p;
    }

    /**
     * Left-pads a one-character number with 0, so 5 gives 05 and 12 stays 12. A negative such as
     * -5 already has two characters and is returned unchanged.
     */
    private String padTwoDigits(int i) {
        String sTemp = "" + i;
        if (sTemp.length() == 1) {
            return "0" + sTemp;
        } else {
            return sTemp;
        }
    }

    /**
     * showToast 方法
     */
    public static void showToast(Context context, String msg, boolean bLong) {
        // Shows msg as a long toast when bLong is true, otherwise as a short one.
        if (bLong) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * trySave 方法
     */
    private void trySave(final View v) {
        // Checks run in the order kind, sub-kind, account, item, and each stops with its own hint.
        // A sub-kind also fails when subKindIds holds only the sentinel, meaning the chosen kind
        // has no sub-kinds yet.
        if (kindSpinner.getSelectedItemPosition() == -1) {
            AppUtils.showToast(this, getResources().getString(R.string.in_hint2), false);
        } else if ((subKindSpinner.getSelectedItemPosition() == -1)
                || (subKindIds.size() <= 1)) {
            AppUtils.showToast(this, getResources().getString(R.string.in_hint3), false);
        } else if (accountSpinner.getSelectedItemPosition() == -1) {
            AppUtils.showToast(this, getResources().getString(R.string.in_hint4), false);
        } else if (itemSpinner.getSelectedItemPosition() == -1) {
            AppUtils.showToast(this, getResources().getString(R.string.in_hint5), false);
        } else {
            // validateSelection next checks list bounds and sentinel ids. Only the exact text 0
            // asks for confirmation, so 0.0 or an empty field goes straight to saveRecord.
            if (validateSelection() == true) {
                String money = moneyEdit.getText().toString();
                if (money.equalsIgnoreCase("0")) {
                    DialogHelper.showConfirm(InView.this,
                            getString(R.string.alert_title),
                            getString(R.string.msg_money_zero),
                            new DialogHelper.ConfirmCallback() {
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
        }
    }

    /**
     * loadSubKinds 方法
     */
    private void loadSubKinds(int index) {
        // index is the kind spinner position, so the kind id is read past the sentinel at index +
        // 1. The icon is read from kindIcons at index itself.
        int kindid = kindIds.get(index + 1);
        // The listener is detached while the lists and adapter are replaced, and reattached at the
        // end.
        subKindSpinner.setOnItemSelectedListener(null);
        subKindNames.clear();
        subKindIds.clear();
        subKindNames.add(getResources().getString(
                R.string.out_new_skind));
        subKindIds.add(-1);
        SQLiteDatabase db = dbHelper.getDatabase();
        // The integer kind id is concatenated into the query. Rows are ordered by sort descending,
        // then _id, and the loop keeps only rows whose column 1 equals that id.
        subKindCursor = db.rawQuery("select * from in_kinds_table where kindid="
                + kindid + " order by sort desc,_id", null);
        if (subKindCursor.moveToFirst()) {
            do {
                if (kindid == subKindCursor.getInt(1)) {
                    subKindNames.add(subKindCursor.getString(2));
                    subKindIds.add(subKindCursor.getInt(0));
                }
            } while (subKindCursor.moveToNext());
        }

        subKindCursor.close();

        // The helper is closed after reading. Later reads fetch the database again through
        // getDatabase.
        dbHelper.close();
        // 建立 Adapter, 以將子類別資料顯示到 Spinner
        List<String> subKindNames1 = new ArrayList<>();
        List<Integer> subKindImages = new ArrayList<>();
        // Every sub-kind shows its parent kind's icon.
        for (int m = 1; m < subKindNames.size(); m++) {
            subKindNames1.add(subKindNames.get(m));
            subKindImages.add(AppUtils.findIncomeDrawableId(InView.this, kindIcons.get(index)));
        }
        subKindAdapter = new IconSpinnerAdapter(this, subKindNames1, subKindImages);
        subKindSpinner.setAdapter(subKindAdapter);
        subKindSpinner.setOnItemSelectedListener(subKindSelectListener);
    }

    /**
     * saveRecord 方法
     */
    private void saveRecord(View btnView) {
        // The form is copied into resultIntent extras first. Spinner-backed ids are read at
        // position + 1, and later steps read these extras back for the database call.
        resultIntent.putExtra("_ID", recordId);
        resultIntent.putExtra("Money", moneyEdit.getText().toString());
        resultIntent.putExtra("Date", dateEdit.getText().toString());
        resultIntent
                .putExtra(
                        "Kind",
                        kindIds.get(kindSpinner.getSelectedItemPosition() + 1));
        resultIntent
                .putExtra(
                        "Kinds",
                        subKindIds.get(subKindSpinner.getSelectedItemPosition() + 1));
        resultIntent.putExtra("Account",
                accountIds.get(accountSpinner.getSelectedItemPosition() + 1));
        resultIntent.putExtra("Remark", remarkEdit.getText().toString());
        resultIntent.putExtra("Invoice", invoiceEdit.getText().toString());
        resultIntent.putExtra("Item", itemIds.get(itemSpinner
                .getSelectedItemPosition() + 1));
        resultIntent.putExtra("Photo", photoPath);
        // accountRates has no sentinel, so the rate is read at the bare spinner position.
        resultIntent.putExtra("Rate", accountRates.get(accountSpinner
                .getSelectedItemPosition()));
        // When GPS is on, location updates stop once the record is saved. When GPS is off, GPS is
        // empty unless a point was picked or loaded.
        if (AppUtils.gpsEnabled == true) {
            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
            }
        } else {
            resultIntent.putExtra("GPS", "");
        }
        // The location is chosen in this order: latLng (map pick, a stored record location or the
        // latest fix), then, with GPS on, the last GPS point, then empty. The stored text has the
        // form "lat , lng".
        if (latLng != null) {
            resultIntent.putExtra("GPS", Double.toString(latLng.latitude) + " , "
                    + Double.toString(latLng.longitude));
        } else {
            if (AppUtils.gpsEnabled && currentPoint != null) {
                // currentPoint is converted from microdegrees the same way as in the location
                // listener.
                double lat = currentPoint.getLatitudeE6() / 1E6;
                double lng = currentPoint.getLongitudeE6() / 1E6;
                resultIntent.putExtra("GPS", Double.toString(lat) + " , "
                        + Double.toString(lng));
            } else {
                resultIntent.putExtra("GPS", "");
            }
        }
        // Editing first takes the old amount off the old account, both in the database and in the
        // cached accountMoneys, so the next step adds onto the reduced balance. On the same
        // account, balance 500 with old amount 100 and new 150 gives 400, then 550. On different
        // accounts, the old one drops by 100 and the new one gains 150.
        if (mode != null) {
            // indexOfValue finds the old account id in accountIds. accountMoneys has the same
            // sentinel layout, so the same index reads its cached balance.
            float oldAccountMoney = accountMoneys.get(AppUtils.indexOfValue(accountIds, oldAccountId));
            float newAccountMoney = oldAccountMoney - oldMoney;
            dbHelper.updateColumn("acc_table", accountIds.get(AppUtils.indexOfValue(accountIds, oldAccountId)), "accMoney", Float.toString(newAccountMoney));
            accountMoneys.set(AppUtils.indexOfValue(accountIds, oldAccountId), newAccountMoney);
        }
        float oldAccountMoney = accountMoneys.get(accountSpinner
                .getSelectedItemPosition() + 1);
        // The field text is parsed with parseFloatOrZero before it is added to the chosen
        // account's cached balance.
        float newAccountMoney = oldAccountMoney
                + AppUtils.parseFloatOrZero(moneyEdit
                .getText().toString());
        dbHelper.updateColumn("acc_table", accountIds.get(accountSpinner
                .getSelectedItemPosition() + 1), "accMoney", Float
                .toString(newAccountMoney));

        // The account lists are rebuilt from the table just written, so the cached balances and
        // labels match the new values. Names, ids and money get the sentinel again.
        accountNames.clear();
        accountIds.clear();
        accountMoneys.clear();
        accountRates.clear();
        accountIcons.clear();
        accountNames.add(getResources().getString(
                R.string.in_new_account));
        accountIds.add(-1);
        accountMoneys.add(AppUtils.parseFloatOrZero("-1"));
        SQLiteDatabase db = dbHelper.getDatabase();
        accountCursor = db
                .rawQuery(
                        "select * from acc_table order by accsort desc",
                        null);
        if (accountCursor.moveToFirst()) {
            do {
                String ac = "";
                String am = "";
                if (AppUtils.rateEnabled == true) {
                    ac = "(" + accountCursor.getString(2) + ":1),";
                }
                if (AppUtils.hideBalance == false) {
                    am = "  "
                            + AppUtils.currencyName
                            + AppUtils.formatNumber("", accountCursor
                            .getFloat(4));
                }
                accountNames.add(accountCursor.getString(1) + ac + am);
                accountIds.add(accountCursor.getInt(0));
                accountMoneys.add(accountCursor.getFloat(4));
                accountRates.add(accountCursor.getString(2));
                if (Prefs.isEmpty(accountCursor.getString(6)) == false
                        && !accountCursor.getString(6).equalsIgnoreCase("0")) {
                    accountIcons.add(accountCursor.getString(6));
                } else {
                    accountIcons.add("m1");
                }
            } while (accountCursor.moveToNext());
        }
        accountCursor.close();
        db.close();
        // The extras are read back as strings. Kind, Kinds, Account and Item were put as Integer,
        // so they come back through getInt and Integer.toString.
        Bundle inBundle = resultIntent.getExtras();
        String recordIdA = inBundle.getString("_ID");
        String recordMoney = inBundle.getString("Money");
        String recordDate = inBundle.getString("Date");
        String recordKind = Integer.toString(inBundle.getInt("Kind"));
        String recordKindS = Integer.toString(inBundle.getInt("Kinds"));
        String recordAccount = Integer.toString(inBundle
                .getInt("Account"));
        String recordRemark = inBundle.getString("Remark");
        String recordItem = Integer.toString(inBundle.getInt("Item"));
        String recordPhoto = inBundle.getString("Photo");
        String recordLoc = inBundle.getString("GPS");
        String recordInvoice = inBundle.getString("Invoice");
        String recordRate = inBundle.getString("Rate");


        // Edit mode updates recordId's row and new mode inserts one. Each shows a success or
        // failure toast, and a failure does not stop the sound, the timestamp or the finish below.
        if (mode != null) {
            try {
                dbHelper.updateRecord(recordIdA, recordMoney, recordDate,
                        recordKind, recordKindS, recordAccount,
                        recordRemark, recordItem, DateUtils.formatToday(1), recordPhoto,
                        recordInvoice, recordLoc, locationAddress, recordRate, "");
                AppUtils.showToast(InView.this,
                        getResources().getString(R.string.in_edit_hint1),
                        false);
            } catch (Exception ex) {
                AppUtils.showToast(InView.this,
                        getResources().getString(R.string.in_edit_hint2),
                        false);
            }
        } else {
            try {
                dbHelper.addRecord(recordMoney, recordDate, recordKind,
                        recordKindS, recordAccount, recordRemark,
                        recordItem, DateUtils.formatToday(1), "2", recordPhoto,
                        recordInvoice, recordLoc, locationAddress, "0", recordRate, "");
                showToast(InView.this,
                        getResources().getString(R.string.in_add_hint1),
                        false);
            } catch (Exception ex) {
                showToast(InView.this,
                        getResources().getString(R.string.in_add_hint2),
                        false);
            }
        }
        // Epoch milliseconds of the save go to keyLastTrack. The GMT calendar does not change that
        // value.
        long unixTime = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime().getTime();
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(InView.this);
        String ringSound = String.valueOf(settings.getString("keyOutRing", ""));

        Boolean defRing = settings.getBoolean("keyOutDef", false);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("keyLastTrack", unixTime);
        editor.commit();
        // With keyOutDef false the bundled ring1 plays. With it true the URI in keyOutRing plays,
        // and any exception from that is ignored.
        if (defRing == false) {
            AppUtils.playSound(InView.this, R.raw.ring1, Uri
                    .parse(""));
        } else {
            try {
                AppUtils.playSound(InView.this, -1, Uri
                        .parse(ringSound));
            } catch (Exception e) {
            }

        }
        // Save returns RESULT_OK and closes. Save-and-new stays: it resets the amount to 0 and
        // clears the remark, while date, spinners, invoice, photo and location keep their values.
        if (btnView == saveButton) {
            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            moneyEdit.setText("0");
            remarkEdit.setText("");
            // Accounts are reloaded so the labels show the balances just written.
            reloadAccounts();
            accountAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Each spinner position is mapped to its list index past the sentinel. An index beyond the
     * list, such as a stale position, is rejected first, then a sentinel id of -1. With kindIds of
     * size 4, positions 0 to 2 pass, while position 3 gives index 4 and the re-choose hint.
     */
    private boolean validateSelection() {
        int kindpos = kindSpinner.getSelectedItemPosition() + 1;
        int subkindpos = subKindSpinner.getSelectedItemPosition() + 1;
        int accountpos = accountSpinner.getSelectedItemPosition() + 1;
        int itempos = itemSpinner.getSelectedItemPosition() + 1;
        if (kindpos >= kindIds.size()) {
            AppUtils.showToast(InView.this, getString(R.string.plz_rechoice_kind), false);
            return false;
        } else if (subkindpos >= subKindIds.size()) {
            AppUtils.showToast(InView.this, getString(R.string.plz_rechoice_subkind), false);
            return false;
        } else if (accountpos >= accountIds.size()) {
            AppUtils.showToast(InView.this, getString(R.string.plz_rechoice_account), false);
            return false;
        } else if (itempos >= itemIds.size()) {
            AppUtils.showToast(InView.this, getString(R.string.plz_rechoice_item), false);
            return false;
        } else if (kindIds.get(kindpos) < 0) {
            AppUtils.showToast(InView.this, getString(R.string.plz_add_kind), false);
            return false;
        } else if (subKindIds.get(subkindpos) < 0) {
            AppUtils.showToast(InView.this, getString(R.string.plz_add_subkind), false);
            return false;
        } else if (accountIds.get(accountpos) < 0) {
            AppUtils.showToast(InView.this, getString(R.string.plz_add_account), false);
            return false;
        } else if (itemIds.get(itempos) < 0) {
            AppUtils.showToast(InView.this, getString(R.string.plz_add_item), false);
            return false;
        } else {
            return true;
        }
    }

    /**
     * 語音輸入
     */
    private void startVoiceInput() {
        // Starts free-form recognition with a prompt under request 1234. If no activity can handle
        // the intent, startActivityForResult throws and a long toast is shown instead.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        try {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                    getResources().getString(R.string.soft_voicetxt));
            startActivityForResult(intent, 1234);
        } catch (Exception e) {
            AppUtils.showToast(InView.this,
                    getResources().getString(R.string.soft_voice), true);
        }
    }

    /**
     * Rebuilds account names, ids and icons from acc_table and swaps in a new adapter. The
     * sentinel label here is out_new_account.
     */
    private void reloadAccounts() {
        accountIcons.clear();
        accountNames.clear();
        accountIds.clear();
        accountNames.add(getResources().getString(R.string.out_new_account));
        accountIds.add(-1);
        SQLiteDatabase db = dbHelper.getDatabase();
        accountCursor = db.rawQuery("select * from acc_table order by accsort desc", null);
        if (accountCursor.moveToFirst()) {
            do {
                String ac = "";
                String am = "";
                if (AppUtils.rateEnabled == true) {
                    ac = "(" + accountCursor.getString(2) + ":1),";
                }
                if (AppUtils.hideBalance == false) {
                    am = "  " + AppUtils.currencyName + AppUtils.formatNumber("", accountCursor.getFloat(4));
                }
                accountNames.add(accountCursor.getString(1) + ac + am);
                accountIds.add(accountCursor.getInt(0));
                accountMoneys.add(accountCursor.getFloat(4));
                accountRates.add(accountCursor.getString(2));
                if (Prefs.isEmpty(accountCursor.getString(6)) == false && !accountCursor.getString(6).equalsIgnoreCase("0")) {
                    accountIcons.add(accountCursor.getString(6));
                } else {
                    accountIcons.add("m1");
                }
            } while (accountCursor.moveToNext());
        }

        accountCursor.close();
        db.close();
        // 建立 Adapter, 以將帳戶資料顯示到 Spinner
        List<String> accountNames1 = new ArrayList<>();
        List<Integer> accountImages = new ArrayList<>();
        for (String s : accountIcons) {
            accountImages.add(AppUtils.findIncomeDrawableId(InView.this, s));
        }
        for (int m = 1; m < accountNames.size(); m++) {
            accountNames1.add(accountNames.get(m));

        }
        accountAdapter = new IconSpinnerAdapter(this, accountNames1, accountImages);
        // The position is read before the new adapter replaces the old one and set again after it,
        // so while the rows keep their order the same account stays selected.
        int selectedPos = accountSpinner.getSelectedItemPosition();
        accountSpinner.setAdapter(accountAdapter);
        accountSpinner.setOnItemSelectedListener(accountSelectListener);
        accountSpinner.setSelection(selectedPos);
    }

    /**
     * Takes resource ids from ThemeHelper keys and applies them to the header, background, bottom
     * bar, buttons, amount field, map and voice buttons, spinners and titles. It needs saveButton,
     * saveNewButton and the spinners already found, so onCreate calls it last.
     */
    private void applyTheme() {
        ThemeHelper themeHelper = new ThemeHelper(InView.this);
        RelativeLayout layout;
        TextView txtView;
        EditText editText;
        LinearLayout lBtn;
        layout = (RelativeLayout) findViewById(R.id.listHeader);
        layout.setBackgroundResource(themeHelper
                .getResId(ThemeHelper.ThemeKey.HeaderBG));
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.bg_inview);
        mainLayout.setBackgroundResource(themeHelper
                .getResId(ThemeHelper.ThemeKey.BG));
        layout = (RelativeLayout) findViewById(R.id.bottom);
        layout.setBackgroundResource(themeHelper
                .getResId(ThemeHelper.ThemeKey.BottomBtnBG));

        txtView = (TextView) findViewById(R.id.btnCancel_in);
        txtView.setTextColor(getResources().getColorStateList(
                themeHelper.getResId(ThemeHelper.ThemeKey.BtnBackColor)));
        saveNewButton.setTextColor(getResources().getColor(
                themeHelper.getResId(ThemeHelper.ThemeKey.BtnTextColor)));
        saveButton.setTextColor(getResources().getColor(
                themeHelper.getResId(ThemeHelper.ThemeKey.BtnTextColor)));
        // 調整 iMoney
        editText = (EditText) findViewById(R.id.iMoney);
        editText.setBackgroundResource(themeHelper
                .getResId(ThemeHelper.ThemeKey.BtnExpense));
        lBtn = (LinearLayout) findViewById(R.id.btnMap);
        lBtn.setBackgroundResource(themeHelper
                .getResId(ThemeHelper.ThemeKey.BtnExpense));
        lBtn = (LinearLayout) findViewById(R.id.btnVoice_in);
        lBtn.setBackgroundResource(themeHelper
                .getResId(ThemeHelper.ThemeKey.BtnExpense));
        // 處理下拉選單
        kindSpinner.setColorMode(themeHelper
                .getResId(ThemeHelper.ThemeKey.DlgTopBG));
        subKindSpinner.setColorMode(themeHelper
                .getResId(ThemeHelper.ThemeKey.DlgTopBG));
        accountSpinner.setColorMode(themeHelper
                .getResId(ThemeHelper.ThemeKey.DlgTopBG));
        itemSpinner.setColorMode(themeHelper
                .getResId(ThemeHelper.ThemeKey.DlgTopBG));

        txtView = (TextView) findViewById(R.id.title_account);
        txtView.setTextColor(getResources().getColor(
                themeHelper.getResId(ThemeHelper.ThemeKey.TextColor)));
        txtView = (TextView) findViewById(R.id.title_invoice);
        txtView.setTextColor(getResources().getColor(
                themeHelper.getResId(ThemeHelper.ThemeKey.TextColor)));
        txtView = (TextView) findViewById(R.id.title_item);
        txtView.setTextColor(getResources().getColor(
                themeHelper.getResId(ThemeHelper.ThemeKey.TextColor)));
        txtView = (TextView) findViewById(R.id.title_remark);
        txtView.setTextColor(getResources().getColor(
                themeHelper.getResId(ThemeHelper.ThemeKey.TextColor)));
        txtView = (TextView) findViewById(R.id.title_skind);
        txtView.setTextColor(getResources().getColor(
                themeHelper.getResId(ThemeHelper.ThemeKey.TextColor)));
        txtView = (TextView) findViewById(R.id.title_voice);
        txtView.setTextColor(getResources().getColor(
                themeHelper.getResId(ThemeHelper.ThemeKey.TextColor)));
        txtView = (TextView) findViewById(R.id.title_kind);
        txtView.setTextColor(getResources().getColor(
                themeHelper.getResId(ThemeHelper.ThemeKey.TextColor)));
        txtView = (TextView) findViewById(R.id.txtLocation);
        txtView.setTextColor(getResources().getColor(
                themeHelper.getResId(ThemeHelper.ThemeKey.TextColor)));
    }

    /**
     * Needs locationManager set. When GPS or network is enabled it picks the best enabled provider
     * for fine accuracy, low power and cost allowed, then takes the last known location from GPS,
     * labelled GPS, or else from network, labelled NET. With both disabled, bestProvider becomes
     * null and lastLocation keeps its earlier value.
     */
    public void initLocation() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            bestProvider = locationManager.getBestProvider(criteria, true);
            lastLocation = locationManager
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            locationProvider = "GPS";
            if (lastLocation == null) {
                locationProvider = "NET";
                lastLocation = locationManager
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } else {
            bestProvider = null;
        }
    }

    @Override
    protected void finalize() {
        dbHelper.close();
    }

    // 回呼函式-----------------------------------------------------------
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // All recognised phrases are listed with none preselected, and the picked phrase is
        // appended to the current remark text.
        if (requestCode == 1234 && resultCode == RESULT_OK) {
            ArrayList<String> results = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            int noOfMatches = results.size();
            voiceResults.clear();
            for (int j = 0; j < noOfMatches; j++) {
                voiceResults.add(results.get(j));
            }
            final CharSequence[] resultsC = voiceResults
                    .toArray(new String[voiceResults.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(InView.this);
            builder.setSingleChoiceItems(resultsC, -1,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            remarkEdit.setText(remarkEdit.getText()
                                    + voiceResults.get(which));
                            dialog.cancel();
                        }
                    });
            builder.setTitle(getResources().getString(
                    R.string.in_selectvoice));
            builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (requestCode == 121 && resultCode == RESULT_OK) {
            Bundle b = data.getExtras();
            String NO = b.getString("Number");
            moneyEdit.setText(NO);
        } else if (requestCode == 122 && resultCode == RESULT_OK) {
            Bundle b = data.getExtras();
            String NO = b.getString("Number");
            invoiceEdit.setText(NO);
        } else if (requestCode == 1010 && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            String s = uri.toString();
            if (s.indexOf("content://") >= 0) {
                photoPath = PhotoHelper.getPathFromUri(InView.this, uri);
            } else {
                photoPath = uri.getPath();
            }
            Bitmap bitmap = AppUtils.decodeSampledBitmap(photoPath);
            photoView.setImageBitmap(bitmap);
        } else if (requestCode == 1009 && resultCode == RESULT_OK) {
            // All three branches display the file at photoUri. The stored path is photoUri's path,
            // except when the result has data but no extras, where photoFilePath is stored. Only
            // the branch without data catches errors, showing the camera error toast.
            if (data != null) {
                if (data.getExtras() != null) {
                    photoPath = (photoUri.getPath());
                    Bitmap bitmap = AppUtils.decodeSampledBitmap(photoUri.getPath());
                    photoView.setImageBitmap(bitmap);
                } else {
                    photoPath = (photoFilePath);
                    Bitmap bitmap = AppUtils.decodeSampledBitmap(photoUri.getPath());
                    photoView.setImageBitmap(bitmap);
                }
            } else {
                try {
                    photoPath = (photoUri.getPath());
                    Bitmap bitmap = AppUtils.decodeSampledBitmap(photoUri.getPath());
                    photoView.setImageBitmap(bitmap);
                } catch (Exception e) {
                    AppUtils.showToast(InView.this,
                            getResources().getString(R.string.out_dc_err), false);
                }

            }
        }


        if (requestCode == 100001 && resultCode == RESULT_OK) {
            // After a capture, the full-size photo is cropped into catchFilePath.
            PhotoHelper.cropImage(InView.this, photoFilePath, catchFilePath);
        } else if (requestCode == 100002 && resultCode == RESULT_OK) {
            // For a gallery pick, the photo is cropped into a new timestamped _catch file when its
            // path resolves. Otherwise an error is shown.
            photoPath = PhotoHelper.getPathFromUri(InView.this, data.getData());
            // photoPath is set from the content URI at once, so it points at the picked image even
            // before any crop. photoFilePath becomes the crop source.
            photoFilePath = PhotoHelper.getPathFromIntent(InView.this, data);

            if (!Prefs.isEmpty(photoFilePath)) {
                String fileName = Environment.getExternalStorageDirectory() +
                        "/valneria/valneria_" + String.valueOf(System.currentTimeMillis()) + "_catch" + ".jpg";
                File vFile = new File(Environment.getExternalStorageDirectory() +
                        "/valneria");
                vFile.mkdir();
                catchFilePath = fileName;
                PhotoHelper.cropImage(InView.this, photoFilePath, catchFilePath);
            } else {
                AppUtils.showToast(InView.this, getString(R.string.msg_album_err), false);
            }
        }

        if (requestCode == 5 && resultCode == RESULT_OK) {
            // Request 5 shows the cropped _catch file and records it as the photo path.
            photoPath = catchFilePath;
            Bitmap bitmap = AppUtils.decodeSampledBitmap(catchFilePath);
            photoView.setImageBitmap(bitmap);
        }

        // The map pick replaces latLng and marks it chosen, so later location updates leave it
        // alone. It writes the GPS extra at once and reverse geocodes the point; on failure the
        // text shows lat,lon with no spaces.
        if (requestCode == 10005 && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            final double lat = bundle.getDouble("Bundle_GPS_Lat");
            final double lon = bundle.getDouble("Bundle_GPS_Lon");
            latLng = new LatLng(lat, lon);
            pointChosen = true;
            resultIntent.putExtra("GPS", Double.toString(lat) + " , "
                    + Double.toString(lon));
            GeocodeHelper.reverseGeocode(new LatLng(lat, lon), new GeocodeHelper.GeocodeCallback() {
                @Override
                public void onResult(boolean success, String address) {
                    if (success) {
                        locationAddress = address;
                        locationText.setText(address);
                    } else {
                        locationText.setText(Double.toString(lat) + "," +
                                Double.toString(lon));
                    }
                }
            });
        }
        // The superclass handler runs after every request code has been checked.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. The window feature precedes setContentView, the extras are read
        // before the edit block tests mode, the lists get their sentinels before any rows, and
        // applyTheme runs after the views are found.
        super.onCreate(savedInstanceState);
        try {
            // requestWindowFeature must come before setContentView. A failure is only printed, and
            // the layout loads anyway.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppUtils.setLanguage(InView.this, AppUtils.language);
        setContentView(R.layout.inview);
        setTitle(getResources().getString(R.string.app_name) + "-"
                + getResources().getString(R.string.in_title));
        AnalyticsTracker.trackScreen(this, "/InView");

        // 以下是初始化GPS
        if (AppUtils.gpsEnabled == true) {
            // First GPS start. With a last known location, the title shows it, latLng is seeded,
            // and updates are requested from bestProvider at most every 2000 ms or 10 m. Without
            // one, updates start only if a provider is available; otherwise the GPS error is
            // shown.
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                initLocation();
                if (lastLocation != null) {
                    startPoint = toGeoPoint(lastLocation);
                    currentPoint = startPoint;
                    double lat = currentPoint.getLatitudeE6() / 1E6;
                    double lng = currentPoint.getLongitudeE6() / 1E6;
                    setTitle(getResources().getString(R.string.in_caption)
                            + " (" + locationProvider + ":" + Double.toString(lat) + " , "
                            + Double.toString(lng) + ")");
                    latLng = new LatLng(lat, lng);
                    locationManager.requestLocationUpdates(bestProvider, 2000, 10, locationListener);
                } else {
                    if ((locationManager != null) && (bestProvider != null)) {
                        // 通知裝置進行定位更新
                        locationManager.requestLocationUpdates(bestProvider, 2000, 10, locationListener);
                    } else {
                        AppUtils.showToast(InView.this,
                                getResources().getString(
                                        R.string.alert_gpserror),
                                false);
                    }
                }
            } else {
                AppUtils.showToast(InView.this, getString(R.string.alert_gpserror), false);
            }
        }

        // resultIntent is the launching intent itself, so the saved extras are added on top of
        // whatever the caller put in. Any extras at all mark newRecord false.
        resultIntent = getIntent();
        if (resultIntent.getExtras() != null) {
            modeExtras = resultIntent.getExtras();
            mode = modeExtras.getString("mode");
            modeId = modeExtras.getString("modeid");
            exDate = modeExtras.getString("exdate");
            exMoney = modeExtras.getString("exmoney");
            newRecord = false;
        }

        scrollView = (ScrollView) findViewById(R.id.scrollview);
        // The date pickers start from the current date and time, and the date field shows today as
        // yyyy/MM/dd.
        Calendar cal = Calendar.getInstance();
        pickYear = cal.get(Calendar.YEAR);
        pickMonth = cal.get(Calendar.MONTH);
        pickDay = cal.get(Calendar.DAY_OF_MONTH);
        pickHour = cal.get(Calendar.HOUR_OF_DAY);
        pickMinute = cal.get(Calendar.MINUTE);
        dateEdit = (EditText) findViewById(R.id.iDate);
        dateEdit.setText(new StringBuilder().append(pickYear).append("/")
                .append(padTwoDigits(pickMonth + 1)).append("/")
                .append(padTwoDigits(pickDay)));
        dateEdit.setOnClickListener(dateClickListener);
        moneyEdit = (EditText) findViewById(R.id.iMoney);
        moneyEdit.setOnClickListener(moneyClickListener);
        photoView = (ImageView) findViewById(R.id.iPhoto);
        photoView.setOnClickListener(photoClickListener);
        photoView.setOnLongClickListener(photoLongClickListener);
        kindSpinner = (CWSpinner) findViewById(R.id.iKind);
        subKindSpinner = (CWSpinner) findViewById(R.id.iKind_small);
        accountSpinner = (CWSpinner) findViewById(R.id.iAccount);
        itemSpinner = (CWSpinner) findViewById(R.id.iItem);
        kindSpinner.setDialogText(
                getString(R.string.out_in_dlg_title1),
                getString(R.string.out_in_dlg_add1));
        subKindSpinner.setDialogText(
                getString(R.string.out_in_dlg_title2),
                getString(R.string.out_in_dlg_add2));
        accountSpinner.setDialogText(
                getString(R.string.out_in_dlg_title3),
                getString(R.string.out_in_dlg_add3));
        itemSpinner.setDialogText(
                getString(R.string.out_in_dlg_title4),
                getString(R.string.out_in_dlg_add4));
        locationText = (TextView) findViewById(R.id.txtLocation);
        // Sentinels go in before any rows, so index 0 is the add entry in every id list and the
        // position + 1 mapping holds.
        kindNames.add(getResources().getString(R.string.in_new_kind));
        subKindNames.add(getResources().getString(R.string.in_new_skind));
        accountNames.add(getResources().getString(
                R.string.in_new_account));
        itemNames.add(getResources().getString(R.string.in_new_kind));
        kindIds.add(-1);
        subKindIds.add(-1);
        accountIds.add(-1);
        itemIds.add(-1);
        accountMoneys.add(AppUtils.parseFloatOrZero("-1"));
        dbHelper = new DbHelper(this); // 建立資料庫物件
        SQLiteDatabase db = dbHelper.getDatabase();
        //Cursor查詢資料庫中所有類別資料
        kindCursor = db.rawQuery("select * from in_kind_table order by sort desc,_id", null);
        if (kindCursor.moveToFirst()) {  //移到第一筆資料
            do {
                kindIcons.add(kindCursor.getString(4));
                kindNames.add(kindCursor.getString(1));
                kindIds.add(kindCursor.getInt(0));
            } while (kindCursor.moveToNext());
        }
        kindCursor.close();  //關閉資料指標
        //Cursor查詢資料庫中所有帳戶資料
        accountCursor = db
                .rawQuery("select * from acc_table order by accsort desc", null);
        if (accountCursor.moveToFirst()) {  //移到第一筆資料
            do {
                String ac = "";
                String am = "";
                if (AppUtils.rateEnabled == true) {
                    ac = "(" + accountCursor.getString(2) + ":1),";
                }
                if (AppUtils.hideBalance == false) {
                    am = "  " + AppUtils.currencyName + AppUtils
                            .formatNumber("", accountCursor.getFloat(4));
                }
                accountNames.add(accountCursor.getString(1) + ac + am);
                accountIds.add(accountCursor.getInt(0));
                accountMoneys.add(accountCursor.getFloat(4));
                accountRates.add(accountCursor.getString(2));
                if (Prefs.isEmpty(accountCursor.getString(6)) == false && !accountCursor.getString(6).equalsIgnoreCase("0")) {
                    accountIcons.add(accountCursor.getString(6));
                } else {
                    accountIcons.add("m1");
                }
            } while (accountCursor.moveToNext());
        }
        accountCursor.close();  //關閉資料指標
        // The database is closed after the accounts and fetched again for the items.
        db.close();
        db = dbHelper.getDatabase();
        // Cursor 查詢資料庫中所有項目資料
        itemCursor = db.rawQuery("select * from item_table order by rev1 desc", null);
        // 移到第一筆資料
        if (itemCursor.moveToFirst()) {
            do {
                itemNames.add(itemCursor.getString(1));
                itemIds.add(itemCursor.getInt(0));
            } while (itemCursor.moveToNext());
        }
        // 關閉資料指標
        itemCursor.close();
        db.close();
        // 建立 Adapter, 以將類別資料顯示到 Spinner
        List<String> kindNames1 = new ArrayList<String>();
        List<Integer> kindImages = new ArrayList<Integer>();
        for (String s : kindIcons) {
            kindImages.add(AppUtils.findIncomeDrawableId(InView.this, s));
        }
        for (int m = 1; m < kindNames.size(); m++) {
            kindNames1.add(kindNames.get(m));
        }
        kindAdapter = new IconSpinnerAdapter(InView.this, kindNames1, kindImages);
        kindSpinner.setAdapter(kindAdapter);
        // firstKindSelection is set before the listener is attached, so the first selection event
        // it receives skips the sub-kind auto-popup.
        firstKindSelection = true;
        // 若收支類別資料大於1筆，預選第1筆資料
        if (kindAdapter.getCount() >= 2) {
            kindSpinner.setSelection(1);
        }
        kindSpinner.setOnItemSelectedListener(kindSelectListener);
        kindSpinner.setSelection(0);
        // 建立 Adapter, 以將帳戶資料顯示到 Spinner
        List<String> accountNames1 = new ArrayList<String>();
        List<Integer> accountImages = new ArrayList<Integer>();
        for (String s : accountIcons) {
            accountImages.add(AppUtils.findIncomeDrawableId(InView.this, s));
        }
        for (int m = 1; m < accountNames.size(); m++) {
            accountNames1.add(accountNames.get(m));
        }
        accountAdapter = new IconSpinnerAdapter(InView.this, accountNames1, accountImages);
        accountSpinner.setAdapter(accountAdapter);
        accountSpinner.setOnItemSelectedListener(accountSelectListener);
        // 建立 Adapter, 以將項目資料顯示到 Spinner
        List<String> itemNames1 = new ArrayList<String>();
        List<Integer> itemImages = new ArrayList<Integer>();
        for (int m = 1; m < itemNames.size(); m++) {
            itemNames1.add(itemNames.get(m));
            itemImages.add(AppUtils.findIncomeDrawableId(InView.this, "item"));
        }
        itemAdapter = new IconSpinnerAdapter(InView.this, itemNames1, itemImages);
        itemSpinner.setAdapter(itemAdapter);
        itemSpinner.setOnItemSelectedListener(itemSelectListener);

        remarkEdit = (EditText) findViewById(R.id.iRemark);
        invoiceEdit = (EditText) findViewById(R.id.iInvoice);

        voiceButtonLayout = (LinearLayout) findViewById(R.id.btnVoice_in);
        mapButtonLayout = (LinearLayout) findViewById(R.id.btnMap);
        saveButton = (Button) findViewById(R.id.btnSave_in);
        saveNewButton = (Button) findViewById(R.id.btnSaveNew_in);
        cancelButton = (Button) findViewById(R.id.btnCancel_in);
        // Focus changes and taps on the remark and invoice fields both scroll the form to its
        // bottom.
        remarkEdit.setOnFocusChangeListener(focusListener);
        invoiceEdit.setOnFocusChangeListener(focusListener);
        remarkEdit.setOnClickListener(scrollClickListener);
        invoiceEdit.setOnClickListener(scrollClickListener);
        voiceButtonLayout.setOnClickListener(voiceClickListener);
        findViewById(R.id.btnCalc_in).setOnClickListener(calcClickListener);
        mapButtonLayout.setOnClickListener(mapClickListener);
        saveButton.setOnClickListener(saveClickListener);
        saveNewButton.setOnClickListener(saveClickListener);
        cancelButton.setOnClickListener(saveClickListener);

        dbHelper.close();
        // The record is looked up by _id with a bound argument. Stored ids become spinner
        // positions through indexOfValue minus 1 for the sentinel: kindIds [-1, 7, 3, 9] with
        // stored kind 3 gives index 2 and position 1.
        if (mode != null) {
            String myqry = "select * FROM " + "rec_table"
                    + " WHERE  " + "_id" + " =? ";
            String[] myArgs = new String[]{modeId};
            SQLiteDatabase db2 = dbHelper.getDatabase();
            Cursor cr = db2.rawQuery(myqry, myArgs);
            // 移到第一筆資料
            if (cr.moveToFirst()) {
                recordId = cr.getString(0);
                captionView = (TextView) findViewById(R.id.iCaption);
                captionView.setText(getResources().getString(R.string.in_modify));
                moneyEdit.setText(cr.getString(1));
                dateEdit.setText(cr.getString(2));
                kindSpinner.selectItem(AppUtils.indexOfValue(kindIds, cr
                        .getInt(3)) - 1, true);
                // Sub-kinds must be loaded for the restored kind before the stored sub-kind can be
                // found among them.
                loadSubKinds(kindSpinner.getSelectedItemPosition());
                subKindSpinner.selectItem(AppUtils.indexOfValue(subKindIds,
                        cr.getInt(4)) - 1, true);
                accountSpinner.selectItem(AppUtils.indexOfValue(accountIds,
                        cr.getInt(5)) - 1, true);
                itemSpinner.selectItem(AppUtils.indexOfValue(itemIds,
                        cr.getInt(7)) - 1, true);
                remarkEdit.setText(cr.getString(6));
                invoiceEdit.setText(cr.getString(11));
                // The loaded account and amount are kept so saveRecord can reverse them before
                // applying the edit.
                oldAccountId = cr.getInt(5);
                oldMoney = cr.getFloat(1);
                photoPath = cr.getString(10);
                savedGps = cr.getString(13);
                locationAddress = cr.getString(15);
                // A stored address together with GPS text is reused as is, without geocoding. The
                // GPS text loses its spaces and is split on the comma, so "12.5 , 45.25" gives
                // 12.5 and 45.25. Either way pointChosen keeps later updates from replacing the
                // point.
                if (Prefs.isEmpty(locationAddress) == false && Prefs.isEmpty(savedGps) == false && !locationAddress.equalsIgnoreCase("0")) {
                    String tmp = savedGps.replaceAll(" ", "");
                    String[] tmpL1 = tmp.split(",");
                    latLng = new LatLng(Double.valueOf(tmpL1[0]), Double
                            .valueOf(tmpL1[1]));
                    pointChosen = true;
                    locationText.setText(locationAddress);
                } else {
                    // With GPS text but no usable address, the point is parsed and geocoded unless
                    // it is 0,0. A parse failure prints the trace and shows a GPS error toast.
                    if (Prefs.isEmpty(savedGps) == false && !savedGps.equalsIgnoreCase("0,0")) {
                        try {
                            String tmp = savedGps.replaceAll(" ", "");
                            String[] tmpL1 = tmp.split(",");
                            latLng = new LatLng(Double.valueOf(tmpL1[0]), Double
                                    .valueOf(tmpL1[1]));
                            pointChosen = true;
                            GeocodeHelper.reverseGeocode(latLng, new GeocodeHelper.GeocodeCallback() {
                                @Override
                                public void onResult(boolean success, String address) {
                                    if (success) {
                                        locationAddress = address;
                                        locationText.setText(address);
                                    } else {
                                        locationText.setText(savedGps);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.showToast(InView.this, "GPS Error", false);
                        }
                    }
                }
            // A photo that cannot be decoded leaves the placeholder image in place.
            Bitmap bitmap = AppUtils.decodeSampledBitmap(photoPath);
            if (bitmap != null)
                photoView.setImageBitmap(bitmap);
        }
        cr.close();
        db2.close();
        // Edit mode clears the bottom divider colour and hides save-and-new, so saveRecord's
        // stay-on-screen branch only runs for new records.
        LinearLayout tmpLayout = (LinearLayout) findViewById(R.id.bottom_line);
        tmpLayout.setBackgroundColor(0);
        saveNewButton.setVisibility(View.GONE);
    } else {
        // For a screen opened without extras, auto-calc opens AmountDialog on the amount field
        // straight away.
        if (AppUtils.autoCalc == true) {
            AmountDialog.resultIntent = resultIntent;
            AmountDialog.show(InView.this, moneyEdit);
        }
    }

    // Caller-supplied date and amount are applied after the record load, so they win over stored
    // values.
    if ((exDate != null) && !exDate.equalsIgnoreCase("")) {
        dateEdit.setText(exDate);
    }
    if ((exMoney != null) && !exMoney.equalsIgnoreCase("")) {
        moneyEdit.setText(exMoney);
    }
        // 以下是初始化GPS
        if (AppUtils.gpsEnabled == true && Prefs.isEmpty(savedGps)) {
            // Second GPS start, run only when no stored GPS text was loaded. It repeats the first
            // start and also reverse geocodes the last known point into locationText. An edited
            // record with stored GPS skips it and keeps its own point.
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                initLocation();
                if (lastLocation != null) {
                    startPoint = toGeoPoint(lastLocation);
                    currentPoint = startPoint;
                    final double lat = currentPoint.getLatitudeE6() / 1E6;
                    final double lng = currentPoint.getLongitudeE6() / 1E6;
                    setTitle(getResources().getString(R.string.out_caption)
                            + " (" + locationProvider + ":" + Double.toString(lat) + " , "
                            + Double.toString(lng) + ")");
                    latLng = new LatLng(lat, lng);
                    GeocodeHelper.reverseGeocode(latLng, new GeocodeHelper.GeocodeCallback() {
                        @Override
                        public void onResult(boolean success, String address) {
                            if (success) {
                                locationAddress = address;
                                locationText.setText(address);
                            } else {
                                locationText.setText(Double.toString(lat) + " , " +
                                        Double.toString(lng));
                            }
                        }
                    });
                    if (locationManager != null) {
                        // 通知裝置進行定位更新
                        locationManager.requestLocationUpdates(bestProvider, 2000, 10,
                                locationListener);
                    }
                } else {
                    if ((locationManager != null) && (bestProvider != null)) {
                        // 通知裝置進行定位更新
                        locationManager.requestLocationUpdates(bestProvider, 2000, 10,
                                locationListener);
                    } else {
                        AppUtils.showToast(InView.this, getResources().getString(
                                        R.string.alert_gpserror),
                                false);
                    }
                }
            } else {
                AppUtils.showToast(InView.this, getString(R.string.alert_gpserror), false);
            }
        }
    // Theming runs last because it needs the buttons and spinners found above.
    applyTheme();
}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Updates are removed here even if cancel, save or back already did so. The widget update
        // service starts only for a screen opened without extras.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        if (newRecord)
            startService(new Intent(this, widget2.UpdateService.class));
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press, with repeat count 0, acts like cancel and consumes the key. Held
        // repeats and other keys go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            if (AppUtils.gpsEnabled == true) {
                if (locationManager != null) {
                    locationManager.removeUpdates(locationListener);
                }
            }
            setResult(RESULT_CANCELED, resultIntent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
