/*
 * An activity that shows the news layout and gets its views through annotation binding.
 * ButterKnife.bind fills each @BindView field from the view with that id. ViewHolder declares one
 * such field for the list.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lib.cwmoneyex.R;

public class NewsViews extends Activity {

    @BindView(R.id.bg_newsview)
    LinearLayout bgNewsview;

    @BindView(R.id.fLogoBack)
    ImageView fLogoBack;

    @BindView(R.id.oCaption)
    TextView oCaption;

    @BindView(R.id.mBtnBack_news)
    Button mBtnBackNews;

    @BindView(R.id.listHeader)
    RelativeLayout listHeader;

    @BindView(R.id.newslist)
    ListView newslist;

    @BindView(R.id.listFooter_rec)
    LinearLayout listFooterRec;

    static class ViewHolder {
        @BindView(R.id.newslist)
        ListView newslist;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before binding, because bind looks up the ids in the inflated
        // content view.
        setContentView(R.layout.newsview);

        // bind views
        ButterKnife.bind(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
