package valneria.backup;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A database file outside the app (a backup at an absolute path) and the copying of the seven
 * tables between it and the app's DbHelper. The version is the file's own (BackupManager stamps an
 * unversioned file first), so opening the file neither creates nor upgrades anything.
 *
 * Rows keep their _id values both ways: records point at kinds, sub-kinds, accounts and items by
 * id.
 */
public class DbCopier extends SQLiteOpenHelper {

    public DbCopier(Context context, String path, int version) {
        super(context, path, null, version);
        // The backup file is shared and copied as a single file.
        setWriteAheadLoggingEnabled(false);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Gives the backup file the app's seven tables, empty; an older backup of the same name is replaced. */
    public void setup(SQLiteDatabase db) {
        for (int i = 0; i < DbHelper.TABLES.length; i++) {
            db.execSQL("DROP TABLE IF EXISTS " + DbHelper.TABLES[i]);
            db.execSQL(DbHelper.SCHEMA[i]);
        }
    }

    /** Copies every row of table from the app database into the backup file. */
    public void backupTable(DbHelper src, DbCopier dst, String table) {
        copyRows(src.getDatabase(), dst.getWritableDatabase(), table, false);
    }

    /** Replaces the app's table with the one in an .iDB backup written by backupTable. */
    public void importTable(Context context, DbCopier src, DbHelper dst, String table) {
        copyRows(src.getWritableDatabase(), dst.getDatabase(), table, true);
    }

    /**
     * Replaces the app's table with the one in another backup (.sdb, a cloud download), whose
     * layout may differ: columns are matched by name, columns the file lacks take their defaults.
     * A table the file lacks leaves the app's table as it is.
     */
    public void restoreTable(Context context, DbCopier src, DbHelper dst, String table) {
        SQLiteDatabase from = src.getWritableDatabase();
        if (DatabaseUtils.queryNumEntries(from, "sqlite_master", "type='table' and name=?",
                new String[] {table}) > 0) {
            copyRows(from, dst.getDatabase(), table, true);
        }
    }

    /**
     * After a restore: the text columns readers use without a null check get "" for NULL, and every
     * account balance is computed again as initial amount + incomes - expenses.
     */
    public void completeRestore(DbHelper dst) {
        SQLiteDatabase db = dst.getDatabase();
        db.execSQL("UPDATE rec_table SET i_remark='' WHERE i_remark IS NULL");
        db.execSQL("UPDATE rec_table SET i_gps='' WHERE i_gps IS NULL");
        db.execSQL("UPDATE acc_table SET accMoney = IFNULL(CAST(accInit AS REAL), 0)"
                + " + (SELECT TOTAL(i_money) FROM rec_table WHERE i_account=acc_table._id AND i_type='2')"
                + " - (SELECT TOTAL(i_money) FROM rec_table WHERE i_account=acc_table._id AND i_type='1')");
    }

    /** Nothing is held after close() but the memory SQLite kept for the copy. */
    public void finish() {
        SQLiteDatabase.releaseMemory();
    }

    /**
     * Copies the rows of table in one transaction, by the column names both tables have (in any
     * letter case), _id included. With replace, the target table is emptied first.
     */
    private static void copyRows(SQLiteDatabase from, SQLiteDatabase to, String table, boolean replace) {
        List<String> columns = columnNames(to, table);
        columns.retainAll(columnNames(from, table));
        String names = TextUtils.join(",", columns);
        String marks = TextUtils.join(",", Collections.nCopies(columns.size(), "?"));

        Cursor cursor = from.rawQuery("SELECT " + names + " FROM " + table + " ORDER BY _id", null);
        to.beginTransaction();
        try {
            if (replace) {
                to.delete(table, null, null);
            }
            String sql = "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")";
            while (cursor.moveToNext()) {
                Object[] row = new Object[columns.size()];
                for (int i = 0; i < row.length; i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row[i] = cursor.getLong(i);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row[i] = cursor.getDouble(i);
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            row[i] = cursor.getBlob(i);
                            break;
                        default:
                            row[i] = cursor.getString(i);
                    }
                }
                to.execSQL(sql, row);
            }
            to.setTransactionSuccessful();
        } finally {
            to.endTransaction();
            cursor.close();
        }
    }

    private static List<String> columnNames(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<String>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndex("name")).toLowerCase(Locale.US));
        }
        cursor.close();
        return names;
    }
}
