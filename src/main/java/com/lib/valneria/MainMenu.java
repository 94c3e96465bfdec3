/*
 * Runs the app's main screen: a two-page ViewPager holding MainFragment at position 0 and
 * CalendarFragment at position 1, with a button that switches between them. onCreate counts
 * launches in the default shared preferences, opens the first-use pager once, and starts an
 * e-invoice sync for each acc_table account that has credentials. Activity results are forwarded
 * to both pages by position, and a successful barcode-link dialog refreshes both. onStart and
 * onDestroy handle app-wide work: verification, auto backup, forwarding a "URL" extra to NewsView,
 * the widget update service and the reminder alarm. The static fields are shared with other
 * classes.
 */
package com.lib.valneria;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.lib.cwmoneyex.R;

import valneria.backup.DbHelper;
import valneria.cloudsync.CwCloudLogin;
import valneria.einv.EinvBarcodeDialog;
import valneria.einv.EinvoiceSync;
import valneria.common.update.HamiVerifier;
import valneria.fragment.CalendarFragment;
import valneria.fragment.FirstUsePager;
import valneria.fragment.MainFragment;
import valneria.lib.Prefs;
import valneria.lib.ThemeHelper;
import valneria.service.RemindService;
import valneria.viewcontroller.NewsView;

import java.util.ArrayList;
import java.util.List;

public class MainMenu extends FragmentActivity {

    private PageAdapter pagerAdapter;
    private ViewPager viewPager;
    private ImageView calendarButton;
    /**
     * -1 means no pager id came from saved state; onCreate reads it from the "viewpagerid" key
     * when state is restored.
     */
    private int viewPagerId = -1;

    private ImageView newsButton;
    /**
     * While false, the pager's touch listener consumes every touch, so swipes cannot change the
     * page.
     */
    private boolean pagingEnabled = true;

    /**
     * Mirrors the pager's selected page (0 or 1); the page-change listener sets it and the
     * calendar button reads it to pick the other page.
     */
    private int currentPage  = 0;

    /**
     * onStart finishes the activity whenever this is false; onCreate sets it back to true on each
     * creation.
     */
    public static boolean appReady = true;

    /**
     * Only einvAccount gets the initializer, so prodTimes stays null until onCreate loads the
     * launch count from "keyProdTimes".
     */
    public static Integer prodTimes, einvAccount = 0;
    public static String einvCode = "EINV_APP_ID_PLACEHOLDER";
    /**
     * syncEinvoiceAccounts declares locals with these same names, so the rows it reads go into its
     * locals and do not fill these static lists.
     */
    public static List<Integer> accountIds = new ArrayList<Integer>();
    public static List<String> accountLabels = new ArrayList<String>();
    public static List<String> accountCodes = new ArrayList<String>();
    public static List<String> accountMemos = new ArrayList<String>();
    public static List<String> accountUnits = new ArrayList<String>();
    public Cursor accountCursor;
    public static Boolean loaded = false;
    public DbHelper dbHelper;

    SharedPreferences prefs;

    /**
     * Holds a fixed list of the two pages, built once in the constructor. Position 0 is always
     * MainFragment and position 1 is always CalendarFragment. After a recreation the list holds the
     * fragments the fragment manager restored, which the pager shows.
     */
    public class PageAdapter extends FragmentPagerAdapter {

        /**
         * The caller must assign viewPager before constructing this adapter, because its id forms
         * the "android:switcher:<id>:<position>" tags used to find restored pages.
         */
        public PageAdapter(FragmentManager fm) {
            super(fm);
            this.manager = fm;

            if (fragments != null) {
                fragments.clear();
            }

            // After a recreation the fragment manager already holds the pages it restored under
            // the pager's tags; those are kept, so results and refreshes reach the pages shown.
            Fragment main = fm.findFragmentByTag("android:switcher:" + viewPager.getId() + ":0");
            Fragment calendar = fm.findFragmentByTag("android:switcher:" + viewPager.getId() + ":1");
            fragments = new ArrayList<Fragment>();
            fragments.add(main != null ? main : new MainFragment());
            fragments.add(calendar != null ? calendar : new CalendarFragment());
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance rather than creating one, so the casts by position in
            // refreshFragments and onActivityResult get the same fragments the pager shows.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        private FragmentManager manager;
        private ArrayList<Fragment>  fragments;
    }
    /**
     * Opens the e-invoice link dialog; both pages are refreshed only when its callback reports
     * success.
     */
    private void showEinvoiceBarcode() {
        new EinvBarcodeDialog(MainMenu.this).showLinkDialog(new EinvoiceSync.SyncCallback() {
            @Override
            public void onDone(boolean success) {
                if (success) {
                    refreshFragments();
                }
            }
        });
    }

