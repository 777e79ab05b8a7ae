/*
 * Wraps the setting_menu layout, whose root is itself a PSPDFKit SettingsModePicker, in a binding
 * with no child lookups. inflate passes the root to bind, which only checks it for null and casts
 * it.
 */
package com.elvavia.pdfreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvavia.pdfreader.R;
import com.pspdfkit.ui.settings.SettingsModePicker;

public final class SettingMenuBinding {
  @NonNull
  public final SettingsModePicker rootView;

  @NonNull
  public final SettingsModePicker settingMenu;

  public SettingMenuBinding(@NonNull SettingsModePicker rootView,
      @NonNull SettingsModePicker settingMenu) {
    this.rootView = rootView;
    this.settingMenu = settingMenu;
  }

  @NonNull
  public View getRoot() {
    return getRootView();
  }

  @NonNull
  public SettingsModePicker getRootView() {
    return rootView;
  }

  @NonNull
  public static SettingMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.setting_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingMenuBinding bind(@NonNull View rootView) {
    // No findViewById call follows, so without this check a null root would pass the cast and
    // yield a binding holding null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // settingMenu and rootView are the same picker; a root of any other type throws
    // ClassCastException here.
    SettingsModePicker settingMenu = (SettingsModePicker) rootView;

    return new SettingMenuBinding((SettingsModePicker) rootView, settingMenu);
  }
}
