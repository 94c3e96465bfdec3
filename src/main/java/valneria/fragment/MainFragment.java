/*
 * Builds the home screen: a grid of entry actions, a summary list whose rows open record views for
 * day, week, period and year, and a row of buttons for exit, backup tools, settings, accounts and
 * news. onCreate and onCreateView load shared settings into AppUtils, ask for a language and a
 * password when needed, and show one-time notices. onStart then refreshes the summary and raises
 * update and backup reminders. Taps start other screens with startActivityForResult, mostly
 * through the host activity, and onActivityResult reacts to the password, settings and entry
 * request codes. Most state lives in static AppUtils fields mirrored to preferences through Prefs,
 * and the cloud-backup callbacks cast the host to MainMenu.
 */
package valneria.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import com.lib.valneria.AppUtils;
import com.lib.valneria.MainMenu;
import com.lib.cwmoneyex.R;

import valneria.common.AnalyticsTracker;
import valneria.backup.BackupManager;
import valneria.backup.DbHelper;
import valneria.cloudsync.CwCloudLogin;
import valneria.cloudsync.NewsTask;
import valneria.cloudsync.RestoreCallback;
import valneria.common.update.UpdateChecker;
import valneria.lib.DateUtils;
import valneria.lib.Prefs;
import valneria.lib.ThemeHelper;
import valneria.summary.MenuAdapter;
import valneria.summary.SummaryAdapter;
import valneria.viewcontroller.AccView;
import valneria.viewcontroller.BarChart;
import valneria.viewcontroller.EmptyView;
import valneria.viewcontroller.InView;
import valneria.viewcontroller.ItemView;
import valneria.viewcontroller.NewsView;
import valneria.viewcontroller.OutView;
import valneria.viewcontroller.PieChart;
import valneria.viewcontroller.PreView;
import valneria.viewcontroller.PrefView;
import valneria.viewcontroller.RecView;
import valneria.viewcontroller.TransView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 主頁面(Fragment)
 */
public class MainFragment extends Fragment {

	/**
	 * Row picked in the restore dialog, or -1 when none is picked. It is static, so every instance
	 * shares one value. backupClickListener resets it to -1 before its dialog can lead to
	 * showRestoreDialog, which unboxes it.
	 */
	public static Integer selectedIndex;

	/**
	 * Language choice in showLanguageDialog: -1 until a row is tapped, 0 for zh-TW, 1 for en.
	 */
	private int selectedItem = -1;
	/**
	 * Last position touched in the grid or summary list. All three item listeners overwrite it and
	 * then branch on it.
	 */
	private Integer selectedPosition = -1;
	/**
	 * Latest notice text delivered to the NewsTask listener in loadNotice. It stays empty until an
	 * update arrives, and newsClickListener saves it when the news screen opens.
	 */
	private String noticeText="";
	private GridView gridView;
	private ListView summaryList;
	private MenuAdapter gridAdapter;
	private SummaryAdapter summaryAdapter;
	private Button exitButton,settingButton,backupButton,accButton,newsButton;
	private View notifyView,notifyBackupView,rootView=null;

	/**
	 * Created in onCreateView and handed to BackupManager for database backup and restore; closed
	 * in finalize.
	 */
	public DbHelper dbHelper;

