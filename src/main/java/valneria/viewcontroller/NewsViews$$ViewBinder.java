/*
 * Binds the seven view fields of NewsViews from a layout and clears them again. bind looks up each
 * view by id through the Finder, casts it to the field's type and assigns it to the target. It
 * then returns a ViewUnbinder that holds the target until unbind sets those same fields back to
 * null.
 */
package valneria.viewcontroller;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.lib.cwmoneyex.R;

public class NewsViews$$ViewBinder<T extends NewsViews> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, final T target, Object source) {
        ViewUnbinder<T> unbinder = createUnbinder(target);

        View view;
        // findRequiredView fails with an error naming the quoted field if the id is absent, and
        // castView fails if the view is not of the field's type.
        view = finder.findRequiredView(source, R.id.fLogoBack, "field 'fLogoBack'");
        target.fLogoBack = finder.castView(view, R.id.fLogoBack, "field 'fLogoBack'");
        view = finder.findRequiredView(source, R.id.oCaption, "field 'oCaption'");
        target.oCaption = finder.castView(view, R.id.oCaption, "field 'oCaption'");
        view = finder.findRequiredView(source, R.id.mBtnBack_news, "field 'mBtnBackNews'");
        target.mBtnBackNews = finder.castView(view, R.id.mBtnBack_news, "field 'mBtnBackNews'");
        view = finder.findRequiredView(source, R.id.listHeader, "field 'listHeader'");
        target.listHeader = finder.castView(view, R.id.listHeader, "field 'listHeader'");
        view = finder.findRequiredView(source, R.id.newslist, "field 'newslist'");
        target.newslist = finder.castView(view, R.id.newslist, "field 'newslist'");
        view = finder.findRequiredView(source, R.id.listFooter_rec, "field 'listFooterRec'");
        target.listFooterRec = finder.castView(view, R.id.listFooter_rec, "field 'listFooterRec'");
        view = finder.findRequiredView(source, R.id.bg_newsview, "field 'bgNewsview'");
        target.bgNewsview = finder.castView(view, R.id.bg_newsview, "field 'bgNewsview'");

        return unbinder;
    }

    /**
     * Protected so a subclass can return its own unbinder.
     */
    protected ViewUnbinder<T> createUnbinder(T target) {
        return new ViewUnbinder<>(target);
    }

    protected static class ViewUnbinder<T extends NewsViews> implements Unbinder {
        private T target;

        protected ViewUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            // One-shot: the first unbind sets target to null, so a second call throws instead of
            // silently doing nothing.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            unbind(target);
            target = null;
        }

        /**
         * Nulls exactly the seven fields that bind assigned, dropping the references to the views.
         */
        protected void unbind(T target) {
            target.fLogoBack = null;
            target.oCaption = null;
            target.mBtnBackNews = null;
            target.listHeader = null;
            target.newslist = null;
            target.listFooterRec = null;
            target.bgNewsview = null;
        }
    }
}
