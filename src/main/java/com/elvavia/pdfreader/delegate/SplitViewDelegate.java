/*
 * Data source a split view queries for each SplitViewType: item counts, images bound into a holder
 * at a given size, labels, navigation to a bookmark, bookmark removal, resources and whether
 * bonuses exist.
 */
package com.elvavia.pdfreader.delegate;

import android.content.res.Resources;
import android.util.Size;

import com.elvavia.pdfreader.SplitViewHolder;
import com.elvavia.pdfreader.SplitViewType;

import java.util.ArrayList;

public interface SplitViewDelegate {

    int collectionSize(SplitViewType type);

    void removeBookMarks(ArrayList<Integer> bookmarks);

    void imageFor(SplitViewHolder holder, int position, Size size, SplitViewType type);

    Resources ressources();

    String labelAt(int bookmark, SplitViewType type);

    void goTo(int bookmark, SplitViewType type);

    boolean hasBonuses();
}
