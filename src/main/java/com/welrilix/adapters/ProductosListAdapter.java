/*
 * Lists Producto entries, showing each entry's description, quantity and price in a recycled row.
 * The row's lookups are cached in a ViewHolder kept in the view tag. The quantity and price are
 * formatted to two decimals on every bind.
 */
package com.welrilix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welrilix.customViews.TextViewGravityLight;
import com.welrilix.entidades.Producto;
import com.welrilix.fideliza.R;

import java.util.List;

public class ProductosListAdapter extends BaseAdapter {

    private Context mContext;
    private List<Producto> mItems;

    public ProductosListAdapter(Context context, List<Producto> items) {
        this.mContext = context;
        this.mItems  = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    private static class ViewHolder {
        TextViewGravityLight descripcion;
        TextViewGravityLight cantidad;
        TextViewGravityLight total;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_producto, viewGroup, false);

            ViewHolder viewHolder = new ViewHolder();

            viewHolder.descripcion = (TextViewGravityLight) convertView.findViewById( R.id.producto_label);
            viewHolder.cantidad  = (TextViewGravityLight) convertView.findViewById( R.id.producto_cantidad_label);
            viewHolder.total      = (TextViewGravityLight) convertView.findViewById( R.id.producto_total_label);

            convertView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        Producto producto = this.mItems.get(position);

        // An empty description is shown as "Varios" so the row never appears blank.
        if (!producto.getDescripcion().equals(""))
            holder.descripcion.setText(producto.getDescripcion());
        else
            holder.descripcion.setText("Varios");

        // String.format without a Locale uses the device default, so the decimal separator follows
        // it. For example, 2.5 becomes "2,50" under a Spanish locale and "2.50" under an English
        // one.
        holder.cantidad.setText( String.format("%.2f", producto.getCantidad()));
        // The total column shows getPrecio with two decimals and a euro suffix, for example 12.3
        // becomes "12.30 €" under an English locale.
        holder.total.setText( String.format("%.2f €", producto.getPrecio()));

        return convertView;
    }
}
