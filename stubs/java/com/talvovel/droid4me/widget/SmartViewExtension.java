// Replacement for the maker's droid4me view extension interface, written from its callers.
package com.talvovel.droid4me.widget;

/**
 * What the framework's views add: a height computed from the width, and layout requests that can be suspended.
 */
public interface SmartViewExtension
{

  /**
   * @param ratio the height divided by the width; 0 or less for the usual measure
   */
  void setRatio(float ratio);

  /**
   * While disabled, {@link android.view.View#requestLayout()} does nothing (a content change that keeps the size).
   */
  void setRequestLayoutDisabled(boolean requestLayoutDisabled);

}
