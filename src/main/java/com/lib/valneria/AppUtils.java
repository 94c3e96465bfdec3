/*
 * Static helpers plus a process-wide settings cache. loadPreferences copies the default
 * SharedPreferences into the public static fields and derives display values such as the in/out
 * signs and the currency name. setLanguage reloads those fields before it switches the locale, so
 * settings are refreshed on every language change. The remaining helpers stand alone: lenient
 * number parsing and formatting, list lookups, toasts, vibration and sound, a downsampled bitmap
 * decode, a message dialog and drawable lookups with fixed fallbacks.
 */
package com.lib.valneria;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.lib.cwmoneyex.R;

import valneria.lib.Prefs;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

public class AppUtils {

  /**
   * Null, empty text or anything Float.parseFloat rejects yields 0, so "3.5" gives 3.5 and "abc"
   * gives 0. Callers cannot tell a failed parse from a real zero.
   */
  public static float parseFloatOrZero(String cur) {
	   float iCur = 0;
	   if(cur == null || cur.equalsIgnoreCase(""))
	      return iCur;
	   try{
	       iCur = Float.parseFloat(cur);
	   }catch(Exception e){
	       
	   }
	   return iCur;
	}
  
  /**
   * Scans the whole list and returns the index of the last element equal to val, or 0 when there
   * is no match. For [4, 7, 4], val 4 gives 2 and val 9 gives 0, the same result as a match at
   * index 0.
   */
  public static int indexOfValue(List<Integer> lst, int val) {
	    int n = 0;
	    for(int i = 0; i < lst.size();i++){
	      n = lst.get(i)==val?i:n;
	    }
	    return n;
	  }
	
  /**
   * Pads only single-character text with a leading zero. 7 gives "07", while 12 and 123 are
   * unchanged, and -5 stays "-5" because it is already two characters long.
   */
  public static String padTwoDigits(int val){
	  String v = val+"";
	  if(v.length()==1)
		 v = "0"+v;
	  
	  return v;
  }
  
  /**
   * A null or empty format uses a pattern with no grouping and at most two decimals, so 1234.5
   * gives "1234.5" and 3.0 gives "3". If applyPattern rejects the format, the exception is
   * swallowed and "0" is returned.
   */
  public static String formatNumber(String format, float number){
	    String s = "0";
	    DecimalFormat nf = new DecimalFormat();
	    try{
	    	if(format!=null && !format.equals(""))
	    		nf.applyPattern(format);
	    	else 
	    		nf.applyPattern("########0.##;-########0.##");
	    	s = nf.format(number);
	    }catch(Exception e){
	    	
	    }
	    return s;
	  }
  
  /**
   * value and caption are parallel lists. The method returns the caption of the last entry whose
   * value equals cKind, or "" when nothing matches. caption must be at least as long as value, or
   * get throws an uncaught IndexOutOfBoundsException.
   */
  public static String lookupString(List<Integer> value, List<String>caption, int cKind){
	  String r = "";
	  for(int i = 0; i < value.size(); i++){
	  r = value.get(i)==cKind?caption.get(i):r;
	  }	
	  return r;
  }
  
   /**
    * Settings cache. loadPreferences overwrites most of these fields, so the initializers hold
    * only until the first load.
    */
   public static boolean autoCalc = false;
   public static boolean quickInput = false;
   public static boolean gpsEnabled = false;
   public static boolean vibrateEnabled = true;
   public static String password = "";
   public static String background = "0";
   public static boolean rateEnabled = false;
   public static boolean hideNews=false;
   public static int vibrateDuration = 30;
   public static boolean alert1 = false;
   public static boolean alert2 = false;
   public static boolean alert3 = false;
   public static boolean alert4 = false;
   public static String alertVersion = "0.96.1";
   
   public static boolean alert5 = false;
   public static boolean alert6 = false;
   public static boolean alert7 = false;
   public static boolean alert8 = false;
   
   public static long updateAlertTime = 0;
   public static long backupTime = 0;
   public static int autoBackupDb = 3;
   
