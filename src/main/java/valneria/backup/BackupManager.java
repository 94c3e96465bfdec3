/*
 * Backs up, restores, imports and exports the app's bookkeeping database on external storage under
 * a valneria folder. Backup and restore first ask for confirmation. They then copy seven tables in
 * a fixed order through a DbCopier on a worker thread and report back on the UI thread;
 * importDatabase does the same copying on the calling thread. The CSV and XML exports start from a
 * date-range dialog whose picks land in two shared fields. They load six lookup tables into
 * parallel id and name lists, query rec_table within the range and write one line or row per
 * record, then offer the file to a share chooser. Each boolean method returns true, so outcomes
 * reach the user only through toasts and dialogs.
 */
package valneria.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.lib.valneria.AppUtils;
import com.lib.valneria.MainMenu;
import com.lib.cwmoneyex.R;

import valneria.lib.DateUtils;
import valneria.lib.DialogHelper;
import valneria.lib.Prefs;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 備份管理員
 */
public class BackupManager {

    /**
     * The copier of the latest backup, import or restore run; each run builds a new one over its
     * file and closes and finishes it once the tables are done.
     */
    public DbCopier copier;
    /**
     * Records of the latest export. Columns are read by position, so every getString and getInt
     * index below follows the column order of rec_table, with the added fMoney column after them.
     */
    public Cursor rowCursor;
    /**
     * Lookup cursors; each export opens one per table, copies its rows into the matching lists and
     * closes it before the record query runs.
     */
    public Cursor kindCursor;
    public Cursor kindsCursor;
    public Cursor inKindCursor;
    public Cursor inKindsCursor;
    public Cursor itemCursor;
    public Cursor accCursor;

    /**
     * The two range bounds as year/month/day text. Both dialogs reset them when shown, and their
     * picker listeners rebuild them on every change. The OK handlers read them only when pressed,
     * so the export gets the last picks.
     */
    private StringBuilder startDateText;
    private StringBuilder endDateText;

    /**
     * Expense main categories from kind_table: id from column 0, name from column 1 and code from
     * column 4, appended in cursor order so index i of each list belongs to the same row. Records
     * of type 1 look up their column 3 here.
     */
    private List<String> kindNames = new ArrayList<String>();
    private List<Integer> kindIds = new ArrayList<Integer>();
    private List<String> kindCodes = new ArrayList<String>();

    /**
     * Expense sub-categories from kinds_table, id from column 0 and name from column 2, paired by
     * index; a type 1 record looks up its column 4 here.
     */
    private List<String> subKindNames = new ArrayList<String>();
    private List<Integer> subKindIds = new ArrayList<Integer>();

    /**
     * Projects from item_table, id from column 0 and name from column 1, paired by index; each
     * record's column 7 is resolved here.
     */
    private List<String> itemNames = new ArrayList<String>();
    private List<Integer> itemIds = new ArrayList<Integer>();

    /**
     * Income main categories from in_kind_table, laid out like the kind lists; records of type 2
     * look up their column 3 here.
     */
    private List<String> inKindNames = new ArrayList<String>();
    private List<Integer> inKindIds = new ArrayList<Integer>();
    private List<String> inKindCodes = new ArrayList<String>();

    /**
     * Income sub-categories from in_kinds_table, id from column 0 and name from column 2; type 2
     * records look up their column 4 here.
     */
    private List<String> inSubKindNames = new ArrayList<String>();
    private List<Integer> inSubKindIds = new ArrayList<Integer>();

    /**
     * accRates holds column 2 of acc_table, which the exports parse as the account's exchange
     * rate.
     */
    private List<Integer> accIds = new ArrayList<Integer>();
    /**
     * Account names from column 1 of acc_table, paired by index with accIds from column 0; a
     * record's column 5 selects both the account name and its rate.
     */
    private List<String> accNames = new ArrayList<String>();
    private List<String> accRates = new ArrayList<String>();

    /**
     * Helper for the app's database. Each export assigns a new DbHelper here and closes it once
     * the file is written, while backup, import and restore use the one already held, so it must
     * be set before those are called.
     */
    public DbHelper dbHelper;

    /**
     * Starts with no helper; only the exports create one themselves.
     */
    public BackupManager() {
    }

    public BackupManager(DbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Walks the tree under layout depth first. Each child that is a TextView, EditText and other
     * subclasses included, is disabled, and each child that is a ViewGroup is searched in turn.
     * Any other view is left as it is.
     */
    private static void disableTextViews(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            if (v instanceof TextView) {
                v.setEnabled(false);
            } else if (v instanceof ViewGroup) {
                disableTextViews((ViewGroup) v);
            }
        }
    }

    /**
     * Reads the user version of the SQLite file at dbPath to pass to DbCopier. A stored version of
     * 1 or more is returned as is. A version below 1, as in a newly created file, is overwritten
     * with DbHelper.DATABASE_VERSION and that value is returned. When the file cannot be opened,
     * DATABASE_VERSION is returned without touching anything. Because opening goes through
     * openOrCreateDatabase, a missing file is created empty and takes the stamping path.
     */
    private int getDbVersion(Context context, String dbPath) {
        int version = DbHelper.DATABASE_VERSION;
        SQLiteDatabase db = openDatabase(context, dbPath);
        if (db != null) {
            int current = db.getVersion();
            if (current < 1) {
                // an unversioned database is stamped with the default version
                db.setVersion(DbHelper.DATABASE_VERSION);
            } else {
                version = current;
            }
        }
        return version;
    }

    /**
     * Opens the database file at dbPath with the default cursor factory, creating it when absent.
     * An SQLException, including a file that cannot be opened at all, yields null, which
     * getDbVersion checks for.
     */
    private SQLiteDatabase openDatabase(Context context, String dbPath) {
        SQLiteDatabase db = null;

        try {
            File path = new File(dbPath);
            db = SQLiteDatabase.openOrCreateDatabase(path, null);
        } catch (SQLException e) {
        }

        return db;
    }

