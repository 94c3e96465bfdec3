/*
 * Shows an AlertDialog where the user enters a mobile barcode code and a verification code, draws
 * that code as a Code 39 barcode, picks a target account from acc_table and starts an EinvoiceSync
 * task. showLinkDialog builds the views, loads saved codes and light settings from shared
 * preferences, and routes the three buttons to onClick, which dispatches to linkAccount,
 * showAccountPicker or onSyncClicked. Both sync paths find or create a matching row in kind_table
 * and in kinds_table, then hand those ids and the credentials to EinvoiceSync in a Bundle. Screen
 * brightness is captured when the dialog opens and written back by its cancel listener when the
 * light switch is on. The static fields such as einvAccount and mobileCode are shared by every
 * instance, and the view fields stay null until showLinkDialog runs, so the button handlers depend
 * on that call.
 */
package valneria.einv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.lib.valneria.AppUtils;
import com.lib.cwmoneyex.R;

import valneria.common.AnalyticsTracker;
import valneria.backup.DbHelper;
import valneria.lib.Prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// Dialog for linking an e-invoice mobile barcode and syncing invoices.
public class EinvBarcodeDialog implements OnClickListener {

    /**
     * Assigned only in showLinkDialog; linkAccount and the panel switches use them, so they are
     * valid only after that call.
     */
    private Button syncButton;
    private Button linkButton;
    private Button accountButton;

    /**
     * Prefilled from the saved codes in showLinkDialog, so relinking starts from the stored
     * values.
     */
    private EditText mobileCodeInput;
    private EditText verifyCodeInput;

    /**
     * Reassigned by each account query and closed as soon as its rows are copied into the lists
     * below.
     */
    public Cursor accountCursor;
    public static List<Integer> accountIds = new ArrayList<Integer>();
    public static List<String> accountNames = new ArrayList<String>();
    public static List<String> accountKinds = new ArrayList<String>();
    public static List<String> accountKindIds = new ArrayList<String>();
    public static List<String> accountValues = new ArrayList<String>();
    /**
     * Parallel lists filled row by row from acc_table, so index i in accountLabels matches index i
     * in accountIdList, accountBalances, accountCodeList and accountTypes; the spinner position is
     * mapped back to an account id through this shared order.
     */
    private List<String> accountLabels = new ArrayList<String>();
    private List<String> accountTypes = new ArrayList<String>();
    private List<Integer> accountIdList = new ArrayList<Integer>();
    private List<Float> accountBalances = new ArrayList<Float>();
    private List<String> accountCodeList = new ArrayList<String>();

    private TextView linkLabel;
    private LinearLayout linkPanel;
    private LinearLayout barcodePanel;
    private TextView barcodeText;
    private ImageView barcodeImage;
    private SeekBar brightnessBar;
    private ToggleButton barcodeSwitchToggle;
    public static String einvCode = "YOUR_EINV_APP_ID";
    /**
     * mobileCode holds the uppercased form once showLinkDialog or linkAccount has run.
     */
    public static String mobileCode, verifyCode;
    /**
     * Mirrors the keyBarcodeSwitch preference; while true the dialog writes the system screen
     * brightness.
     */
    public static Boolean barcodeSwitch = false;
    /**
     * barcodeLight stays null until showLinkDialog reads it, with a default of 255, the top of the
     * 0 to 255 system brightness range; einvAccount 0 means no account is chosen, which makes
     * onSyncClicked ask for one first.
     */
    public static Integer barcodeLight, einvAccount = 0;
    /**
     * Captured when showLinkDialog opens and written back by the dialog's cancel listener.
     */
    public static Integer savedBrightnessMode, savedBrightness;

    /**
     * Set by startSync and syncWithCredentials to the _id of the kind_table row and the
     * kinds_table row; "0" until then.
     */
    String kindId = "0";
    String kindIds = "0";
    String otherKindId = "0";
    String otherKindIds = "0";

