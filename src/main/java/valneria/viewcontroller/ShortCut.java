/*
 * Serves two roles, chosen by the launch action. For a create-shortcut request it returns a
 * shortcut that reopens this class with quick-entry extras. Otherwise it forwards its own launch
 * intent to OutView and closes.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.lib.valneria.AppUtils;
import com.lib.cwmoneyex.R;

public class ShortCut extends Activity {
	/**
	 * The inner intent targets this class by component, carries "keyQuick" set to 1, and uses
	 * flags that start a new task and clear activities above it. The outer intent returns it with
	 * a name and an icon.
	 */
	void createShortcutResult() 
	{
		Intent shortcutIntent = new Intent();
		shortcutIntent.setClass(this, getClass()); 
		String quickClassName = getClass().getName();
		ComponentName quick = new ComponentName(getPackageName(), quickClassName);
		Intent compIntent = new Intent(Intent.ACTION_MAIN);
		//for clearing other activities
		compIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		compIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		shortcutIntent.addCategory(Intent.ACTION_PICK_ACTIVITY);
		compIntent.putExtra("com.sst.valneria.short","Quick");
		compIntent.putExtra("keyQuick", 1);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,compIntent.setComponent(quick));
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,getResources().getString(R.string.widget_QuickName));
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(this,R.drawable.bquick));
		this.setResult(Activity.RESULT_OK, shortcutIntent);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applies the app's language before any resource string is read, such as the shortcut
		// name.
		AppUtils.setLanguage(this, AppUtils.language);
		Intent intent =getIntent();
		String action = intent.getAction();
		if(Intent.ACTION_CREATE_SHORTCUT.equals(action)){
			createShortcutResult();
			finish();
		}else{
			//go outview
			intent.setClass(this, OutView.class);
			// Reuses the incoming intent, with its action and extras, but points it at OutView;
			// finishing right after leaves OutView on screen.
			startActivityForResult(intent, 1001);
			finish();
		}
	}
}
