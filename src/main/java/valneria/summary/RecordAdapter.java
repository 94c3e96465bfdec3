/*
 * Shows money records from a SQLite database in a list and handles deleting, editing and map
 * actions on them. reloadLists first fills id-to-value lookup lists for kinds, sub-kinds, accounts
 * and items. loadRecords then queries rec_table and resolves each row's names, icon and rate
 * through those lookups into parallel per-row lists, which getView renders. deleteRecord adjusts
 * the account balance, removes the row from the lists and the table, and rebuilds the account
 * lookups. The constructor only calls reloadLists, so no rows appear until loadRecords runs.
 */
package valneria.summary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lib.valneria.AppUtils;
import com.lib.cwmoneyex.R;

import valneria.backup.DbHelper;
import valneria.lib.Prefs;
import valneria.viewcontroller.CashMap;
import valneria.viewcontroller.InView;
import valneria.viewcontroller.OutView;

import java.util.ArrayList;
import java.util.List;

/**
 * Resources.getColor(int), used in getView, is deprecated; this annotation silences that warning.
 */
@SuppressWarnings("deprecation")
public class RecordAdapter extends BaseAdapter {

    /**
     * Each cursor is opened and closed inside a single load, so once a method returns normally
     * these fields hold only closed cursors.
     */
    public Cursor recCursor;

    public Cursor kindCursor;
    public Cursor subKindCursor;

    public Cursor inKindCursor;
    public Cursor inSubKindCursor;
    public Cursor itemCursor;

    public Cursor accCursor;

    private LayoutInflater mInflater;
    /**
     * Row data: every f-list holds one entry per shown record at the same index. Any add or remove
     * must touch all of them together, or getView will pair values from different records.
     */
    private List<Integer> fId = new ArrayList<Integer>();

    private List<String> fType = new ArrayList<String>();
    private List<String> fName = new ArrayList<String>();
    private List<String> fMoney = new ArrayList<String>();
    private List<String> fDate = new ArrayList<String>();
    private List<String> fKindName = new ArrayList<String>();

    private List<String> fSubKind = new ArrayList<String>();
    private List<String> fMemo = new ArrayList<String>();
    private List<String> fAccID = new ArrayList<String>();
    private List<String> fIcon = new ArrayList<String>();
    private List<String> fPhoto = new ArrayList<String>();
    private List<String> fGPS = new ArrayList<String>();
    private List<String> fTran = new ArrayList<String>();
    private List<Float> fRate = new ArrayList<Float>();
    /**
     * These values persist across loadRecords calls; a null value means that date bound is not
     * applied.
     */
    private String startDate, endDate;

    /**
     * Lookup tables, each id list filled in the same loop as its value lists, so index i of an id
     * list matches index i of the lists beside it.
     */
    private List<String> kindName = new ArrayList<String>();
    private List<Integer> kindID = new ArrayList<Integer>();
    private List<String> kindIcon = new ArrayList<String>();
    private List<String> subkindName = new ArrayList<String>();
    private List<Integer> subkindID = new ArrayList<Integer>();
    private List<String> itemName = new ArrayList<String>();
    private List<Integer> itemID = new ArrayList<Integer>();

    private List<String> inKindName = new ArrayList<String>();
    private List<Integer> inKindID = new ArrayList<Integer>();
    private List<String> inKindIcon = new ArrayList<String>();
    private List<String> inSubkindName = new ArrayList<String>();
    private List<Integer> inSubkindID = new ArrayList<Integer>();


    /**
     * accBalances and accRates keep the raw strings from account columns 4 and 2; callers parse
     * them when they need numbers.
     */
    private List<Integer> accountIds = new ArrayList<Integer>();
    private List<String> accountNames = new ArrayList<String>();
    private List<String> accBalances = new ArrayList<String>();
    private List<String> accRates = new ArrayList<String>();

    /**
     * getView uses this to resolve colors and drawable ids.
     */
    private Context mContext = null;

