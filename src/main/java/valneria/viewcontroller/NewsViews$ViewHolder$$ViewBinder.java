/*
 * Binds and clears the single newslist field of NewsViews.ViewHolder. bind looks the view up by
 * id, casts it and assigns it, and the HolderUnbinder it returns sets the field back to null when
 * unbind is called.
 */
package valneria.viewcontroller;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.lib.cwmoneyex.R;

public class NewsViews$ViewHolder$$ViewBinder<T extends NewsViews.ViewHolder> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, final T target, Object source) {
        HolderUnbinder<T> unbinder = createUnbinder(target);

        View view;
        view = finder.findRequiredView(source, R.id.newslist, "field 'newslist'");
        target.newslist = finder.castView(view, R.id.newslist, "field 'newslist'");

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

        @Override
        public final void unbind() {
            // Throws on a second unbind, because the first one drops the target.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            unbind(target);
            target = null;
        }

        protected void unbind(T target) {
            target.newslist = null;
        }
    }
}
