// Replacement for the Dragger library's DraggerPosition (com.github.ppamorim:dragger, not served).
package com.github.ppamorim.dragger;

public enum DraggerPosition {
  LEFT, RIGHT, TOP, BOTTOM
}
