/*
 * Shows the sub kinds under one parent kind in a list, each with the total of its records within a
 * date range, and lets the user rename, add, delete and drag-reorder them. onCreate reads the
 * intent extras and loads accounts and parent kinds into lookup lists. It then fills six parallel
 * row lists from the expense or income sub kind table chosen by type, renumbering and saving the
 * sort keys as it goes. KindAdapter renders those lists by index. Every edit writes through
 * DbHelper first, then updates the lists and notifies the adapter. selectedIndex carries the
 * tapped row from the click listeners to the dialogs and to handleMenuAction.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lib.valneria.AppUtils;
import com.lib.cwmoneyex.R;
import valneria.common.AnalyticsTracker;
import valneria.common.Constants;
import valneria.backup.DbHelper;
import valneria.lib.DialogHelper;
import valneria.lib.Prefs;
import valneria.lib.ThemeHelper;
import valneria.view.DragListener;
import valneria.view.DragNDropListView;
import valneria.view.DropListener;
import valneria.view.RemoveListener;

import java.util.ArrayList;
import java.util.List;

public class KindView extends Activity {
	
	public KindAdapter adapter;
	/**
	 * Six parallel lists with one entry per displayed row at the same index: rowIds holds the sub
	 * kind row id, and kindNames, parentNames, rowIconNames, amounts and sortKeys hold its text,
	 * parent name, icon name, formatted total and sort key. Every add, clear or remove must touch
	 * all six so the indexes stay aligned.
	 */
	private List<Integer> rowIds = new ArrayList<Integer>();	
	private List<String> kindNames = new ArrayList<String>();
	private List<String> parentNames = new ArrayList<String>();
	private List<String> amounts = new ArrayList<String>();
	private List<String> extraNames = new ArrayList<String>();
	private List<String> extraLabels = new ArrayList<String>();
	private List<String> sortKeys = new ArrayList<String>();
	private List<String> rowIconNames = new ArrayList<String>();	
	private ListView lv;	
	public Cursor qkcursor;
	public Cursor qCursor;
	public Cursor qkindcursor;
	private Button backButton;
	private Button addButton;
	private Button editButton;	
	private Button sortButton;	
	/**
	 * Position of the row the last click or long click hit, -1 until then. The dialogs and
	 * handleMenuAction read it later, so it must be set before they run.
	 */
	private Integer selectedIndex = -1;
	/**
	 * 1 selects the expense tables (kind_table, kinds_table) and the expense sign and color; any
	 * other value selects the income tables. It is also the i_type matched in rec_table.
	 */
	private Integer type = 1;
	public DbHelper db;
	private String kind;
	Intent resultIntent;			
	private final String charset = "BIG5";
	Bundle extras;	
	String startd;
	String endd;	
	Bundle savedState;		

	/**
	 * Lookup lists filled once in onCreate: account ids with their codes, used by computeTotal to
	 * pick a rate per record, and parent kind ids with names and icons, used to label each row.
	 */
	private List<Integer> accountId = new ArrayList<Integer>();
	private List<String> accountName = new ArrayList<String>();
	private List<String> accountCode = new ArrayList<String>();
	private List<Integer> kindId = new ArrayList<Integer>();
	private List<String> kindName = new ArrayList<String>();
	private List<String> kindIcon = new ArrayList<String>();
	/**
	 * editMode switches row taps between the rename dialog and the item menu and shows the per-row
	 * info button; sortMode shows the sort handles. Both are fields, so they keep their values
	 * across the onCreate rerun done after a drop.
	 */
	private Constants.DisplayMode editMode = Constants.DisplayMode.Normal;	
	private Constants.EditMode sortMode = Constants.EditMode.Normal;			
		
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	try{
    		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	} catch(Exception e){
     		e.printStackTrace();
     	}    	
        AppUtils.setLanguage(this, AppUtils.language);    	    	
        setContentView(R.layout.kindview);        
        savedState = savedInstanceState;
        
        AnalyticsTracker.trackScreen(this, "/KindView");
        	
        resultIntent = getIntent();
        // The launching intent must carry kind (a parent kind id kept as a string), startDate,
        // endDate and type. kind is used as a query argument here and parsed as an int when adding
        // a sub kind.
        extras=getIntent().getExtras(); 
        kind=extras.getString("kind");
        startd=extras.getString("startDate");
        endd=extras.getString("endDate");	 
        type=extras.getInt("type");
        ((TextView)findViewById(R.id.kind_queryRange)).setText(getResources().getString(R.string.kind_range) +startd+"~"+endd);
        
        if(type==1){
        	setTitle(getResources().getString(R.string.app_name) + "- " + getResources().getString(R.string.kind_ekind)); 
        	}else{
        	setTitle(getResources().getString(R.string.app_name) + "- " + getResources().getString(R.string.kind_ikind)); 	
        }        
        
		db = new DbHelper(this);
		accountName.clear();
		accountId.clear();
		accountCode.clear();		
		// Account rows are read by position: column 0 as id, 1 as name, 2 as code.
		qCursor = db.queryTable("acc_table");			
		if (qCursor.moveToFirst()) {
			do {
				accountName.add(qCursor.getString(1));
				accountId.add(qCursor.getInt(0));
				accountCode.add(qCursor.getString(2));				
				} while (qCursor.moveToNext());
			}
			qCursor.close();
			
		// Parent kinds come from the table matching type; columns 0, 1 and 4 are taken as id, name
		// and icon.
		if(type==1){	
			qkindcursor = db.queryTable("kind_table");
		}else{
			qkindcursor = db.queryTable("in_kind_table");			
			}				
		if (qkindcursor.moveToFirst()) {
			do {
				kindId.add(qkindcursor.getInt(0));
				kindName.add(qkindcursor.getString(1));										
				kindIcon.add( qkindcursor.getString(4));				
				} while (qkindcursor.moveToNext());
			}
			qkindcursor.close();			
		rowIds.clear();
		kindNames.clear();
		parentNames.clear();
		rowIconNames.clear();
		amounts.clear();
		sortKeys.clear();
		// Loads the sub kinds of the parent given by kind, highest sort value first. It reads
		// column 0 as id, 1 as parent id, 2 as text and 6 as sort key. The parent id is passed
		// with the lookup lists built above to get the parent name and icon, and computeTotal runs
		// one more query for each row.
		if(type==1){			
		     	
			qkcursor = db.getDatabase().rawQuery("select * from kinds_table where kindid=? order by kindid,sort desc",new String[] {kind});
		}else{	
			qkcursor = db.getDatabase().rawQuery("select * from in_kinds_table where kindid=? order by kindid,sort desc", new String[] {kind});			
			}						
		if (qkcursor.moveToFirst()) {
			do {			    			    			   			   
				rowIds.add(qkcursor.getInt(0));
				kindNames.add(qkcursor.getString(2));													
				parentNames.add(AppUtils.lookupString(kindId, kindName, qkcursor.getInt(1)));
				rowIconNames.add( AppUtils.lookupString(kindId, kindIcon, qkcursor.getInt(1)));				
				amounts.add(computeTotal(qkcursor.getString(0),startd,endd));
				sortKeys.add(qkcursor.getString(6));																										
				} while (qkcursor.moveToNext());
			}
		
		// Renumber the sort keys in descending steps of 10 and store them
		int keyNum=10000;
		// Every key is overwritten in the current display order and saved, so 3 rows get 9990,
		// 9980 and 9970. This leaves a gap of 10 between neighbours for a drop to insert at key+5.
		// Keys stay positive for up to 999 rows.
		for(int i=0; i<rowIds.size(); i++){
			keyNum=keyNum-10;
			sortKeys.set(i, Integer.toString(keyNum));
		if(type==1)	{		
			db.updateColumn("kinds_table",rowIds.get(i), "sort",  Integer.toString(keyNum));	
		} else{
			db.updateColumn("in_kinds_table",rowIds.get(i), "sort",  Integer.toString(keyNum));
			}						
		}		
		qkcursor.close();
		db.close();
        		
        // The adapter reads the row lists just filled, so it must be built after the load above.
        adapter = new KindAdapter(this);
        lv = (ListView) findViewById(R.id.prelist_kind);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(itemClickListener);
        lv.setOnItemLongClickListener(itemLongClickListener);
        
        // Drag-and-drop listeners are attached only when sorting is enabled in AppUtils and the
        // layout's list is a DragNDropListView; otherwise rows only respond to clicks.
        if (AppUtils.sortEnabled) {
            if (lv instanceof DragNDropListView) {
                ((DragNDropListView) lv).setDropListener(dropListener);
                ((DragNDropListView) lv).setRemoveListener(removeListener);
                ((DragNDropListView) lv).setDragListener(dragListener);
            }
        }
        registerForContextMenu(lv);                             
        backButton = (Button)findViewById(R.id.mBtnBack_kind);
        backButton.setOnClickListener(backClickListener);
        addButton = (Button)findViewById(R.id.mBtnKind_kind);
        addButton.setOnClickListener(addClickListener);
        editButton = (Button) findViewById(R.id.mBtnEdit);        
        editButton.setOnClickListener(editToggleListener);
        sortButton = (Button) findViewById(R.id.mBtnSort);              
        sortButton.setOnClickListener(sortToggleListener);        
        // sortMode is not reset by this method, so after the reload that follows a drop this
        // switch only syncs the button label with the mode already in effect.
        switch (sortMode) {
        case Normal:
            sortMode = Constants.EditMode.Normal;
            sortButton.setText(getString(R.string.btn_sort));
            break;
        case Edit:
            sortMode = Constants.EditMode.Edit;
            sortButton.setText(getString(R.string.btn_sort_done));
            break;
        }        
        // Runs last because it sets colors on the button fields assigned just above.
        applyTheme();        
    }
	
    
    // Sums the records of a sub kind within the date range, converted by the account's rate
    private String computeTotal(String kindId, String sd, String ed){
		String sql = null;
		float outSum = 0.0f, inSum = 0.0f;
		SQLiteDatabase tfdb;
		String total;
	
		tfdb = db.getDatabase();	
			// Matches records of the current type and this sub kind whose date lies between sd and
			// ed, both ends included.
			sql = "select  i_type,i_money,i_account  FROM rec_table WHERE i_type=? and i_kinds=? and i_date>=? and i_date <=?";
		Cursor cursor = tfdb.rawQuery(sql, new String[] {Integer.toString(type),kindId,sd,ed}); 	
		if (cursor.moveToFirst()) {
			do {
				// The rate is the code of the record's account (column 2), looked up in the
				// account lists and parsed as a float. A result of zero falls back to 1, so a
				// record of 250 adds 250 in that case and 125 when the code parses to 0.5.
				float currency = AppUtils.parseFloatOrZero(AppUtils.lookupString(accountId, accountCode, cursor.getInt(2)));
				if(currency==0.0){currency=1.0f;}
					// Both branches exist, but the query already fixes i_type to type, so only the
					// sum matching type grows; the other stays 0 and is not returned.
					if(cursor.getInt(0)==1){
					outSum=outSum+cursor.getFloat(1)*currency; 
					}					
					if(cursor.getInt(0)==2){
				    inSum=inSum+currency*cursor.getFloat(1);
					}
			} while (cursor.moveToNext());
		} 
		cursor.close();				
		// Only the sum for the current type is formatted and returned as the row's amount text.
		if(type==1){
		total = AppUtils.formatNumber("", outSum);
		} else{													
		total = AppUtils.formatNumber("", inSum);
		}
		tfdb.close();			
		return total;
		}
	    
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (AppUtils.vibrateEnabled) {
	        	Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
	        	v.vibrate(AppUtils.vibrateDuration);        }
			// In Normal mode a tap opens a rename dialog prefilled with the current name. OK
			// writes kindstext to the sub kind table for type and then updates kindNames in place,
			// so no reload is needed. In Edit mode the tap opens the item menu instead.
			selectedIndex = position;							
			if (editMode == Constants.DisplayMode.Normal) {
				 LayoutInflater factory = LayoutInflater.from(KindView.this);     
	         	final View datainputView = factory.inflate(R.layout.datainput, null);
	         	final EditText input = (EditText) datainputView.findViewById(R.id.input);
	         	input.setText(kindNames.get(selectedIndex));
	         	
			new AlertDialog.Builder(KindView.this)
			    .setTitle(getString(R.string.kind_edit))
			    .setView(datainputView)			   
			    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int whichButton) {			        		
			        	// selectedIndex is read when OK is pressed, not when the dialog opened, so
			        	// it must still point at the same row.
			        	if(type==1){
			        		db.updateColumn("kinds_table",rowIds.get(selectedIndex), "kindstext", input.getText().toString());	
			        	}else{
			        		db.updateColumn("in_kinds_table",rowIds.get(selectedIndex), "kindstext", input.getText().toString());
			        		}
			        		kindNames.set(selectedIndex,input.getText().toString());						      			       			       
			            adapter.notifyDataSetChanged();   					                           		         	         
			        }
			    })
			    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int whichButton) {
				        }
			    })
			    .show();
			}else{
				showItemMenu();
			}
		}
	};	



	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Records the row for the context menu and returns false, so the long click is not
			// consumed and the context menu registered on the list still opens.
			selectedIndex = position;	
			return false;
		}
	};

	/** Listen for Back button */
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (AppUtils.vibrateEnabled) {
	        	Vibrator v2 = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
	        	v2.vibrate(AppUtils.vibrateDuration);
	        }	    			    			
			// Returns the launching intent unchanged with RESULT_CANCELED before closing.
			setResult(RESULT_CANCELED, resultIntent);
			finish();
		}
	};
	
	
	/** Listen for New button */
	private View.OnClickListener addClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (AppUtils.vibrateEnabled) {
	        	Vibrator v2 = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
	        	v2.vibrate(AppUtils.vibrateDuration);
	        }
			LayoutInflater factory = LayoutInflater.from(KindView.this);     
	    	final View datainputView = factory.inflate(R.layout.datainput, null);
	    	final EditText input = (EditText) datainputView.findViewById(R.id.input);
			new AlertDialog.Builder(KindView.this)
			    .setTitle(getString(R.string.kind_addskind))
			    .setView(datainputView)			  
			    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	// Empty input only shows an alert, and nothing is written.
			        	if(Prefs.isEmpty(input.getText().toString()))
		        		{
		        			DialogHelper.showMessage(KindView.this, getString(R.string.alert_title), getString(R.string.msg_addnull));
		        		} else		        	
			        	{
			        	if(type==1){
			        	
				            db.addSubKind(Integer.parseInt(kind), input.getText().toString()); 
				            
			        	}else{			        
				            db.addInSubKind(Integer.parseInt(kind), input.getText().toString());
			        		}			        	
				            // After inserting, all six lists are cleared and refilled with the
				            // same query and columns as onCreate, so the new row appears where its
				            // stored sort value places it. Unlike onCreate, the keys are not
				            // renumbered here.
				            adapter.clearLists();
							if(type==1){				     		     	
								qkcursor = db.getDatabase().rawQuery("select * from kinds_table where kindid=? order by kindid,sort desc",new String[] {kind});
							}else{	
								qkcursor = db.getDatabase().rawQuery("select * from in_kinds_table where kindid=? order by kindid,sort desc", new String[] {kind});
								}						
							if (qkcursor.moveToFirst()) {
								do {			    			    			   			   
									rowIds.add(qkcursor.getInt(0));
									kindNames.add(qkcursor.getString(2));													
									parentNames.add(AppUtils.lookupString(kindId, kindName, qkcursor.getInt(1)));
									rowIconNames.add( AppUtils.lookupString(kindId, kindIcon, qkcursor.getInt(1)));				
									amounts.add(computeTotal(qkcursor.getString(0),startd,endd));
									sortKeys.add(qkcursor.getString(6));																			
									} while (qkcursor.moveToNext());
								}
							qkcursor.close();							
				            adapter.notifyDataSetChanged();   					                           		         	         
			        	}
			        }
			    })
			    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int whichButton) {
				        }
			    }).show();
		}
	};  
	
	/**
	 * Built in getView with a row's position, so tapping that row's info button sets selectedIndex
	 * to it before opening the item menu.
	 */
	class ItemMenuListener implements View.OnClickListener {
        private int position;

        ItemMenuListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (AppUtils.vibrateEnabled) {
                Vibrator v2 = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v2.vibrate(AppUtils.vibrateDuration);
            }
            selectedIndex = position;
            showItemMenu();
        }
    }

    /**
     * Reads the activity's parallel lists by position. getCount follows rowIds, so the other five
     * lists must be at least as long.
     */
    public class KindAdapter extends BaseAdapter implements DropListener, RemoveListener {
        private LayoutInflater inflater;

        public KindAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void clearLists() {
        	rowIds.clear();
        	kindNames.clear();
        	parentNames.clear();
        	rowIconNames.clear();
        	amounts.clear();
        	sortKeys.clear();        	
        }

        /**
         * Removes the index from all six lists and refreshes. A negative index, such as the
         * initial -1 of selectedIndex, is ignored.
         */
        public void removeItem(int index) {
            if (index >= 0) {
            	rowIds.remove(index);
            	kindNames.remove(index);
                parentNames.remove(index);
                rowIconNames.remove(index);
                amounts.remove(index);
                sortKeys.remove(index);                
                notifyDataSetChanged();
            }
        }
        
        @Override
        public void onDrop(int from, int to) {
            // space is 0 only when to is exactly from+1, and that drop is skipped. Otherwise the
            // dragged row gets the target's key plus 5. With rows A 9990, B 9980 and C 9970,
            // dragging A onto C stores 9975, and under the descending order the list becomes B, A,
            // C, with A just above C.
            int space = to - from - 1;
            if (space != 0) {
                if (AppUtils.vibrateEnabled) {
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(AppUtils.vibrateDuration);
                }
                
                // Place the dragged row just above the target row, then reload
                if(type==1){
            		db.updateColumn("kinds_table",rowIds.get(from), "sort",  Integer.toString(Integer.parseInt(sortKeys.get(to))+5));                
                }else
                {
                	db.updateColumn("in_kinds_table",rowIds.get(from), "sort",  Integer.toString(Integer.parseInt(sortKeys.get(to))+5));
            		}
                // Rerunning onCreate reloads the lists from the stored sort values, renumbers the
                // keys in steps of 10 again and rebuilds the adapter and listeners.
                onCreate(savedState);
                adapter.notifyDataSetChanged();
            }
        }
        
        @Override
        public int getCount() {
            return rowIds.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem gives the database row id, while getItemId gives only the position.
            return rowIds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {                	        
            ViewHolder holder;            
            // A new row view is inflated only when no recycled view is offered; its looked-up
            // child views are kept in a ViewHolder tag so reuse skips findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.kind_rowlayout, null);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.preTitle_Kind);
                holder.kindView = (TextView) convertView.findViewById(R.id.preKind_Kind);               	
                holder.outView = (TextView) convertView.findViewById(R.id.preOut_Kind);                                
                holder.iconView = (ImageView) convertView.findViewById(R.id.preIcon_Kind);      
                holder.infoButton = (ImageView) convertView.findViewById(R.id.btnInfo);
                holder.sortButton = (ImageView) convertView.findViewById(R.id.btnSort);
                holder.infoLayout = (RelativeLayout) convertView.findViewById(R.id.layoutBtnInfo);
                holder.sortLayout = (RelativeLayout) convertView.findViewById(R.id.layoutBtnSort);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            holder.titleView.setText(kindNames.get(position).toString());
            holder.kindView.setText("[" + parentNames.get(position).toString() + "]");
            // The amount gets the expense sign in red when type is 1, otherwise the income sign in
            // blue. The icon is resolved from the parent's icon name in the matching expense or
            // income drawables.
            if(type==1){
                holder.outView.setText(AppUtils.outSign + " " + AppUtils.currencyName + " " + amounts.get(position).toString());
            	holder.outView.setTextColor(getResources().getColor(R.color.red));            
            	}else{
            	holder.outView.setText(AppUtils.inSign + " " + AppUtils.currencyName + " " + amounts.get(position).toString());
            	holder.outView.setTextColor(getResources().getColor(R.color.blue));
                }     
            if(type==1){       	
            	holder.iconView.setImageResource(AppUtils.findExpenseDrawableId(KindView.this, rowIconNames.get(position).toString()));             
            }else{
            	holder.iconView.setImageResource(AppUtils.findIncomeDrawableId(KindView.this, rowIconNames.get(position).toString()));
            	}
            switch (sortMode) {
            case Normal:
            holder.sortLayout.setVisibility(View.GONE);
                break;
            case Edit:
            holder.sortLayout.setVisibility(View.VISIBLE);
                break;
            }
            switch (editMode) {
            case Normal:
                    holder.infoLayout.setVisibility(View.GONE);
                break;
            case Edit:
                    holder.infoLayout.setVisibility(View.VISIBLE);
                    // The listener is rebound on every bind because a recycled view would
                    // otherwise keep the position of the row it last showed.
                    holder.infoButton.setOnClickListener(new ItemMenuListener(position));
                    break;
            }            
            return convertView;
        }
        
        private class ViewHolder {
            TextView titleView;
            TextView kindView;
            ImageView iconView;
            TextView outView;
            ImageView infoButton;
            ImageView sortButton;
            RelativeLayout infoLayout;
            RelativeLayout sortLayout;            
        }
    }
    /**
     * Passes drops to the list's adapter only when it is a KindAdapter. invalidateViews then
     * redraws every visible row so recycled views show the reloaded data.
     */
    private DropListener dropListener = new DropListener() {
        @Override
        public void onDrop(int from, int to) {
            ListAdapter adapter = lv.getAdapter();
            if (adapter instanceof KindAdapter) {
                ((KindAdapter) adapter).onDrop(from, to);
                lv.invalidateViews();
            }
        }
    };
    
    private RemoveListener removeListener = new RemoveListener() {
    };

    private DragListener dragListener = new DragListener() {

        // Fill drawn behind the dragged row, an ARGB color with alpha 0xe0, which gives a mostly
        // opaque white.
        int backgroundColor = 0xe0ffffff;
        Drawable background;

        @Override
        public void onDragMove(int x, int y, ListView listView) {
            // Nothing
        }

        @Override
        public void onDragStart(View view)
        {
            // The row and its icon are hidden while dragging.
            view.setVisibility(View.INVISIBLE);
            // The original background is kept so that onDragEnd can restore it; onDragStart must run
            // before onDragEnd.
            background = view.getBackground();
            view.setBackgroundColor(backgroundColor);
            ImageView icon = (ImageView) view.findViewById(R.id.preIcon_Kind);
            if (icon != null)
                icon.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onDragEnd(View view)
        {
            view.setVisibility(View.VISIBLE);
            view.setBackgroundDrawable(background);
            ImageView icon = (ImageView) view.findViewById(R.id.preIcon_Kind);
            if (icon != null)
                icon.setVisibility(View.VISIBLE);
        }
    };

    /** Toggles the per-row edit buttons */
    private View.OnClickListener editToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (AppUtils.vibrateEnabled) {
                Vibrator v2 = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v2.vibrate(AppUtils.vibrateDuration);
            }
            // Flips the mode and its button label. notifyDataSetChanged makes getView show or hide
            // each row's info button and rebind its listener.
            switch (editMode) {
            case Normal:
                editMode = Constants.DisplayMode.Edit;
                editButton.setText(getString(R.string.btn_edit_done));
                break;
            case Edit:
                editMode = Constants.DisplayMode.Normal;
                editButton.setText(getString(R.string.btn_edit));
                break;
            }
            adapter.notifyDataSetChanged();
        }
    };

    /** Toggles the per-row sort handles */
    private View.OnClickListener sortToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (AppUtils.vibrateEnabled) {
                Vibrator v2 = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v2.vibrate(AppUtils.vibrateDuration);
            }
            // Flips the sort handle mode and its label. The refresh lets getView apply the new
            // visibility to every row.
            switch (sortMode) {
            case Normal:
                sortMode = Constants.EditMode.Edit;
                sortButton.setText(getString(R.string.btn_sort_done));
                break;
            case Edit:
                sortMode = Constants.EditMode.Normal;
                sortButton.setText(getString(R.string.btn_sort));
                break;
            }
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void finalize() { 
  	    	
    	// Closes the helper when the activity object is garbage collected.
    	db.close();
    }	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {		
		super.onActivityResult(requestCode, resultCode, intent);
	}
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item ids 0 and 1 match the positions of the same two entries in showItemMenu, because
		// both menus feed handleMenuAction.
		menu.add(0, 0, 0, getResources().getString(R.string.kind_edit));
		menu.add(0, 1, 0, getResources().getString(R.string.kind_delete2));		
	}
	
 
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Acts on the row recorded by the long click listener.
    	handleMenuAction(item.getItemId());
        return super.onContextItemSelected(item);
    }

    private void showItemMenu() {
    	final List<CharSequence> items = new ArrayList<CharSequence>();
        items.add(getResources().getString(R.string.kind_edit));
    	items.add(getResources().getString(R.string.kind_delete2));    		            	
    	final CharSequence[] itemArray = items.toArray(new String[items.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Entry 0 is preselected. Choosing an entry closes the dialog and runs handleMenuAction
        // with that entry's position.
        builder.setSingleChoiceItems(itemArray, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                dialog.cancel();
                handleMenuAction(item);
            }});

        builder.setTitle(getResources().getString(R.string.main_menu3_title));

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
        }
        });

        AlertDialog alert = builder.create();

        alert.show();
    }    
    
    /**
     * Action 0 renames the row at selectedIndex through the same dialog as a Normal-mode tap, and
     * action 1 deletes it. Any other value does nothing.
     */
    private void handleMenuAction(int action) {
    if(action==0)
 		{

          	 LayoutInflater factory = LayoutInflater.from(KindView.this);
          	final View datainputView = factory.inflate(R.layout.datainput, null);
          	final EditText input = (EditText) datainputView.findViewById(R.id.input);
          	input.setText(kindNames.get(selectedIndex));
          	
 		new AlertDialog.Builder(KindView.this)
 		    .setTitle(getString(R.string.kind_edit))
 		   .setView(datainputView)			   
		    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	if(type==1){
		        		db.updateColumn("kinds_table",rowIds.get(selectedIndex), "kindstext", input.getText().toString());	
		        	}else{
		        		db.updateColumn("in_kinds_table",rowIds.get(selectedIndex), "kindstext", input.getText().toString());
		        		}
		        		kindNames.set(selectedIndex,input.getText().toString());						      			       			       
		            adapter.notifyDataSetChanged();   					                           		         	         
		        }
		    })
		    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int whichButton) {
			        }
		    })
		    .show();
    }
    else
  		if(action==1)
  		{  			
  			// A sub kind with records of any date cannot be deleted
  			if(DatabaseUtils.queryNumEntries(db.getDatabase(), "rec_table", "i_type=? and i_kinds=?",
  					new String[] {Integer.toString(type), Integer.toString(rowIds.get(selectedIndex))})!=0){
  				// queryNumEntries counts records of this type whose i_kinds is the sub kind id.
  				// Any nonzero count shows a toast and returns before the database or the lists
  				// change.
  				Toast.makeText(this, getString(R.string.skind_used), Toast.LENGTH_SHORT).show();  
  				return;
    		}else{
    		if(type==1){
				// Deletes from the table for type, then removes the same index from the lists so
				// the adapter stays aligned without a reload.
				db.deleteRow("kinds_table", rowIds.get(selectedIndex));								
				}else{
					db.deleteRow("in_kinds_table", rowIds.get(selectedIndex));		
  				} 
  		Toast.makeText(this, getResources().getString(R.string.kind_delete1), Toast.LENGTH_SHORT).show();					 
	    adapter.removeItem(selectedIndex.intValue());
    		}	
  		}   	
    }

    /**
     * Applies ThemeHelper resources to the header, background and footer. The back and edit
     * buttons and the range text take color state lists, while the add and sort buttons take plain
     * colors.
     */
    private void applyTheme() {
        ThemeHelper theme = new ThemeHelper(this);
        RelativeLayout header = (RelativeLayout) findViewById(R.id.listHeader);
        header.setBackgroundResource(theme.getResId(ThemeHelper.ThemeKey.HeaderBG));
        LinearLayout bg = (LinearLayout) findViewById(R.id.bg_kindview);
        bg.setBackgroundResource(theme.getResId(ThemeHelper.ThemeKey.BG));
        RelativeLayout footer = (RelativeLayout) findViewById(R.id.listFooter_pre);
        footer.setBackgroundResource(theme.getResId(ThemeHelper.ThemeKey.BottomBtnBG));
        TextView back = (TextView) findViewById(R.id.mBtnBack_kind);
        back.setTextColor(getResources().getColorStateList(theme.getResId(ThemeHelper.ThemeKey.BtnBackColor)));
        addButton.setTextColor(getResources().getColor(theme.getResId(ThemeHelper.ThemeKey.BtnTextColor)));
        editButton.setTextColor(getResources().getColorStateList(theme.getResId(ThemeHelper.ThemeKey.BtnBackColor)));
        sortButton.setTextColor(getResources().getColor(theme.getResId(ThemeHelper.ThemeKey.BtnTextColor)));
        TextView range = (TextView) findViewById(R.id.kind_queryRange);
        range.setTextColor(getResources().getColorStateList(theme.getResId(ThemeHelper.ThemeKey.TextColor)));
    }
}
