// Replacement for the maker's droid4me loading and error interceptor, written from its callers.
package com.talvovel.droid4me.ext.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.talvovel.droid4me.LifeCycle.BusinessObjectUnavailableException;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.Smarted;

/**
 * The interceptor which drives the loading view and the error-and-retry view of each activity or fragment whose
 * aggregate is a {@link LoadingErrorAndRetryAggregateProvider}, unless its {@link LoadingAndErrorAnnotation} disables
 * it: the views are looked up once the component's view exists ({@link InterceptorEvent#onCreateDone}), the loading
 * view is shown while the business objects load, and {@link LoadingErrorAndRetryAggregate#showException} shows a
 * failure with its retry action. The application says where its views are.
 */
public abstract class LoadingAndErrorInterceptor
    implements ActivityController.Interceptor
{

  /**
   * Put on an activity or fragment class (and inherited): whether the interceptor acts on it, and whether it shows the
   * loading view.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  @Inherited
  public @interface LoadingAndErrorAnnotation
  {

    boolean enabled() default true;

    boolean loadingEnabled() default true;

  }

  /**
   * Shows and hides the error-and-retry view of a component.
   */
  public interface ErrorAndRetryManager
  {

    void showError(Activity activity, Throwable throwable, boolean showThroughUiThread, Runnable onRetryAction);

    void hide();

  }

  /**
   * An aggregate which holds the loading and error state of its component.
   */
  public interface LoadingErrorAndRetryAggregateProvider
  {

    LoadingErrorAndRetryAggregate getLoadingErrorAndRetryAggregate();

    BusinessObjectsUnavailableExceptionKeeper getBusinessUnavailableExceptionKeeper();

  }

  /**
   * Keeps the last unavailable business object exception of a component.
   */
  public static class BusinessObjectsUnavailableExceptionKeeper
  {

    private BusinessObjectUnavailableException exception;

    public synchronized void setException(BusinessObjectUnavailableException exception)
    {
      this.exception = exception;
    }

    public synchronized BusinessObjectUnavailableException getException()
    {
      return exception;
    }

    public synchronized void forgetException()
    {
      exception = null;
    }

  }

  /**
   * The loading view and the error-and-retry view of a component.
   */
  public static class LoadingErrorAndRetryAggregate
  {

    private Activity activity;

    private View loadingView;

    private ErrorAndRetryManager errorAndRetryManager;

    private boolean loadingEnabled = true;

    private boolean doNotDisplayLoadingViewNextTime;

    private Throwable shownThrowable;

    /**
     * Binds the views of the component, once they exist.
     */
    public void attach(Activity activity, View loadingView, ErrorAndRetryManager errorAndRetryManager, boolean loadingEnabled)
    {
      this.activity = activity;
      this.loadingView = loadingView;
      this.errorAndRetryManager = errorAndRetryManager;
      this.loadingEnabled = loadingEnabled;
      shownThrowable = null;
    }

    public void detach()
    {
      activity = null;
      loadingView = null;
      errorAndRetryManager = null;
    }

    /**
     * The next load does not show the loading view (for instance when a pull-to-refresh shows its own).
     */
    public void doNotDisplayLoadingViewNextTime()
    {
      doNotDisplayLoadingViewNextTime = true;
    }

    /**
     * On the UI thread: hides the error and shows the loading view.
     */
    public void onLoadingStarted()
    {
      if (errorAndRetryManager != null && shownThrowable != null)
      {
        errorAndRetryManager.hide();
      }
      shownThrowable = null;
      final boolean showLoading = loadingEnabled && doNotDisplayLoadingViewNextTime == false;
      doNotDisplayLoadingViewNextTime = false;
      if (showLoading && loadingView != null)
      {
        loadingView.setVisibility(View.VISIBLE);
      }
    }

    /**
     * On the UI thread: hides the loading view.
     */
    public void onLoadingOver()
    {
      if (loadingView != null)
      {
        loadingView.setVisibility(View.GONE);
      }
    }

    /**
     * Hides the loading view and shows the error (from any thread); the retry button runs {@code onRetry}.
     *
     * @return whether an error view could show it
     */
    public boolean showException(Activity activity, Object component, Throwable throwable, Runnable onRetry)
    {
      final View loadingView = this.loadingView;
      if (loadingView != null)
      {
        loadingView.post(new Runnable()
        {
          @Override
          public void run()
          {
            loadingView.setVisibility(View.GONE);
          }
        });
      }
      final ErrorAndRetryManager errorAndRetryManager = this.errorAndRetryManager;
      if (errorAndRetryManager == null)
      {
        if (log.isWarnEnabled())
        {
          log.warn("No error view to show the problem of " + (component != null ? component : activity), throwable);
        }
        return false;
      }
      shownThrowable = throwable;
      errorAndRetryManager.showError(activity != null ? activity : this.activity, throwable, true, onRetry);
      return true;
    }

    /**
     * Shows the exception, with no retry action.
     */
    public boolean reportBusinessObjectUnavailableException(BusinessObjectUnavailableException exception)
    {
      return showException(activity, null, exception, null);
    }

  }

  @Override
  public void onLifeCycleEvent(Activity activity, Object component, InterceptorEvent event)
  {
    final Object target = component != null ? component : activity;
    if ((target instanceof Smarted) == false)
    {
      return;
    }
    final LoadingAndErrorAnnotation annotation = target.getClass().getAnnotation(LoadingAndErrorAnnotation.class);
    if (annotation != null && annotation.enabled() == false)
    {
      return;
    }
    final Object aggregate = ((Smarted<?>) target).getAggregate();
    if ((aggregate instanceof LoadingErrorAndRetryAggregateProvider) == false)
    {
      return;
    }
    final LoadingErrorAndRetryAggregate loadingErrorAndRetryAggregate = ((LoadingErrorAndRetryAggregateProvider) aggregate).getLoadingErrorAndRetryAggregate();
    if (loadingErrorAndRetryAggregate == null)
    {
      return;
    }
    switch (event)
    {
      case onCreateDone:
      {
        final View view = component instanceof Fragment ? ((Fragment) component).getView() : activity.findViewById(android.R.id.content);
        if (view != null)
        {
          loadingErrorAndRetryAggregate.attach(activity, getLoadingView(activity, component, view),
              instantiateErrorAndRetryManager(activity, component, view), annotation == null || annotation.loadingEnabled());
        }
        break;
      }
      case onRetrieveBusinessObjectsStarted:
        loadingErrorAndRetryAggregate.onLoadingStarted();
        break;
      case onSynchronizeDisplayObjectsDone:
        loadingErrorAndRetryAggregate.onLoadingOver();
        break;
      case onDestroy:
        loadingErrorAndRetryAggregate.detach();
        break;
      default:
        break;
    }
  }

  /**
   * @param view the fragment's view, or the activity's content view
   * @return the loading view of the component, or null
   */
  protected abstract View getLoadingView(Activity activity, Object component, View view);

  /**
   * @param view the fragment's view, or the activity's content view
   * @return the manager of the component's error-and-retry view, or null when it has none
   */
  protected abstract ErrorAndRetryManager instantiateErrorAndRetryManager(Activity activity, Object component, View view);

}