    /**
     * Writes rec_table rows between startDate and endDate, both inclusive, to
     * valneria/csv/<filename> on external storage; either bound may be null for no limit. Then
     * offers the file through a share chooser. Always returns true; failure is reported only by
     * the export_csverr toast.
     */
    private boolean exportCsv(final Activity activity,
                              String filename, String startDate,
                              String endDate) {
        // Full path of the CSV file, reused for the share intent at the end.
        String name = Environment.getExternalStorageDirectory() + "/valneria/csv/"
                + filename;
        // mkdir creates only the last directory level, so it succeeds only when valneria already
        // exists. Its result is not checked; a missing folder shows up as the FileOutputStream
        // failure below.
        new File(Environment.getExternalStorageDirectory() + "/valneria/csv").mkdir();

        // Replaces the shared helper with a fresh one for this export; it is flushed and closed
        // once the rows are written.
        dbHelper = new DbHelper(activity);
        // The lookup tables are loaded before the record query, so each record's ids can be turned
        // into names while writing. An empty table leaves its lists unchanged because moveToFirst
        // returns false.
        kindCursor = dbHelper.queryTable("kind_table");
        if (kindCursor.moveToFirst()) {
            do {
                kindNames.add(kindCursor.getString(1));
                kindIds.add(kindCursor.getInt(0));
                kindCodes.add(kindCursor.getString(4));
            } while (kindCursor.moveToNext());
        }

        kindCursor.close();

        // kinds_table keeps its name in column 2, not in column 1 as kind_table does.
        kindsCursor = dbHelper.queryTable("kinds_table");
        if (kindsCursor.moveToFirst()) {
            do {
                subKindNames.add(kindsCursor.getString(2));
                subKindIds.add(kindsCursor.getInt(0));
            } while (kindsCursor.moveToNext());
        }

        kindsCursor.close();

        // Income categories: records of type 2 resolve their column 3 and 4 ids against these
        // lists instead of the expense ones.
        inKindCursor = dbHelper.queryTable("in_kind_table");
        if (inKindCursor.moveToFirst()) {
            do {
                inKindNames.add(inKindCursor.getString(1));
                inKindIds.add(inKindCursor.getInt(0));
                inKindCodes.add(inKindCursor.getString(4));
            } while (inKindCursor.moveToNext());
        }

        inKindCursor.close();

        // in_kinds_table, like kinds_table, keeps its name in column 2.
        inKindsCursor = dbHelper.queryTable("in_kinds_table");
        if (inKindsCursor.moveToFirst()) {
            do {
                inSubKindNames.add(inKindsCursor.getString(2));
                inSubKindIds.add(inKindsCursor.getInt(0));
            } while (inKindsCursor.moveToNext());
        }

        inKindsCursor.close();

        // Column 2 of acc_table is the account's rate text, which each row's rate is parsed from.
        accCursor = dbHelper.queryTable("acc_table");
        if (accCursor.moveToFirst()) {
            do {
                accNames.add(accCursor.getString(1));
                accIds.add(accCursor.getInt(0));
                accRates.add(accCursor.getString(2));
            } while (accCursor.moveToNext());
        }

        accCursor.close();

        // Projects: each record's column 7 is written through these lists.
        itemCursor = dbHelper.queryTable("item_table");
        if (itemCursor.moveToFirst()) {
            do {
                itemNames.add(itemCursor.getString(1));
                itemIds.add(itemCursor.getInt(0));
            } while (itemCursor.moveToNext());
        }

        itemCursor.close();

        // Selects every rec_table column plus i_money cast to a float. The _id >= 0 condition
        // gives the WHERE clause a base, so each bound below can be appended with and.
        String sql = "select *,CAST(" + "i_money"
                + " AS FLOAT) as fMoney FROM " + "rec_table"
                + " WHERE  " + "_id" + " >=0 ";
        List<String> args = new ArrayList<String>();

        // Each bound adds a ? placeholder and its value to args in the same order, so the array
        // passed to rawQuery lines up with the placeholders. With both bounds null the query takes
        // no arguments and returns every record with a non-negative _id.
        if (startDate != null) {
            sql += " and i_date" + ">=?";
            args.add(startDate);
        }
        if (endDate != null) {
            sql += " and i_date" + "<=?";
            args.add(endDate);
        }
        // Newest date first, and records on the same date come out with the higher _id first. The
        // base condition already ends with a space, so none is needed before Order.
        sql += "Order by i_date desc,_id desc";
        // Runs on the helper's database; the cursor stays in rowCursor and is walked inside the
        // try below.
        rowCursor = dbHelper.getDatabase().rawQuery(sql, args.toArray(new String[0]));

        try {
            // Creating the stream throws FileNotFoundException when the csv folder is missing or
            // storage cannot be written; the catch below turns that into the error toast.
            FileOutputStream fos = new FileOutputStream(name);
            // Encodes the text as Big5. A runtime without that charset throws
            // UnsupportedEncodingException, also caught below, and characters Big5 cannot
            // represent are replaced by the encoder instead of failing.
            OutputStreamWriter ow = new OutputStreamWriter(fos, "big5");
            BufferedWriter out = new BufferedWriter(ow);
            String head = "";

            // The heading language follows AppUtils.language: zh-TW in any letter case gives the
            // Chinese headings, any other value the English ones. Both list the same 13 quoted
            // columns and end with CRLF.
            if (AppUtils.language.equalsIgnoreCase("zh-TW"))
                head = "\"日期\",\"類別\",\"主分類\",\"子分類\",\"帳戶\",\"專案\",\"金額\",\"匯率\",\"小計\",\"建檔時間\",\"GPS\",\"轉帳\",\"備註\"\r\n";
            else
                head = "\"Date\",\"Type\",\"Category\",\"SubCategory\",\"Account\",\"Project\",\"Amount\",\"Rate\",\"Money\",\"Create Date\",\"GPS\",\"Transfer\",\"Remark\"\r\n";

            out.write(head);

            // An empty result skips the loop, leaving a file with only the heading row, and the
            // success toast is still shown.
            if (rowCursor.moveToFirst()) {
                do {
                    String val = "";
                    float amt = 0;
                    float rate = 0;
                    // Rate comes from the row's account (column 5), parsed from that account's
                    // rate text. A parsed value of 0 becomes 1, so the subtotal equals the raw amount.
                    // For example, rate text "30.5" with amount "100" gives 3050, while a text that
                    // parses to 0 gives 100.
                    String rateText = AppUtils.lookupString(accIds, accRates,
                            rowCursor.getInt(5));
                    rate = AppUtils.parseFloatOrZero(rateText);
                    if (rate == 0) {
                        rate = 1;
                    }

                    // The first field is column 2, the record date. Every field is wrapped in
                    // double quotes and followed by a comma, except the last.
                    out.write("\"" + rowCursor.getString(2) + "\",");

                    // Column 9 holds the record type as text: 1 selects the expense name and the
                    // expense lists, 2 the income ones. A row of any other type writes neither
                    // block, so its line has no Type, Category or SubCategory fields and its
                    // subtotal stays 0. A null here throws and ends the export in the catch.
                    if (rowCursor.getString(9).equalsIgnoreCase("1")) {
                        out.write("\"" + activity.getResources().getString(R.string.kind_expense) + "\",");
                        out.write("\""
                                + AppUtils.lookupString(kindIds, kindNames,
                                rowCursor.getInt(3)) + "\",");
                        out.write("\""
                                + AppUtils.lookupString(subKindIds, subKindNames,
                                rowCursor.getInt(4)) + "\",");
                        // The subtotal is the column 1 amount text parsed and multiplied by the
                        // account rate. When parseFloatOrZero gives 0 for the amount, the subtotal
                        // is 0 whatever the rate.
                        amt = AppUtils.parseFloatOrZero(rowCursor.getString(1)) * rate;
                    }
                    if (rowCursor.getString(9).equalsIgnoreCase("2")) {
                        out.write("\"" + activity.getResources().getString(R.string.kind_income) + "\",");
                        out.write("\""
                                + AppUtils.lookupString(inKindIds, inKindNames,
                                rowCursor.getInt(3)) + "\",");
                        out.write("\""
                                + AppUtils.lookupString(inSubKindIds,
                                inSubKindNames, rowCursor.getInt(4))
                                + "\",");
                        amt = AppUtils.parseFloatOrZero(rowCursor.getString(1)) * rate;
                    }

                    // Account name for the id in column 5; the same id chose the rate above.
                    out.write("\""
                            + AppUtils
                            .lookupString(accIds, accNames,
                                    rowCursor.getInt(5)) + "\",");
                    // Project name for the id in column 7.
                    out.write("\""
                            + AppUtils.lookupString(itemIds, itemNames,
                            rowCursor.getInt(7)) + "\",");
                    // Amount goes out as the raw column 1 text, while Rate and Money are formatted
                    // by AppUtils.formatNumber with an empty first argument.
                    out.write("\"" + rowCursor.getString(1) + "\",");
                    val = AppUtils.formatNumber("", rate);
                    out.write("\"" + val + "\",");
                    val = AppUtils.formatNumber("", amt);
                    out.write("\"" + val + "\",");
                    // Column 8 fills the Create Date field.
                    out.write("\"" + rowCursor.getString(8) + "\",");
                    // Column 13 fills the GPS field with each comma changed to a colon; a null in
                    // this column throws and ends the export in the catch.
                    out.write("\"" + rowCursor.getString(13).replace(',', ':')
                            + "\",");
                    // Column 12 fills the Transfer field; a null is written as a single space,
                    // instead of the text null that string concatenation would give.
                    if (rowCursor.getString(12) == null) {
                        out.write("\" " + "\",");
                    } else {
                        out.write("\"" + rowCursor.getString(12) + "\",");
                    }
                    // Column 6, the remark, closes the line without a trailing comma, and CRLF
                    // ends each record like the heading.
                    out.write("\"" + rowCursor.getString(6) + "\"");
                    out.write("\r\n");
                } while (rowCursor.moveToNext());
            }
            // Reached only after every record is written; any earlier exception skips to the error
            // toast instead.
            AppUtils
                    .showToast(activity, activity.getResources().getString(
                            R.string.export_csvok), false);

            // Flushes and closes the helper created at the start of this call; the field keeps the
            // closed instance afterwards.
            dbHelper.flush();
            dbHelper.close();

            out.close();
            ow.close();
            fos.close();

            // Offers the finished file to other apps through a chooser titled with the app name,
            // using a file URI built from the full path. If starting it fails, the same catch as a
            // write failure shows the error toast after the success toast.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + name));
            activity.startActivity(Intent.createChooser(intent, activity
                    .getResources().getString(R.string.app_name)));
        } catch (Exception e) {
            // Every exception in the try, from opening the file to starting the chooser, ends
            // here, and the partly written file stays on storage.
            AppUtils
                    .showToast(activity, activity.getResources().getString(
                            R.string.export_csverr), false);
        }

        return true;
    }