	/** 建立主畫面 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.main, null);

		// Kept so onStart and onActivityResult can reach views after this method returns.
		rootView = view;

		dbHelper = new DbHelper(getActivity());	//使用自訂DbHelper

		gridView = (GridView) view.findViewById(R.id.myGrid);	//選單				
		gridView.setLongClickable(true);
		gridView.setOnItemClickListener(gridClickListener);
		gridView.setOnItemLongClickListener(gridLongClickListener);

		gridAdapter = new MenuAdapter(getActivity());
		gridView.setAdapter(gridAdapter);

		summaryList = (ListView) view.findViewById(R.id.sumlist);	//摘要
		summaryAdapter = new SummaryAdapter(getActivity());
		summaryList.setFadingEdgeLength(10);
		ColorDrawable divColor = new ColorDrawable(getResources().getColor(R.color.list_line));
		summaryList.setDivider(divColor);
		summaryList.setDividerHeight(1);
		summaryList.setLongClickable(true);
		summaryList.setAdapter(summaryAdapter);
		summaryList.setOnItemClickListener(summaryClickListener);
		summaryList.setOnItemLongClickListener(summaryLongClickListener);

		exitButton = (Button) view.findViewById(R.id.mBtnExit);		//功能
		backupButton = (Button) view.findViewById(R.id.mBtnBackup);	        
		settingButton = (Button) view.findViewById(R.id.mBtnSet);	        
		accButton = (Button) view.findViewById(R.id.mBtnAcc);
		newsButton = (Button) view.findViewById(R.id.mBtnNews2);

		notifyView = view.findViewById(R.id.mNotify);	//notify button
		notifyBackupView = view.findViewById(R.id.mNotifyBackup);	

		exitButton.setOnClickListener(exitClickListener);
		accButton.setOnClickListener(accClickListener);
		backupButton.setOnClickListener(backupClickListener);
		settingButton.setOnClickListener(settingClickListener);
		newsButton.setOnClickListener(newsClickListener);

		// Preferences are loaded before checkPasswordReset, which reads AppUtils.password and
		// AppUtils.language. applyTheme relies on gridView being assigned above.
		AppUtils.loadPreferences(getActivity());
		this.checkPasswordReset(); // For Password Check
		this.loadNotice();
		this.applyTheme(view);

		return view;
	}

	/**
	 * Runs before onCreateView, so the language dialog, the one-time hint and the version notice
	 * are raised before the menu view exists. Each of them needs an attached activity for
	 * getResources.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		//判斷是否不保留活動
		if(Settings.System.getInt(getActivity().getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0)==1){
			// Written only when the read value is 1; a missing setting reads as 0 and is left
			// alone.
			Settings.System.putInt(getActivity().getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
		}

		AppUtils.packageName = getActivity().getPackageName().toString();	//包名稱
		AppUtils.loadPreferences(getActivity());

		// showLanguageDialog acts only when no language is saved yet. AlertDialog.show does not
		// wait, so setLanguage below runs with the value AppUtils.language holds now, which is
		// still empty when the dialog was shown.
		this.showLanguageDialog();
		AppUtils.setLanguage(getActivity(), AppUtils.language);

		if (AppUtils.alert4 != true) {	// 提示只顯示一次
			AppUtils.showToast(getActivity(),getResources().getString(R.string.main_longhint), true);
			// Saved under keyAlert4 and also set in memory, so this run does not show the hint
			// again.
			Prefs.putBoolean(getActivity(), "keyAlert4", true);
			AppUtils.alert4 = true;
		}

		// 版本資訊只提示1次
		if (!AppUtils.alertVersion.equalsIgnoreCase(getResources().getString(R.string.app_ver))) {
			// Shown whenever the saved version string differs from app_ver, ignoring case. The new
			// version is saved right after show(), so dismissing the dialog in any way still
			// counts as seen.
			AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
			.setTitle(getResources().getString(R.string.soft_vertitle))
			.setMessage(getResources().getString(R.string.soft_verinfo))
			.setPositiveButton(getResources().getString(R.string.menu_mark), versionOkPress)
			.setNegativeButton("OK", versionCancelPress);
			adb.show();
			Prefs.putString(getActivity(), "keyAlertVer", getResources().getString(R.string.app_ver));
			AppUtils.alertVersion = getResources().getString(R.string.app_ver);
		}

		getActivity().setTitle(getResources().getString(R.string.app_longname) + " Ver " + getResources().getString(R.string.app_ver));

	}

	/** 接收其他畫面的回傳結果 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//解鎖密碼後的回傳
		if (requestCode==9001) {
			// 9001 is the request checkPassword uses for EmptyView. Any result other than
			// RESULT_OK, including backing out, finishes the host activity. Every code handled
			// here is started through getActivity().startActivityForResult, so the host activity
			// receives these results first.
			if (resultCode != getActivity().RESULT_OK) {  
				getActivity().finish();
			}
		}

		// 4001 comes from PrefView, opened by the settings button or by the backup reminder's
		// settings button. On RESULT_OK the background, language and back-exit values are reread
		// from the default SharedPreferences and the language is applied, then the theme and grid
		// are redrawn. An exception here is printed, and the screen keeps its old look.
		if (requestCode==4001) {
			if (resultCode == getActivity().RESULT_OK) {  
				try{
					//動態顯示桌布變更
					SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity().getApplicationContext());
					AppUtils.background = sPrefs.getString("keyBG", "0");
					AppUtils.language = sPrefs.getString("keyLang","");
					AppUtils.backExit = sPrefs.getBoolean("keyBackExit",false);

					AppUtils.setLanguage(getActivity(), AppUtils.language);

					applyTheme(rootView);					
					gridAdapter.notifyDataSetChanged();

				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}

		//快速輸入的時候回傳消息
		if (requestCode==1001) {  
			// 1001 comes from OutView (grid position 0 or the first long-press option). Unlike
			// 1002, it rebuilds the summary with a new SummaryAdapter whatever the result code.
			// When rootView is null, the existing summaryList is reused if one is set.
			if (rootView!=null) {
				summaryList = (ListView) rootView.findViewById(R.id.sumlist);
				summaryAdapter = new SummaryAdapter(getActivity());
				summaryList.setAdapter(summaryAdapter);

			}else{
				try{
					if (summaryList!=null) {
						summaryAdapter = new SummaryAdapter(getActivity());
						summaryList.setAdapter(summaryAdapter);	    			
					}

				}catch(Exception e){
					e.printStackTrace();
				}
			}

			// When AppUtils.quickInput is set, the host activity finishes as soon as the entry
			// screen returns.
			if (AppUtils.quickInput==true) {
				getActivity().finish();
			}
		}

		// 1002 comes from InView (grid position 1). It refreshes the summary only on RESULT_OK,
		// with the same rootView fallback as 1001.
		if (requestCode == 1002) {
			if (resultCode == getActivity().RESULT_OK) {
				if (rootView!=null) {
					summaryList = (ListView) rootView.findViewById(R.id.sumlist);
					summaryAdapter = new SummaryAdapter(getActivity());
					summaryList.setAdapter(summaryAdapter);					
				}else{
					try{
						if (summaryList!=null) {
							summaryAdapter = new SummaryAdapter(getActivity());
							summaryList.setAdapter(summaryAdapter);	    			
						}

					}catch(Exception e){
						e.printStackTrace();
					}
				}

				// Reached only on RESULT_OK, so a cancelled income entry in quick-input mode
				// leaves the activity open.
				if (AppUtils.quickInput==true) {
					getActivity().finish();
				}
			}

		}
	}

	/**
	 * Runs each time the screen becomes visible and after onCreateView, so rootView is set before
	 * the news views are toggled. Preferences are reloaded first, so the refresh, the update
	 * dialogs and the backup reminder see values changed on other screens.
	 */
	@Override
	public void onStart() {
		super.onStart();

		AnalyticsTracker.trackScreen(getActivity(), "/Home");
		AppUtils.loadPreferences(getActivity());

		refresh();

		this.showUpdateDialogs();

		//取得免費版或是EX版的資訊顯示
		UpdateChecker.checkEdition(getActivity());

		this.showAutoBackupDialog();


		if (AppUtils.hideNews){
			rootView.findViewById(R.id.bottom_line_bg).setBackgroundResource(R.drawable.img_btn_bg4);
			rootView.findViewById(R.id.newsNotify).setVisibility(View.GONE);
		}else{
			rootView.findViewById(R.id.bottom_line_bg).setBackgroundResource(R.drawable.img_btn_bg5);
			rootView.findViewById(R.id.newsNotify).setVisibility(View.VISIBLE);
		}

	}

	/** Reloads the summary list (onStart and MainMenu.refreshFragments call it). */
	public void refresh() {
		// Guards against calls made before onCreateView has built the list. Setting the adapter
		// again after notifyDataSetChanged makes the list rebind every row.
		if (summaryAdapter!=null && summaryList!=null) {
			summaryAdapter.refresh(getActivity());
			summaryAdapter.notifyDataSetChanged();
			summaryList.setAdapter(summaryAdapter);
		}
	}

	/**
	 * Closes the helper created in onCreateView when this object is garbage-collected; the
	 * collector decides when, if ever, that happens.
	 */
	@Override
	protected void finalize() {
		if (dbHelper!=null) {
			dbHelper.close();
		}
	}

