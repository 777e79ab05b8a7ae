package com.evdarix.standalone.app.giepresse.app;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;

import com.evdarix.standalone.app.giepresse.EpresseApplication;
import com.evdarix.standalone.app.giepresse.service.DownloadServiceConnection;
import com.talvovel.droid4me.LifeCycle.BusinessObjectUnavailableException;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.ext.app.FragmentAggregate;
import com.talvovel.droid4me.ext.app.LoadingAndErrorInterceptor;

/**
 * The aggregate of every fragment: the {@link com.talvovel.droid4me.ext.app.LoadingAndErrorInterceptor loading and error
 * interceptor} state, the business object exception kept across a state save and restore, the download service
 * connection of download-aware screens and the analytics sender.
 */
public final class EpresseFragmentAggregate
    extends FragmentAggregate<EpresseApplication, Activity>
    implements LoadingAndErrorInterceptor.LoadingErrorAndRetryAggregateProvider
{

  /**
   * Converts an HTML text into a displayable text, with the legacy mode on Android N and later.
   */
  @SuppressWarnings("deprecation")
  public static Spanned fromHtml(String html)
  {
    // FROM_HTML_MODE_LEGACY needs API 24; earlier systems only have the one-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
    {
      return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }
    else
    {
      return Html.fromHtml(html);
    }
  }

  /**
   * Both holders are created once per aggregate and handed back by the provider getters, so the
   * loading interceptor always sees the same instances for this fragment.
   */
  public final LoadingAndErrorInterceptor.LoadingErrorAndRetryAggregate loadingErrorAndRetryAggregate = new LoadingAndErrorInterceptor.LoadingErrorAndRetryAggregate();

  public final LoadingAndErrorInterceptor.BusinessObjectsUnavailableExceptionKeeper businessObjectsUnavailableExceptionKeeper = new LoadingAndErrorInterceptor.BusinessObjectsUnavailableExceptionKeeper();

  /**
   * The business object exception remembered for the next retrieval, saved with the fragment's state.
   */
  private final EpresseInterceptor.BusinessObjectsContainer businessObjectsContainer = new EpresseInterceptor.BusinessObjectsContainer();

  /**
   * Set by DownloadInterceptor on creation; stays null for screens that are not download-aware.
   */
  public DownloadServiceConnection downloadServiceConnection;

  public EpresseFragmentAggregate(Smartable<?> smartable, ActivityAnnotations.FragmentAnnotation fragmentAnnotation)
  {
    super(smartable, fragmentAnnotation);
  }

  @Override
  public LoadingAndErrorInterceptor.LoadingErrorAndRetryAggregate getLoadingErrorAndRetryAggregate()
  {
    return loadingErrorAndRetryAggregate;
  }

  @Override
  public LoadingAndErrorInterceptor.BusinessObjectsUnavailableExceptionKeeper getBusinessUnavailableExceptionKeeper()
  {
    return businessObjectsUnavailableExceptionKeeper;
  }

  public DownloadServiceConnection getDownloadServiceConnection()
  {
    return downloadServiceConnection;
  }

  public void setDownloadServiceConnection(DownloadServiceConnection downloadServiceConnection)
  {
    this.downloadServiceConnection = downloadServiceConnection;
  }

  public EpresseAnalyticsSender getEpresseAnalyticsSender()
  {
    // Always the application-wide sender, the same for every fragment.
    return EpresseApplication.getEpresseAnalyticsSender();
  }

  /**
   * @return the current network type ("WIFI", "MOBILE", "OTHER" or "DISCONNECTED"), for the contact e-mail
   */
  public String getConnectivityNetworkType()
  {
    final EpresseApplication application = getApplication();
    // With no application yet the type is null rather than a failure.
    return application == null ? null : application.getConnectivityListener().getConnectionInformation().name();
  }

  /**
   * The exception is thrown again by {@link #checkException()} until it is forgotten.
   */
  public void rememberBusinessObjectUnavailableException(BusinessObjectUnavailableException exception)
  {
    // Both holders get it. The container rethrows it from checkException and is saved with the
    // state; the keeper is the one the provider getter hands out.
    businessObjectsContainer.setException(exception);
    businessObjectsUnavailableExceptionKeeper.setException(exception);
  }

  public void forgetException()
  {
    // Both are cleared together, so neither holder keeps an exception the other has dropped.
    businessObjectsContainer.setException(null);
    businessObjectsUnavailableExceptionKeeper.forgetException();
  }

  public void checkException()
      throws BusinessObjectUnavailableException
  {
    // Throws only while an exception is remembered.
    businessObjectsContainer.checkException();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Only the container goes into the bundle; the keeper is rebuilt from it on restore.
    businessObjectsContainer.onSaveInstanceState(outState);
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    businessObjectsContainer.onRestoreInstanceState(savedInstanceState);
    // Must follow the container's restore. The keeper then gets its exception again, null
    // included, so both holders agree.
    businessObjectsUnavailableExceptionKeeper.setException(businessObjectsContainer.exception);
  }

}
