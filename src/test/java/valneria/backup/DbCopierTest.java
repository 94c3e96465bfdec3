/*
 * Round-trips the app's SQLite data through DbCopier under Robolectric. The first test fills
 * DbHelper's tables and dumps two of them. It copies every table in DbHelper.TABLES into a backup
 * file, deletes rows, imports the file back and expects identical dumps, ids included. The second
 * test writes an older database by hand, with fewer columns in another order. It restores it table
 * by table and calls completeRestore, then checks that values land in their named columns and that
 * the balance is recomputed.
 */
package valneria.backup;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DbCopierTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes each column of each row as text ending in '|' and each row ending in a newline,
     * ordered by _id, so two dumps are equal only when both values and ids match.
     */
    private static String dump(DbHelper dbHelper, String table) {
        Cursor c = dbHelper.getDatabase().rawQuery("select * from " + table + " order by _id", null);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                rows.append(c.getString(i)).append('|');
            }
            rows.append('\n');
        }
        c.close();
        return rows.toString();
    }

    @Test
    public void backupImportedBackGivesTheSameRowsAndIds() {
        DbHelper dbHelper = new DbHelper(context);
        dbHelper.addKind("Food", "k1");
        dbHelper.addKind("Gone", "k2");
        dbHelper.addKind("Car", "k3");
        // Deleting kind 2 leaves ids 1 and 3 with a gap between them, so equal dumps after import
        // mean the original ids were kept rather than renumbered.
        dbHelper.deleteRow("kind_table", 2);
        dbHelper.addSubKind(3, "Fuel");
        dbHelper.insertAccount("Wallet", "1", "", "m1");
        dbHelper.addItem("Home");
        dbHelper.addRecord("50", "2024/03/05", "3", "1", "1", "", "1", "2024/03/05 12:00:00", "1",
                "", "", "", "0", "0", "1", "");
        String kinds = dump(dbHelper, "kind_table");
        String records = dump(dbHelper, "rec_table");

        // As BackupManager.backupDatabase and importDatabase do it.
        String path = new File(context.getFilesDir(), "backup.iDB").getAbsolutePath();
        DbCopier copier = new DbCopier(context, path, 10009);
        copier.setup(copier.getWritableDatabase());
        for (String table : DbHelper.TABLES) {
            copier.backupTable(dbHelper, copier, table);
        }
        copier.close();
        copier.finish();
        // These rows exist in the backup file but no longer in the live tables, so the later
        // equality shows that the import put them back.
        dbHelper.deleteRow("kind_table", 3);
        dbHelper.deleteRow("rec_table", 1);

        copier = new DbCopier(context, path, 10009);
        for (String table : DbHelper.TABLES) {
            copier.importTable(context, copier, dbHelper, table);
        }
        copier.close();
        assertEquals(kinds, dump(dbHelper, "kind_table"));
        assertEquals(records, dump(dbHelper, "rec_table"));
        dbHelper.close();
    }

    @Test
    public void restoreMapsColumnsByNameAndRecomputesBalances() {
        String path = new File(context.getFilesDir(), "old.sdb").getAbsolutePath();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // The account table has accName after accInit and no balance column, unlike the live
        // schema, so a positional copy would put values in the wrong columns.
        old.execSQL("create table acc_table (_id integer primary key, accInit text, accName text)");
        old.execSQL("insert into acc_table values (4, '1000', 'Bank')");
        old.execSQL("create table rec_table (_id integer primary key, i_type text, i_account integer, i_money text)");
        old.execSQL("insert into rec_table values (7, '2', 4, '300')");
        old.execSQL("insert into rec_table values (8, '1', 4, '200')");
        old.setVersion(10009);
        old.close();

        DbHelper dbHelper = new DbHelper(context);
        DbCopier copier = new DbCopier(context, path, 10009);
        for (String table : DbHelper.TABLES) {
            copier.restoreTable(context, copier, dbHelper, table);
        }
        copier.completeRestore(dbHelper);
        copier.close();

        Cursor acc = dbHelper.queryTable("acc_table");
        acc.moveToFirst();
        assertEquals(4, acc.getInt(0));
        assertEquals("Bank", acc.getString(1));
        // Column 4 holds the recomputed balance: the initial 1000, plus 300 of type 2, minus 200
        // of type 1, gives 1100.
        assertEquals(1100f, acc.getFloat(4), 0.001f);
        acc.close();
        Cursor rec = dbHelper.queryTable("rec_table");
        rec.moveToFirst();
        assertEquals(7, rec.getInt(0));
        // A column the old rec_table lacks comes back as an empty string, while i_type at index 9
        // keeps its '2'.
        assertEquals("", rec.getString(6));
        assertEquals("2", rec.getString(9));
        rec.close();
        dbHelper.close();
    }
}
