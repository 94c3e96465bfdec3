package valneria.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lib.cwmoneyex.R;

/**
 * The app's database: one SQLite file named DATABASE_NAME under the app's databases folder,
 * holding the seven tables below. Screens read the tables with "select *" and read columns by
 * index, so the column order in SCHEMA is fixed.
 *
 * Callers close the SQLiteDatabase they get from getDatabase(), and close the helper itself, and
 * then go on using the helper; getDatabase() opens the file again whenever it is closed.
 */
public class DbHelper extends SQLiteOpenHelper {

    /** File name of the live database; also the stem of the export file names. */
    public static String DATABASE_NAME = "valneria";

    /** Stem of the local backup file names, <dbPrefix>_<yyyyMMdd>.iDB. */
    public static String dbPrefix = DATABASE_NAME;

    /** The version unversioned backup files are stamped with (BackupManager.getDbVersion). */
    public static final int DATABASE_VERSION = 10009;

    /** The seven tables, in the order backups copy them. */
    public static final String[] TABLES = {"kind_table", "kinds_table", "in_kind_table",
            "in_kinds_table", "acc_table", "item_table", "rec_table"};

    /**
     * CREATE TABLE statements, one per entry of TABLES. rec_table: i_type is "1" expense or "2"
     * income; i_rev1 "1" marks a transfer. acc_table: accPic is the type icon "m1".."m6".
     */
    public static final String[] SCHEMA = {
            "CREATE TABLE kind_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, kindtext TEXT,"
                    + " preMoney TEXT DEFAULT '0', rate TEXT DEFAULT '1', pic TEXT, sort INTEGER DEFAULT 0)",
            "CREATE TABLE kinds_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, kindid INTEGER,"
                    + " kindstext TEXT, preMoney TEXT DEFAULT '0', rate TEXT DEFAULT '1', pic TEXT,"
                    + " sort INTEGER DEFAULT 0)",
            "CREATE TABLE in_kind_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, kindtext TEXT,"
                    + " preMoney TEXT DEFAULT '0', rate TEXT DEFAULT '1', pic TEXT, sort INTEGER DEFAULT 0)",
            "CREATE TABLE in_kinds_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, kindid INTEGER,"
                    + " kindstext TEXT, preMoney TEXT DEFAULT '0', rate TEXT DEFAULT '1', pic TEXT,"
                    + " sort INTEGER DEFAULT 0)",
            "CREATE TABLE acc_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, accName TEXT,"
                    + " accRate TEXT DEFAULT '1', accMemo TEXT DEFAULT '', accMoney TEXT DEFAULT '0',"
                    + " accsort INTEGER DEFAULT 0, accPic TEXT DEFAULT 'm1', accInit TEXT DEFAULT '0',"
                    + " accCardNo TEXT DEFAULT '', accVerify TEXT DEFAULT '')",
            "CREATE TABLE item_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, itemtext TEXT,"
                    + " rev1 INTEGER DEFAULT 0)",
            "CREATE TABLE rec_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, i_money TEXT, i_date TEXT,"
                    + " i_kind INTEGER, i_kinds INTEGER, i_account INTEGER, i_remark TEXT DEFAULT '',"
                    + " i_item INTEGER, i_create TEXT, i_type TEXT NOT NULL DEFAULT '1',"
                    + " i_photo TEXT DEFAULT '', i_invoice TEXT DEFAULT '', i_rev1 TEXT DEFAULT '0',"
                    + " i_gps TEXT DEFAULT '', i_rate TEXT DEFAULT '1', i_rev3 TEXT DEFAULT '',"
                    + " i_rev4 TEXT DEFAULT '')"};