    /**
     * Reads every acc_table row, ordered by accsort descending, into parallel lists by column
     * index: 0 id, 1 label, 2 amount, 3 kind, 4 unit, 5 subkind, 6 code, 7 memo and, when present,
     * 8 mobile code and 9 verify value. onCreate catches anything this throws.
     */
    private void syncEinvoiceAccounts() {
        List<Integer> accountIds = new ArrayList<Integer>();
        List<String> accountLabels = new ArrayList<String>();
        List<String> accountUnits = new ArrayList<String>();
        List<String> accountMemos = new ArrayList<String>();
        List<String> accountCodes = new ArrayList<String>();
        List<String> amounts = new ArrayList<String>();
        List<String> kinds = new ArrayList<String>();
        List<String> subkinds = new ArrayList<String>();
        List<String> mobileCodes = new ArrayList<String>();
        List<String> verifies = new ArrayList<String>();
        accountCursor = dbHelper.getDatabase().rawQuery("select * from acc_table order by accsort desc", null);
        Float total = 0f;
        if (accountCursor.moveToFirst()) {
            do {
                accountIds.add(accountCursor.getInt(0));
                accountLabels.add(accountCursor.getString(1));
                accountCodes.add(accountCursor.getString(6));
                accountUnits.add(accountCursor.getString(4));
                accountMemos.add(accountCursor.getString(7));
                amounts.add(accountCursor.getString(2));
                kinds.add(accountCursor.getString(3));
                subkinds.add(accountCursor.getString(5));
                // Rows read without the extra e-invoice columns get empty codes, so the loop below
                // skips them.
                if (accountCursor.getColumnCount() >= 10) {
                    mobileCodes.add(accountCursor.getString(8));
                    verifies.add(accountCursor.getString(9));
                } else {
                    mobileCodes.add("");
                    verifies.add("");
                }
                Float amount = AppUtils.parseFloatOrZero(accountCursor.getString(2));
                // A zero or unparseable amount counts as 1. For example, amount "0" with column 4
                // "3.5" adds 1 × 3.5 = 3.5 to total.
                if (amount == 0) {
                    amount = 1f;
                }
                total += amount * AppUtils.parseFloatOrZero(accountCursor.getString(4));
            } while (accountCursor.moveToNext());
        }

        // A sync starts only for accounts that have both a mobile code and a verify value. Each
        // account gets its own dialog instance.
        for (int i = 0; i < mobileCodes.size(); ++i) {
            if (Prefs.isEmpty(mobileCodes.get(i)) || Prefs.isEmpty(verifies.get(i))) {
                continue;
            }
            String mobileCode = mobileCodes.get(i);
            String verify = verifies.get(i);
            int id = accountIds.get(i);

            new EinvBarcodeDialog(this).syncWithCredentials(mobileCode, verify, id, true);
        }
    }

    private void applyTheme() {
        ThemeHelper th = new ThemeHelper(MainMenu.this);
        findViewById(R.id.bg_main).setBackgroundResource(th.getResId(ThemeHelper.ThemeKey.BG));
        findViewById(R.id.listHeader).setBackgroundColor(Color.WHITE);
    }
    /**
     * Relies on the adapter's fixed order: position 0 is cast to MainFragment and position 1 to
     * CalendarFragment.
     */
    public void refreshFragments() {
        MainFragment f = (MainFragment)pagerAdapter.getItem(0);
        f.refresh();
        CalendarFragment cf = (CalendarFragment)pagerAdapter.getItem(1);
        cf.refresh();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 9999: returning from the first-use pager
        if(requestCode == 9999){
            // The flag is set whatever the result code, so the first-use pager that onCreate
            // starts while the flag is 0 opens only once.
            Prefs.putInt(MainMenu.this,"Pref_FirstUse", 1);
        }
        // Successful results, and the password gate's answer either way, reach the fragments.
        // Both fragments receive every such result.
        if (resultCode== RESULT_OK || requestCode == 9001) {
            MainFragment mainFragment = (MainFragment)pagerAdapter.getItem(0);
            mainFragment.onActivityResult(requestCode, resultCode, intent);
            CalendarFragment cf = (CalendarFragment)pagerAdapter.getItem(1);
            cf.onResultReturned(requestCode, resultCode, intent);
        }
        // Re-applied after every returned activity, so the background follows the current theme
        // setting.
        applyTheme();
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_menu);

