/*
 * A fixed two-row list of send options whose texts and icons sit in static arrays indexed by
 * position. getView inflates a row only when no recycled view is offered, and keeps its child
 * lookups in a ViewHolder stored as the view's tag. On every bind it paints the label text, the
 * separator and the icon in the identity colour from the AppFideliza singleton, so recycled rows
 * always show the current colour.
 */
package com.welrilix.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrilix.fideliza.R;
import com.welrilix.utiles.AppFideliza;
import com.welrilix.utiles.Helpers;

public class EnvioListAdapter extends BaseAdapter {

    /**
     * The labels and icons arrays are parallel, so entry i of each describes row i. getCount reads
     * only labels, so icons must be at least as long, or getView fails on the missing index.
     */
    private static String[] labels = new String[] { "A otro socio", "Donativos" };
    private static int[] icons = new int[] { R.drawable.btn_traspaso, R.drawable.btn_donar };
    private Context _context;

    public  EnvioListAdapter(Context context) {
        this._context =context;
    }
    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public Object getItem(int i) {
        return labels[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView label;
        ImageView separator;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        // Only a fresh view is inflated and given a holder. A recycled view already carries its
        // holder in the tag, so the cast further down finds the same fields.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_envio, viewGroup, false);

            ViewHolder viewHolder = new ViewHolder();

            viewHolder.icon = (ImageView) convertView.findViewById(R.id.list_item_envio_icon);
            viewHolder.label = (TextView) convertView.findViewById(R.id.list_item_envio_label);
            viewHolder.separator = (ImageView) convertView.findViewById(R.id.list_item_envio_separator);

            convertView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        holder.label.setText(this.labels[position]);
        holder.label.setTextColor(AppFideliza.getInstance().getIdentidad().getColor());
        holder.separator.setBackgroundColor(AppFideliza.getInstance().getIdentidad().getColor());

        // The drawable is turned into a bitmap and recoloured on every bind instead of once. This
        // keeps a recycled row's icon in step with the identity colour.
        Bitmap bitmap = Helpers.convertDrawableToBitmap(this._context.getResources().getDrawable(this.icons[position], this._context.getTheme()));
        bitmap = Helpers.changeImageColor(bitmap, AppFideliza.getInstance().getIdentidad().getColor());

        holder.icon.setImageBitmap(bitmap);

        return convertView;
    }
}
