/*
 * Three-way choice of who handles something: the app, the reader, or nothing.
 */
package com.elvavia.pdfreader.delegate;

public enum HandleWith {
    APP,
    READER,
    NOTHING
}
