/*
 * Supplies the four home-grid cells, each taking its icon and label by position from two parallel
 * resource arrays. Row views are recycled, and every bind restyles the label's colour from the
 * theme.
 */
package valneria.summary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lib.cwmoneyex.R;

import valneria.lib.ThemeHelper;

/**
 * The home grid. The positions are those MainFragment's click handlers act on: 0 expense,
 * 1 income, 2 budgets, 3 charts. Labels and colours are read in getView, so a change of language
 * or theme shows after notifyDataSetChanged.
 */
public class MenuAdapter extends BaseAdapter {
    /**
     * LABELS and ICONS are parallel, with index i of each belonging to the same cell. getCount
     * uses LABELS' length, so both arrays must change together or getView goes out of bounds.
     */
    private static final int[] LABELS = {R.string.views_menu_expense, R.string.views_menu_income,
            R.string.views_menu_budget, R.string.views_menu_chart};
    private static final int[] ICONS = {R.drawable.views_menu_expense, R.drawable.views_menu_income,
            R.drawable.views_menu_budget, R.drawable.views_menu_chart};

    private Context context;

    public MenuAdapter(Context context) {
        this.context = context;
    }

    public int getCount() {
        return LABELS.length;
    }

    /**
     * Returns the label text for the current language, not its resource id.
     */
    public Object getItem(int position) {
        return context.getString(LABELS[position]);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The view is inflated against parent for its layout params but not attached, since an
            // AdapterView adds its rows itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.menuadapter, parent, false);
        }
        ImageView icon = (ImageView) convertView.findViewById(R.id.views_icon);
        TextView text = (TextView) convertView.findViewById(R.id.views_text);
        // Icon, text and colour are set on every call because a recycled view still shows another
        // position's content.
        icon.setImageResource(ICONS[position]);
        text.setText(context.getString(LABELS[position]));
        ThemeHelper theme = new ThemeHelper(context);
        // getResId maps the TextColor key to a colour resource, which getColor then resolves.
        text.setTextColor(context.getResources().getColor(theme.getResId(ThemeHelper.ThemeKey.TextColor)));
        return convertView;
    }
}
