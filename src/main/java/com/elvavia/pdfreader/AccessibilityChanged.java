/*
 * Callback interface with four methods a listener implements to react to accessibility setting
 * changes.
 */
package com.elvavia.pdfreader;

import com.pspdfkit.configuration.theming.ThemeMode;

public interface AccessibilityChanged {

    void onSizeChanged(int increment);
    void onThemeChanged(ThemeMode theme);
    void onActiveTTS(boolean active);
    void onFontDysActivated(boolean activated);
}
