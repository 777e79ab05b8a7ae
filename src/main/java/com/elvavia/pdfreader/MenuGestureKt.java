/*
 * Empty final class with no members, so it offers nothing to call.
 */
package com.elvavia.pdfreader;

public final class MenuGestureKt {
}
