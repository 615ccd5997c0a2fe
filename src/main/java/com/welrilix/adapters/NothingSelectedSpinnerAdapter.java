package com.welrilix.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.welrilix.fideliza.R;

/**
 * Spinner adapter whose first row (position 0) is "nothing selected"; the data items go in
 * positions 1..n. Subclasses supply the data and their texts. The rows use
 * custom_spinner_item, whose root is a TextView.
 */
public abstract class NothingSelectedSpinnerAdapter<T> extends BaseAdapter {

    protected static final int NOTHING_SELECTED_POSITION = 0;

    private final Spinner mSpinner;

    public NothingSelectedSpinnerAdapter(Spinner spinner) {
        this.mSpinner = spinner;
    }

    /**
     * Text of the "nothing selected" row, in the closed spinner and in the dropdown.
     */
    protected abstract String getNothingSelectedText();

    /**
     * Text the closed spinner shows when the selected item is a data item.
     */
    protected abstract String getNothingSelectedText(T item);

    /**
     * Text of the dropdown row of data item i (0..getDataItemCount() - 1).
     */
    protected abstract String getDataItemText(int i);

    protected abstract int getDataItemCount();

    public abstract T getDataItem(int position);

    @Override
    public int getCount() {
        // Even with no data items there is one row, the "nothing selected" one.
        return getDataItemCount() + 1;
    }

    /**
     * null at position 0; otherwise, the data item at position - 1.
     */
    @Override
    public Object getItem(int position) {
        // Data positions are shifted by one: position 1 is data item 0.
        return (position == NOTHING_SELECTED_POSITION) ? null : getDataItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // The id is the adapter position, so id 0 is always the "nothing selected" row.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // The "nothing selected" row cannot be chosen in the dropdown.
        return position != NOTHING_SELECTED_POSITION;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Position 0 is disabled, so the list has to ask isEnabled for each row.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner shows the data item through getNothingSelectedText(T), not
        // getDataItemText.
        String texto = (position == NOTHING_SELECTED_POSITION)
                ? getNothingSelectedText()
                : getNothingSelectedText(getDataItem(position - 1));
        return crearFila(texto, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        String texto = (position == NOTHING_SELECTED_POSITION)
                ? getNothingSelectedText()
                : getDataItemText(position - 1);
        return crearFila(texto, convertView, parent);
    }

    private View crearFila(String texto, View convertView, ViewGroup parent) {
        TextView fila;
        // A recycled row is reused only if it is a TextView. Otherwise custom_spinner_item is
        // inflated, and its root must be a TextView for the cast.
        if (convertView instanceof TextView) {
            fila = (TextView) convertView;
        } else {
            // Rows are created with the spinner's context (and theme).
            LayoutInflater inflater = LayoutInflater.from((mSpinner != null) ? mSpinner.getContext() : parent.getContext());
            fila = (TextView) inflater.inflate(R.layout.custom_spinner_item, parent, false);
        }
        fila.setText(texto);
        return fila;
    }
}
