package valneria.viewcontroller;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.a.b;

import com.lib.cwmoneyex.R;

public class NewsViews$$ViewBinder<T extends NewsViews> implements b<T> {
    @Override
    public Unbinder a(butterknife.a.a finder, final T target, Object source) {
        ViewUnbinder<T> unbinder = createUnbinder(target);

        View view;
        view = finder.a(source, R.id.fLogoBack, "field 'fLogoBack'");
        target.fLogoBack = finder.a(view, R.id.fLogoBack, "field 'fLogoBack'");
        view = finder.a(source, R.id.oCaption, "field 'oCaption'");
        target.oCaption = finder.a(view, R.id.oCaption, "field 'oCaption'");
        view = finder.a(source, R.id.mBtnBack_news, "field 'mBtnBackNews'");
        target.mBtnBackNews = finder.a(view, R.id.mBtnBack_news, "field 'mBtnBackNews'");
        view = finder.a(source, R.id.listHeader, "field 'listHeader'");
        target.listHeader = finder.a(view, R.id.listHeader, "field 'listHeader'");
        view = finder.a(source, R.id.newslist, "field 'newslist'");
        target.newslist = finder.a(view, R.id.newslist, "field 'newslist'");
        view = finder.a(source, R.id.listFooter_rec, "field 'listFooterRec'");
        target.listFooterRec = finder.a(view, R.id.listFooter_rec, "field 'listFooterRec'");
        view = finder.a(source, R.id.bg_newsview, "field 'bgNewsview'");
        target.bgNewsview = finder.a(view, R.id.bg_newsview, "field 'bgNewsview'");

        return unbinder;
    }

    protected ViewUnbinder<T> createUnbinder(T target) {
        return new ViewUnbinder<>(target);
    }

    protected static class ViewUnbinder<T extends NewsViews> implements Unbinder {
        private T target;

        protected ViewUnbinder(T target) {
            this.target = target;
        }
    }
}
