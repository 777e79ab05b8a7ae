// Replacement for the maker's fragment library (com.talvovel.fragment), written from its caller
// (fragment/InternalWebViewFragment.java): the fragment holding a WebView, whose subclass supplies the strings and
// drawables of its menu.
package com.talvovel.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvovel.droid4me.ext.app.FragmentAggregate;
import com.talvovel.droid4me.support.v4.app.SmartFragment;

/**
 * Inflates the layout "webview_fragment" of the app, which holds the WebView of id "webView" (and the views that the
 * subclass looks up).
 */
public abstract class WebViewFragment<AggregateClass extends FragmentAggregate<?, ?>>
    extends SmartFragment<AggregateClass>
{

  public enum LayoutViewStringDrawableResource
  {
    LayoutWebView, IdWebView, StringBack, StringForward, StringRefresh, StringOpenBrowser, DrawableBarPreviousDefault,
    DrawableBarNextDefault, DrawableBarPreviousDisabled, DrawableBarNextDisabled, DrawableBarRefresh, DrawableBarOpenBrowser
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    setHasOptionsMenu(true);
    return inflater.inflate(getViewResourceId(LayoutViewStringDrawableResource.LayoutWebView), container, false);
  }

  /**
   * @return the layout of the fragment, or the id of its WebView
   */
  public int getViewResourceId(LayoutViewStringDrawableResource layoutIdResource)
  {
    final String packageName = requireContext().getPackageName();
    switch (layoutIdResource)
    {
      case LayoutWebView:
        return getResources().getIdentifier("webview_fragment", "layout", packageName);
      case IdWebView:
        return getResources().getIdentifier("webView", "id", packageName);
      default:
        return 0;
    }
  }

  /**
   * @return the string of a menu item; to be supplied by the subclass
   */
  public int getStringResourceId(LayoutViewStringDrawableResource layoutIdResource)
  {
    return 0;
  }

  /**
   * @return the drawable of a menu item; to be supplied by the subclass
   */
  public int getDrawableResourceId(LayoutViewStringDrawableResource layoutIdResource)
  {
    return 0;
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
  }

}
