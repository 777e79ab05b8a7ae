/*
 * Single-method callback that receives the position of a clicked item.
 */
package com.elvavia.pdfreader;

public interface OnItemListener {
    void onItemClick (int pos);
}
