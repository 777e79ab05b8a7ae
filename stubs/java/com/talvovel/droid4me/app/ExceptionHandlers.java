// Replacement for the maker's droid4me exception handlers, written from their callers.
package com.talvovel.droid4me.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.talvovel.droid4me.LifeCycle.BusinessObjectUnavailableException;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

/**
 * Exception handlers: first the common causes (what the issue analyzer handles, connectivity problems, causes the
 * application recognizes), then a fallback by kind of exception.
 */
public final class ExceptionHandlers
{

  private static final Logger log = LoggerFactory.getInstance(ExceptionHandlers.class);

  public static abstract class AbstractExceptionHandler
      implements ActivityController.ExceptionHandler
  {

    /**
     * How a connectivity problem is shown.
     */
    public enum ConnectivityUIExperience
    {
      Toast, Dialog, DialogRetry
    }

    protected final SmartApplication.I18N i18n;

    protected final ActivityController.IssueAnalyzer issueAnalyzer;

    protected AbstractExceptionHandler(SmartApplication.I18N i18n, ActivityController.IssueAnalyzer issueAnalyzer)
    {
      this.i18n = i18n;
      this.issueAnalyzer = issueAnalyzer;
    }

    @Override
    public boolean onBusinessObjectAvailableException(Activity activity, Object component,
        BusinessObjectUnavailableException exception)
    {
      if (handleCommonCauses(activity, component, exception, ConnectivityUIExperience.DialogRetry))
      {
        return true;
      }
      return onBusinessObjectAvailableExceptionFallback(activity, component, exception);
    }

    @Override
    public boolean onActivityException(Activity activity, Object component, Throwable throwable)
    {
      if (handleCommonCauses(activity, component, throwable, ConnectivityUIExperience.Toast))
      {
        return true;
      }
      return onActivityExceptionFallback(activity, component, throwable);
    }

    @Override
    public boolean onContextException(boolean isGuarded, Context context, Throwable throwable)
    {
      if (context instanceof Activity)
      {
        return onActivityException((Activity) context, null, throwable);
      }
      if (issueAnalyzer != null && issueAnalyzer.handleIssue(throwable))
      {
        return true;
      }
      return onContextExceptionFallback(isGuarded, context, throwable);
    }

    @Override
    public boolean onException(boolean isGuarded, Throwable throwable)
    {
      if (issueAnalyzer != null && issueAnalyzer.handleIssue(throwable))
      {
        return true;
      }
      return onExceptionFallback(isGuarded, throwable);
    }

    @Override
    public void reportIssueIfNecessary(boolean isGuarded, Throwable throwable)
    {
    }

    protected boolean handleCommonCauses(Activity activity, Object component, Throwable throwable,
        ConnectivityUIExperience connectivityUIExperience)
    {
      if (issueAnalyzer != null && issueAnalyzer.handleIssue(throwable))
      {
        return true;
      }
      if (ActivityController.IssueAnalyzer.isAConnectivityProblem(throwable) && handleConnectivityProblemInCause(
          activity, component, throwable, connectivityUIExperience))
      {
        return true;
      }
      return handleOtherCauses(activity, component, throwable);
    }

    /**
     * Shows the connectivity problem, as a toast or as a dialog which closes the activity.
     */
    public boolean handleConnectivityProblemInCause(final Activity activity, final Object component,
        Throwable throwable, final ConnectivityUIExperience connectivityUIExperience)
    {
      if (connectivityUIExperience == ConnectivityUIExperience.Toast)
      {
        showToast(activity, i18n.connectivityProblemHint);
      }
      else
      {
        showDialog(activity, i18n.connectivityProblemHint, component == null);
      }
      return true;
    }

    /**
     * @return whether the application recognized the cause and dealt with it
     */
    public boolean handleOtherCauses(Activity activity, Object component, Throwable throwable)
    {
      return false;
    }

    public abstract boolean onBusinessObjectAvailableExceptionFallback(Activity activity, Object component,
        BusinessObjectUnavailableException exception);

    public abstract boolean onActivityExceptionFallback(Activity activity, Object component, Throwable throwable);

    public abstract boolean onContextExceptionFallback(boolean isGuarded, Context context, Throwable throwable);

    public abstract boolean onExceptionFallback(boolean isGuarded, Throwable throwable);

    protected final void showToast(final Activity activity, final CharSequence message)
    {
      if (activity == null)
      {
        return;
      }
      activity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
      });
    }

    /**
     * Shows an error dialog on the activity; when asked, the activity finishes once the dialog is closed.
     */
    protected final void showDialog(final Activity activity, final CharSequence message, final boolean finishActivity)
    {
      if (activity == null)
      {
        return;
      }
      activity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          if (activity.isFinishing())
          {
            return;
          }
          new AlertDialog.Builder(activity).setTitle(i18n.dialogBoxErrorTitle).setMessage(message).setPositiveButton(
              android.R.string.ok, null).setOnDismissListener(new DialogInterface.OnDismissListener()
          {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
              if (finishActivity)
              {
                activity.finish();
              }
            }
          }).show();
        }
      });
    }

  }

  /**
   * Shows the problems to the user with the application's texts.
   */
  public static class DefaultExceptionHandler
      extends AbstractExceptionHandler
  {

    public DefaultExceptionHandler(SmartApplication.I18N i18n, ActivityController.IssueAnalyzer issueAnalyzer)
    {
      super(i18n, issueAnalyzer);
    }

    /**
     * Shows that the content is unavailable; an activity whose own business objects are missing finishes once the
     * dialog is closed.
     */
    @Override
    public boolean onBusinessObjectAvailableExceptionFallback(Activity activity, Object component,
        BusinessObjectUnavailableException exception)
    {
      if (log.isWarnEnabled())
      {
        log.warn("Business objects unavailable for " + (component != null ? component : activity), exception);
      }
      showDialog(activity, i18n.businessObjectAvailabilityProblemHint, component == null);
      return true;
    }

    @Override
    public boolean onActivityExceptionFallback(Activity activity, Object component, Throwable throwable)
    {
      if (log.isErrorEnabled())
      {
        log.error("An exception occurred on " + (component != null ? component : activity), throwable);
      }
      showDialog(activity, i18n.otherProblemHint, false);
      return true;
    }

    @Override
    public boolean onContextExceptionFallback(boolean isGuarded, Context context, Throwable throwable)
    {
      if (log.isErrorEnabled())
      {
        log.error("An exception occurred in the context " + context, throwable);
      }
      return false;
    }

    @Override
    public boolean onExceptionFallback(boolean isGuarded, Throwable throwable)
    {
      if (log.isErrorEnabled())
      {
        log.error("An exception occurred", throwable);
      }
      return false;
    }

  }

  private ExceptionHandlers()
  {
  }

}
