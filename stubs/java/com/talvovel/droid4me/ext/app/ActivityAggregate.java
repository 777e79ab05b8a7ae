// Replacement for the maker's droid4me activity aggregate, written from its callers.
package com.talvovel.droid4me.ext.app;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talvovel.droid4me.app.SmartApplication;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.support.v4.app.SmartFragment;

/**
 * What goes with an activity: it applies the {@link ActivityAnnotations.ActivityAnnotation} when the activity is
 * created (content view, action bar behaviour, the fragment put in the container with the intent's extras as
 * arguments) and handles the fragment of the container.
 */
public class ActivityAggregate<SmartApplicationClass extends SmartApplication>
{

  public enum FragmentTransactionType
  {
    Add, Replace
  }

  protected final Activity activity;

  protected final Smartable<?> smartable;

  protected final ActivityAnnotations.ActivityAnnotation activityAnnotation;

  /**
   * @param activityAnnotation null when the activity has none
   */
  public ActivityAggregate(Activity activity, Smartable<?> smartable, ActivityAnnotations.ActivityAnnotation activityAnnotation)
  {
    this.activity = activity;
    this.smartable = smartable;
    this.activityAnnotation = activityAnnotation;
  }

  @SuppressWarnings("unchecked")
  public SmartApplicationClass getApplication()
  {
    return (SmartApplicationClass) activity.getApplication();
  }

  public ActivityAnnotations.ActivityAnnotation getActivityAnnotation()
  {
    return activityAnnotation;
  }

  /**
   * Called right after the activity's {@code super.onCreate()}.
   */
  public void onCreate()
  {
    if (activityAnnotation == null)
    {
      return;
    }
    if (activityAnnotation.contentViewIdentifier() != -1)
    {
      activity.setContentView(activityAnnotation.contentViewIdentifier());
    }
    setActionBarBehavior();
    final int containerIdentifier = activityAnnotation.fragmentContainerIdentifier();
    if (activityAnnotation.fragmentClass() != Fragment.class && containerIdentifier != -1 && activity instanceof FragmentActivity)
    {
      // A fragment restored by the fragment manager is kept
      if (((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(containerIdentifier) == null)
      {
        addOrReplaceFragment(activityAnnotation.fragmentClass(), containerIdentifier, false,
            activityAnnotation.fragmentBackStackName(), null, activity.getIntent() == null ? null : activity.getIntent().getExtras(),
            FragmentTransactionType.Add);
      }
    }
  }

  /**
   * @return the support action bar of an AppCompat activity, the platform one otherwise (either may be null)
   */
  public Object getActionBar(Activity activity)
  {
    if (activity instanceof AppCompatActivity)
    {
      return ((AppCompatActivity) activity).getSupportActionBar();
    }
    return activity.getActionBar();
  }

  /**
   * Applies the annotation's title and up behaviours to the action bar, if any.
   */
  public void setActionBarBehavior()
  {
    if (activityAnnotation == null)
    {
      return;
    }
    final Object actionBar = getActionBar(activity);
    final boolean showTitle = activityAnnotation.actionBarTitleBehavior() == ActivityAnnotations.ActionBarTitleBehavior.UseTitle;
    final boolean useLogo = activityAnnotation.actionBarTitleBehavior() == ActivityAnnotations.ActionBarTitleBehavior.UseLogo;
    final boolean homeEnabled = activityAnnotation.actionBarUpBehavior() != ActivityAnnotations.ActionBarBehavior.None;
    final boolean homeAsUp = activityAnnotation.actionBarUpBehavior() == ActivityAnnotations.ActionBarBehavior.ShowAsUp;
    if (actionBar instanceof androidx.appcompat.app.ActionBar)
    {
      final androidx.appcompat.app.ActionBar supportActionBar = (androidx.appcompat.app.ActionBar) actionBar;
      supportActionBar.setDisplayShowTitleEnabled(showTitle);
      supportActionBar.setDisplayUseLogoEnabled(useLogo);
      supportActionBar.setDisplayShowHomeEnabled(true);
      supportActionBar.setHomeButtonEnabled(homeEnabled);
      supportActionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }
    else if (actionBar instanceof android.app.ActionBar)
    {
      final android.app.ActionBar platformActionBar = (android.app.ActionBar) actionBar;
      platformActionBar.setDisplayShowTitleEnabled(showTitle);
      platformActionBar.setDisplayUseLogoEnabled(useLogo);
      platformActionBar.setDisplayShowHomeEnabled(true);
      platformActionBar.setHomeButtonEnabled(homeEnabled);
      platformActionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }
  }

  /**
   * @return the framework fragment currently in the annotation's container, or null
   */
  public SmartFragment<?> getOpenedFragment()
  {
    if (activityAnnotation == null || activityAnnotation.fragmentContainerIdentifier() == -1 || (activity instanceof FragmentActivity) == false)
    {
      return null;
    }
    final Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(activityAnnotation.fragmentContainerIdentifier());
    return fragment instanceof SmartFragment ? (SmartFragment<?>) fragment : null;
  }

  /**
   * Creates a fragment of the given class and puts it in the container.
   *
   * @param savedState the state the new fragment starts from, may be null
   * @param arguments  the fragment's arguments, may be null
   */
  public void addOrReplaceFragment(Class<? extends Fragment> fragmentClass, int containerIdentifier,
      boolean addToBackStack, String backStackName, Fragment.SavedState savedState, Bundle arguments,
      FragmentTransactionType fragmentTransactionType)
  {
    final FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
    final Fragment fragment = fragmentManager.getFragmentFactory().instantiate(activity.getClassLoader(), fragmentClass.getName());
    if (savedState != null)
    {
      fragment.setInitialSavedState(savedState);
    }
    if (arguments != null)
    {
      fragment.setArguments(arguments);
    }
    final FragmentTransaction transaction = fragmentManager.beginTransaction();
    if (fragmentTransactionType == FragmentTransactionType.Replace)
    {
      transaction.replace(containerIdentifier, fragment);
    }
    else
    {
      transaction.add(containerIdentifier, fragment);
    }
    if (addToBackStack)
    {
      transaction.addToBackStack(backStackName);
    }
    transaction.commit();
  }

}
