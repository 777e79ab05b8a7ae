// Replacement for the maker's droid4me fragment aggregate, written from its callers.
package com.talvovel.droid4me.ext.app;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.talvovel.droid4me.app.SmartApplication;
import com.talvovel.droid4me.app.Smartable;

/**
 * What goes with a fragment: its {@link ActivityAnnotations.FragmentAnnotation} and its application.
 */
public class FragmentAggregate<SmartApplicationClass extends SmartApplication, ActivityClass extends Activity>
{

  protected final Smartable<?> smartable;

  protected final ActivityAnnotations.FragmentAnnotation fragmentAnnotation;

  private SmartApplicationClass application;

  /**
   * @param fragmentAnnotation null when the fragment has none
   */
  public FragmentAggregate(Smartable<?> smartable, ActivityAnnotations.FragmentAnnotation fragmentAnnotation)
  {
    this.smartable = smartable;
    this.fragmentAnnotation = fragmentAnnotation;
    getApplication();
  }

  public ActivityAnnotations.FragmentAnnotation getFragmentAnnotation()
  {
    return fragmentAnnotation;
  }

  @SuppressWarnings("unchecked")
  public ActivityClass getActivity()
  {
    return smartable instanceof Fragment ? (ActivityClass) ((Fragment) smartable).getActivity() : null;
  }

  /**
   * @return the application, known from the first time the fragment was attached
   */
  @SuppressWarnings("unchecked")
  public SmartApplicationClass getApplication()
  {
    if (application == null && getActivity() != null)
    {
      application = (SmartApplicationClass) getActivity().getApplication();
    }
    return application;
  }

  public void onSaveInstanceState(Bundle outState)
  {
  }

  public void onRestoreInstanceState(Bundle savedInstanceState)
  {
  }

}
