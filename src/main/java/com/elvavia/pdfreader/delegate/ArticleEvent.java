/*
 * Kinds of article event; the single constant marks a change of entity.
 */
package com.elvavia.pdfreader.delegate;

public enum ArticleEvent {
    CHANGE_ENTITY
}