    private SQLiteDatabase database;
    private final Context context;

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        // Writes go straight into the file, which cloud backup uploads and restore overwrites as is.
        setWriteAheadLoggingEnabled(false);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
        // An entry needs a kind, a sub-kind, an account and an item to be saved, and e-invoice sync
        // files its records under item 1, so a new database starts with one of each.
        db.execSQL("INSERT INTO kind_table (kindtext, pic) VALUES (?, 'k1')",
                new Object[] {context.getString(R.string.seed_kind)});
        db.execSQL("INSERT INTO kinds_table (kindid, kindstext) VALUES (1, ?)",
                new Object[] {context.getString(R.string.seed_subkind)});
        db.execSQL("INSERT INTO in_kind_table (kindtext, pic) VALUES (?, 'i1')",
                new Object[] {context.getString(R.string.seed_inkind)});
        db.execSQL("INSERT INTO in_kinds_table (kindid, kindstext) VALUES (1, ?)",
                new Object[] {context.getString(R.string.seed_insubkind)});
        db.execSQL("INSERT INTO acc_table (accName) VALUES (?)",
                new Object[] {context.getString(R.string.seed_account)});
        db.execSQL("INSERT INTO item_table (itemtext) VALUES (?)",
                new Object[] {context.getString(R.string.seed_item)});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the open writable database, opening it again if it or the helper was closed.
     */
    public synchronized SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            database = getWritableDatabase();
        }
        return database;
    }

    public synchronized void setDatabase(SQLiteDatabase db) {
        database = db;
    }

    @Override
    public synchronized void close() {
        super.close();
        database = null;
    }

    /**
     * Every write is committed when its statement ends and nothing keeps a transaction open, so
     * nothing is left to write out here.
     */
    public void flush() {
    }

    public synchronized void release() {
        database = null;
    }

    /** All rows of a table in _id order; the caller closes the cursor. */
    public Cursor queryTable(String table) {
        return getDatabase().query(table, null, null, null, null, null, "_id");
    }

    public void deleteRow(String table, int id) {
        getDatabase().delete(table, "_id=?", new String[] {Integer.toString(id)});
    }

    public void updateColumn(String table, int id, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        getDatabase().update(table, values, "_id=?", new String[] {Integer.toString(id)});
    }

    /** New expense kind; sort 0 puts it after the renumbered ones (9990, 9980, ...). */
    public void addKind(String name, String pic) {
        insertKindRow("kind_table", name, pic);
    }

    /** New income kind. */
    public void addInKind(String name, String pic) {
        insertKindRow("in_kind_table", name, pic);
    }

    /** New expense sub-kind of kindId. */
    public void addSubKind(int kindId, String name) {
        insertSubKindRow("kinds_table", kindId, name);
    }

    /** New income sub-kind of kindId. */
    public void addInSubKind(int kindId, String name) {
        insertSubKindRow("in_kinds_table", kindId, name);
    }

    public void addItem(String name) {
        ContentValues values = new ContentValues();
        values.put("itemtext", name);
        values.put("rev1", 0);
        getDatabase().insert("item_table", null, values);
    }

    /** New account with balance and initial amount 0; type is the icon name "m1".."m6". */
    public void insertAccount(String name, String rate, String memo, String type) {
        insertCardAccount(name, rate, memo, type, "", "");
    }

    /** New account with card number and verify code; returns its id. */
    public long insertCardAccount(String name, String rate, String memo, String type,
                                  String cardNo, String verify) {
        ContentValues values = accountValues(name, rate, memo, type, cardNo, verify);
        values.put("accMoney", "0");
        values.put("accInit", "0");
        values.put("accsort", 0);
        return getDatabase().insert("acc_table", null, values);
    }

    /** Updates a non-card account; a non-card account keeps no card details. */
    public void updateAccount(String id, String name, String rate, String memo, String type) {
        updateCardRow(id, name, rate, memo, type, "", "");
    }

    public void updateCardRow(String id, String name, String rate, String memo, String type,
                              String cardNo, String verify) {
        getDatabase().update("acc_table", accountValues(name, rate, memo, type, cardNo, verify),
                "_id=?", new String[] {id});
    }

    /**
     * New record. type is "1" for an expense, "2" for an income; transfer is "1" for one leg of a
     * transfer, else "0".
     */
    public void addRecord(String money, String date, String kind, String kinds, String account,
                          String remark, String item, String create, String type, String photo,
                          String invoice, String gps, String address, String transfer,
                          String rate, String invoiceJson) {
        ContentValues values = recordValues(money, date, kind, kinds, account, remark, item, create,
                photo, invoice, gps, address, rate, invoiceJson);
        values.put("i_type", type);
        values.put("i_rev1", transfer);
        getDatabase().insert("rec_table", null, values);
    }

    /** Rewrites record id; its type and transfer flag stay as they are. */
    public void updateRecord(String id, String money, String date, String kind, String kinds,
                             String account, String remark, String item, String create,
                             String photo, String invoice, String gps, String address,
                             String rate, String invoiceJson) {
        getDatabase().update("rec_table", recordValues(money, date, kind, kinds, account, remark,
                item, create, photo, invoice, gps, address, rate, invoiceJson),
                "_id=?", new String[] {id});
    }

    private void insertKindRow(String table, String name, String pic) {
        ContentValues values = new ContentValues();
        values.put("kindtext", name);
        values.put("pic", pic);
        values.put("sort", 0);
        getDatabase().insert(table, null, values);
    }

    private void insertSubKindRow(String table, int kindId, String name) {
        ContentValues values = new ContentValues();
        values.put("kindid", kindId);
        values.put("kindstext", name);
        values.put("sort", 0);
        getDatabase().insert(table, null, values);
    }

    private ContentValues accountValues(String name, String rate, String memo, String type,
                                        String cardNo, String verify) {
        ContentValues values = new ContentValues();
        values.put("accName", name);
        values.put("accRate", rate);
        values.put("accMemo", memo);
        values.put("accPic", type);
        values.put("accCardNo", cardNo);
        values.put("accVerify", verify);
        return values;
    }

    private ContentValues recordValues(String money, String date, String kind, String kinds,
                                       String account, String remark, String item, String create,
                                       String photo, String invoice, String gps, String address,
                                       String rate, String invoiceJson) {
        ContentValues values = new ContentValues();
        values.put("i_money", money);
        values.put("i_date", date);
        values.put("i_kind", kind);
        values.put("i_kinds", kinds);
        values.put("i_account", account);
        values.put("i_remark", remark);
        values.put("i_item", item);
        values.put("i_create", create);
        values.put("i_photo", photo);
        values.put("i_invoice", invoice);
        values.put("i_gps", gps);
        values.put("i_rev3", address);
        values.put("i_rate", rate);
        values.put("i_rev4", invoiceJson);
        return values;
    }
}