    /**
     * Shows a dialog with start and end date pickers preset to the current accounting period. On
     * OK it exports the picked range to an XML file named from the database name, _XML_,
     * DateUtils.formatToday(2) and .xml.
     */
    public void showXmlExportDialog(final Activity activity,
                                    final String filename, final String startDate,
                                    final String endDate) {
        LayoutInflater factory = LayoutInflater.from(activity);
        final View textEntryView = factory.inflate(R.layout.searchexp, null);
        DatePicker startDateView = (DatePicker) textEntryView
                .findViewById(R.id.s_startDate);
        DatePicker endDateView = (DatePicker) textEntryView
                .findViewById(R.id.s_endDate);

        // Disables every text view inside both pickers; the pickers themselves stay enabled.
        disableTextViews(startDateView);
        disableTextViews(endDateView);

        // The range defaults to the current accounting period, as DateUtils.getPeriodRange gives
        // it: from day monthStart of this month, or of last month when today is before that day,
        // or from day 1 when monthStart is 0.
        Calendar c = Calendar.getInstance();
        if (AppUtils.monthStart == 0)
            c.set(Calendar.DAY_OF_MONTH, 1);
        else {
            c.set(Calendar.DAY_OF_MONTH, AppUtils.monthStart);
            // Now is compared with c, which is today at the current time with its day moved to
            // monthStart. On the monthStart day itself the second getInstance is a moment later,
            // so the comparison is not negative and this month is kept. In January the month
            // becomes -1, which the lenient Calendar turns into December of the previous year.
            if (Calendar.getInstance().compareTo(c) < 0)
                c.set(Calendar.MONTH, c.get(Calendar.MONTH) - 1);
        }

        // The start text is year/month/day with a one-based month. For instance, a Calendar month
        // of 2 and day 7 become month 3 and day 7, both passed through padTwoDigits.
        startDateText = new StringBuilder().append(c.get(Calendar.YEAR))
                .append("/")
                .append(AppUtils.padTwoDigits((c.get(Calendar.MONTH) + 1)))
                .append("/").append(AppUtils.padTwoDigits(c.get(Calendar.DAY_OF_MONTH)));

        // Picker months are zero-based like Calendar's, so c's fields go in unchanged. The
        // listener rebuilds startDateText on each change, adding 1 to monthOfYear in the same way.
        startDateView.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                    public void onDateChanged(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                        startDateText = new StringBuilder().append(year)
                                .append("/").append(AppUtils.padTwoDigits(monthOfYear + 1))
                                .append("/")
                                .append(AppUtils.padTwoDigits(dayOfMonth));
                    }
                });

        // With monthEnd 0 the end is the last day of the start's month. Otherwise it is day
        // monthEnd of the following month, or its last day when it is shorter. For example,
        // monthStart 25 and monthEnd 24 give the 25th of this month through the 24th of the next.
        // In December, the next month is January of the next year.
        if (AppUtils.monthEnd == 0)
            c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DATE));
        else {
            // add moves c a month ahead, keeping the day where the month allows and rolling the
            // year after December; the set then picks the end day. For example, with monthEnd 30
            // and a start in January, February's maximum of 28 in a non-leap year wins.
            c.add(Calendar.MONTH, 1);
            c.set(Calendar.DAY_OF_MONTH, Math.min(AppUtils.monthEnd, c.getActualMaximum(Calendar.DATE)));
        }

        // The end text uses the same layout as the start text, taken from c after the adjustment
        // above.
        endDateText = new StringBuilder().append(c.get(Calendar.YEAR))
                .append("/")
                .append(AppUtils.padTwoDigits((c.get(Calendar.MONTH) + 1)))
                .append("/").append(AppUtils.padTwoDigits(c.get(Calendar.DAY_OF_MONTH)));
        endDateView.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                    public void onDateChanged(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                        endDateText = new StringBuilder().append(year)
                                .append("/")
                                .append(AppUtils.padTwoDigits(monthOfYear + 1))
                                .append("/")
                                .append(AppUtils.padTwoDigits(dayOfMonth));
                    }
                });

        // OK reads startDateText and endDateText at that moment, so the export uses the last
        // values the listeners set. Cancel does nothing, and either button closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(activity.getResources().getString(R.string.rec_search))
                .setView(textEntryView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Today's text from DateUtils.formatToday(2) goes into the file name, so
                        // two exports with the same text write to the same file and the later one
                        // replaces the earlier.
                        String t = DateUtils.formatToday(2);
                        // The export runs on the UI thread, inside the click handler.
                        exportXml(activity,
                                dbHelper.DATABASE_NAME + "_XML_" + t + ".xml", startDateText.toString(), endDateText.toString());

                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }

    /**
     * Asks for confirmation, then copies the six lookup tables and rec_table into
     * valneria/backup/<dbFile> on external storage on a worker thread. When done it offers to share
     * the file. Returns true as soon as the confirmation dialog is shown, before any copying.
     */
    public boolean backupDatabase(final Activity activity, final String dbFile) {

        // This first dialog only confirms. It names the destination path, built from external
        // storage, valneria/backup and dbFile, followed by the main_backup1 text.
        new AlertDialog.Builder(activity)
                .setTitle("Message")
                .setMessage(
                        "DB File: "
                                + Environment.getExternalStorageDirectory()
                                + "/valneria/backup/" + dbFile
                                + "\n\n"
                                + activity.getResources().getString(
                                R.string.main_backup1))
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {


                        // A loading dialog stays up while the copy runs; either the success
                        // runnable or failed dismisses it.
                        final DialogHelper dialogHelper = new DialogHelper();
                        String txt = activity.getString(R.string.msg_wait_dealing);
                        dialogHelper.showLoading(activity,txt);

                        // Closes the wait and tells of the failure: when the worker cannot write
                        // or throws, and when the worker cannot be started.
                        final Runnable failed = new Runnable() {
                            public void run() {
                                dialogHelper.dismiss();
                                AppUtils
                                        .showToast(
                                                activity,
                                                activity.getResources()
                                                        .getString(
                                                                R.string.main_writeerr),
                                                false);
                            }
                        };



                        // The helper is flushed and closed on the UI thread before the worker
                        // starts; the closed helper is then passed to each backupTable call.
                        dbHelper.flush();
                        dbHelper.close();


                        try {



                            // The copy runs on a plain thread so the UI thread can keep the
                            // loading dialog up; all UI work from the thread goes back through
                            // runOnUiThread.
                            new Thread() {
                                public void run() {
                                    try {

                                        // canWrite on the external storage root decides between
                                        // copying and reporting failure; nothing is written when
                                        // it is false.
                                        File sd = Environment.getExternalStorageDirectory();
                                        Environment.getDataDirectory();

                                        if (sd.canWrite()) {
                                            activity.getDatabasePath(dbHelper.DATABASE_NAME);

                                            new File(Environment
                                                    .getExternalStorageDirectory()
                                                    + "/valneria/backup").mkdir();
                                            String backupDBPath = Environment
                                                    .getExternalStorageDirectory()
                                                    + "/valneria/backup/" + dbFile;

                                            // The version comes from the destination file itself.
                                            // When that file is missing, opening it creates it and
                                            // stamps DATABASE_VERSION, and that version is handed
                                            // to DbCopier.
                                            int version = getDbVersion(activity, backupDBPath);
                                            copier = new DbCopier(activity, backupDBPath, version);
                                            // setup runs on the copier's own writable database
                                            // before any table is copied.
                                            copier.setup(copier.getWritableDatabase());

                                            // Tables are copied one at a time, six lookup tables
                                            // and then rec_table, in the same order that import
                                            // and restore use. An exception in any of them skips
                                            // the rest, the close and the finish, and lands in the
                                            // catch that shows main_writeerr.
                                            copier.backupTable(dbHelper, copier, "kind_table");
                                            copier.backupTable(dbHelper, copier, "kinds_table");
                                            copier.backupTable(dbHelper, copier, "in_kind_table");
                                            copier.backupTable(dbHelper, copier, "in_kinds_table");
                                            copier.backupTable(dbHelper, copier, "acc_table");
                                            copier.backupTable(dbHelper, copier, "item_table");
                                            copier.backupTable(dbHelper, copier, "rec_table");

                                            // close comes before finish, and both run only after
                                            // every table copy has returned.
                                            copier.close();

                                            copier.finish();

                                            // Back on the UI thread, the loading dialog goes away,
                                            // the success toast shows and a second dialog offers
                                            // to share the backup.
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    dialogHelper.dismiss();

                                                    AppUtils
                                                            .showToast(
                                                                    activity,
                                                                    activity.getResources()
                                                                            .getString(
                                                                                    R.string.main_backupok),
                                                                    false);

                                                    new AlertDialog.Builder(activity)
                                                            .setTitle(dbFile)
                                                            .setMessage(
                                                                    activity.getResources()
                                                                            .getString(
                                                                                    R.string.senddb))
                                                            .setPositiveButton(
                                                                    "OK",
                                                                    new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(
                                                                                DialogInterface dialog,
                                                                                int which) {
                                                                            try {
                                                                                Intent intent = new Intent(
                                                                                        Intent.ACTION_SEND);
                                                                                intent.setType("*/*");
                                                                                intent.putExtra(
                                                                                        Intent.EXTRA_STREAM,
                                                                                        Uri.parse("file://"
                                                                                                + Environment
                                                                                                .getExternalStorageDirectory()
                                                                                                + "/valneria/backup/"
                                                                                                + dbFile));
                                                                                activity.startActivity(Intent
                                                                                        .createChooser(
                                                                                                intent,
                                                                                                activity.getResources()
                                                                                                        .getString(
                                                                                                                R.string.app_name)));
                                                                            } catch (Exception e) {
                                                                            }
                                                                        }
                                                                    })
                                                            .setNegativeButton(
                                                                    "Cancel",
                                                                    new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(
                                                                                DialogInterface dialog,
                                                                                int which) {

                                                                        }
                                                                    }).show();


                                                }
                                            });



                                        } else {
                                            // Storage that cannot be written reports the same
                                            // write error as an exception does.
                                            activity.runOnUiThread(failed);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        activity.runOnUiThread(failed);
                                    }
                                }
                            }.start();


                        } catch (Exception e) {
                            // Reached only if creating or starting the thread throws; failed then
                            // runs directly, already on the UI thread.
                            failed.run();
                        }
                    }
                }).show();

        return true;
    }

    /**
     * Loads the database at dbFile into the app's tables on the calling thread; here dbFile is a
     * full path, not a name under valneria/backup. Files ending in .iDB, in any letter case, go
     * through importTable. Any other file goes through restoreTable followed by completeRestore.
     * Returns true in every case.
     */
    public boolean importDatabase(Context context, final String dbFile) {

        // Flushes and closes the app's helper first; an exception there is only printed and the
        // import goes on.
        try {
            dbHelper.flush();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        File sd = Environment.getExternalStorageDirectory();
        Environment.getDataDirectory();

        // With external storage that cannot be written, nothing is imported and the method still
        // returns true.
        if (sd.canWrite()) {
            context.getDatabasePath(dbHelper.DATABASE_NAME);

            new File(Environment.getExternalStorageDirectory()
                    + "/valneria/backup").mkdir();

            // dbFile is used as given, so the version comes from that path; a missing file is
            // created by the open and reported with DATABASE_VERSION.
            int version = getDbVersion(context, dbFile);
            copier = new DbCopier(context, dbFile, version);

            // Runs after the close above; the table copies below then go through dbHelper.
            dbHelper.setDatabase(dbHelper.getDatabase());

            // .iDB files are imported, other backups are restored
            if (Prefs.getExtension(dbFile).equalsIgnoreCase(".iDB")) {
                // An exception from any importTable call is printed and stops the tables after it;
                // the copier is still closed and finished below.
                try {
                    copier.importTable(context, copier, dbHelper, "kind_table");
                    copier.importTable(context, copier, dbHelper, "kinds_table");
                    copier.importTable(context, copier, dbHelper, "in_kind_table");
                    copier.importTable(context, copier, dbHelper, "in_kinds_table");
                    copier.importTable(context, copier, dbHelper, "acc_table");
                    copier.importTable(context, copier, dbHelper, "item_table");
                    copier.importTable(context, copier, dbHelper, "rec_table");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Restore goes through the same seven tables in the same order but without a
                // catch, so an exception here leaves importDatabase and reaches the caller.
                copier.restoreTable(context, copier, dbHelper, "kind_table");
                copier.restoreTable(context, copier, dbHelper, "kinds_table");
                copier.restoreTable(context, copier, dbHelper, "in_kind_table");
                copier.restoreTable(context, copier, dbHelper, "in_kinds_table");
                copier.restoreTable(context, copier, dbHelper, "acc_table");
                copier.restoreTable(context, copier, dbHelper, "item_table");
                copier.restoreTable(context, copier, dbHelper, "rec_table");
                // completeRestore runs only after all seven tables have been restored.
                copier.completeRestore(dbHelper);
            }

            copier.close();

            copier.finish();
        }

        return true;
    }

    /**
     * Same as importDatabase, but run after confirmation on a worker thread, for a file name under
     * valneria/backup. activity must be a MainMenu, because the completion step casts it to refresh
     * its fragments. Returns true as soon as the confirmation dialog is shown.
     */
    public boolean restoreDatabase(final Activity activity, final String dbFile) {

        // The confirmation text is main_restore1, then the file name, then main_restore2; nothing
        // happens until OK.
        new AlertDialog.Builder(activity)
                .setTitle("Message")
                .setMessage(
                        activity.getResources().getString(R.string.main_restore1)
                                + dbFile
                                + activity.getResources().getString(
                                R.string.main_restore2))
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {


                        // The loading dialog is shown on the UI thread; the worker's success
                        // runnable or failed dismisses it.
                        final DialogHelper dialogHelper = new DialogHelper();
                        String txt = activity.getString(R.string.msg_wait_dealing);
                        dialogHelper.showLoading(activity,txt);

                        // Closes the wait and tells of the failure: when the worker cannot write
                        // or throws, and when the worker cannot be started.
                        final Runnable failed = new Runnable() {
                            public void run() {
                                dialogHelper.dismiss();
                                AppUtils
                                        .showToast(
                                                activity,
                                                activity.getResources()
                                                        .getString(
                                                                R.string.main_restoreerr),
                                                false);
                            }
                        };

                        try {

                            // Everything from closing the helper to the last table runs on this
                            // thread, and any exception shows main_restoreerr through failed.
                            new Thread() {
                                public void run() {
                                    try {


                                        // Unlike in backupDatabase, the helper is flushed and
                                        // closed on the worker thread itself, so this step is also
                                        // covered by the catch below.
                                        dbHelper.flush();
                                        dbHelper.close();

                                        File sd = Environment.getExternalStorageDirectory();
                                        Environment.getDataDirectory();

                                        // Storage that cannot be written fails the restore before
                                        // any file is opened.
                                        if (sd.canWrite()) {
                                            activity.getDatabasePath(dbHelper.DATABASE_NAME);

                                            new File(Environment
                                                    .getExternalStorageDirectory()
                                                    + "/valneria/backup").mkdir();
                                            String backupDBPath = Environment
                                                    .getExternalStorageDirectory()
                                                    + "/valneria/backup/" + dbFile;

                                            // The version comes from the file being restored, not
                                            // from the app's database; a name that does not exist
                                            // is created empty and reported with DATABASE_VERSION.
                                            int version = getDbVersion(activity, backupDBPath);

                                            // A new copier over the backup file replaces the field
                                            // before the helper is given its database again.
                                            copier = new DbCopier(activity, backupDBPath, version);
                                            dbHelper.setDatabase(dbHelper.getDatabase());

                                            // .iDB files are imported, other backups are restored
                                            if (Prefs.getExtension(dbFile).equalsIgnoreCase(".iDB"))
                                            {
                                                // These import calls have no catch of their own, so
                                                // a failure stops the run and reports
                                                // main_restoreerr, while importDatabase prints it
                                                // and goes on to close the copier.
                                                copier.importTable(activity, copier, dbHelper, "kind_table");
                                                copier.importTable(activity, copier, dbHelper, "kinds_table");
                                                copier.importTable(activity, copier, dbHelper, "in_kind_table");
                                                copier.importTable(activity, copier, dbHelper, "in_kinds_table");
                                                copier.importTable(activity, copier, dbHelper, "acc_table");
                                                copier.importTable(activity, copier, dbHelper, "item_table");
                                                copier.importTable(activity, copier, dbHelper, "rec_table");
                                            } else {
                                                // Other files replace the tables through
                                                // restoreTable, and completeRestore runs after the
                                                // seventh table.
                                                copier.restoreTable(activity, copier, dbHelper, "kind_table");
                                                copier.restoreTable(activity, copier, dbHelper, "kinds_table");
                                                copier.restoreTable(activity, copier, dbHelper, "in_kind_table");
                                                copier.restoreTable(activity, copier, dbHelper, "in_kinds_table");
                                                copier.restoreTable(activity, copier, dbHelper, "acc_table");
                                                copier.restoreTable(activity, copier, dbHelper, "item_table");
                                                copier.restoreTable(activity, copier, dbHelper, "rec_table");
                                                copier.completeRestore(dbHelper);
                                            }

                                            copier.close();

                                            copier.finish();

                                            // On success the UI thread dismisses the wait,
                                            // refreshes the MainMenu fragments and shows
                                            // main_restoreok.
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dialogHelper.dismiss();
                                                    ((MainMenu)activity).refreshFragments();

                                                    AppUtils
                                                            .showToast(
                                                                    activity,
                                                                    activity.getResources()
                                                                            .getString(
                                                                                    R.string.main_restoreok),
                                                                    false);
                                                }
                                            });


                                        } else {
                                            // Storage that cannot be written shows the restore
                                            // error, as an exception does.
                                            activity.runOnUiThread(failed);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        activity.runOnUiThread(failed);
                                    }
                                }
                            }.start();



                        } catch (Exception e) {
                            // Reached only when the thread cannot be created or started; failed
                            // runs here on the UI thread.
                            failed.run();
                        }
                    }
                }).show();

        return true;
    }

    /**
     * Writes the same 13 columns as exportCsv as an Excel XML spreadsheet to
     * valneria/xml/<filename>, then offers it through a share chooser. Always returns true; failure
     * is reported only by the export_xmlerr toast.
     */
    public boolean exportXml(Activity activity, String filename,
                             String startDate, String endDate) {
        // Full path of the XML file, also shared as a file URI at the end.
        String name = Environment.getExternalStorageDirectory() + "/valneria/xml/"
                + filename;

        // Will hold the preamble plus the heading row, written in one call before the records.
        String data = "";

        new File(Environment.getExternalStorageDirectory() + "/valneria/xml").mkdir();

        // The spreadsheet XML preamble is the declaration, a processing instruction, the workbook
        // namespaces, and document properties carrying the creation text from
        // DateUtils.formatToday(0). It adds one default style and opens a single worksheet and its
        // table. The worksheet and table stay open until the footer after the record loop.
        String head = "<?xml version=\"1.0\"?>\r\n"
                + "<?mso-application progid=\"Excel.Sheet\"?>\r\n"
                + "<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\"\r\n"
                + "xmlns:o=\"urn:schemas-microsoft-com:office:office\"\r\n"
                + "xmlns:x=\"urn:schemas-microsoft-com:office:excel\"\r\n"
                + "xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\"\r\n"
                + "xmlns:html=\"http://www.w3.org/TR/REC-html40\">\r\n"
                + "<DocumentProperties xmlns=\"urn:schemas-microsoft-com:office:office\">\r\n"
                + "<Author>CWMoney</Author>\r\n" + "<LastAuthor>ValneRia</LastAuthor>\r\n"
                + "<Created>"
                + DateUtils.formatToday(0) + "</Created>\r\n"
                + "<Version>12.00</Version>\r\n" + "</DocumentProperties>\r\n"
                + "<Styles>\r\n" + "<Style ss:ID=\"Default\" ss:Name=\"Normal\">\r\n"
                + "<Alignment ss:Vertical=\"Center\"/>\r\n" + "<Borders/>\r\n"
                + "<Font ss:FontName=\"\" x:CharSet=\"136\" x:Family=\"Roman\" ss:Size=\"12\"\r\n"
                + "ss:Color=\"#000000\"/>\r\n" + "<Interior/>\r\n"
                + "<NumberFormat/>\r\n" + "<Protection/>\r\n" + "</Style>\r\n"
                + "</Styles>\r\n" + "<Worksheet ss:Name=\"Detail\">\r\n" + "<Table>\r\n";

        // The heading row is Chinese when AppUtils.language is zh-TW in any letter case, English
        // otherwise. Its 13 string cells match the column order the loop writes.
        if (AppUtils.language.equalsIgnoreCase("zh-TW"))
            data = head
                    + "<Row ss:Height=\"16.5\">\r\n"
                    + "<Cell><Data ss:Type=\"String\">日期</Data></Cell>\r\n"
                    + "<Cell><Data ss:Type=\"String\">類別</Data></Cell>\r\n"
                    + "<Cell><Data ss:Type=\"String\">主分類</Data></Cell>\r\n"
                    + "<Cell><Data ss:Type=\"String\">子分類</Data></Cell>\r\n"
                    + "<Cell><Data ss:Type=\"String\">帳戶</Data></Cell>\r\n"
                    + "<Cell><Data ss:Type=\"String\">專案</Data></Cell>\r\n"
                    + "<Cell><Data ss:Type=\"String\">金額</Data></Cell>\r\n"
                    + "<Cell><Data ss:Type=\"String\">匯率</Data></Cell>\r\n"
                    + "<Cell><Data ss:Type=\"String\">小計</Data></Cell>\r\n"
                    + "<Cell><Data ss:Type=\"String\">建檔日期</Data></Cell>\r\n"
                    + "<Cell><Data ss:Type=\"String\">GPS</Data></Cell>\r\n"
                    + "<Cell><Data ss:Type=\"String\">轉帳</Data></Cell>\r\n"
                    + "<Cell><Data ss:Type=\"String\">備註</Data></Cell>\r\n"
                    + "</Row>\r\n";
        else
            data = head
                    + "<Row ss:Height=\"16.5\">\r\n"
                    + "<Cell><Data ss:Type=\"String\">Date</Data></Cell>\r\n"
                    + "<Cell><Data ss:Type=\"String\">Type</Data></Cell>\r\n"
                    + "<Cell><Data ss:Type=\"String\">Category</Data></Cell>\r\n"
                    + "<Cell><Data ss:Type=\"String\">SubCategory</Data></Cell>\r\n"
                    + "<Cell><Data ss:Type=\"String\">Account</Data></Cell>\r\n"
                    + "<Cell><Data ss:Type=\"String\">Project</Data></Cell>\r\n"
                    + "<Cell><Data ss:Type=\"String\">Amount</Data></Cell>\r\n"
                    + "<Cell><Data ss:Type=\"String\">Rate</Data></Cell>\r\n"
                    + "<Cell><Data ss:Type=\"String\">Money</Data></Cell>\r\n"
                    + "<Cell><Data ss:Type=\"String\">Create Date</Data></Cell>\r\n"
                    + "<Cell><Data ss:Type=\"String\">GPS</Data></Cell>\r\n"
                    + "<Cell><Data ss:Type=\"String\">Transfer</Data></Cell>\r\n"
                    + "<Cell><Data ss:Type=\"String\">Remark</Data></Cell>\r\n"
                    + "</Row>\r\n";

        // Same lookup loading as exportCsv: a fresh helper replaces the field, and the six tables
        // are appended into the shared lists before the record query.
        dbHelper = new DbHelper(activity);
        kindCursor = dbHelper.queryTable("kind_table");
        if (kindCursor.moveToFirst()) {
            do {
                kindNames.add(kindCursor.getString(1));
                kindIds.add(kindCursor.getInt(0));
                kindCodes.add(kindCursor.getString(4));
            } while (kindCursor.moveToNext());
        }

        kindCursor.close();

        kindsCursor = dbHelper.queryTable("kinds_table");
        if (kindsCursor.moveToFirst()) {
            do {
                subKindNames.add(kindsCursor.getString(2));
                subKindIds.add(kindsCursor.getInt(0));
            } while (kindsCursor.moveToNext());
        }

        kindsCursor.close();

        inKindCursor = dbHelper.queryTable("in_kind_table");
        if (inKindCursor.moveToFirst()) {
            do {
                inKindNames.add(inKindCursor.getString(1));
                inKindIds.add(inKindCursor.getInt(0));
                inKindCodes.add(inKindCursor.getString(4));
            } while (inKindCursor.moveToNext());
        }

        inKindCursor.close();

        inKindsCursor = dbHelper.queryTable("in_kinds_table");
        if (inKindsCursor.moveToFirst()) {
            do {
                inSubKindNames.add(inKindsCursor.getString(2));
                inSubKindIds.add(inKindsCursor.getInt(0));
            } while (inKindsCursor.moveToNext());
        }

        inKindsCursor.close();

        accCursor = dbHelper.queryTable("acc_table");
        if (accCursor.moveToFirst()) {
            do {
                accNames.add(accCursor.getString(1));
                accIds.add(accCursor.getInt(0));
                accRates.add(accCursor.getString(2));
            } while (accCursor.moveToNext());
        }

        accCursor.close();

        itemCursor = dbHelper.queryTable("item_table");
        if (itemCursor.moveToFirst()) {
            do {
                itemNames.add(itemCursor.getString(1));
                itemIds.add(itemCursor.getInt(0));
            } while (itemCursor.moveToNext());
        }

        itemCursor.close();

        // Same query as exportCsv: all rec_table columns plus a float copy of i_money, with
        // optional inclusive bounds on i_date passed as bound parameters.
        String sql = "select *,CAST(" + "i_money"
                + " AS FLOAT) as fMoney FROM " + "rec_table"
                + " WHERE  " + "_id" + " >=0";
        List<String> args = new ArrayList<String>();

        if (startDate != null) {
            sql += " and i_date" + ">=?";
            args.add(startDate);
        }
        if (endDate != null) {
            sql += " and i_date" + "<=?";
            args.add(endDate);
        }
        // This base condition has no trailing space, so the leading space in the ordering text is
        // needed; newest date first, then higher _id.
        sql += " Order by i_date desc,_id desc";
        rowCursor = dbHelper.getDatabase().rawQuery(sql, args.toArray(new String[0]));

        try {

            // FileWriter truncates an existing file of the same name and writes in the platform
            // default charset, UTF-8 on Android, which is the default the XML declaration leaves
            // in place.
            FileWriter out = new FileWriter(name);

            out.write(data);

            // With no records the workbook still gets its heading row and a complete footer.
            if (rowCursor.moveToFirst()) {
                do {
                    String val = "";
                    float amt = 0;
                    float rate = 0;
                    String rateText = AppUtils.lookupString(accIds, accRates,
                            rowCursor.getInt(5));
                    rate = AppUtils.parseFloatOrZero(rateText);
                    if (rate == 0) {
                        rate = 1;
                    }

                    // Each record opens a Row element together with its first cell, the date from
                    // column 2.
                    out.write("<Row><Cell><Data ss:Type=\"String\">"
                            + rowCursor.getString(2) + "</Data></Cell>\r\n");

                    // Type selection matches exportCsv: 1 writes the expense name and categories,
                    // 2 the income ones, and any other type leaves those three cells out with a
                    // subtotal of 0.
                    if (rowCursor.getString(9).equalsIgnoreCase("1")) {
                        out.write("<Cell><Data ss:Type=\"String\">"
                                + activity.getResources().getString(
                                R.string.kind_expense)
                                + "</Data></Cell>\r\n");
                        // Category and sub-category names pass through TextUtils.htmlEncode, so
                        // characters such as < and & do not break the XML.
                        out.write("<Cell><Data ss:Type=\"String\">"
                                + TextUtils.htmlEncode(AppUtils.lookupString(kindIds, kindNames,
                                rowCursor.getInt(3)))
                                + "</Data></Cell>\r\n");
                        out.write("<Cell><Data ss:Type=\"String\">"
                                + TextUtils.htmlEncode(AppUtils.lookupString(subKindIds, subKindNames,
                                rowCursor.getInt(4)))
                                + "</Data></Cell>\r\n");
                        amt = AppUtils.parseFloatOrZero(rowCursor.getString(1)) * rate;
                    }
                    if (rowCursor.getString(9).equalsIgnoreCase("2")) {
                        out.write("<Cell><Data ss:Type=\"String\">"
                                + activity.getResources().getString(
                                R.string.kind_income) + "</Data></Cell>\r\n");
                        out.write("<Cell><Data ss:Type=\"String\">"
                                + TextUtils.htmlEncode(AppUtils.lookupString(inKindIds, inKindNames,
                                rowCursor.getInt(3)))
                                + "</Data></Cell>\r\n");
                        out.write("<Cell><Data ss:Type=\"String\">"
                                + TextUtils.htmlEncode(AppUtils.lookupString(inSubKindIds,
                                inSubKindNames, rowCursor.getInt(4)))
                                + "</Data></Cell>\r\n");
                        amt = AppUtils.parseFloatOrZero(rowCursor.getString(1)) * rate;
                    }

                    out.write("<Cell><Data ss:Type=\"String\">"
                            + TextUtils.htmlEncode(AppUtils.lookupString(accIds, accNames,
                            rowCursor.getInt(5))) + "</Data></Cell>\r\n");
                    out.write("<Cell><Data ss:Type=\"String\">"
                            + TextUtils.htmlEncode(AppUtils.lookupString(itemIds, itemNames,
                            rowCursor.getInt(7))) + "</Data></Cell>\r\n");
                    // Amount, Rate and Money are Number cells; the amount is the raw column 1
                    // text, and the other two come from formatNumber.
                    out.write("<Cell><Data ss:Type=\"Number\">"
                            + rowCursor.getString(1) + "</Data></Cell>\r\n");
                    val = AppUtils.formatNumber("", rate);
                    out.write("<Cell><Data ss:Type=\"Number\">" + val
                            + "</Data></Cell>\r\n");
                    val = AppUtils.formatNumber("", amt);
                    out.write("<Cell><Data ss:Type=\"Number\">" + val
                            + "</Data></Cell>\r\n");

                    // The create date from column 8 and the GPS text from column 13 follow as
                    // String cells, here with the GPS commas kept.
                    out.write("<Cell><Data ss:Type=\"String\">"
                            + rowCursor.getString(8) + "</Data></Cell>\r\n");
                    out.write("<Cell><Data ss:Type=\"String\">"
                            + rowCursor.getString(13) + "</Data></Cell>\r\n");
                    // A null in the transfer column 12 becomes a cell holding one space.
                    if (rowCursor.getString(12) == null) {
                        out.write("<Cell><Data ss:Type=\"String\"> "
                                + "</Data></Cell>\r\n");
                    } else {
                        out.write("<Cell><Data ss:Type=\"String\">"
                                + rowCursor.getString(12) + "</Data></Cell>\r\n");
                    }
                    // The remark from column 6, encoded like the names, is the last cell, and the
                    // Row closes after it.
                    out.write("<Cell><Data ss:Type=\"String\">"
                            + TextUtils.htmlEncode(rowCursor.getString(6)) + "</Data></Cell>\r\n");

                    out.write("</Row>\r\n");
                } while (rowCursor.moveToNext());
            }

            // The footer closes the table, adds worksheet options that mark the sheet selected and
            // unprotected, then closes the worksheet and the workbook; the head variable is reused
            // for it.
            head = "</Table>\r\n"
                    + "<WorksheetOptions xmlns=\"urn:schemas-microsoft-com:office:excel\">\r\n"
                    + "<Selected/>\r\n"
                    + "<ProtectObjects>False</ProtectObjects>\r\n"
                    + "<ProtectScenarios>False</ProtectScenarios>\r\n"
                    + "</WorksheetOptions>\r\n" + "</Worksheet>\r\n"
                    + "</Workbook>\r\n";

            out.write(head);

            // The file is closed before the success toast, so a failure while closing shows only
            // the error toast.
            out.close();
            AppUtils
                    .showToast(activity, activity.getResources().getString(
                            R.string.export_xmlok), false);

            // Closes the helper this export created, leaving the closed instance in the field.
            dbHelper.flush();
            dbHelper.close();

            // Shares the XML file as text/plain through a chooser; if starting it fails,
            // export_xmlerr shows after export_xmlok.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + name));
            activity.startActivity(Intent.createChooser(intent, activity
                    .getResources().getString(R.string.app_name)));
        } catch (Exception e) {
            // Any exception from opening the file to starting the chooser ends here.
            AppUtils
                    .showToast(activity, activity.getResources().getString(
                            R.string.export_xmlerr), false);
        }

        return true;
    }

    /**
     * Counterpart of showXmlExportDialog for CSV, with the same pickers and default period. OK
     * calls exportCsv with a name made of the database name, _CSV_, DateUtils.formatToday(2) and
     * .csv.
     */
    public void showCsvExportDialog(final Activity activity,
                                    final String filename, final String startDate,
                                    final String endDate) {
        LayoutInflater factory = LayoutInflater.from(activity);
        final View textEntryView = factory.inflate(R.layout.searchexp, null);
        DatePicker startDateView = (DatePicker) textEntryView
                .findViewById(R.id.s_startDate);
        DatePicker endDateView = (DatePicker) textEntryView
                .findViewById(R.id.s_endDate);

        // Text views inside both pickers are disabled; the pickers themselves stay enabled.
        disableTextViews(startDateView);
        disableTextViews(endDateView);

        // For example, with monthStart 25 on the 10th the default start is the 25th of last month,
        // while on the 25th or later it is the 25th of this month; monthStart 0 always starts on
        // day 1.
        Calendar c = Calendar.getInstance();
        if (AppUtils.monthStart == 0)
            c.set(Calendar.DAY_OF_MONTH, 1);
        else {
            c.set(Calendar.DAY_OF_MONTH, AppUtils.monthStart);
            if (Calendar.getInstance().compareTo(c) < 0)
                c.set(Calendar.MONTH, c.get(Calendar.MONTH) - 1);
        }

        // Same year/month/day text as in the XML dialog, with a one-based month.
        startDateText = new StringBuilder().append(c.get(Calendar.YEAR))
                .append("/")
                .append(AppUtils.padTwoDigits((c.get(Calendar.MONTH) + 1)))
                .append("/").append(AppUtils.padTwoDigits(c.get(Calendar.DAY_OF_MONTH)));

        startDateView.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                    public void onDateChanged(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                        startDateText = new StringBuilder().append(year)
                                .append("/").append(AppUtils.padTwoDigits(monthOfYear + 1))
                                .append("/")
                                .append(AppUtils.padTwoDigits(dayOfMonth));
                    }
                });

        // Same end rule as the XML dialog: with monthEnd 0, the last day of the start's month;
        // otherwise day monthEnd of the following month, or its last day when it is shorter,
        // rolling into the next year after December.
        if (AppUtils.monthEnd == 0)
            c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DATE));
        else {
            // For example, a start on the 25th with monthEnd 24 moves c a month ahead, and day 24
            // then ends the period the day before the next period starts.
            c.add(Calendar.MONTH, 1);
            c.set(Calendar.DAY_OF_MONTH, Math.min(AppUtils.monthEnd, c.getActualMaximum(Calendar.DATE)));
        }

        endDateText = new StringBuilder().append(c.get(Calendar.YEAR))
                .append("/")
                .append(AppUtils.padTwoDigits((c.get(Calendar.MONTH) + 1)))
                .append("/").append(AppUtils.padTwoDigits(c.get(Calendar.DAY_OF_MONTH)));

        // The end picker's listener rewrites endDateText on each change, just as the start
        // listener above does for startDateText.
        endDateView.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                    public void onDateChanged(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                        endDateText = new StringBuilder().append(year)
                                .append("/")
                                .append(AppUtils.padTwoDigits(monthOfYear + 1))
                                .append("/")
                                .append(AppUtils.padTwoDigits(dayOfMonth));
                    }
                });

        // OK reads both texts when pressed; Cancel only closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(
                        activity.getResources().getString(R.string.rec_search))
                .setView(textEntryView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // exportCsv is private and called only here. Today's text names the file,
                        // so a second export with the same text replaces the first.
                        String t = DateUtils.formatToday(2);
                        exportCsv(activity,
                                dbHelper.DATABASE_NAME + "_CSV_" + t + ".csv", startDateText.toString(), endDateText.toString());

                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }

}
