/*
 * Configures a home-screen widget: it lists acc_table accounts in a spinner, then on save stores
 * the chosen account id, text colour and show-time flag in the default shared preferences under
 * keys suffixed with the widget id. It then updates that widget and returns RESULT_OK with the id.
 * The result is set to cancelled first, so leaving before saving cancels the widget. Without a
 * valid widget id in the launching intent, the activity finishes at once.
 */
package com.lib.valneria;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.lib.cwmoneyex.R;

import valneria.backup.DbHelper;
import valneria.lib.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

public class WidgetView extends Activity implements View.OnClickListener
{
   private static String logTag = "ConfigureActivity";
   /**
    * Stays INVALID_APPWIDGET_ID unless the launching intent's extras carry a widget id.
    */
   private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

   public DbHelper dbHelper;
   public Cursor accountCursor;
   
   /**
    * Parallel to accountNames by position, so a spinner position maps straight to an account id.
    */
   private List<Integer> accountIds = new ArrayList<Integer>();
   private List<String> accountNames = new ArrayList<String>(), accountAmounts = new ArrayList<String>();
   private ArrayAdapter<String> accountAdapter;

   private Spinner accountSpinner;
   private RadioGroup colorGroup;
   private CheckBox showTimeCheckBox;
   private Button saveButton;
   private Integer selectedAccountId;
   private SharedPreferences prefs;
   private String cityName;
   private int updateTime;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      Log.d(logTag, "valneria configure started");
      // Set before anything else so that any finish before save reports RESULT_CANCELED to the
      // widget host.
      setResult(RESULT_CANCELED);

      setContentView(R.layout.widgetmake);

      accountSpinner = (Spinner) findViewById(R.id.widgetset_acc);

      dbHelper = new DbHelper(this);

      accountCursor = dbHelper.getDatabase().rawQuery("select * from acc_table order by accsort desc", null);

      if (accountCursor.moveToFirst()) {
          do {
              accountIds.add(accountCursor.getInt(0));
              accountNames.add(accountCursor.getString(1));
              // Column 4 is formatted with the grouping pattern shown, with separate positive and
              // negative subpatterns.
              accountAmounts.add(AppUtils.formatNumber("###,###,##0.##;-###,###,##0.##", accountCursor.getFloat(4)));
          } while (accountCursor.moveToNext());
      }
      // The cursor and helper are closed as soon as the lists are filled; nothing later in this
      // class reads the database.
      accountCursor.close();
      dbHelper.close();
      ThemeHelper th = new ThemeHelper(this);
      // Theme indices 0 to 2 use the plain spinner item layout; every other index uses the _white
      // variant.
      switch (th.getThemeIndex()) {
      case 0:
      case 1:
      case 2:
          accountAdapter = new ArrayAdapter<String>(this, R.layout.sst_simple_spinner_item, accountNames);
          break;
      default:
          accountAdapter = new ArrayAdapter<String>(this, R.layout.sst_simple_spinner_item_white, accountNames);
          break;
      }
      accountAdapter.setDropDownViewResource(R.layout.sst_simple_dropdown_item);
      accountSpinner.setAdapter(accountAdapter);

      colorGroup = (RadioGroup) findViewById(R.id.radiogroup);
      showTimeCheckBox = (CheckBox) findViewById(R.id.chkDisplayTime);
      saveButton = (Button) findViewById(R.id.widgetset_save);
      saveButton.setOnClickListener(this);

      Bundle extras = getIntent().getExtras();
      if (extras != null)
      {
         widgetId = extras.getInt(
               AppWidgetManager.EXTRA_APPWIDGET_ID,
               AppWidgetManager.INVALID_APPWIDGET_ID);
      }
      
      if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
      {
         // Finishing here skips applyTheme.
         finish();
      }
      else {
          applyTheme();
      }
   }

   /**
    * Sets the background and the text colour of the two labels and the checkbox from the current
    * theme.
    */
   private void applyTheme() {

       ThemeHelper th = new ThemeHelper(WidgetView.this);
       ((LinearLayout)findViewById(R.id.bg)).setBackgroundResource(th.getResId(ThemeHelper.ThemeKey.BG));
       ((TextView)findViewById(R.id.textView1)).setTextColor(getResources().getColor(th.getResId(ThemeHelper.ThemeKey.TextColor)));
       ((TextView)findViewById(R.id.textView2)).setTextColor(getResources().getColor(th.getResId(ThemeHelper.ThemeKey.TextColor)));
       ((CheckBox)findViewById(R.id.chkDisplayTime)).setTextColor(getResources().getColor(th.getResId(ThemeHelper.ThemeKey.TextColor)));
   }

   @Override
   public void onClick(View v)
   {
      switch (v.getId())
      {
      case R.id.widgetset_save:

         prefs = PreferenceManager.getDefaultSharedPreferences(this);
         SharedPreferences.Editor editor = prefs.edit();
         // With no accounts the spinner has no selection (-1), and the widget gets no account.
         selectedAccountId = accountSpinner.getSelectedItemPosition() < 0 ? -1 : accountIds.get(accountSpinner.getSelectedItemPosition());
         // Keys carry the widget id, so several widgets keep separate settings; widget 17 uses
         // "ValneRia_Account_17".
         editor.putInt("ValneRia_Account_" + widgetId, selectedAccountId);

         int selectedColor;
         // Any unmatched id, including -1 when no button is checked, falls back to white.
         switch (colorGroup.getCheckedRadioButtonId())
         {
            case R.id.radioWhite:
               selectedColor = Color.WHITE;
               break;
            case R.id.radioRed:
               selectedColor = Color.rgb(255, 96, 96);
               break;
            case R.id.radioGreen:
               selectedColor = Color.rgb(96, 255, 96);
               break;
            case R.id.radioBlue:
               selectedColor = Color.rgb(96, 96, 255);
               break;
            case R.id.radioBlack:
               selectedColor = Color.BLACK;
               break;
            default:
               selectedColor = Color.WHITE;
               break;
         }

         editor.putInt("ValneRia_Color_" + widgetId, selectedColor);
         editor.putBoolean("ValneRia_Time_" + widgetId, showTimeCheckBox.isChecked());
         // commit writes synchronously, so the settings are stored before updateWidget runs.
         editor.commit();

         widget2.updateWidget(this, AppWidgetManager.getInstance(this), widgetId);

         Intent resultValue = new Intent();
         // The widget host expects its widget id back in the RESULT_OK intent.
         resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
         setResult(RESULT_OK, resultValue);

         finish();

         break;
      default:
         break;
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      outState.putString("city", cityName);
      outState.putInt("updatetime", updateTime);
   }
}
