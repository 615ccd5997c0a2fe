package com.welrilix.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.welrilix.fideliza.R;

/**
 * Adaptador de Spinner cuya primera fila (posición 0) es "nada seleccionado"; los datos van en
 * las posiciones 1..n. Las subclases dan los datos y sus textos. Las filas usan
 * custom_spinner_item, cuya raíz es un TextView.
 */
public abstract class NothingSelectedSpinnerAdapter<T> extends BaseAdapter {

    protected static final int NOTHING_SELECTED_POSITION = 0;

    private final Spinner mSpinner;

    public NothingSelectedSpinnerAdapter(Spinner spinner) {
        this.mSpinner = spinner;
    }

    /**
     * Texto de la fila "nada seleccionado", en el spinner cerrado y en el desplegable.
     */
    protected abstract String getNothingSelectedText();

    /**
     * Texto que muestra el spinner cerrado cuando el elemento seleccionado es un dato.
     */
    protected abstract String getNothingSelectedText(T item);

    /**
     * Texto de la fila del desplegable del dato i (0..getDataItemCount() - 1).
     */
    protected abstract String getDataItemText(int i);

    protected abstract int getDataItemCount();

    public abstract T getDataItem(int position);

    @Override
    public int getCount() {
        return getDataItemCount() + 1;
    }

    /**
     * null en la posición 0; si no, el dato de position - 1.
     */
    @Override
    public Object getItem(int position) {
        return (position == NOTHING_SELECTED_POSITION) ? null : getDataItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // La fila "nada seleccionado" no se puede elegir en el desplegable.
        return position != NOTHING_SELECTED_POSITION;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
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
        if (convertView instanceof TextView) {
            fila = (TextView) convertView;
        } else {
            // Las filas se crean con el contexto (y el tema) del spinner.
            LayoutInflater inflater = LayoutInflater.from((mSpinner != null) ? mSpinner.getContext() : parent.getContext());
            fila = (TextView) inflater.inflate(R.layout.custom_spinner_item, parent, false);
        }
        fila.setText(texto);
        return fila;
    }
}
