// Replacement for the maker's droid4me activity controller, written from its callers.
package com.talvovel.droid4me.app;

import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.talvovel.droid4me.LifeCycle.BusinessObjectUnavailableException;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

/**
 * The one place that the framework's activities and fragments report to: it holds the application's
 * {@link Interceptor}, {@link ExceptionHandler} and {@link Redirector}, set up by {@link SmartApplication}.
 */
public final class ActivityController
{

  /**
   * Decides whether an activity is replaced, before it shows anything, by another screen.
   */
  public interface Redirector
  {

    /**
     * @return the intent to start instead of the given activity, or null to let it go on
     */
    Intent getRedirection(Activity activity);

  }

  /**
   * Receives every life cycle event of the framework's activities and fragments.
   */
  public interface Interceptor
  {

    Logger log = LoggerFactory.getInstance("Interceptor");

    enum InterceptorEvent
    {
      /**
       * Before {@code super.onCreate()}: the aggregate is created then.
       */
      onSuperCreateBefore,
      /**
       * Right after {@code super.onCreate()}.
       */
      onCreate,
      /**
       * Once the display objects are retrieved (for a fragment: once its view is created).
       */
      onCreateDone,
      onStart,
      onResume,
      /**
       * On the UI thread, before the business objects are (re)loaded.
       */
      onRetrieveBusinessObjectsStarted,
      /**
       * On the UI thread, after the display objects are synchronized with the business objects.
       */
      onSynchronizeDisplayObjectsDone,
      onPause,
      onStop,
      onDestroy
    }

    /**
     * @param activity  the activity concerned (for a fragment, its host)
     * @param component null for an activity's own event, the fragment otherwise
     */
    void onLifeCycleEvent(Activity activity, Object component, InterceptorEvent event);

  }

  /**
   * Receives the exceptions of the framework's components and commands.
   */
  public interface ExceptionHandler
  {

    /**
     * @param component null when the activity itself failed, the fragment otherwise
     * @return whether the exception has been handled
     */
    boolean onBusinessObjectAvailableException(Activity activity, Object component,
        BusinessObjectUnavailableException exception);

    boolean onActivityException(Activity activity, Object component, Throwable throwable);

    boolean onContextException(boolean isGuarded, Context context, Throwable throwable);

    boolean onException(boolean isGuarded, Throwable throwable);

    void reportIssueIfNecessary(boolean isGuarded, Throwable throwable);

  }

  /**
   * Tells what kind of problem an exception is.
   */
  public interface IssueAnalyzer
  {

    /**
     * The analyzer which only recognizes the problems, and takes no action of its own.
     */
    class DefaultIssueAnalyzer
        implements IssueAnalyzer
    {

      protected final Context context;

      public DefaultIssueAnalyzer(Context context)
      {
        this.context = context;
      }

      @Override
      public boolean handleIssue(Throwable throwable)
      {
        return false;
      }

    }

    /**
     * @return whether the exception, or one of its causes, comes from the network being unreachable
     */
    static boolean isAConnectivityProblem(Throwable throwable)
    {
      return searchForCause(throwable, UnknownHostException.class) != null || searchForCause(throwable,
          SocketException.class) != null || searchForCause(throwable, InterruptedIOException.class) != null;
    }

    /**
     * @return the exception or the first of its causes which is an instance of the given class, null if none
     */
    static Throwable searchForCause(Throwable throwable, Class<? extends Throwable> exceptionClass)
    {
      Throwable cause = throwable;
      int depth = 0;
      while (cause != null && depth++ < 32)
      {
        if (exceptionClass.isInstance(cause))
        {
          return cause;
        }
        cause = cause.getCause() == cause ? null : cause.getCause();
      }
      return null;
    }

    /**
     * @return true when the analyzer took care of the problem itself
     */
    boolean handleIssue(Throwable throwable);

  }

  /**
   * The extra of a redirection intent which holds the intent of the activity that was redirected.
   */
  public static final String CALLING_INTENT_EXTRA = "com.talvovel.droid4me.callingIntent";

  private static final Logger log = LoggerFactory.getInstance(ActivityController.class);

  private static final ActivityController instance = new ActivityController();

  public static ActivityController getInstance()
  {
    return instance;
  }

  /**
   * @return the intent of the activity whose redirection led to the given one, or null
   */
  public static Intent extractCallingIntent(Activity activity)
  {
    if (activity == null || activity.getIntent() == null)
    {
      return null;
    }
    return activity.getIntent().getParcelableExtra(CALLING_INTENT_EXTRA);
  }

  private volatile Redirector redirector;

  private volatile Interceptor interceptor;

  private volatile ExceptionHandler exceptionHandler;

  private ActivityController()
  {
  }

  public void registerRedirector(Redirector redirector)
  {
    this.redirector = redirector;
  }

  public void registerInterceptor(Interceptor interceptor)
  {
    this.interceptor = interceptor;
  }

  public void registerExceptionHandler(ExceptionHandler exceptionHandler)
  {
    this.exceptionHandler = exceptionHandler;
  }

  public ExceptionHandler getExceptionHandler()
  {
    return exceptionHandler;
  }

  public Interceptor getInterceptor()
  {
    return interceptor;
  }

  public void onLifeCycleEvent(Activity activity, Object component, Interceptor.InterceptorEvent event)
  {
    final Interceptor interceptor = this.interceptor;
    if (interceptor != null)
    {
      interceptor.onLifeCycleEvent(activity, component, event);
    }
  }

  /**
   * Asks the redirector about the activity.
   *
   * @return the intent to start instead of the activity, with the activity's own intent as its
   * {@link #CALLING_INTENT_EXTRA}, or null when the activity goes on
   */
  public Intent computeRedirection(Activity activity)
  {
    final Redirector redirector = this.redirector;
    final Intent intent = redirector == null ? null : redirector.getRedirection(activity);
    if (intent == null)
    {
      return null;
    }
    if (activity.getIntent() != null && intent.hasExtra(CALLING_INTENT_EXTRA) == false)
    {
      intent.putExtra(CALLING_INTENT_EXTRA, activity.getIntent());
    }
    if (log.isDebugEnabled())
    {
      log.debug("The activity '" + activity.getClass().getName() + "' is redirected to " + intent);
    }
    return intent;
  }

  /**
   * Hands an exception to the exception handler, by kind: unavailable business objects, activity, context, other.
   *
   * @return whether the handler took care of it
   */
  public boolean handleException(boolean isGuarded, Context context, Object component, Throwable throwable)
  {
    final ExceptionHandler exceptionHandler = this.exceptionHandler;
    boolean handled = false;
    if (exceptionHandler != null)
    {
      try
      {
        if (context instanceof Activity && throwable instanceof BusinessObjectUnavailableException)
        {
          handled = exceptionHandler.onBusinessObjectAvailableException((Activity) context, component,
              (BusinessObjectUnavailableException) throwable);
        }
        else if (context instanceof Activity)
        {
          handled = exceptionHandler.onActivityException((Activity) context, component, throwable);
        }
        else if (context != null)
        {
          handled = exceptionHandler.onContextException(isGuarded, context, throwable);
        }
        else
        {
          handled = exceptionHandler.onException(isGuarded, throwable);
        }
      }
      catch (Throwable otherThrowable)
      {
        log.error("The exception handler failed while handling an exception", otherThrowable);
      }
    }
    if (handled == false)
    {
      log.error("An exception was not handled", throwable);
    }
    return handled;
  }

}
