package valneria.viewcontroller;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.a.b;

import com.lib.cwmoneyex.R;

public class NewsViews$ViewHolder$$ViewBinder<T extends NewsViews.ViewHolder> implements b<T> {
    @Override
    public Unbinder a(butterknife.a.a finder, final T target, Object source) {
        HolderUnbinder<T> unbinder = createUnbinder(target);

        View view;
        view = finder.a(source, R.id.newslist, "field 'newslist'");
        target.newslist = finder.a(view, R.id.newslist, "field 'newslist'");

        return unbinder;
    }

    protected HolderUnbinder<T> createUnbinder(T target) {
        return new HolderUnbinder<>(target);
    }

    protected static class HolderUnbinder<T extends NewsViews.ViewHolder> implements Unbinder {
        private T target;

        protected HolderUnbinder(T target) {
            this.target = target;
        }
    }
}
