/*
 * Callbacks for jumping to an entity by short token, refreshing state, and returning to reading.
 */
package com.elvavia.pdfreader.delegate;

public interface ChangePageDelegate {
    void gotoEntity(String shortToken);
    void needUpdateState();
    void returnToRead();
}