    public RecordAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        reloadLists(context);
    }


    // removes the row at position from every record list

    public void removeItem(int position) {
        // Negative positions are ignored. A position at or past the size makes the first
        // ArrayList.remove throw before any list changes, so the lists stay aligned.
        if (position >= 0) {
            fId.remove(position);
            fType.remove(position);

            fMoney.remove(position);
            fName.remove(position);
            fDate.remove(position);

            fRate.remove(position);
            fKindName.remove(position);
            fSubKind.remove(position);

            fMemo.remove(position);
            fAccID.remove(position);
            fIcon.remove(position);

            fGPS.remove(position);
            fTran.remove(position);
            fPhoto.remove(position);
            notifyDataSetChanged();
        }
    }

    public void deleteRecord(Activity activity, int position) {
        DbHelper mydb = new DbHelper(activity);


        // The id and amount are read first because removeItem shifts every list, and position
        // would point at another record afterwards.
        int currentRecordId = fId.get(position);
        String amountText = fMoney.get(position);


        // give the amount back to the account balance before deleting the record
        if (fType.get(position).equalsIgnoreCase("1")) {
            // The balance comes from the cached accBalances, not the database. For example, a
            // balance of "500" and a type 1 amount of "120" store "620.0" in accMoney.
            Float currentStock = AppUtils.parseFloatOrZero(
                    AppUtils.lookupString(accountIds, accBalances, Integer.parseInt(fAccID.get(position)))
            );
            currentStock += AppUtils.parseFloatOrZero(amountText);
            mydb.updateColumn("acc_table", Integer.parseInt(fAccID.get(position)), "accMoney",
                    Float.toString(currentStock));
        }
        // Type 2 reverses the record's effect the other way: a balance of 500 with amount 80 is
        // written back as "420.0".
        if (fType.get(position).equalsIgnoreCase("2")) {
            Float currentStock = AppUtils.parseFloatOrZero(
                    AppUtils.lookupString(accountIds, accBalances, Integer.parseInt(fAccID.get(position)))
            );
            currentStock -= AppUtils.parseFloatOrZero(amountText);
            mydb.updateColumn("acc_table", Integer.parseInt(fAccID.get(position)), "accMoney",
                    Float.toString(currentStock));
        }

        // The balance update, list removal and row delete are separate calls with no transaction
        // around them.
        removeItem(position);

        mydb.deleteRow("rec_table", currentRecordId);
        Toast.makeText(activity, activity.getResources().getString(R.string.rec_delete1),
                Toast.LENGTH_SHORT).show();

        // The account lookups are rebuilt from the table, so a later deletion on the same account
        // starts from the balance just written rather than the stale cached one.
        accountNames.clear();
        accountIds.clear();
        accBalances.clear();
        accRates.clear();

        accCursor = mydb.queryTable("acc_table");
        if (accCursor.moveToFirst()) {
            do {
                accountNames.add(accCursor.getString(1));
                accountIds.add(accCursor.getInt(0));
                accBalances.add(accCursor.getString(4));
                accRates.add(accCursor.getString(2));
            } while (accCursor.moveToNext());
        }
        accCursor.close();

        mydb.close();

        float sum = 0;
        for (int i = 0; i < fId.size(); i++) {
            if (fType.get(i).equalsIgnoreCase("1")) {
                float itemAmount = AppUtils.parseFloatOrZero(fMoney.get(i));
                sum = sum - itemAmount * fRate.get(i);
            } else {
                float itemAmount = AppUtils.parseFloatOrZero(fMoney.get(i));
                sum = sum + itemAmount * fRate.get(i);
            }
        }


    }


    /**
     * Each list is cleared before it is refilled, so repeated calls don't duplicate entries.
     * loadRecords calls this at its start, and the constructor calls it once.
     */
    public void reloadLists(Context ctx) {
        DbHelper mydb = new DbHelper(ctx);

        kindName.clear();
        kindID.clear();
        kindIcon.clear();
        subkindName.clear();
        subkindID.clear();
        inKindName.clear();
        inKindID.clear();
        inKindIcon.clear();
        inSubkindName.clear();
        inSubkindID.clear();
        accountNames.clear();
        accountIds.clear();
        accBalances.clear();
        accRates.clear();
        itemName.clear();
        itemID.clear();


        // kind_table supplies column 0 as id, column 1 as name and column 4 as icon name, ordered
        // by sort descending. in_kind_table below uses the same layout.
        kindCursor = mydb.getDatabase().rawQuery(
                "select * from kind_table order by sort desc", null);
        if (kindCursor.moveToFirst()) {
            do {
                kindName.add(kindCursor.getString(1));
                kindID.add(kindCursor.getInt(0));
                kindIcon.add(kindCursor.getString(4));
            } while (kindCursor.moveToNext());
        }
        kindCursor.close();


        // Sub-kind rows take their name from column 2, not column 1 as kind rows do.
        subKindCursor = mydb.queryTable("kinds_table");

        if (subKindCursor.moveToFirst()) {
            do {
                subkindName.add(subKindCursor.getString(2));
                subkindID.add(subKindCursor.getInt(0));
            } while (subKindCursor.moveToNext());
        }
        subKindCursor.close();


        inKindCursor = mydb.getDatabase().rawQuery(
                "select * from in_kind_table order by sort desc", null);
        if (inKindCursor.moveToFirst()) {
            do {
                inKindName.add(inKindCursor.getString(1));
                inKindID.add(inKindCursor.getInt(0));
                inKindIcon.add(inKindCursor.getString(4));
            } while (inKindCursor.moveToNext());
        }
        inKindCursor.close();


        inSubKindCursor = mydb.queryTable("in_kinds_table");

        if (inSubKindCursor.moveToFirst()) {
            do {
                inSubkindName.add(inSubKindCursor.getString(2));
                inSubkindID.add(inSubKindCursor.getInt(0));
            } while (inSubKindCursor.moveToNext());
        }
        inSubKindCursor.close();


        // Accounts are ordered by accsort descending here. deleteRecord refills the same lists
        // with queryTable, and lookups by id do not depend on that order.
        accCursor = mydb.getDatabase().rawQuery(
                "select * from acc_table order by accsort desc", null);
        if (accCursor.moveToFirst()) {
            do {
                accountNames.add(accCursor.getString(1));
                accountIds.add(accCursor.getInt(0));
                accBalances.add(accCursor.getString(4));
                accRates.add(accCursor.getString(2));
            } while (accCursor.moveToNext());
        }
        accCursor.close();
        itemCursor = mydb.queryTable("item_table");
        if (itemCursor.moveToFirst()) {
            do {
                itemName.add(itemCursor.getString(1));
                itemID.add(itemCursor.getInt(0));
            } while (itemCursor.moveToNext());
        }
        itemCursor.close();
    }

    public void loadRecords(Context context, Bundle bundle) {

        // The lookups are refreshed first so that names, icons and rates resolved below reflect
        // the current tables.
        reloadLists(context);

        DbHelper mydb = new DbHelper(context);
        try {
            SQLiteDatabase db = mydb.getDatabase();

            String curDate = null;
            // With a null bundle, startDate and endDate keep their values from the previous call
            // and curDate stays null.
            if (bundle != null) {
                curDate = bundle.getString("curDate");
                startDate = bundle.getString("startDate");
                endDate = bundle.getString("endDate");

            }

            // All row lists are emptied together; if the query fails later, the adapter shows
            // whatever rows were added before the exception.
            fId.clear();

            fType.clear();
            fMoney.clear();
            fName.clear();
            fDate.clear();

            fRate.clear();
            fKindName.clear();
            fSubKind.clear();
            fMemo.clear();
            fAccID.clear();
            fIcon.clear();
            fGPS.clear();
            fTran.clear();
            fPhoto.clear();

            // The always-true "_id >=0" condition lets each optional filter start with " and ".
            // The CAST adds a numeric fMoney column, which the money orderings sort by.
            String sql = "select *,CAST(" + "i_money" + " AS FLOAT) as fMoney FROM " + "rec_table" + " WHERE  " + "_id" + " >=0 ";
            List<String> args = new ArrayList<String>();
            // Each non-null bound appends exactly one placeholder and one argument, so the
            // argument array always matches the placeholder count.
            if (startDate != null) {
                sql = sql + " and " + "i_date" + ">=?";
                args.add(String.valueOf(curDate));
            }
            if (endDate != null) {
                sql = sql + " and " + "i_date" + "<=?";
                args.add(String.valueOf(curDate));
            }

            sql = sql + " order by ";

            String strSort = "i_date" + " desc," + "i_create" + " desc";

            String strSTO = "i_date" + ",i_create";

            // Four orderings are listed and index 0 is used: newest date first, with ties broken
            // by newest creation time.
            String[] aStr = {strSort, strSTO, " fMoney desc", " fMoney"};
            sql = sql + aStr[0];

            recCursor = db.rawQuery(sql, args.toArray(new String[0]));

            String as = "";
            float sum = 0;
            if (recCursor.moveToFirst()) {
                do {
                    // Column 12 is the transfer flag; openEditor treats "1" as a transfer, so
                    // these records are filtered out.
                    int tran = recCursor.getInt(12);

                    // transfer records are skipped while transfers are hidden
                    if (AppUtils.hideTransfers && tran != 1 || (!AppUtils.hideTransfers)) {
                        // Column 5 is the account id, shown as the account name. A non-empty
                        // column 6 is appended, so account "Cash" with "lunch" displays "Cash
                        // ,lunch".
                        fId.add(recCursor.getInt(0));
                        as = AppUtils.lookupString(accountIds, accountNames, recCursor.getInt(5));
                        if (!recCursor.getString(6).equalsIgnoreCase("")) {
                            as = as + " ," + recCursor.getString(6);
                        }

                        fMoney.add(recCursor.getString(1));
                        fDate.add(recCursor.getString(2));
                        fName.add(as);
                        fType.add(recCursor.getString(9));
                        fAccID.add(recCursor.getString(5));
                        fGPS.add(recCursor.getString(13));
                        fTran.add(recCursor.getString(12));
                        fMemo.add(recCursor.getString(8));
                        fPhoto.add(recCursor.getString(10));

                        // The rate comes from the account's rate column, looked up by the
                        // record's account id. A missing or unparsable value parses to 0 and is
                        // replaced by 1, so the amount counts at face value. For example, amount
                        // 250 with rate 0 adds 250 * 1.
                        float rate = AppUtils.parseFloatOrZero(
                                AppUtils.lookupString(accountIds, accRates, recCursor.getInt(5))
                        );
                        if (rate == 0) {
                            rate = 1;
                        }
                        fRate.add(rate);


                        // Type 1 resolves kind, sub-kind and icon through kind_table and
                        // kinds_table, and type 2 through the in_ tables. sum nets the amounts at
                        // their rates: type 1 amount 40 at rate 1 followed by type 2 amount 100
                        // gives 60.
                        if (recCursor.getString(9).equalsIgnoreCase("1")) {
                            fKindName.add(AppUtils.lookupString(kindID, kindName, recCursor.getInt(3)));
                            fSubKind.add(AppUtils.lookupString(subkindID, subkindName, recCursor.getInt(4)));
                            fIcon.add(AppUtils.lookupString(kindID, kindIcon, recCursor.getInt(3)));

                            float itemAmount = AppUtils.parseFloatOrZero(recCursor.getString(1));
                            sum = sum - itemAmount * rate;
                        }
                        if (recCursor.getString(9).equalsIgnoreCase("2")) {
                            fKindName.add(AppUtils.lookupString(inKindID, inKindName, recCursor.getInt(3)));
                            fSubKind.add(AppUtils.lookupString(inSubkindID, inSubkindName, recCursor.getInt(4)));
                            fIcon.add(AppUtils.lookupString(inKindID, inKindIcon, recCursor.getInt(3)));

                            float itemAmount = AppUtils.parseFloatOrZero(recCursor.getString(1));
                            sum = sum + itemAmount * rate;
                        }
                    }
                } while (recCursor.moveToNext());
            }
            // The cursor and database are closed only on the success path; an exception skips
            // both.
            recCursor.close();


            db.close();

        } catch (Exception e) {
            // Exceptions are printed and swallowed, so callers get no signal that loading failed.
            e.printStackTrace();
        }

    }

    public void openMap(Activity context, int position) {


        // The stored GPS text is expected to be "latitude,longitude". With spaces removed, "
        // 25.03, 121.56" becomes lat 25.03 and lon 121.56, which are passed to CashMap with
        // request code 1001.
        if (!Prefs.isEmpty(fGPS.get(position))) {
            Intent mapIntent = new Intent();
            mapIntent.setClass(context, CashMap.class);

            Bundle bundle = new Bundle();

            String tmp = fGPS.get(position).replaceAll(" ", "");
            String[] split = tmp.split(",");
            bundle.putDouble("Bundle_GPS_Lat", Double.valueOf(split[0]));
            bundle.putDouble("Bundle_GPS_Lon", Double.valueOf(split[1]));
            mapIntent.putExtras(bundle);
            context.startActivityForResult(mapIntent, 1001);
        } else {
            AppUtils.showMessageDialog(context, context.getString(R.string.map_hint));
        }

    }


    public void openEditor(Activity context, int position) {

        // Records flagged "1" are transfers and cannot be edited here; a toast explains why, and
        // no editor opens.
        if (fTran.get(position) != null) {
            String itranfer = fTran.get(position).toString();
            if (itranfer.equalsIgnoreCase("1")) {
                AppUtils.showToast(context, context.getResources().getString(R.string.rec_traninfo), false);
                return;
            }
        }

        // Type 1 opens OutView with request code 1001; any other type opens InView with 1002. Both
        // get mode "1" and the record id as modeid.
        if (fType.get(position).equalsIgnoreCase("1")) {
            Intent outIntent = new Intent();
            outIntent.setClass(context, OutView.class);

            Bundle bundle = new Bundle();
            bundle.putString("mode", "1");
            bundle.putString("modeid", Integer.toString(fId.get(position)));
            outIntent.putExtras(bundle);
            context.startActivityForResult(outIntent, 1001);


        } else {
            Intent inIntent = new Intent();
            inIntent.setClass(context, InView.class);

            Bundle bundle = new Bundle();
            bundle.putString("mode", "1");
            bundle.putString("modeid", Integer.toString(fId.get(position)));
            inIntent.putExtras(bundle);
            context.startActivityForResult(inIntent, 1002);
        }
    }

    @Override
    public int getCount() {
        return fId.size();
    }

    @Override
    public Object getItem(int i) {
        // This returns the record's database id, while getItemId returns only the list position.
        return fId.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Each row view is inflated once; the ViewHolder stored in its tag lets recycled views
        // skip findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.rec_layout, null);

            holder = new ViewHolder();
            holder.f_txt = (TextView) convertView.findViewById(R.id.fName);
            holder.f_money = (TextView) convertView.findViewById(R.id.fMoney);
            holder.f_date = (TextView) convertView.findViewById(R.id.fDate);
            holder.f_kind = (TextView) convertView.findViewById(R.id.fKind);
            holder.f_icon = (ImageView) convertView.findViewById(R.id.fIcon);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.f_txt.setText(fName.get(position).toString());
        holder.f_date.setText(fDate.get(position).toString());
        holder.f_kind.setText(fSubKind.get(position).toString());

        // Type 2 amounts are drawn blue with inSign and an income icon; type 1 amounts are drawn
        // red with outSign and an expense icon. Both formats are currency name followed by the
        // formatted amount.
        if (fType.get(position).toString().equalsIgnoreCase("2")) {
            holder.f_money.setTextColor(mContext.getResources().getColor(R.color.blue));
            holder.f_money.setText(
                    AppUtils.inSign + " " + AppUtils.currencyName + " " +
                            AppUtils.formatAmount(fMoney.get(position).toString())
            );
            holder.f_icon.setImageResource(AppUtils.findIncomeDrawableId(
                    mContext,
                    fIcon.get(position).toString()

            ));
        }
        if (fType.get(position).toString().equalsIgnoreCase("1")) {
            holder.f_money.setTextColor(mContext.getResources().getColor(R.drawable.red));
            holder.f_money.setText(
                    AppUtils.outSign + " " + AppUtils.currencyName + " " +
                            AppUtils.formatAmount(fMoney.get(position).toString())
            );
            holder.f_icon.setImageResource(AppUtils.findExpenseDrawableId(
                    mContext,
                    fIcon.get(position).toString()
            ));
        }

        // When image display is on and the record has a photo path, the decoded photo replaces the
        // kind icon set above. Recycled views get their icon reset on each call, so a stale photo
        // does not carry over to type 1 or 2 rows.
        if (AppUtils.displayImage) {
            if (!Prefs.isEmpty(fPhoto.get(position))) {
                Bitmap b = AppUtils.decodeSampledBitmap(fPhoto.get(position));
                holder.f_icon.setImageBitmap(b);
            }
        }

        return convertView;
    }

    /**
     * Caches one row's child views so that getView can fill a recycled row directly.
     */
    private class ViewHolder {
        TextView f_txt, f_money, f_date, f_kind;
        ImageView f_icon;
    }

}
