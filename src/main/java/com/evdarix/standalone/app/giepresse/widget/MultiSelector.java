package com.evdarix.standalone.app.giepresse.widget;

import android.os.Bundle;
import android.util.SparseBooleanArray;

import com.evdarix.standalone.app.giepresse.recycler.SelectableHolder;

import java.util.ArrayList;

/**
 * Keeps which rows of a list are selected, by adapter position, while the list is in selection mode. Out of that mode a
 * tap on a row is not a selection, and no row is selected.
 */
public class MultiSelector {

    /**
     * Keys of the bundle that saveSelectionStates returns.
     */
    private static final String SELECTION_POSITIONS = "positions";

    private static final String SELECTIONS_STATE = "state";

    private final SparseBooleanArray selections = new SparseBooleanArray();

    private boolean selectable;

    public boolean isSelectable() {
        return selectable;
    }

    /**
     * Leaving selection mode clears the selection.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        if (!selectable) {
            selections.clear();
        }
    }

    /**
     * The id is not used: a selection belongs to an adapter position, so it stays put when rows
     * are inserted, removed or moved.
     */
    public boolean isSelected(int position, long id) {
        return selections.get(position);
    }

    public void setSelected(SelectableHolder holder, boolean isSelected) {
        if (isSelected) {
            selections.put(holder.getPosition(), true);
        } else {
            // Deleting rather than storing false keeps only selected positions as keys.
            selections.delete(holder.getPosition());
        }
        holder.setActivated(isSelected);
    }

    /**
     * In selection mode, a tap toggles the selection of the tapped row.
     *
     * @return true when the tap was taken as a selection, false when the list is not in selection mode
     */
    public boolean tapSelection(SelectableHolder holder) {
        if (!selectable) {
            return false;
        }
        // Toggles: a selected row becomes unselected, and the reverse.
        setSelected(holder, !isSelected(holder.getPosition(), holder.getItemId()));
        return true;
    }

    /**
     * @return the selection mode and the selected positions, to be kept in a saved instance state
     */
    public Bundle saveSelectionStates() {
        // Only positions with a true value are kept; with nothing selected the list is empty, not
        // null.
        final ArrayList<Integer> positions = new ArrayList<>();
        for (int index = 0; index < selections.size(); index++) {
            if (selections.valueAt(index)) {
                positions.add(selections.keyAt(index));
            }
        }
        final Bundle bundle = new Bundle();
        bundle.putIntegerArrayList(SELECTION_POSITIONS, positions);
        bundle.putBoolean(SELECTIONS_STATE, selectable);
        return bundle;
    }

}
