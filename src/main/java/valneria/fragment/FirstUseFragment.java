/*
 * Shows one page of an image-only first-run walkthrough. newInstance sets the page index, title
 * and image resource. onCreateView decodes that resource at full size into an ImageView filling a
 * LinearLayout, logs a screen hit, and stores the current time as "keyBackupTime" in the default
 * preferences and in AppUtils.backupTime. Only the page with index 9 reacts to a tap, by finishing
 * the host activity. imageRes and pageIndex survive recreation through the saved-state bundle.
 */
package valneria.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.lib.valneria.AppUtils;

import valneria.common.AnalyticsTracker;

import java.io.IOException;
import java.io.InputStream;

public class FirstUseFragment extends Fragment {
    private int imageRes;
    private int pageIndex;

    private String title = "???";

    public static FirstUseFragment newInstance(int pageIndex, String title, int image) {
	FirstUseFragment fragment = new FirstUseFragment();
	fragment.title = title;
	fragment.imageRes = image;
	fragment.pageIndex = pageIndex;
	return fragment;
    }

    /**
     * A sample size of 1 decodes at full resolution, and the purgeable options let older Android
     * versions reclaim the pixel memory. The stream is closed after decoding; a failed close is
     * printed and the bitmap is still returned.
     */
    public Bitmap decodeBitmap(Context context, int resId, int inSampleSize) {
	BitmapFactory.Options options = new BitmapFactory.Options();
	options.inSampleSize = inSampleSize;
	options.inPurgeable = true;
	options.inInputShareable = true;
	InputStream is = context.getResources().openRawResource(resId);
	Bitmap b = BitmapFactory.decodeStream(is, null, options);
	try {
	    is.close();
	} catch (IOException e) {
	    e.printStackTrace();
	}
	return b;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// The system recreates fragments through the no-argument constructor, so without this the
	// values set by newInstance would be lost.
	if (savedInstanceState != null) {
	    imageRes = savedInstanceState.getInt("imageRes");
	    pageIndex = savedInstanceState.getInt("pageIndex");
	}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {

	ImageView imageView = new ImageView(getActivity());
	imageView.setImageBitmap(decodeBitmap(getActivity(), imageRes, 1));
	LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	imageView.setLayoutParams(lp);

	LinearLayout linear = new LinearLayout(getActivity());

	LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

	linear.setLayoutParams(params);
	linear.addView(imageView);

	// Analytics
	AnalyticsTracker.trackScreen(getActivity(), "/FirstUse");

	// first use
	AppUtils.backupTime = System.currentTimeMillis();
	// Every page creation overwrites the stored time; commit writes it synchronously.
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
	SharedPreferences.Editor spe = sp.edit();
	spe.putLong("keyBackupTime", AppUtils.backupTime);
	spe.commit();

	linear.setOnClickListener(new View.OnClickListener() {

	    public void onClick(View v) {
		if (pageIndex == 9) {
		    getActivity().finish();
		}
	    }
	});
	return linear;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
	super.onSaveInstanceState(savedInstanceState);
	savedInstanceState.putInt("imageRes", imageRes);
	savedInstanceState.putInt("pageIndex", pageIndex);
    }

}