   public static long backupHintDismissed = 0;
   
   public static String autoBackup = "3";
   
   public static int feeKind = 9;
   public static int feeSubKind = 34;
   
   public static String updateInterval = "3";
   
   public static boolean hideTransfers = true;
   
  public static String updateToast="";
  public static String updateMessage="";
  public static String updateUrl="";
  public static String updateDialog="";
  public static String updateError="";
  public static String language="";
  
  public static String notifyDate="";
  
  public static boolean backExit=false;
  public static String currencyName = "0";
 
  public static boolean sortEnabled = true;
 
  public static String outInSign = "1";
  public static String outSign = "-";
  public static String inSign = "+";
  
  public static long certError = 0;
  public static long certTime = 0;
  
  public static int monthStart = 0;
  public static int monthEnd = 0;
  
  public static String product = "";
  public static int productError = 0;
  
  public static String packageName = "";
  
  public static Boolean hideBalance = false;
  
  public static Boolean autoPopup = true;
  
  public static boolean killOnExit = false;
  
  public static int calendarDisplay = 0;
  
  public static boolean displayImage = false;
  public static boolean cloudBound = false;
  
  public static boolean notify = false;
  public static int alertHour = 24;
  
  private static Handler vibrateHandler = new Handler();
   /**
    * vibrateEnabled is read when the posted task runs, not when vibrate is called. The handler is
    * created when the class loads, so it posts to that thread's looper.
    */
   public static void vibrate(final Context context){
	   vibrateHandler.post(new Runnable() {

		@Override
	    public void run() {

			  if(vibrateEnabled){
				Vibrator vibrator=(Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(AppUtils.vibrateDuration);	  
			  }
		  
	    }
	   });  
	   
  }
  
  /**
   * A positive RingId plays that raw resource; otherwise the Ring Uri is used. MediaPlayer.create
   * returns null when it cannot prepare the source, and then nothing plays. Otherwise the
   * completion listener releases the player once playback ends.
   */
  public static void playSound(final Context context, int RingId, Uri Ring){
	   MediaPlayer mp;
	   if (RingId > 0)
	     mp = MediaPlayer.create(context, RingId);
	   else
		 mp =MediaPlayer.create(context, Ring);
	   
	   if (mp != null) {
		   
	     mp.start();
	     
	     mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	       @Override 
	       public void onCompletion(MediaPlayer mp) {
	         mp.release();
	       }
	     });
	   }
	 }
  
  /**
   * Like vibrateHandler, this is bound to the looper of the thread that loaded the class, so
   * postToast works from other threads. showToast must itself be called on a thread that has a
   * looper.
   */
  private static Handler toastHandler = new Handler();
  public static void postToast(final Context context, final String str){
	  toastHandler.post(new Runnable() {

			@Override
		    public void run() {
				Toast.makeText(context, str, Toast.LENGTH_LONG).show();
			}
	  });
  }
  public static void showToast(Context context, String str, boolean longlength){
	  if(longlength)
		  Toast.makeText(context, str, Toast.LENGTH_LONG).show();
	  else
		  Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
		
  }
  
  /**
   * parseFloat runs outside the try, so null or non-numeric input throws instead of returning "0".
   * Grouping size comes from the last separator in the positive pattern, which gives groups of
   * three, so 12345.5 gives "12,345.5" in a locale that uses commas.
   */
  public static String formatAmount(String amount){
	  float number = Float.parseFloat(amount);
	DecimalFormat nf = new DecimalFormat();
	String s = "0";
	try{
		nf.applyPattern("##,####,##0.##;-###,###,##0.##");
		  s = nf.format(number);
	}catch(Exception e){}
  	return s;
  }
  
  /**
   * Everything is read inside one try block. The first exception, such as non-numeric text in a
   * string-backed number preference, is printed and stops the load. That field and every later one
   * keep their previous values.
   */
  public static void loadPreferences(Context context){
	  try{
		  SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			autoCalc = pref.getBoolean("keyAutocalc", false);
			quickInput = pref.getBoolean("keyQuick", false);
			gpsEnabled = pref.getBoolean("keyGPS", false);
			background = pref.getString("keyBG", "0");
			password = pref.getString("keyPWD", "");
			alertVersion = pref.getString("keyAlertVer","");
			alert1 = pref.getBoolean("keyAlert1", false);
			alert2 = pref.getBoolean("keyAlert2", false);
			alert3 = pref.getBoolean("keyAlert3", false);
			alert4 = pref.getBoolean("keyAlert4", false);
			alert5 = pref.getBoolean("keyAlert5", false);
			alert6 = pref.getBoolean("keyAlert6", false);
			alert7 = pref.getBoolean("keyAlert7", false);
			alert8 = pref.getBoolean("keyAlert8", false);
			rateEnabled = pref.getBoolean("keyRate", false);
			hideTransfers = pref.getBoolean("keyTrans", true);
			killOnExit = pref.getBoolean("keyKill", false);
			sortEnabled = pref.getBoolean("keySort", true);
			outInSign = pref.getString("keyOutInSign", "1");
			  // Values 1 to 5 each select a sign pair. Any other number matches no case and keeps
			  // the current outSign and inSign.
			  switch(Integer.parseInt(outInSign)){
			     case 1:   outSign = "-";inSign="+";break;
			     case 2:   outSign = "↗"; inSign="↙";break;
			     case 3:   outSign = "Out"; inSign="In";break;
			     case 4:   outSign = "Expense"; inSign="Income";break;
			     case 5:   outSign = "支出"; inSign="收入";break;
			  }
			
			String [] listMoneyArray = context.getResources().getStringArray(R.array.listMoneyArray);	
			String sign = pref.getString("keySign", "0");
			// an unparsable stored sign is reset and falls back to the first currency
			int idx = 0;
			try{
				idx = Integer.parseInt(sign);
			}catch(Exception e){
				
				Prefs.putString(context, "keySign", "0");
			}finally{
				// This runs whether or not the parse failed. A parsed index outside listMoneyArray
				// throws here, and the outer catch then ends the load.
				currencyName = listMoneyArray[idx];
			}
			updateInterval = pref.getString("keyUpdateTime", "3");
			feeKind = pref.getInt("keyFeeKind", 9);
			feeSubKind = pref.getInt("keyFeeSKind", 34);
			updateAlertTime = pref.getLong("keyUpdateAlert", 0);
			updateToast = pref.getString("keyUpdateToast", "");			
			updateMessage = pref.getString("keyUpdateMsg", "");		
			updateDialog = pref.getString("keyUpdateBox", "");	
			updateError = pref.getString("keyUpdateErr", "");	
			updateUrl = pref.getString("keyUpdateUrl", "http://app.example");
			language = pref.getString("keyLang", "");
			backExit = pref.getBoolean("keyBackExit", false);
			certTime = pref.getLong("keyCertTime", 0);
			certError = pref.getLong("keyCertErr", 0);
			monthStart = Integer.parseInt(pref.getString("keyMonthStart", "0"));
			monthEnd = Integer.parseInt(pref.getString("keyMonthEnd", "0"));
		    hideBalance = pref.getBoolean("keyHideBalance", false);
		    
		    autoPopup = pref.getBoolean("keyAutoPop", true);
			
		    product = pref.getString("keyProd", "");
		    productError = pref.getInt("keyProdErr", 0);
		    displayImage = pref.getBoolean("keyDisplayImage", false);
		    vibrateDuration = Integer.parseInt(pref.getString("keyVibList", "30"));
		    
		    // Only a positive duration changes vibrateEnabled; zero or a negative value leaves it
		    // as it was.
		    if(vibrateDuration>0){
		    	vibrateEnabled = true;
		    }
		    
		    autoBackup = pref.getString("keyAutoBackup", "3");
		    
		    backupTime = pref.getLong("keyBackupTime", 0);
		    
		    notifyDate = pref.getString("keyNotifyDate", "");
		    
		    calendarDisplay = Integer.parseInt(pref.getString("keyCalendarDisplay", "0"));
		    
		    hideNews = pref.getBoolean("keyHideNews", false);
		    
		    autoBackupDb = Integer.parseInt(pref.getString("keyAutoBackupDB", "0"));
	
		    cloudBound = pref.getBoolean("keySuccessBindCWCloud", false);
		    
		    notify = pref.getBoolean("keyNotify", false);
		    
		    alertHour = Integer.parseInt(pref.getString("keyAlertHour", "24"));

	  }catch(Exception e){
		  e.printStackTrace();
	  }
  }
  
  /**
   * The tag becomes both the resources' configuration locale and the JVM default Locale.
   */
  public static  void setLanguage(Context context, String languageToLoad){
	  
	  loadPreferences(context);
	  Resources res = context.getResources();
	  DisplayMetrics dm = res.getDisplayMetrics();
	  Configuration conf = res.getConfiguration();
	  conf.locale = Locale.forLanguageTag(languageToLoad);
	  Locale.setDefault(conf.locale);
	  res.updateConfiguration(conf, dm);
  }
  
  /**
   * The first pass, with inJustDecodeBounds set, only fills outWidth and outHeight. The second
   * pass decodes pixels using the chosen inSampleSize and returns null if the file cannot be
   * decoded.
   */
  public static Bitmap decodeSampledBitmap(String filePath ){
	  
	  Bitmap bitmap = null;
	  final BitmapFactory.Options options = new BitmapFactory.Options();
	  options.inJustDecodeBounds = true;
	  BitmapFactory.decodeFile(filePath,options);
	  // Calculate inSampleSize
	  
	  int origHeight = options.outHeight;
	  int origWidth = options.outWidth;
	  
	  int orig = 1; 
	  int z = 1;
	  
	  // Halves both sides while half of the larger side is still at least 100, adding 1 to z for
	  // each halving. For 1600x1200 the sides go to 800x600, 400x300, 200x150 and 100x75, then 50
	  // < 100 stops the loop with z at 5. An unreadable file reports sizes of -1, so the loop
	  // stops at once with z at 1.
	  do{	
		  if(origWidth > origHeight)
			 orig = origWidth;
		  else
			 orig = origHeight;
		  
		  if(orig/2>=100){
			  origWidth /= 2;
			  origHeight /= 2;
			  z++; 
		  }
		  else 
			  break;
		  
	  }while(true);
	      
	  options.inSampleSize = z;
	  
	  // Decode bitmap with inSampleSize set
	  options.inJustDecodeBounds = false;
	  bitmap = BitmapFactory.decodeFile(filePath,options);
	  
	  return bitmap;
  }
  
  public static void showMessageDialog(Context context, String message) {
      
       AlertDialog dialog = new AlertDialog.Builder(context).setTitle("Message").setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }

		}).show();	
  }

	/**
	 * Resolves tag as a drawable name in the app package. getIdentifier returns 0 for an unknown
	 * name, which falls back to i99. If the call throws, iLogo is still 0, so the catch falls back
	 * the same way.
	 */
	public static int findIncomeDrawableId(Context context, String tag){
		int iLogo = 0;
		try{
			iLogo = context.getResources().getIdentifier(tag, "drawable", context.getPackageName());
			if(iLogo<=0)
				iLogo = R.drawable.i99;
			
		}catch(Exception e){
			if(iLogo<=0)
				iLogo = R.drawable.i99;
		}
		return iLogo;
	}
	
	/**
	 * Same lookup as findIncomeDrawableId, but the fallback here is k99.
	 */
	public static int findExpenseDrawableId(Context context, String tag){
		int iLogo = 0;
		try{
			iLogo = context.getResources().getIdentifier(tag, "drawable", context.getPackageName());
			if(iLogo<=0)
				iLogo = R.drawable.k99;
			
		}catch(Exception e){
			if(iLogo<=0)
				iLogo = R.drawable.k99;
		}
		return iLogo;
	}
	
	private int position=-1;
	

}
