/*
 * getView reuses convertView and sets both the icon and the name for each position, so a recycled
 * row keeps nothing of its old item. The count follows names alone.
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

import java.util.List;

/**
 * Rows of an icon and a name for CWSpinner (kinds, sub-kinds, accounts, items). icons holds
 * drawable ids parallel to names; a row without an icon (id 0 or missing) shows none.
 */
public class IconSpinnerAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<String> names;
    private List<Integer> icons;

    public IconSpinnerAdapter(Context context, List<String> names, List<Integer> icons) {
        this.inflater = LayoutInflater.from(context);
        this.names = names;
        this.icons = icons;
    }

    public int getCount() {
        // icons may be shorter than names; getView guards that.
        return names.size();
    }

    public Object getItem(int position) {
        return names.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.iconspinneradapter, parent, false);
        }
        ImageView icon = (ImageView) convertView.findViewById(R.id.views_icon);
        TextView text = (TextView) convertView.findViewById(R.id.views_text);
        // A position past the end of icons or holding null becomes 0, which hides the icon.
        int iconId = position < icons.size() && icons.get(position) != null ? icons.get(position) : 0;
        if (iconId != 0) {
            icon.setImageResource(iconId);
            icon.setVisibility(View.VISIBLE);
        } else {
            // Clears the image a recycled row may still hold, and GONE drops its space so the name
            // moves left.
            icon.setImageDrawable(null);
            icon.setVisibility(View.GONE);
        }
        text.setText(names.get(position));
        return convertView;
    }
}