	/**
	 * Counts resumes in Pref_Ex_Remind and starts an UpdateChecker session on every tenth one. For
	 * example, a stored 9 becomes 10, and 10 % 10 is 0, so initSession runs; 11 through 19 do not.
	 * Any exception, including one from the checker, is printed and resuming continues.
	 */
	@Override
	public void onResume() {
		super.onResume();   
		try{

			//檢查是否為EX授權版本
			int adsCounter = Prefs.getInt(getActivity(), "Pref_Ex_Remind", 0);
			adsCounter = adsCounter + 1;

			Prefs.putInt(getActivity(), "Pref_Ex_Remind", adsCounter);

			if(adsCounter % 10==0){
				UpdateChecker eUpd = new UpdateChecker();
				eUpd.initSession(getActivity());
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/** onConfigurationChanged()事件 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
		} else if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
		}

	}

	/**
	 * When AppUtils.killOnExit is set, the whole process ends with exit code 0 right after this
	 * fragment is destroyed, taking every other component in the process with it.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();     

		if (AppUtils.killOnExit==true) {
			/* 強制完全停止，
			 * 退出虛擬機(即完全把APP關閉)。
			 */
			System.exit(0);
		}

	}


	////////////////////////////////////////////////LISTENER///////////////////////////////////////////////////////////////


	//summaryList的OnItemLonClick事件
	private AdapterView.OnItemLongClickListener summaryLongClickListener = new AdapterView.OnItemLongClickListener() {
		// Long-press on a summary row. Only row 2 acts: after a hint toast it opens RecView with
		// just the wedget flag, without the mode and date range that a plain tap on that row adds.
		// Returning true for every row consumes the press, so the click listener does not also
		// fire.
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

			selectedPosition = position;
			AppUtils.vibrate(getActivity());

			//跳到使用者記錄
			if (selectedPosition==2) {
				String message = getResources().getString(R.string.main_sumhint);
				AppUtils.showToast(getActivity(),message, false);

				Intent intent = new Intent() ;
				intent.setClass(getActivity(), RecView.class) ;
				//帶一個參數過去
				Bundle bundle = new Bundle() ;
				bundle.putInt("wedget", 1) ;
				intent.putExtras(bundle);

				getActivity().startActivityForResult(intent, 2001) ;

			}

			return true;

		}

	};

	//MainMenu的OnItemLonClick事件
	private AdapterView.OnItemLongClickListener gridLongClickListener = new AdapterView.OnItemLongClickListener() {
		// Long-press on the grid opens a submenu. Position 2 lists two preview variants and an
		// item view; position 0 lists expense entry and transfer. Other positions do nothing but
		// still consume the press. Each submenu acts on the first tap and has no OK button, so the
		// preselected row 0 still has to be tapped.
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

			selectedPosition = position;  //有按下去的點

			if (selectedPosition==2) {

				List<String> messages = new ArrayList<String>();
				messages.add(getResources().getString(R.string.main_menu3_1)); 
				messages.add(getResources().getString(R.string.main_menu3_2)); 
				messages.add(getResources().getString(R.string.main_menu3_3)); 

				CharSequence[] messagesArray = messages.toArray(new String[messages.size()]);
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

				dialog.setSingleChoiceItems(messagesArray, 0, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// The submenu closes before the next screen starts. The tapped row is
							// matched by index, so the order of the strings added above must match
							// these branches.
							dialog.cancel();

							if (which == 0) {

								Intent intent = new Intent() ;      
								intent.setClass(getActivity(), PreView.class) ;
								//帶一個參數過去
								Bundle bundle = new Bundle() ;
								// Both preview options pass kind 5 and the current range from
								// getPeriodRange and differ only in type 1 or 2. They share
								// request 5001, which has no branch in onActivityResult.
								bundle.putString("kind", "5") ;
								bundle.putInt("type", 1);
								bundle.putString("startDate", DateUtils.getPeriodRange(getActivity(),2)) ;
								bundle.putString("endDate", DateUtils.getPeriodRange(getActivity(),3)) ;
								intent.putExtras(bundle);

								getActivity().startActivityForResult(intent, 5001) ;

							} 

							if (which == 1) {

								Intent intent = new Intent() ;      
								intent.setClass(getActivity(), PreView.class) ;
								//帶一個參數過去
								Bundle bundle = new Bundle() ;
								bundle.putString("kind", "5") ;
								bundle.putInt("type", 2);
								bundle.putString("startDate", DateUtils.getPeriodRange(getActivity(),2)) ;
								bundle.putString("endDate", DateUtils.getPeriodRange(getActivity(),3)) ;
								intent.putExtras(bundle);

								getActivity().startActivityForResult(intent, 5001) ;

							} 

							if (which == 2) {

								Intent intent = new Intent() ;      
								intent.setClass(getActivity(), ItemView.class) ;
								//帶一個參數過去
								Bundle bundle = new Bundle() ;
								bundle.putString("startDate", DateUtils.getPeriodRange(getActivity(),2)) ;
								bundle.putString("endDate", DateUtils.getPeriodRange(getActivity(),3)) ;
								intent.putExtras(bundle);

								getActivity().startActivityForResult(intent, 6001) ;

							} 

						}
					}
				);

				dialog.setTitle(getResources().getString(R.string.main_menu3_title));
				dialog.setNegativeButton("Cancel", cancelClickListener);
				dialog.create().show();

