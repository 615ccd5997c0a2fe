/*
 * Shows the Movimiento.Transaccion entries of the given list, one row each. getView inflates
 * list_item_transaccion only when no recycled row is passed in. It keeps the row's three labels in
 * a ViewHolder set as the view's tag, then fills them from the transaction at that position.
 */
package com.welrilix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welrilix.customViews.TextViewGravityLight;
import com.welrilix.entidades.Movimiento;
import com.welrilix.fideliza.R;

import java.util.ArrayList;

/**
 * Rows of a movement's transactions: type, promotion and reward, in the columns of
 * the fragment_detalle_movimiento headers.
 */
public class TransaccionesListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<Movimiento.Transaccion> mItems;

    public TransaccionesListAdapter(Context context, ArrayList<Movimiento.Transaccion> items) {
        this.mContext = context;
        // A null list is treated as empty.
        this.mItems = (items != null) ? items : new ArrayList<Movimiento.Transaccion>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int i) {
        // Positions outside 0..getCount() - 1 make ArrayList.get throw IndexOutOfBoundsException,
        // so callers must stay within the count.
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position itself serves as the row id.
        return i;
    }

    /**
     * Caches the three labels so that a recycled row is filled without another findViewById lookup
     * for each label.
     */
    private static class ViewHolder {
        TextViewGravityLight tipo;
        TextViewGravityLight promocion;
        TextViewGravityLight recompensa;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        // Only a fresh row is inflated and tagged. A recycled convertView was created here
        // earlier, so it already carries the ViewHolder that the getTag cast below relies on.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_transaccion, viewGroup, false);

            ViewHolder viewHolder = new ViewHolder();

            viewHolder.tipo       = (TextViewGravityLight) convertView.findViewById(R.id.transaccion_tipo_label);
            viewHolder.promocion  = (TextViewGravityLight) convertView.findViewById(R.id.transaccion_promocion_label);
            viewHolder.recompensa = (TextViewGravityLight) convertView.findViewById(R.id.transaccion_recompensa_label);

            convertView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        Movimiento.Transaccion transaccion = this.mItems.get(position);

        // A field that was missing from the JSON stays null and is shown empty.
        holder.tipo.setText(transaccion.getTipo() != null ? transaccion.getTipo() : "");
        holder.promocion.setText(transaccion.getPromocion() != null ? transaccion.getPromocion() : "");
        // Two decimals with the device language's separator, like ProductosListAdapter.
        holder.recompensa.setText(String.format("%.2f", transaccion.getRecompensa()));

        return convertView;
    }
}