    SharedPreferences prefs;
    private DbHelper dbHelper;
    private Context context = null;
    private ArrayAdapter<String> accountAdapter;
    private Spinner accountSpinner;
    AlertDialog dialog;

    /**
     * Handed to each EinvoiceSync when it is created; it may be null if no listener was given.
     */
    private EinvoiceSync.SyncCallback syncListener = null;

    /**
     * Opens no views or dialogs; showLinkDialog builds them later.
     */
    public EinvBarcodeDialog(Context context) {
        this.context = context;

        // Initial DbHelper.
        dbHelper = new DbHelper(context);

        // Get preference.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * Encodes contents with the ZXing MultiFormatWriter into a BitMatrix of the requested size,
     * then copies it into an ARGB_8888 bitmap, black where a module is set and white elsewhere.
     * Empty contents return null, so the caller's setImageBitmap(null) leaves a blank image. The
     * writer can throw WriterException or IllegalArgumentException for contents the format cannot
     * hold, and both callers catch these.
     */
    private static Bitmap createBarcodeBitmap(String contents, BarcodeFormat format,
                                              int img_width, int img_height) throws WriterException {
        Bitmap bitmap = null;
        if (contents.length() != 0) {
            HashMap<EncodeHintType, Object> hints = null;
            // Use UTF-8 when the contents hold characters beyond Latin-1.
            String encoding = null;
            // The first character above 0xFF selects a UTF-8 hint and stops the scan; otherwise
            // hints stays null and the writer uses its default charset, as for "/AB12CD3", where
            // every character is at most 0x7A.
            for (int i = 0; i < contents.length(); i++) {
                if (contents.charAt(i) > 0xFF) {
                    encoding = "UTF-8";
                    break;
                }
            }
            if (encoding != null) {
                hints = new HashMap<EncodeHintType, Object>(2);
                hints.put(EncodeHintType.CHARACTER_SET, encoding);
            }

            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix result = writer.encode(contents, format, img_width, img_height, hints);
            // Width and height are read back from the matrix instead of reusing the requested 1000
            // by 160, so the pixel array always matches what the writer produced.
            int width = result.getWidth();
            int height = result.getHeight();
            // Row-major layout: pixel (x, y) lives at y * width + x, so with width 1000 the pixel
            // at x 5, y 2 is index 2005.
            int[] pixels = new int[width * height];

            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }

            bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            // Stride equals width because each row in the array is exactly one bitmap row.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        return bitmap;

    }

    /**
     * Needs both fields filled, otherwise it only shows the error dialog. It stores the codes in
     * the static fields, draws the barcode, flips between the form and the barcode view, and saves
     * both codes for startSync and the next showLinkDialog.
     */
    private void linkAccount() {
        if (!mobileCodeInput.getText().toString().isEmpty() && !verifyCodeInput.getText().toString().isEmpty()) {
            // Hide keyboard.
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the input's window token so the keyboard opened for either field is closed
            // before the view changes.
            inputMethodManager.hideSoftInputFromWindow(mobileCodeInput.getWindowToken(), 0);

            mobileCode = mobileCodeInput.getText().toString();
            verifyCode = verifyCodeInput.getText().toString();

            // Generate barcode.
            mobileCode = mobileCode.toUpperCase();
            barcodeText.setText(mobileCode);
            try {
                // On an encoding error the stack trace is printed and the image keeps its previous
                // bitmap, but the codes are still saved below.
                barcodeImage.setImageBitmap(createBarcodeBitmap(mobileCode, BarcodeFormat.CODE_39, 1000, 160));
            } catch (WriterException | IllegalArgumentException e) {
                e.printStackTrace();
            }

            // One button serves both states: from the form it accepts the code and shows the
            // barcode with the sync button and the relink label; from the barcode view it reopens
            // the form with the account button and the link label.
            if (linkPanel.isShown()) {
                linkPanel.setVisibility(View.GONE);
                barcodePanel.setVisibility(View.VISIBLE);

                syncButton.setVisibility(View.VISIBLE);
                accountButton.setVisibility(View.GONE);

                linkButton.setText(context.getResources().getString(R.string.einv_btn_relink));
            } else {
                linkPanel.setVisibility(View.VISIBLE);
                barcodePanel.setVisibility(View.GONE);

                syncButton.setVisibility(View.GONE);
                accountButton.setVisibility(View.VISIBLE);

                linkButton.setText(context.getResources().getString(R.string.einv_btn_link));
            }

            // Save mobile code and verify code.
            Prefs.putString(context, "keyMobileCode", mobileCode);
            // Saved after the view switch, so startSync, which reads these keys through Prefs,
            // uses the codes just entered.
            Prefs.putString(context, "keyVerifyCode", verifyCode);
        } else {
            AppUtils.showMessageDialog(context, context.getString(R.string.main_link_error));
        }
    }

    /**
     * Lists acc_table rows by accsort descending in a spinner, preselects the current einvAccount
     * and, on OK, stores the chosen id in einvAccount and in the keyEinvAccount preference.
     * Columns are read by position from select *: 0 id, 1 name, 2 code, 4 balance, 6 type.
     */
    private void showAccountPicker() {
        // Inflate the account selection layout.
        LayoutInflater inflater = LayoutInflater.from(context);
        View inputView = inflater.inflate(R.layout.accselect, null);

        SQLiteDatabase valneriaEx = dbHelper.getDatabase();
        accountCursor = valneriaEx.rawQuery("select * from acc_table order by accsort desc", null);
        accountLabels.clear();
        accountIdList.clear();
        accountBalances.clear();
        accountTypes.clear();
        accountCodeList.clear();

        if (accountCursor.moveToFirst()) {
            do {
                String codeLabel = "";
                String balanceLabel = "";
                if (AppUtils.rateEnabled) {
                    // With rates on, a row named "Cash" with code "USD" is labelled "Cash(USD:1),"
                    // followed by the balance part when balances are shown.
                    codeLabel = "(" + accountCursor.getString(2) + ':' + '1' + "),";
                }
                if (!AppUtils.hideBalance) {
                    balanceLabel = "  " + AppUtils.currencyName + AppUtils.formatNumber("", accountCursor.getFloat(4));
                }
                accountLabels.add(accountCursor.getString(1) + codeLabel + balanceLabel);
                accountIdList.add(accountCursor.getInt(0));
                accountBalances.add(accountCursor.getFloat(4));
                accountCodeList.add(accountCursor.getString(2));
                // An empty type or "0" falls back to "m1", so accountTypes still gets exactly one
                // entry per row.
                if (!Prefs.isEmpty(accountCursor.getString(6)) && !accountCursor.getString(6).equalsIgnoreCase("0"))
                    accountTypes.add(accountCursor.getString(6));
                else
                    accountTypes.add("m1");
            }
            while (accountCursor.moveToNext());
        }
        // The cursor and database are closed before the picker opens; the OK handler needs only
        // the lists, which already hold the data.
        accountCursor.close();
        valneriaEx.close();

        accountSpinner = (Spinner) inputView.findViewById(R.id.a_account);

        accountAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
                accountLabels.toArray(new String[accountLabels.size()]));
        accountAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        accountSpinner.setAdapter(accountAdapter);
        // The position AppUtils.indexOfValue finds in accountIdList lines up with the spinner rows
        // because both were filled in the same order.
        accountSpinner.setSelection(AppUtils.indexOfValue(accountIdList, einvAccount));

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.mobile_account)).setView(inputView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Save account id.
                        einvAccount = accountIdList.get(accountSpinner.getSelectedItemPosition());
                        Prefs.putInt(context, "keyEinvAccount", einvAccount);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Cancel keeps the previous einvAccount.
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                }).show();
    }

    /**
     * Cancels the link dialog first, so its cancel listener restores brightness. With no account
     * chosen it shows the same picker as showAccountPicker and starts the sync only from that
     * picker's OK; otherwise it syncs at once.
     */
    private void onSyncClicked() {
        // Cancel the link dialog, so that its cancel listener puts the brightness back.
        dialog.cancel();

        // Vibrate when the sync button was touched.
        if (AppUtils.vibrateEnabled) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(AppUtils.vibrateDuration);
        }

        // 0 is the default read from keyEinvAccount when no account was ever saved.
        if (einvAccount == 0) {
            // Inflate the account selection layout.
            LayoutInflater inflater = LayoutInflater.from(context);
            View inputView = inflater.inflate(R.layout.accselect, null);

            SQLiteDatabase valneriaEx = dbHelper.getDatabase();
            accountCursor = valneriaEx.rawQuery("select * from acc_table order by accsort desc", null);
            accountLabels.clear();
            accountIdList.clear();
            accountBalances.clear();
            accountTypes.clear();
            accountCodeList.clear();

            if (accountCursor.moveToFirst()) {
                do {
                    String codeLabel = "";
                    String balanceLabel = "";
                    if (AppUtils.rateEnabled) {
                        codeLabel = "(" + accountCursor.getString(2) + ':' + '1' + "),";
                    }
                    if (!AppUtils.hideBalance) {
                        balanceLabel = "  " + AppUtils.currencyName + AppUtils.formatNumber("", accountCursor.getFloat(4));
                    }
                    accountLabels.add(accountCursor.getString(1) + codeLabel + balanceLabel);
                    accountIdList.add(accountCursor.getInt(0));
                    accountBalances.add(accountCursor.getFloat(4));
                    accountCodeList.add(accountCursor.getString(2));
                    if (!Prefs.isEmpty(accountCursor.getString(6)) && !accountCursor.getString(6).equalsIgnoreCase("0"))
                        accountTypes.add(accountCursor.getString(6));
                    else
                        accountTypes.add("m1");
                }
                while (accountCursor.moveToNext());
            }
            accountCursor.close();
            valneriaEx.close();

            accountSpinner = (Spinner) inputView.findViewById(R.id.a_account);

            accountAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
                    accountLabels.toArray(new String[accountLabels.size()]));
            accountAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            accountSpinner.setAdapter(accountAdapter);
            accountSpinner.setSelection(AppUtils.indexOfValue(accountIdList, einvAccount));

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getResources().getString(R.string.mobile_account)).setView(inputView)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Save account id.
                            einvAccount = accountIdList.get(accountSpinner.getSelectedItemPosition());
                            // Saved before startSync because startSync reads the account back from
                            // Prefs, not from einvAccount.
                            Prefs.putInt(context, "keyEinvAccount", einvAccount);

                            // Run sync.
                            startSync();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    }).show();
        } else {
            startSync();
        }
    }

    /**
     * Looks up the kind_table row whose kindtext equals the localized einv_kind string, creating
     * it when missing, then does the same for kinds_table under that row's id. It passes both ids,
     * the saved account and codes, and a fixed card type to a new EinvoiceSync with background
     * download off.
     */
    private void startSync() {
        // Get kind id.
        SQLiteDatabase valneriaEx = dbHelper.getDatabase();
        Cursor linkCursor = valneriaEx.rawQuery("select _id " +
                "FROM " + "kind_table" +
                " WHERE kindtext =? ", new String[]{context.getResources().getString(R.string.einv_kind)});
        // When nothing matches, a row with rate "1" and pic "k10" is inserted and its id is taken
        // as the highest _id; with ids 1 to 7 present the new row gets 8, and the descending query
        // returns 8.
        if (linkCursor.getCount() == 0) {
            valneriaEx.execSQL("insert  INTO " + "kind_table" + " (kindtext,rate,pic) VALUES (?,?,?)  ",
                    new String[]{context.getResources().getString(R.string.einv_kind), "1", "k10"});
            linkCursor = valneriaEx.rawQuery("SELECT _id " +
                    "FROM " + "kind_table" + " order by _id desc", null);
            linkCursor.moveToFirst();
            kindId = linkCursor.getString(0);

        } else {
            linkCursor.moveToFirst();
            kindId = linkCursor.getString(0);
        }
        linkCursor = valneriaEx.rawQuery("select _id " +
                "FROM " + "kinds_table" +
                " WHERE kindstext =? ", new String[]{context.getResources().getString(R.string.einv_kind)});
        // The new kinds_table row gets kindid set to the kindId found above, so it sits under that
        // kind_table row.
        if (linkCursor.getCount() == 0) {
            valneriaEx.execSQL("insert  INTO " + "kinds_table" + " (kindid,kindstext,rate,pic) VALUES (?,?,?,?)  ",
                    new String[]{kindId, context.getResources().getString(R.string.einv_kind), "1", "k10"});
            linkCursor = valneriaEx.rawQuery("SELECT _id " +
                    "FROM " + "kinds_table" + " order by _id desc", null);
            linkCursor.moveToFirst();
            kindIds = linkCursor.getString(0);
        } else {
            linkCursor.moveToFirst();
            kindIds = linkCursor.getString(0);
        }
        linkCursor.close();
        valneriaEx.close();

        AnalyticsTracker.trackScreen(context, "/EInvSync");

        Bundle extras = new Bundle();
        extras.putString("keyKindID", kindId);
        extras.putString("keyKindIDs", kindIds);
        extras.putString("keyCardType", "3J0002");
        // Read back from Prefs so the bundle carries the last saved link and account, with 0 and
        // empty strings when nothing was saved.
        extras.putInt("keyEinvAccount", Prefs.getInt(context, "keyEinvAccount", 0));
        extras.putString("keyMobileCode", Prefs.getString(context, "keyMobileCode", ""));
        extras.putString("keyVerifyCode", Prefs.getString(context, "keyVerifyCode", ""));
        extras.putBoolean("keyOpenBackgroundDownload", false);

        // The task gets whatever syncListener holds at this moment.
        EinvoiceSync einvSync = new EinvoiceSync(context, extras, syncListener);
        einvSync.execute();
    }

    /**
     * Builds and shows the link dialog, choosing the barcode view when a code is saved and the
     * entry form when none is. It saves the current screen brightness and mode, applies the saved
     * light level when the switch is on, and stores the dialog so onSyncClicked can cancel it.
     * Call it before any button handler runs, since it assigns every view field.
     */
    public void showLinkDialog(final EinvoiceSync.SyncCallback listener) {
        // Read through the prefs set in the constructor, before the same store is fetched again
        // below.
        einvAccount = prefs.getInt("keyEinvAccount", 0);

        syncListener = listener;

        // Get the last saved mobile code and verify code.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        mobileCode = prefs.getString("keyMobileCode", "");
        verifyCode = prefs.getString("keyVerifyCode", "");

        barcodeLight = prefs.getInt("keyBarcodeLight", 255);
        barcodeSwitch = prefs.getBoolean("keyBarcodeSwitch", false);

        // Inflate the e-invoice link layout.
        LayoutInflater inflater = LayoutInflater.from(context);
        View inputView = inflater.inflate(R.layout.einv_link, null);

        linkPanel = (LinearLayout) inputView.findViewById(R.id.einv_link_panel);
        linkPanel.setVisibility(View.GONE);

        barcodePanel = (LinearLayout) inputView.findViewById(R.id.einv_barcode_panel);
        barcodePanel.setVisibility(View.VISIBLE);

        barcodeImage = (ImageView) inputView.findViewById(R.id.einv_barcode);
        linkLabel = (TextView) inputView.findViewById(R.id.link_einv);

        // Generate barcode.
        mobileCode = mobileCode.toUpperCase();
        try {
            barcodeImage.setImageBitmap(createBarcodeBitmap(mobileCode, BarcodeFormat.CODE_39, 1000, 160));
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        mobileCodeInput = (EditText) inputView.findViewById(R.id.einv_input1);
        verifyCodeInput = (EditText) inputView.findViewById(R.id.einv_input2);

        // Buttons
        linkButton = (Button) inputView.findViewById(R.id.einv_link);
        syncButton = (Button) inputView.findViewById(R.id.einv_sync);
        accountButton = (Button) inputView.findViewById(R.id.einv_acc);

        barcodeText = (TextView) inputView.findViewById(R.id.barcode_text);

        // Brightness control.
        brightnessBar = (SeekBar) inputView.findViewById(R.id.einv_seekbar);

        // Turn on/off barcode light while the dialog is on.
        barcodeSwitchToggle = (ToggleButton) inputView.findViewById(R.id.einv_switch);
        barcodeSwitchToggle.setChecked(barcodeSwitch);

        // Turn on/off barcode light.
        barcodeSwitchToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves the new state and enables the bar only while the light is on; turning it
                // on writes the held level to the system setting right away.
                barcodeSwitch = barcodeSwitchToggle.isChecked();
                brightnessBar.setEnabled(barcodeSwitch);

                Prefs.putBoolean(context, "keyBarcodeSwitch", barcodeSwitch);

                if (barcodeSwitch) {
                    // Settings.System writes require the app to hold the system write-settings
                    // permission.
                    android.provider.Settings.System.putInt(context.getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS, barcodeLight);
                    // setProgress fires the seek bar listener when the value changes, which writes
                    // the brightness again and saves keyBarcodeLight.
                    brightnessBar.setProgress(barcodeLight);
                }
            }
        });

        linkLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a fixed web address in whatever app handles ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://goo.gl/wMVdb2"));
                context.startActivity(intent);
            }
        });

        // The current mode and level are saved whether or not the light is on, since the switch
        // can turn it on later, so the cancel listener can put them back. Manual mode keeps
        // automatic brightness from overriding the level written below.
        try {
            savedBrightnessMode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            savedBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException exception) {
            exception.printStackTrace();
        }
        // Only with the light on is the mode forced to manual, so automatic brightness cannot
        // override the level written next.
        if (barcodeSwitch) {
            android.provider.Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }

        if (barcodeSwitch) {
            brightnessBar.setEnabled(true);
            android.provider.Settings.System.putInt(context.getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS, barcodeLight);
            // The seek bar listener is attached only below, so this call just positions the bar
            // without writing the setting or the preference.
            brightnessBar.setProgress(barcodeLight);
        } else {
            brightnessBar.setEnabled(false);
        }

        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each move writes the system brightness and saves the level; the static
                // barcodeLight is not changed here, so the saved preference carries the new level
                // to the next showLinkDialog.
                android.provider.Settings.System.putInt(context.getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS, progress);
                Prefs.putInt(context, "keyBarcodeLight", progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        barcodeText.setText(mobileCode);
        // A saved code opens the barcode view with sync and relink; an empty one opens the entry
        // form with the account button and the link label.
        if (!mobileCode.isEmpty()) {
            linkPanel.setVisibility(View.GONE);
            barcodePanel.setVisibility(View.VISIBLE);

            syncButton.setVisibility(View.VISIBLE);
            accountButton.setVisibility(View.GONE);

            linkButton.setText(context.getResources().getString(R.string.einv_btn_relink));
        } else {
            linkPanel.setVisibility(View.VISIBLE);
            barcodePanel.setVisibility(View.GONE);

            syncButton.setVisibility(View.GONE);
            accountButton.setVisibility(View.VISIBLE);

            linkButton.setText(context.getResources().getString(R.string.einv_btn_link));
        }

        mobileCodeInput.setText(mobileCode);
        verifyCodeInput.setText(verifyCode);

        // Listeners of buttons.
        accountButton.setOnClickListener(this);
        syncButton.setOnClickListener(this);
        linkButton.setOnClickListener(this);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(context.getResources().getString(R.string.einv_link_title));
        alertDialog.setView(inputView);

        // listener to restore brightness setting
        alertDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (barcodeSwitch) {
                    try {
                        android.provider.Settings.System.putInt(context.getContentResolver(),
                                android.provider.Settings.System.SCREEN_BRIGHTNESS, savedBrightness);
                        android.provider.Settings.System.putInt(context.getContentResolver(),
                                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, savedBrightnessMode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Kept in a field so onSyncClicked can cancel this dialog.
        dialog = alertDialog.create();
        dialog.show();
    }

    /**
     * Performs the same kind_table and kinds_table lookup and creation as startSync, but takes the
     * codes, account and background-download flag from the arguments and uses a different card
     * type. It touches no dialog view, so it works without showLinkDialog, using the listener last
     * given to setSyncListener or showLinkDialog.
     */
    public void syncWithCredentials(String tMobileCode, String tVerifyCode, int tAccount, boolean tBackgroundDownload) {
        // Get kind id.
        SQLiteDatabase valneriaEx = dbHelper.getDatabase();
        Cursor linkCursor = valneriaEx.rawQuery("select _id " +
                "FROM " + "kind_table" +
                " WHERE kindtext =? ", new String[]{context.getResources().getString(R.string.einv_kind)});
        if (linkCursor.getCount() == 0) {
            valneriaEx.execSQL("insert  INTO " + "kind_table" + " (kindtext,rate,pic) VALUES (?,?,?)  ",
                    new String[]{context.getResources().getString(R.string.einv_kind), "1", "k10"});
            linkCursor = valneriaEx.rawQuery("SELECT _id " +
                    "FROM " + "kind_table" + " order by _id desc", null);
            linkCursor.moveToFirst();
            kindId = linkCursor.getString(0);

        } else {
            linkCursor.moveToFirst();
            kindId = linkCursor.getString(0);
        }
        linkCursor = valneriaEx.rawQuery("select _id " +
                "FROM " + "kinds_table" +
                " WHERE kindstext =? ", new String[]{context.getResources().getString(R.string.einv_kind)});
        if (linkCursor.getCount() == 0) {
            valneriaEx.execSQL("insert  INTO " + "kinds_table" + " (kindid,kindstext,rate,pic) VALUES (?,?,?,?)  ",
                    new String[]{kindId, context.getResources().getString(R.string.einv_kind), "1", "k10"});
            linkCursor = valneriaEx.rawQuery("SELECT _id " +
                    "FROM " + "kinds_table" + " order by _id desc", null);
            linkCursor.moveToFirst();
            kindIds = linkCursor.getString(0);
        } else {
            linkCursor.moveToFirst();
            kindIds = linkCursor.getString(0);
        }
        linkCursor.close();
        valneriaEx.close();

        AnalyticsTracker.trackScreen(context, "/EInvSync");

        Bundle extras = new Bundle();
        extras.putString("keyKindID", kindId);
        extras.putString("keyKindIDs", kindIds);
        extras.putString("keyCardType", "1K0001");
        extras.putInt("keyEinvAccount", tAccount);
        extras.putString("keyMobileCode", tMobileCode);
        extras.putString("keyVerifyCode", tVerifyCode);
        extras.putBoolean("keyOpenBackgroundDownload", tBackgroundDownload);

        EinvoiceSync einvSync = new EinvoiceSync(context, extras, syncListener);
        einvSync.execute();
    }



    /**
     * Only EinvoiceSync instances created after this call receive the new listener.
     */
    public void setSyncListener(EinvoiceSync.SyncCallback syncListener) {
        this.syncListener = syncListener;
    }

    /**
     * Vibrates when enabled, then dispatches by view id; ids other than the three buttons do
     * nothing beyond the vibration.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Vibrate when button was touched.
        if (AppUtils.vibrateEnabled) {
            Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(AppUtils.vibrateDuration);
        }

        switch (id) {
            case R.id.einv_sync:
                onSyncClicked();
                break;
            case R.id.einv_link:
                linkAccount();
                break;
            case R.id.einv_acc:
                showAccountPicker();
                break;
        }
    }
}
