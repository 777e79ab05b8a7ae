// Stand-in for the commercial PDF SDK (com.pspdfkit), written from the reader's calls: it draws no PDF.
package com.pspdfkit.ui.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.pspdfkit.configuration.page.PageLayoutMode;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.page.PageScrollMode;
import com.pspdfkit.configuration.settings.SettingsMenuItemType;
import com.pspdfkit.configuration.theming.ThemeMode;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

/**
 * The settings picker: a row of choices for each item type (page layout, page transition, scroll direction).
 * The current modes are activated; picking another one activates it and tells the listener.
 */
public class SettingsModePicker extends LinearLayout {
    public interface OnModeChangedListener {
        void OnPageLayoutChange(@NonNull PageLayoutMode mode);

        void OnScrollModeChange(@NonNull PageScrollMode mode);

        void OnThemeChange(@NonNull ThemeMode theme);

        void OnScrollDirectionChange(@NonNull PageScrollDirection direction);

        void OnScreenTimeoutChange(long timeout);
    }

    private final Map<SettingsMenuItemType, LinearLayout> rows = new EnumMap<>(SettingsMenuItemType.class);
    private OnModeChangedListener listener;

    public SettingsModePicker(Context context) {
        this(context, null);
    }

    public SettingsModePicker(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Only these three rows exist, so OnThemeChange and OnScreenTimeoutChange are never called
        // here. The SDK's picker can also offer theme and screen-timeout choices. The titles here
        // are fixed English text, unlike the SDK's localized strings.
        addRow(SettingsMenuItemType.PAGE_LAYOUT, "Page layout", PageLayoutMode.values());
        addRow(SettingsMenuItemType.PAGE_TRANSITION, "Page transition", PageScrollMode.values());
        addRow(SettingsMenuItemType.SCROLL_DIRECTION, "Scroll direction", PageScrollDirection.values());
    }

    private void addRow(SettingsMenuItemType type, String title, Enum<?>[] modes) {
        TextView header = new TextView(getContext());
        header.setText(title);
        LinearLayout row = new LinearLayout(getContext());
        for (Enum<?> mode : modes) {
            SettingsModePickerItem item = new SettingsModePickerItem(getContext());
            item.setTag(mode);
            item.setText(mode.name().charAt(0) + mode.name().substring(1).toLowerCase(Locale.ROOT).replace('_', ' '));
            item.setOnClickListener(v -> pick(type, mode));
            row.addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        addView(header);
        addView(row);
        rows.put(type, row);
    }

    private void select(SettingsMenuItemType type, Enum<?> mode) {
        LinearLayout row = rows.get(type);
        for (int i = 0; i < row.getChildCount(); i++) {
            row.getChildAt(i).setActivated(row.getChildAt(i).getTag() == mode);
        }
    }

    private void pick(SettingsMenuItemType type, Enum<?> mode) {
        select(type, mode);
        if (listener == null) return;
        switch (type) {
            case PAGE_LAYOUT: listener.OnPageLayoutChange((PageLayoutMode) mode); break;
            case PAGE_TRANSITION: listener.OnScrollModeChange((PageScrollMode) mode); break;
            case SCROLL_DIRECTION: listener.OnScrollDirectionChange((PageScrollDirection) mode); break;
        }
    }

    /** Shows the rows of these types only (with their headers). */
    public void setItemsVisibility(@NonNull EnumSet<SettingsMenuItemType> visibleItems) {
        for (Map.Entry<SettingsMenuItemType, LinearLayout> row : rows.entrySet()) {
            int visibility = visibleItems.contains(row.getKey()) ? VISIBLE : GONE;
            row.getValue().setVisibility(visibility);
            getChildAt(indexOfChild(row.getValue()) - 1).setVisibility(visibility);
        }
    }

    public void setScrollMode(@NonNull PageScrollDirection direction) {
        select(SettingsMenuItemType.SCROLL_DIRECTION, direction);
    }

    public void setPageLayoutMode(@NonNull PageLayoutMode mode) {
        select(SettingsMenuItemType.PAGE_LAYOUT, mode);
    }

    public void setTransitionMode(@NonNull PageScrollMode mode) {
        select(SettingsMenuItemType.PAGE_TRANSITION, mode);
    }

    public void setOnModeChangedListener(@Nullable OnModeChangedListener listener) {
        this.listener = listener;
    }
}
