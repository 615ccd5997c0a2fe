/*
 * Adapts a mixed list in which each MenuOpcion element becomes a clickable icon-and-text row and
 * every other element becomes a header strip. The header is painted in the identity colour.
 * Declaring two view types lets ListView recycle rows and headers separately, so a recycled view
 * always matches the layout of the position it is reused for. getView first inflates by type when
 * needed, then binds by type, and reads holders back from the view tag.
 */
package com.welrilix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrilix.customViews.TextViewGravityLight;
import com.welrilix.entidades.MenuOpcion;
import com.welrilix.fideliza.R;
import com.welrilix.utiles.AppFideliza;

import java.util.List;

public class MenuOpcionListAdapter extends BaseAdapter {

    /**
     * The list is stored as given and read on each call, so count, items and types follow whatever
     * it holds at that moment.
     */
    private List<Object> _items;
    private Context      _context;

    public MenuOpcionListAdapter(Context context, List<Object> items) {
        this._context = context;
        this._items   = items;
    }

    /**
     * ListView uses these values as indexes of its recycle buckets, so they must stay within 0 to
     * getViewTypeCount() minus 1.
     */
    private static final int TYPE_ROW    = 0;
    private static final int TYPE_HEADER = 1;

    @Override
    public int getCount() {
        return this._items.size();
    }

    @Override
    public Object getItem(int position) {
        return this._items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any element that is not a MenuOpcion, including null, is treated as a header.
        return this.getItem(position) instanceof MenuOpcion ? TYPE_ROW : TYPE_HEADER;
    }

    @Override
    public boolean isEnabled(int position) {
        // Reporting headers as disabled keeps them from being clicked or selected, since only rows
        // carry an option.
        return this.getItemViewType(position) == TYPE_ROW;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView text;
    }

    private static class HeaderHolder {
        RelativeLayout fondo;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        // A recycled convertView comes from the bucket of the same view type, so its tag already
        // holds the holder class the binding below casts to.
        if ( convertView == null) {

            int type = this.getItemViewType(position);

            switch (type) {
                case TYPE_ROW:
                    LayoutInflater inflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.list_item_menu_opcion, viewGroup, false);

                    ViewHolder viewHolder = new ViewHolder();

                    viewHolder.icon = (ImageView) convertView.findViewById(R.id.opcionicon);
                    viewHolder.text = (TextViewGravityLight) convertView.findViewById(R.id.opciontext);

                    convertView.setTag(viewHolder);

                    break;
                case TYPE_HEADER:
                    inflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.list_item_menu_header, viewGroup, false);

                    HeaderHolder headerHolder = new HeaderHolder();

                    headerHolder.fondo = (RelativeLayout) convertView.findViewById( R.id.menu_header);

                    convertView.setTag(headerHolder);

                    break;
            }
        }

        // The type is computed again here because the first computation only runs inside the
        // inflation branch.
        int type = this.getItemViewType(position);

        switch (type) {
            case TYPE_ROW:

                ViewHolder holder = (ViewHolder) convertView.getTag();

                MenuOpcion item = (MenuOpcion) this._items.get(position);

                // getImage() is used directly as a drawable resource id.
                holder.icon.setImageResource(item.getImage());
                holder.text.setText(item.getText());

                break;
            case TYPE_HEADER:

                HeaderHolder headerHolder = (HeaderHolder) convertView.getTag();

                headerHolder.fondo.setBackgroundColor(AppFideliza.getInstance().getIdentidad().getColor());

                break;
        }
        return convertView;
    }
}
