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

    @BindView
    LinearLayout bgNewsview;

    @BindView
    ImageView fLogoBack;

    @BindView
    TextView oCaption;

    @BindView
    Button mBtnBackNews;

    @BindView
    RelativeLayout listHeader;

    @BindView
    ListView newslist;

    @BindView
    LinearLayout listFooterRec;

    static class ViewHolder {
        @BindView
        ListView newslist;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newsview);

        // bind views
        ButterKnife.a(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