        AppUtils.backupHintDismissed = 0;
        appReady = true;

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        calendarButton = (ImageView)findViewById(R.id.btn_calendar);
        calendarButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switches to the page not currently shown: from 0 to 1, and from 1 back to 0.
                if (currentPage == 0) {
                    viewPager.setCurrentItem(1);
                } else {
                    viewPager.setCurrentItem(0);
                }
                AppUtils.showToast(MainMenu.this, getString(R.string.msg_change_index), false);

            }
         });

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        einvAccount = prefs.getInt("keyEinvAccount", 0);
        // Counts launches: the stored count is read, incremented and written back with a
        // synchronous commit. For example, 4 becomes 5.
        prodTimes = prefs.getInt("keyProdTimes", 0);
        prodTimes++;
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("keyProdTimes", prodTimes);
        ed.commit();

        newsButton = (ImageView)findViewById(R.id.btn_news);
        newsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AppUtils.vibrateEnabled) {
                    Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(AppUtils.vibrateDuration);
                }

                showEinvoiceBarcode();
            }
         });
        
        if (savedInstanceState != null) {
            viewPagerId = savedInstanceState.getInt("viewpagerid", -1);
        }
        if (viewPagerId != -1) {
            // When saved state holds an id, the pager takes a fixed id from the string's hash.
            // String.hashCode gives the same value in every run, so the pager id stays the same
            // across recreations.
            viewPager.setId("VP".hashCode());
        }
        else {
            viewPagerId = viewPager.getId();
        }

        // swallow touches while paging is disabled
        viewPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !pagingEnabled;
            }

        });

        viewPager.setCurrentItem(0);
        // Built only after the pager id is settled, because the adapter's constructor looks up
        // restored pages by tags that contain that id.
        pagerAdapter = new PageAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                case 0:
                    currentPage = position;
                    break;
                case 1:
                    currentPage = position;
                    break;
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

        });
        // Preferences are loaded before AppUtils.language is read on the setLanguage line below.
        AppUtils.loadPreferences(this);
            if (Prefs.getInt(this, "Pref_FirstUse", 0) == 0) {
                Intent intent = new Intent();
                intent.setClass(this, FirstUsePager.class);
                startActivityForResult(intent, 9999);
            }
        AppUtils.setLanguage(this, AppUtils.language);

        // The helper must exist before syncEinvoiceAccounts, which queries through it.
        dbHelper = new DbHelper(this);

        try {
            syncEinvoiceAccounts();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        // On destroy, the widget update service is always started. The reminder alarm is set when
        // "keyNotify" is true and cancelled otherwise; a missing key counts as false.
        startService(new Intent(this, widget2.UpdateService.class));

        if (Prefs.getBoolean(this, "keyNotify", false)){
            startService(new Intent(this, RemindService.class));
            RemindService nAlarm = new RemindService();
            nAlarm.setAlarm(this);
        }else{
            RemindService nAlarm = new RemindService();
            nAlarm.cancelAlarm(this);

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;

        // getRepeatCount is never negative, so with backExit any back press finishes. Otherwise a
        // held back key with repeat count 2 or more finishes. A first press shows the exit hint,
        // returns to page 0 and returns false, so the key is not consumed. Repeat count 1 does
        // nothing and returns true.
        if (AppUtils.backExit &&
            keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() >= 0) {
            finish();
        }
        else
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() >= 2) {
            finish();
        }
        else
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            AppUtils.showToast(this, getString(R.string.main_exit), false);
            viewPager.setCurrentItem(0);
            ret = false;
        }
        else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();
        applyTheme();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (appReady == false) {
            finish();            
        }
        else {
            HamiVerifier verifier = new HamiVerifier();
            verifier.verify(this);
            CwCloudLogin cloudLogin = new CwCloudLogin(this);
            cloudLogin.autoBackup();

            Intent i = getIntent();
            // The launching intent is re-targeted to NewsView and then cleared, so a later onStart
            // sees a null intent and does not open the news view again.
            if ((i != null) && (i.getStringExtra("URL") != null)) {
                i.setClass(this, NewsView.class);
                startActivity(i);
                setIntent(null);
            }
        }
    }
}