				// Only this submenu vibrates here. It calls the Vibrator directly, gated on
				// vibrateEnabled and using vibrateDuration, instead of AppUtils.vibrate.
				if (AppUtils.vibrateEnabled==true) {
					Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(AppUtils.vibrateDuration);
				}

			}

			if (selectedPosition==0) {

				List<String> messages = new ArrayList<String>();
				messages.add(getResources().getString(R.string.main_menu1_1)); 
				messages.add(getResources().getString(R.string.main_menu1_2)); 

				CharSequence[] messagesArray = messages.toArray(new String[messages.size()]);
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

				dialog.setSingleChoiceItems(messagesArray, 0, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.cancel();

							if (which == 0) {

								Intent intent = new Intent() ;      
								intent.setClass(getActivity(), OutView.class) ;
								//帶一個參數過去
								Bundle bundle = new Bundle() ;
								// Same extras and request code 1001 as a grid tap on position 0,
								// so onActivityResult refreshes the summary afterwards.
								bundle.putString("kind", "1001") ;
								intent.putExtras(bundle);

								getActivity().startActivityForResult(intent, 1001) ;

							} 

							if (which == 1) {

								Intent intent = new Intent() ;      
								intent.setClass(getActivity(), TransView.class) ;
								Bundle bundle = new Bundle() ;
								intent.putExtras(bundle);

								// Request 131 has no branch in onActivityResult; the summary is
								// still reloaded by onStart when this screen shows again.
								getActivity().startActivityForResult(intent, 131) ;

							}

						}
					}
				);

				dialog.setTitle(getResources().getString(R.string.main_menu1_title));
				dialog.setNegativeButton("Cancel", cancelClickListener);
				dialog.create().show();

			}

			return true;
		}

	};


	//summaryList的OnItemClick事件
	private AdapterView.OnItemClickListener summaryClickListener = new AdapterView.OnItemClickListener() {
		// A tap on a summary row opens RecView with a mode and date range chosen by row: 0 is
		// today (1001), 1 the current week (1002), 2 the range from getPeriodRange (1003), 3 the
		// current year (1004). A row beyond 3 still opens RecView, but with only the wedget flag.
		// Every mapped row passes dateAdd 0.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

			selectedPosition = position;
			AppUtils.vibrate(getActivity());

			//跳到使用者記錄
			Intent intent = new Intent() ;
			intent.setClass(getActivity(), RecView.class) ;
			//帶一個參數過去
			Bundle bundle = new Bundle() ;
			bundle.putInt("wedget", 1) ;

			if (selectedPosition==0) {

				bundle.putInt("mode", 1001) ;
				//起始日期
				bundle.putString("startDate", DateUtils.formatToday(0)) ;
				//結束日期
				bundle.putString("endDate", DateUtils.formatToday(0)) ;
				//設定日期
				bundle.putInt("dateAdd",0);
			}

			if (selectedPosition==1) {

				bundle.putInt("mode", 1002) ;
				//起始日期
				bundle.putString("startDate", DateUtils.getWeekRange(2)) ;
				//結束日期
				bundle.putString("endDate", DateUtils.getWeekRange(3)) ;
				//設定日期
				bundle.putInt("dateAdd",0);
			}

			if (selectedPosition==2) {

				bundle.putInt("mode", 1003) ;
				//起始日期
				bundle.putString("startDate", DateUtils.getPeriodRange(getActivity(),2)) ;
				//結束日期
				bundle.putString("endDate", DateUtils.getPeriodRange(getActivity(),3)) ;
				//設定日期
				bundle.putInt("dateAdd",0);
			}

			if (selectedPosition==3) {

				bundle.putInt("mode", 1004) ;
				//起始日期
				bundle.putString("startDate", DateUtils.getYearRange(2, 0)) ;
				//結束日期
				bundle.putString("endDate", DateUtils.getYearRange(3, 0)) ;
				//設定日期
				bundle.putInt("dateAdd",0);
			}

			intent.putExtras(bundle); 
			// Request 2001 has no branch in onActivityResult; onStart reloads the summary when the
			// screen returns.
			getActivity().startActivityForResult(intent, 2001) ;

		}

	};

	//離開
	private View.OnClickListener exitClickListener = new View.OnClickListener() {

		// With backExit set, the button finishes the activity at once. Otherwise showMessage asks
		// first, and only its OK button finishes.
		@Override
		public void onClick(View v) {

			AppUtils.vibrate(getActivity());
			if (AppUtils.backExit==true) {
				getActivity().finish(); 
			}else{
				String msg=getResources().getString(R.string.main_exit2);
				showMessage(getActivity(), msg); 		    		    
			}	
		}

	};

	//開啟設定功能(PrefView)
	private View.OnClickListener settingClickListener = new View.OnClickListener() {

		// Opens PrefView under request 4001, the code onActivityResult uses to reapply language
		// and theme when settings return RESULT_OK.
		@Override
		public void onClick(View v) {

			AppUtils.vibrate(getActivity());
			Intent intent = new Intent() ;   

			intent.setClass(getActivity(), PrefView.class) ;
			//帶一個參數過去
			Bundle bundle = new Bundle() ;
			bundle.putString("kind", "4") ;
			intent.putExtras(bundle);
			getActivity().startActivityForResult(intent, 4001) ;

		}
	};

	//開啟消息功能(NewsView)
	private View.OnClickListener newsClickListener = new View.OnClickListener() {

		// Saves noticeText under keyNotifyDate and hides the badge before opening NewsView.
		// noticeText is empty if the loadNotice listener has not reported an update. This is the
		// only launch made with the fragment's own startActivityForResult, and its code 6001 has
		// no branch in onActivityResult.
		@Override
		public void onClick(View v) {

			AppUtils.vibrate(getActivity());
			Prefs.putString(getActivity(), "keyNotifyDate", noticeText);
			notifyView.setVisibility(View.INVISIBLE);

			Intent intent = new Intent() ;   
			intent.setClass(getActivity(), NewsView.class) ;
			Bundle bundle = new Bundle() ;
			intent.putExtras(bundle);

			startActivityForResult(intent, 6001);

		}
	};

	//載入帳戶記錄顯示(AccView)
	private View.OnClickListener accClickListener = new View.OnClickListener() {

		// Opens AccView with kind 6 under request 6001, which onActivityResult does not handle.
		@Override
		public void onClick(View v) {

			AppUtils.vibrate(getActivity());
			Intent intent = new Intent() ;   
			intent.setClass(getActivity(), AccView.class) ;
			//帶一個參數過去
			Bundle bundle = new Bundle() ;
			bundle.putString("kind", "6") ;
			intent.putExtras(bundle);
			getActivity().startActivityForResult(intent, 6001) ;

		}
	};

	/** 備份工具按鈕的listener事件 */
	private View.OnClickListener backupClickListener = new View.OnClickListener() {
		// Set on each click to formatToday(2); every export file name built from this dialog
		// includes it.
		private String backupDate="";
		// Index of the chosen tool. It is reset to 4 on each click to match the row the dialog
		// preselects, so OK without a tap runs runBackupTask.
		private int selectedTool = 0;

		@Override
		public void onClick(View v) {

			AppUtils.vibrate(getActivity());
			// Opening the tools hides the backup badge that showAutoBackupDialog made visible.
			notifyBackupView.setVisibility(View.INVISIBLE);
			backupDate = DateUtils.formatToday(2); 

			File backupFolder = new File(Environment.getExternalStorageDirectory()+ "/valneria");
			// mkdir creates only this one level and returns false if the folder already exists.
			// The backup subfolder read by showRestoreDialog is not created here.
			backupFolder.mkdir();

			List<String> messages = new ArrayList<String>();				
			messages.add(getResources().getString(R.string.main_menu4_5)); 
			messages.add(getResources().getString(R.string.main_menu4_6)); 
			messages.add(getResources().getString(R.string.main_menu4_3)); 
			messages.add(getResources().getString(R.string.main_menu4_4)); 
			messages.add(getResources().getString(R.string.main_menu4_7));

			selectedTool = 4;
			// Cleared so that a restore reached from this dialog starts with no file selected; OK
			// there with nothing picked shows a toast instead of restoring.
			selectedIndex = -1 ;
			CharSequence[] messagesArray = messages.toArray(new String[messages.size()]);
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setSingleChoiceItems(messagesArray, 4, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {                    	
						// Only records the row; the action runs on OK, so tapping a row and then
						// Cancel does nothing.
						selectedTool = which;
					}
				}
			);

			dialog.setTitle(getResources().getString(R.string.main_menu4_title));

			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() { 		                    
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel(); 

					// Rows map to tools by index: 0 database copy, 1 restore, 2 XML, 3 CSV, 4
					// cloud backup. The strings added above must keep this order.
					if(selectedTool==0){
						AnalyticsTracker.trackScreen(getActivity(), "/Main_Tools_0");
						exportDb(backupDate);
					}

					if(selectedTool==1){ 
						AnalyticsTracker.trackScreen(getActivity(), "/Main_Tools_1");
						showRestoreDialog();
					}

					if(selectedTool==2){
						AnalyticsTracker.trackScreen(getActivity(), "/Main_Tools_2");
						exportXml(backupDate);
					}

					if(selectedTool==3) {
						AnalyticsTracker.trackScreen(getActivity(), "/Main_Tools_3"); 
						exportCsv(backupDate);
					}
					if(selectedTool==4) {
						AnalyticsTracker.trackScreen(getActivity(), "/Main_Tools_4"); 
						runBackupTask();
					}								             	
				}		            
			});

			dialog.setNegativeButton("Cancel", cancelClickListener);
			dialog.create().show();

		}

	};

	//Grid Menu
	private AdapterView.OnItemClickListener gridClickListener = new AdapterView.OnItemClickListener() {
		// A tap on the grid opens one screen per position. Position 0 opens expense entry and 1
		// income entry; their codes 1001 and 1002 refresh the summary in onActivityResult.
		// Position 2 opens the period preview and 3 a chart submenu. Any other position only
		// vibrates.
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

			AppUtils.vibrate(getActivity());

			//快速支出
			if (position==0) {
				Intent intent = new Intent() ;      
				intent.setClass(getActivity(), OutView.class) ;

				//帶一個參數過去
				Bundle bundle = new Bundle() ;
				bundle.putString("kind", "1001") ;
				intent.putExtras(bundle);
				getActivity().startActivityForResult(intent, 1001);
			}

			//快速收入
			if (position==1) {
				Intent intent = new Intent() ;      
				intent.setClass(getActivity(), InView.class) ;
				//帶一個參數過去
				Bundle bundle = new Bundle() ;
				bundle.putString("kind", "1002") ;
				intent.putExtras(bundle);
				getActivity().startActivityForResult(intent, 1002) ;  
			}

			if (position==2) {

				Intent intent = new Intent() ;      
				intent.setClass(getActivity(), PreView.class) ;
				//帶一個參數過去
				Bundle bundle = new Bundle() ;
				bundle.putString("kind", "5") ;
				bundle.putInt("type", 1);
				bundle.putString("startDate", DateUtils.getPeriodRange(getActivity(),2)) ;
				bundle.putString("endDate", DateUtils.getPeriodRange(getActivity(),3)) ;
				intent.putExtras(bundle);
				getActivity().startActivityForResult(intent, 5001) ;  

			}

			if (position==3) { //圖表

				List<String> messages = new ArrayList<String>();				
				messages.add(getResources().getString(R.string.main_menu5_1)); 
				messages.add(getResources().getString(R.string.main_menu5_2)); 
				messages.add(getResources().getString(R.string.main_menu5_3));
				messages.add(getResources().getString(R.string.main_menu5_4));

				CharSequence[] messagesArray = messages.toArray(new String[messages.size()]);
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

				// Chart submenu: row 0 is a pie chart and rows 1 and 2 are bar charts over the
				// getPeriodRange dates; row 3 is a yearly pie chart. All of them use request 1004,
				// which has no branch in onActivityResult.
				dialog.setSingleChoiceItems(messagesArray, 0, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {   
							dialog.cancel();

							if (which == 0) {

								Intent intent = new Intent() ;      
								intent.setClass(getActivity(), PieChart.class) ;
								//帶一個參數過去
								Bundle bundle = new Bundle() ;
								PieChart.PieMode mode = PieChart.PieMode.Month;
								bundle.putSerializable("piemode", mode) ;
								bundle.putString("kind", "-1") ;
								bundle.putString("startDate", DateUtils.getPeriodRange(getActivity(),2)) ;
								bundle.putString("endDate", DateUtils.getPeriodRange(getActivity(),3)) ;
								bundle.putInt("add",0);
								intent.putExtras(bundle);
								getActivity().startActivityForResult(intent, 1004);
							}

							if (which == 1) {

								Intent intent = new Intent() ;      
								intent.setClass(getActivity(), BarChart.class) ;
								//帶一個參數過去
								Bundle bundle = new Bundle() ;
								bundle.putString("kind", "-1") ;
								bundle.putInt("mode", 1);
								bundle.putString("startDate", DateUtils.getPeriodRange(getActivity(),2)) ;
								bundle.putString("endDate", DateUtils.getPeriodRange(getActivity(),3)) ;
								bundle.putInt("add",0);
								intent.putExtras(bundle);
								getActivity().startActivityForResult(intent, 1004);
							}

							if (which == 2) {

								Intent intent = new Intent() ;      
								intent.setClass(getActivity(), BarChart.class) ;
								//帶一個參數過去
								Bundle bundle = new Bundle() ;
								bundle.putString("kind", "1") ;
								bundle.putInt("type", 1);
								bundle.putInt("mode", 1);
								bundle.putString("startDate", DateUtils.getPeriodRange(getActivity(),2)) ;
								bundle.putString("endDate", DateUtils.getPeriodRange(getActivity(),3)) ;
								bundle.putInt("add",0);
								intent.putExtras(bundle);
								getActivity().startActivityForResult(intent, 1004);
							}

							if (which == 3) {

								// The yearly pie chart requires the Ex edition; without it, the
								// buy dialog is shown instead.
								if (UpdateChecker.isExEdition(getActivity())) {
									Intent intent = new Intent() ;      
									intent.setClass(getActivity(), PieChart.class) ;
									//帶一個參數過去
									Bundle bundle = new Bundle() ;
									PieChart.PieMode mode = PieChart.PieMode.Year;
									bundle.putSerializable("piemode", mode) ;
									bundle.putString("kind", "-1") ;
									bundle.putString("startDate", DateUtils.getYearRange(2, 0)) ;
									//結束日期
									bundle.putString("endDate", DateUtils.getYearRange(3, 0)) ;
									bundle.putInt("add",0);
									intent.putExtras(bundle);
									getActivity().startActivityForResult(intent, 1004) ;        	
								} else {
									UpdateChecker.showBuyExDialog(getActivity(), 1);
								}
							}

						}
					}
				);

				dialog.setTitle(getResources().getString(R.string.main_menu5_title));
				dialog.setNegativeButton("Cancel", cancelClickListener);
				dialog.create().show();

			}

		}

	};

	/** 關閉對話框 */
	private DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {	
		// Cancel or Close button shared by most dialogs in this class.
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();	
		}
	};

	private DialogInterface.OnClickListener updateClickListener = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Opens the soft_url address and clears updateMessage and updateUrl in memory;
			// showUpdateDialogs has already blanked their saved keys.
			dialog.cancel();
			Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(getResources().getString(R.string.soft_url))); 
			getActivity().startActivity(intent);		
			AppUtils.updateMessage = "";
			AppUtils.updateUrl = "";
		}
	};

	private DialogInterface.OnClickListener exitClickListener2 = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Close button of the update error dialog: it closes the dialog and finishes the host
			// activity.
			dialog.cancel();
			getActivity().finish();
		}				
	};

	private DialogInterface.OnClickListener blogClickListener = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Opens a fixed page and clears updateDialog and updateUrl in memory, so
			// showUpdateDialogs skips that notice while the field stays empty.
			dialog.cancel();

			Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://blog.example")); 
			getActivity().startActivity(intent);		
			AppUtils.updateDialog = "";
			AppUtils.updateUrl = "";
		}

	};

	//警示提示版本資訊
	private DialogInterface.OnClickListener versionOkPress = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Positive button of the version dialog: it opens the app's own store page through a
			// market URI built from the package name.
			Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + getActivity().getPackageName().toString())); 
			startActivity(intent);  
		}	
	};

	//警示提示版本資訊
	private DialogInterface.OnClickListener versionCancelPress = new DialogInterface.OnClickListener(){
		// Negative button of the version dialog; nothing happens beyond the dismissal that
		// AlertDialog performs.
		@Override
		public void onClick(DialogInterface dialog, int which) {

		}	
	};


	// 舊版密碼各清除一次(英文版另清除一次)，其餘情況檢查密碼
	private void checkPasswordReset() {
		// Each one-time clearing step sets its flag before acting, so each runs on at most one
		// launch. When the first flag is 0, a set password is blanked in keyPWD and a toast asks
		// for a new one, with no lock screen. On a later launch with the second flag 0, English
		// users get the same blanking and every other language gets the normal check. Once both
		// flags are 1, every launch goes to checkPassword.
		if (Prefs.getInt(getActivity(), "Pref_clean_passwd", 0) == 0) {
			Prefs.putInt(getActivity(), "Pref_clean_passwd", 1);
			if (!AppUtils.password.equalsIgnoreCase("")) {
				Prefs.putString(getActivity(), "keyPWD", "");
				AppUtils.showToast(getActivity(), getString(R.string.soft_plz_pwd), false);
			}
		} else if (Prefs.getInt(getActivity(), "Pref_clean_passwd_en", 0) == 0) {
			Prefs.putInt(getActivity(), "Pref_clean_passwd_en", 1);
			if (!Prefs.isEmpty(AppUtils.language) && AppUtils.language.equalsIgnoreCase("en")) {
				if (!AppUtils.password.equalsIgnoreCase("")) {
					Prefs.putString(getActivity(), "keyPWD", "");
					AppUtils.showToast(getActivity(), getString(R.string.soft_plz_pwd), false);
				}
			} else {
				checkPassword();
			}
		} else {
			checkPassword();
		}
	}

	//檢查密碼	
	private void checkPassword() {
		// A non-empty AppUtils.password opens EmptyView under 9001, and onActivityResult finishes
		// the activity unless it returns RESULT_OK. An empty password skips the lock.
		if (!AppUtils.password.equalsIgnoreCase("")) { 

			Intent intent = new Intent() ;   
			intent.setClass(getActivity(), EmptyView.class) ;
			Bundle bundle = new Bundle() ;
			intent.putExtras(bundle);

			getActivity().startActivityForResult(intent, 9001) ;

		}
	}

	/**
	 * Acts only when no language is saved. The tapped row sets zh-TW or en, which is saved under
	 * keyLang. Either button then shows a restart message whose OK finishes the activity.
	 */
	private void showLanguageDialog() {
		if ( (AppUtils.language==null || AppUtils.language.equalsIgnoreCase("")) ) {
			//尚未設定語系時請使用者選擇
			List<String> messages = new ArrayList<String>();
			messages.add(getResources().getString(R.string.main_lang1)); 
			messages.add(getResources().getString(R.string.main_lang2)); 

			selectedItem = -1;
			CharSequence[] messagesArray = messages.toArray(new String[messages.size()]);
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

			dialog.setSingleChoiceItems(messagesArray, -1, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {                    	
						selectedItem = which;
					}
				}
			);

			dialog.setTitle(getResources().getString(R.string.main_lang));
			dialog.setPositiveButton("OK",   
				new DialogInterface.OnClickListener() { 		                    
					@Override
					public void onClick(DialogInterface dialog, int which) {			        	
						if(selectedItem==0)
							AppUtils.language = "zh-TW";

						if(selectedItem==1)
							AppUtils.language = "en";

						// If no row was tapped, AppUtils.language is still null or empty, and that
						// value is what gets saved.
						Prefs.putString(getActivity(), "keyLang", AppUtils.language);
						dialog.cancel(); 
						new AlertDialog.Builder(getActivity())
						.setTitle("Message")
						.setMessage(getResources().getString(R.string.main_restart))
						.setPositiveButton("OK",		    
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									getActivity().finish(); 
								}					
							}
						).show();
					}			            
				}
			);		  
			dialog.setNegativeButton("Cancel", 
				new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						new AlertDialog.Builder(getActivity())
						.setTitle("Message")
						.setMessage(getResources().getString(R.string.main_restart2))
						.setPositiveButton("OK",		    
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									getActivity().finish(); 
								}					
							}
						).show();	  
					}
				}
			);

			dialog.create().show();			
		}
	}

	/** 引導用戶至官網取得更新，提示更新對話框 */
	private void showUpdateDialogs() {		
		// Four independent checks, so several dialogs can stack on one onStart: an info notice, an
		// update message, an update error whose Close finishes the activity, and a toast. Each
		// clears its saved preference key before showing. In memory, updateToast is cleared here,
		// while updateDialog and updateMessage are cleared only by their positive buttons.
		if (AppUtils.updateDialog!=null && !AppUtils.updateDialog.equalsIgnoreCase("")) {

			Prefs.putString(getActivity(), "keyUpdateBox", "");
			Prefs.putString(getActivity(), "keyUpdateUrl", "");

			new AlertDialog.Builder(getActivity())
			.setTitle(getResources().getString(R.string.main_soft_infoexp))  
			.setMessage(AppUtils.updateDialog)
			.setPositiveButton(getResources().getString(R.string.soft_blog), blogClickListener)
			.setNegativeButton("Close", cancelClickListener)
			.show();
		}

		if (AppUtils.updateMessage!=null && !AppUtils.updateMessage.equalsIgnoreCase("")) {

			Prefs.putString(getActivity(), "keyUpdateMsg", "");
			Prefs.putString(getActivity(), "keyUpdateUrl", "");

			new AlertDialog.Builder(getActivity())
			.setTitle(getResources().getString(R.string.main_soft_vertit))  
			.setMessage(AppUtils.updateMessage)
			.setPositiveButton("OK", updateClickListener)
			.show();
		}

		if (AppUtils.updateError!=null && !AppUtils.updateError.equalsIgnoreCase("")) {	        			

			Prefs.putString(getActivity(), "keyUpdateErr", "");

			new AlertDialog.Builder(getActivity())
			.setTitle("Warning")  
			.setMessage(AppUtils.updateError)
			.setPositiveButton("Close", exitClickListener2)
			.show();    		
		}

		if (AppUtils.updateToast!=null && !AppUtils.updateToast.equalsIgnoreCase("")) {	        			

			Prefs.putString(getActivity(), "keyUpdateToast", "");

			AppUtils.showToast(getActivity(), AppUtils.updateToast, true);
			AppUtils.updateToast = ""; 	        			
		}

	}

	private void showAutoBackupDialog() {
		long diff = DateUtils.dayOffset(System.currentTimeMillis(), AppUtils.backupTime);
		// autoBackup is a day count stored as a string, and "0" turns the reminder off. For
		// example, "7" with a backup 8 days ago shows it, unless backupHintDismissed was set by Skip or
		// Settings. A non-numeric value makes parseInt throw.
		if ((Integer.parseInt(AppUtils.autoBackup)!=0) && (Math.abs(diff)>=Integer.parseInt(AppUtils.autoBackup)) && AppUtils.backupHintDismissed == 0L) {
			// The badge on the backup button stays visible after this dialog is dismissed; only
			// opening the backup tools hides it.
			notifyBackupView.setVisibility(View.VISIBLE);

			AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
			ad.setTitle(getResources().getString(R.string.main_backuphint)) ;  
			ad.setMessage(getResources().getString(R.string.main_autobackup).replace("{day}", AppUtils.autoBackup));  
			ad.setPositiveButton(getResources().getString(R.string.main_backupnow), backupNowClickListener);   
			ad.setNegativeButton(getResources().getString(R.string.main_backupskip), backupSkipClickListener);   			
			ad.setNeutralButton(getResources().getString(R.string.main_backupsetting), backupSettingClickListener);   
			ad.show();	
		}
	}

	private DialogInterface.OnClickListener backupNowClickListener = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {

			// The timestamp is saved before the login starts, so the reminder's day count restarts
			// even if the backup does not complete.
			AppUtils.backupTime = System.currentTimeMillis();
			Prefs.putLong(getActivity(), "keyBackupTime", AppUtils.backupTime);

			CwCloudLogin cl = new CwCloudLogin(getActivity());
			// After a restore, the host is cast to MainMenu to refresh its fragments; any other
			// host activity would throw ClassCastException here.
			cl.setListener(new RestoreCallback() {              	  
				@Override
				public void onRestored() {
					((MainMenu) getActivity()).refreshFragments();
				}
			});
			cl.checkLogin();
		}

	};

	private DialogInterface.OnClickListener backupSkipClickListener = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Any nonzero backupHintDismissed keeps the reminder from showing again.
			AppUtils.backupHintDismissed = 1;
		}
	};

	private DialogInterface.OnClickListener backupSettingClickListener = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Stops the reminder like Skip, then opens settings under 4001 so their result is
			// handled in onActivityResult, and shows a hint toast.
			AppUtils.backupHintDismissed = 1;
			Intent intent = new Intent() ;   
			intent.setClass(getActivity(), PrefView.class) ;
			//帶一個參數過去
			Bundle bundle = new Bundle() ;
			bundle.putString("kind", "4") ;
			intent.putExtras(bundle);
			getActivity().startActivityForResult(intent, 4001) ;
			String notifystr = getString(R.string.main_backupsettinghint);
			AppUtils.showToast(getActivity(), notifystr, false);
		}

	};

	/**
	 * Lists backup files in the backup folder on external storage. listFiles returns null when the
	 * folder is missing or unreadable, which leads to the not-found toast. An existing folder with
	 * no matching files still opens an empty dialog, and OK there gives the same toast because
	 * nothing can be selected.
	 */
	private void showRestoreDialog() {

		File backupFolder = new File(Environment.getExternalStorageDirectory()+ "/valneria/backup");				
		File [] files = backupFolder.listFiles();

		final List<String> messages = new ArrayList<String>();

		if (files!=null) {
			for (int i=0;i<files.length;i++) {
				String extName = Prefs.getExtension(files[i].getName());
				// The extension is compared with its leading dot and ignoring case, so .iDB, .idb
				// and .SDB all qualify; other files are left out.
				if (extName.equalsIgnoreCase(".iDB") || extName.equalsIgnoreCase(".sdb")) {            
					messages.add(files[i].getName());  //使用iDB或sdb的這2種檔名做還原
				}
			}

			// The array is built from messages, so a dialog index is also an index into messages
			// when OK looks up the file name.
			CharSequence[] messagesArray = messages.toArray(new String[messages.size()]);
			AlertDialog.Builder restoreDialog = new AlertDialog.Builder(getActivity());

			restoreDialog.setSingleChoiceItems(messagesArray, -1, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {                    	
						selectedIndex = which;
					}
				}
			);

			restoreDialog.setTitle(getResources().getString(R.string.main_restore));
			restoreDialog.setPositiveButton("OK", 				
				new DialogInterface.OnClickListener() { 		                    
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (selectedIndex>=0) {
							BackupManager bmg = new BackupManager(dbHelper);
							// Only the file name is passed; the BackupManager is built around the
							// dbHelper created in onCreateView.
							bmg.restoreDatabase(getActivity(), messages.get(selectedIndex));
						}else{
							String msg = getResources().getString(R.string.main_sdbnoexist);
							AppUtils.showToast(getActivity(), msg, true);										
						}
					}
				}); 
			restoreDialog.setNegativeButton("Cancel", cancelClickListener);
			restoreDialog.create().show();

		}else{
			String msg = getResources().getString(R.string.main_sdbnoexist);
			AppUtils.showToast(getActivity(), msg, true);
		}

	}

	/**
	 * Same cloud login and refresh flow as the reminder's backup button, but backupTime is not
	 * updated.
	 */
	private void runBackupTask() {
		CwCloudLogin cl = new CwCloudLogin(getActivity());
		cl.setListener(new RestoreCallback() {              	  
			@Override
			public void onRestored() {
				((MainMenu) getActivity()).refreshFragments();
			}
		});
		cl.checkLogin();
	}

	//訊息通知
	private void loadNotice() {
		// The listener stores the notice text for newsClickListener and shows the badge when an
		// update is reported, and hides the badge when none is.
		NewsTask dt = new NewsTask();
		dt.setListener(new NewsTask.NewsListener() {
			@Override
			public void onUpdate(boolean isUpdate, String noticeText) {
				if (isUpdate) {
					MainFragment.this.noticeText = noticeText;
					notifyView.setVisibility(View.VISIBLE);
				}else{
					notifyView.setVisibility(View.INVISIBLE);
				}    				
			}
		});	
		dt.execute();
	}

	private void applyTheme(View view) {
		ThemeHelper helper = new ThemeHelper(getActivity());
		// Theme indices 1 and 2 share the white grid background through the case fall-through;
		// every other index leaves the grid transparent.
		switch (helper.getThemeIndex()) {
			case 1:
				case 2:
					gridView.setBackgroundColor(Color.WHITE);
				break;

			default:
				gridView.setBackgroundColor(Color.TRANSPARENT);
				break;

		}  

		// The bottom bar background and all five button text colors come from the current theme,
		// so applyTheme can run again after a settings change without rebuilding the view.
		view.findViewById(R.id.bottom_bg).setBackgroundResource(helper.getResId(ThemeHelper.ThemeKey.BottomBtnBG));

		((Button) view.findViewById(R.id.mBtnBackup)).setTextColor(getResources().getColor(helper.getResId(ThemeHelper.ThemeKey.BtnTextColor)));
		((Button) view.findViewById(R.id.mBtnAcc)).setTextColor(getResources().getColor(helper.getResId(ThemeHelper.ThemeKey.BtnTextColor)));
		((Button) view.findViewById(R.id.mBtnSet)).setTextColor(getResources().getColor(helper.getResId(ThemeHelper.ThemeKey.BtnTextColor)));
		((Button) view.findViewById(R.id.mBtnExit)).setTextColor(getResources().getColor(helper.getResId(ThemeHelper.ThemeKey.BtnTextColor)));
		((Button) view.findViewById(R.id.mBtnNews2)).setTextColor(getResources().getColor(helper.getResId(ThemeHelper.ThemeKey.BtnTextColor)));
	}

	private void exportDb(String date){
		//備份iDB到SDCard
		BackupManager bmg = new BackupManager(dbHelper);
		// The file name is dbPrefix, an underscore, the date from backupClickListener, then .iDB,
		// one of the two extensions showRestoreDialog lists.
		bmg.backupDatabase(getActivity(), DbHelper.dbPrefix + "_" + date +".iDB");
	}

	/**
	 * Confirmation used by the exit button: OK finishes the host activity, while Cancel only
	 * closes the dialog.
	 */
	private long showMessage(Context context, String msg){
		new AlertDialog.Builder(context)
		.setTitle("Message")
		.setMessage(msg)
		.setPositiveButton("OK",		    
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().finish();
				}					
			})
		.setNegativeButton("Cancel",				    
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
		.show();				    	
		return 1L;
	}

	private void exportXml(String date){

		// XML export requires the Ex edition. The file is named dbPrefix plus _XML_ plus the date,
		// with .xml.
		if (UpdateChecker.isExEdition(getActivity())) {
			//匯出資料到SDCard
			BackupManager bmg = new BackupManager();
			bmg.showXmlExportDialog(getActivity(), DbHelper.dbPrefix + "_XML_" + date +".xml", null, null);			
		} else {
			UpdateChecker.showBuyExDialog(getActivity(), 1);
		}

	}

	private void exportCsv(String date){

		// CSV export uses the same Ex check and naming as exportXml, with _CSV_ and .csv. Neither
		// extension appears in showRestoreDialog.
		if (UpdateChecker.isExEdition(getActivity())) {
			//匯出資料到SDCard
			BackupManager bmg = new BackupManager();
			bmg.showCsvExportDialog(getActivity(), DbHelper.dbPrefix + "_CSV_" + date +".csv", null, null);			    		
		} else {
			UpdateChecker.showBuyExDialog(getActivity(), 1);
		}
	}

}
