package nz.co.brivonix.freecampingnz.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;

import nz.co.brivonix.freecampingnz.R;

/**
 * ActionProvider that shows a menu item's icon in a navigation list item view
 */
public class MenuActionProvider extends ActionProvider
{
    /**
     * Item whose icon is copied into the action view.
     */
    private MenuItem mItem = null;
    private LayoutInflater mInflater = null;

    public MenuActionProvider(final Context context, MenuItem item, LayoutInflater inflater)
    {
        super(context);
        mItem = item;
        mInflater = inflater;
    }

    @Override
    public View onCreateActionView() {
        // Inflated without a parent, so layout params from the XML root are not applied.
        final View v = mInflater.inflate(R.layout.item_navi_list, null);
        ImageView icon = (ImageView)v.findViewById(R.id.image);
        TextView text = (TextView)v.findViewById(R.id.text);
        // The label and the icon come from the menu item.
        text.setText(mItem.getTitle());
        icon.setImageDrawable(mItem.getIcon());
        return v;
    }
}
