/*
 * Feeds SectorItem data to NothingSelectedSpinnerAdapter. The count, items and texts all come from
 * mSectores, which update replaces as a whole and then signals with notifyDataSetChanged.
 */
package com.welrilix.adapters;

import android.widget.Spinner;

import com.welrilix.entidades.SectorItem;

import java.util.ArrayList;
import java.util.List;

public class SectoresSpinnerAdapter extends NothingSelectedSpinnerAdapter<SectorItem> {

    /**
     * Starts empty, so the count is 0 until the first update.
     */
    private List<SectorItem> mSectores = new ArrayList<>();

    public SectoresSpinnerAdapter(Spinner spinner) {
        super(spinner);
    }

    public void update(List<SectorItem> sectores) {
        // The given list is kept by reference rather than copied, and is read on every later call.
        mSectores = sectores;
        this.notifyDataSetChanged();
    }

    @Override
    protected String getNothingSelectedText(SectorItem item) {
        // The placeholder text with an item is that item's name; without one it is an empty
        // string.
        return item.getNombre();
    }

    @Override
    protected String getDataItemText(int i) {
        return this.getDataItem(i).getNombre();
    }

    @Override
    protected int getDataItemCount() {
        return this.mSectores.size();
    }

    @Override
    protected String getNothingSelectedText() { return ""; }

    @Override
    public SectorItem getDataItem(int position) {
        return this.mSectores.get(position);
    }
}
