/*
 * Full-screen tutorial activity that pages through ten image slides, with a circle indicator
 * tracking the current page. When launched with a nonzero "firstuse_mode" extra it reveals a close
 * image that finishes the activity. The inner adapter builds each page through
 * FirstUseFragment.newInstance from its index, label and drawable.
 */
package valneria.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.lib.cwmoneyex.R;
import com.viewpagerindicator.CirclePageIndicator;

public class FirstUsePager extends FragmentActivity {
	TeachPagerAdapter pagerAdapter;
	ViewPager pager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.first_use);
		// A missing extra reads as 0, which leaves the close image in its layout-defined state
		// with no click handler.
		if(this.getIntent().getIntExtra("firstuse_mode", 0)!=0) {
			((ImageView)this.findViewById(R.id.image_close)).setVisibility(View.VISIBLE);
			((ImageView)this.findViewById(R.id.image_close)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					FirstUsePager.this.finish();

				}
	        });
		}
		this.pagerAdapter = new TeachPagerAdapter(this.getSupportFragmentManager());
		this.pager = (ViewPager) this.findViewById(R.id.pager);
		this.pager.setAdapter(pagerAdapter);
		
		
		CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.indicator);
		// The indicator is bound after the adapter is set, so it can read the page count from the
		// pager.
		indicator.setViewPager(pager);
		
	}
	
	class TeachPagerAdapter extends FragmentPagerAdapter {
		private int pageCount;
		final int[] drawables = {
				R.drawable.teach_1, R.drawable.teach_2, R.drawable.teach_3, R.drawable.teach_4,
				R.drawable.teach_5, R.drawable.teach_6, R.drawable.teach_7, R.drawable.teach_8,
				R.drawable.teach_9, R.drawable.teach_11
		};
		final String[] pageLabels = {
				"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"
		};
		public TeachPagerAdapter(FragmentManager fm) {
			super(fm);
			// The count comes from the labels: 10 pages, matching the 10 drawables.
			this.pageCount = pageLabels.length;
		}

		@Override
		public Fragment getItem(int position) {
			// The modulo keeps the index inside each array even if their lengths differ. With both
			// at 10, position 9 maps to label "10" and teach_11.
			return FirstUseFragment.newInstance(position, pageLabels[position%pageLabels.length],drawables[position%drawables.length]);	
		}

		@Override
		public int getCount() {
			return this.pageCount;
		}
	}
}
