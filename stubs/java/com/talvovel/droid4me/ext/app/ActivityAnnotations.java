// Replacement for the maker's droid4me activity and fragment annotations, written from their callers.
package com.talvovel.droid4me.ext.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import androidx.fragment.app.Fragment;

/**
 * How an activity or fragment is set up by its aggregate.
 */
public final class ActivityAnnotations
{

  public enum ActionBarTitleBehavior
  {
    UseTitle, UseLogo, UseIcon
  }

  public enum ActionBarBehavior
  {
    None, ShowAsUp, ShowAsDrawer
  }

  /**
   * Put on an activity: its content view, and the fragment set in its container with the activity's intent extras as
   * arguments.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  @Inherited
  public @interface ActivityAnnotation
  {

    /**
     * -1 for no content view.
     */
    int contentViewIdentifier() default -1;

    /**
     * -1 for no container.
     */
    int fragmentContainerIdentifier() default -1;

    /**
     * {@link Fragment} itself for no fragment.
     */
    Class<? extends Fragment> fragmentClass() default Fragment.class;

    String fragmentBackStackName() default "";

    ActionBarTitleBehavior actionBarTitleBehavior() default ActionBarTitleBehavior.UseTitle;

    ActionBarBehavior actionBarUpBehavior() default ActionBarBehavior.None;

  }

  /**
   * Put on a fragment: its layout and behaviour.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  @Inherited
  public @interface FragmentAnnotation
  {

    /**
     * -1 when the fragment supplies its view itself.
     */
    int layoutIdentifier();

    /**
     * Whether the home button of the action bar goes back.
     */
    boolean homeAsBack() default false;

    boolean surviveOnConfigurationChanged() default false;

    /**
     * -1 for no title.
     */
    int fragmentTitleIdentifier() default -1;

  }

  private ActivityAnnotations()
  {
  }

}
