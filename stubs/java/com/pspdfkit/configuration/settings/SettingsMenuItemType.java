// Stand-in for the commercial PDF SDK (com.pspdfkit), written from the reader's calls: it draws no PDF.
package com.pspdfkit.configuration.settings;

/** The rows that the settings picker can show. */
public enum SettingsMenuItemType {
    PAGE_LAYOUT, PAGE_TRANSITION, SCROLL_DIRECTION
}
