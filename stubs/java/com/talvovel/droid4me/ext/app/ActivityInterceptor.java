// Replacement for the maker's droid4me activity interceptor, written from its callers.
package com.talvovel.droid4me.ext.app;

import android.app.Activity;

import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.SmartApplication;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.app.Smarted;

/**
 * The interceptor which gives every activity and fragment its aggregate (on
 * {@link InterceptorEvent#onSuperCreateBefore}, so it must come first among the interceptors), and lets the activity
 * aggregate apply its annotation on {@link InterceptorEvent#onCreate}.
 */
public abstract class ActivityInterceptor
    implements ActivityController.Interceptor
{

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public void onLifeCycleEvent(Activity activity, Object component, InterceptorEvent event)
  {
    if (event == InterceptorEvent.onSuperCreateBefore)
    {
      if (component == null && activity instanceof Smarted && ((Smarted) activity).getAggregate() == null)
      {
        ((Smarted) activity).setAggregate(instantiateActivityAggregate(activity, activity instanceof Smartable ? (Smartable) activity : null,
            activity.getClass().getAnnotation(ActivityAnnotations.ActivityAnnotation.class)));
      }
      else if (component instanceof Smartable && ((Smarted) component).getAggregate() == null)
      {
        ((Smarted) component).setAggregate(instantiateFragmentAggregate((Smartable) component,
            component.getClass().getAnnotation(ActivityAnnotations.FragmentAnnotation.class)));
      }
    }
    else if (event == InterceptorEvent.onCreate && component == null && activity instanceof Smarted)
    {
      final Object aggregate = ((Smarted) activity).getAggregate();
      if (aggregate instanceof ActivityAggregate)
      {
        ((ActivityAggregate) aggregate).onCreate();
      }
    }
  }

  /**
   * @param activityAnnotation null when the activity has none
   */
  @SuppressWarnings("rawtypes")
  public abstract ActivityAggregate<? extends SmartApplication> instantiateActivityAggregate(Activity activity,
      Smartable smartable, ActivityAnnotations.ActivityAnnotation activityAnnotation);

  /**
   * @param fragmentAnnotation null when the fragment has none
   */
  @SuppressWarnings("rawtypes")
  public abstract FragmentAggregate<? extends SmartApplication, ? extends Activity> instantiateFragmentAggregate(
      Smartable smartable, ActivityAnnotations.FragmentAnnotation fragmentAnnotation);

}
