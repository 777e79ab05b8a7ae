/*
 * Processes silent pushes on a JobIntentService queue. onHandleWork ignores intents that carry a
 * "msg" extra, parses the "silent_push_data" JSON and passes its nested "premium_subscription"
 * value to handlePremiumSubscriptionAction. For a known offer with status "success" and a changed
 * user type, that method updates the user, refreshes the whitelabels cache, stores the user and
 * sends two broadcasts: a local subscription-success intent and a TokenKind.UserTypeChange token.
 * JSON parse failures are logged and reported through the application's exception handler.
 */
package com.evdarix.standalone.app.giepresse.push;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.batch.android.json.JSONException;
import com.batch.android.json.JSONObject;
import com.evdarix.standalone.app.giepresse.EpresseApplication;
import com.evdarix.standalone.app.giepresse.UlyssesSubscriptionActivity;
import com.evdarix.standalone.app.giepresse.app.TokenKind;
import com.evdarix.standalone.app.giepresse.bo.epresse.Configuration;
import com.evdarix.standalone.app.giepresse.db.User;
import com.evdarix.standalone.app.giepresse.db.UserDatabase;
import com.evdarix.standalone.app.giepresse.db.UserType;
import com.evdarix.standalone.app.giepresse.ws.EpresseServices;
import com.evdarix.standalone.app.giepresse.ws.WebServicesWrapper;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

import org.koin.java.KoinJavaComponent;

public class SilentPushService extends JobIntentService
{

  public static final Logger log = LoggerFactory.getInstance(SilentPushService.class);

  public static void enqueueWork(final Context context, final Intent work)
  {
    // JobIntentService expects one fixed job id per service class, so every silent push is queued
    // under 1002.
    enqueueWork(context, SilentPushService.class, 1002, work);
  }

  @Override
  public void onHandleWork(Intent intent)
  {
    // A null intent, or one without silent_push_data, is dropped without logging.
    if (intent != null)
    {
      final String payload = intent.getStringExtra("silent_push_data");
      final String message = intent.getStringExtra("msg");
      // Checking first that we are not dealing with a non-silent push just in case
      if (message == null && payload != null)
      {
        try
        {
          final JSONObject json = new JSONObject(payload);
          // A missing action_type fails here and lands in the JSONException catch below, which
          // logs and reports the failure.
          final String actionType = json.getString("action_type");
          if (log.isDebugEnabled())
          {
            log.debug("We received a silent push with type = '" + actionType + "'. Complete silent push JSON is '" + payload + "'");
          }
          // Check the action type: we only handle "premium_subscription"
          if ("premium_subscription".equals(actionType))
          {
            // The nested value is read as text and parsed again by
            // handlePremiumSubscriptionAction; any other action type is dropped without logging.
            final String premiumSubscriptionJSON = json.getString("premium_subscription");
            handlePremiumSubscriptionAction(premiumSubscriptionJSON);
          }
        }
        catch (JSONException exception)
        {
          // The cast assumes the controller's exception handler is an EpresseExceptionHandler.
          if (log.isWarnEnabled())
          {
            log.warn("Unable to process the silent push because JSON parsing failed", exception);
          }
          ((EpresseApplication.EpresseExceptionHandler) ActivityController.getInstance().getExceptionHandler()).reportIssueIfNecessary(true,
              new Exception("Unable to process the silent push because JSON parsing failed", exception));
        }
      }
    }
  }

  /**
   * Acts only when offer_slug maps to a type other than unknown and status is exactly "success".
   * For example, status "pending" returns without touching the user.
   */
  public final void handlePremiumSubscriptionAction(final String premiumSubscriptionJSON)
  {
    try
    {
      final JSONObject premiumSubscriptionJSONObject = new JSONObject(premiumSubscriptionJSON);
      final String offerSlug = premiumSubscriptionJSONObject.getString("offer_slug");
      final Configuration.WhitelabelConfiguration.Type premiumOfferType = Configuration.WhitelabelConfiguration.Type.getTypeFromString(offerSlug);
      final String status = premiumSubscriptionJSONObject.getString("status");
      // -1 is the fallback passed for an absent issue_mid, and it is what the token carries in
      // that case.
      final Integer issueMid = premiumSubscriptionJSONObject.reallyOptInteger("issue_mid", -1);
      if (premiumOfferType != Configuration.WhitelabelConfiguration.Type.unknown && status.equals("success"))
      {
        final UserDatabase database = KoinJavaComponent.get(UserDatabase.class);
        // The user's stored type is compared with the type derived from the offer.
        final User user = database.getUser();
        // Retrieving the user type from the subscription offer type
        final UserType currentUserType = UserType.getUserTypeFromOfferType(premiumOfferType);
        // Checking if the user type has changed
        if (currentUserType == user.getUserType())
        {
          if (log.isDebugEnabled())
          {
            log.debug("Current user type is already equal to '" + user.getUserType().name() + "' so we won't do anything.");
          }
          // A repeated push for the current type triggers no refresh, no save and no broadcasts.
          return;
        }
        else
        {
          // The new type is set in memory first, but it is persisted only after the whitelabel
          // refresh returns.
          user.setUserType(currentUserType);
          if (log.isDebugEnabled())
          {
            log.debug("Current user type will be updated to '" + user.getUserType().name() + "' and redirected to issue with mid = '" +
                issueMid + "'");
          }
          // Forcing whitelabels refresh
          forceWhitelabelsRefresh();
          // Updating user object
          database.setUser(user);
          // Notifying of the subscription success
          LocalBroadcastManager.getInstance(SilentPushService.this).sendBroadcast(new Intent(UlyssesSubscriptionActivity.SUBSCRIPTION_SUCCESS_ACTION));
          // Broadcasting user type change
          TokenKind tokenKind = TokenKind.UserTypeChange;
          // The token carries the issue mid, so a push without issue_mid broadcasts -1.
          tokenKind.issueId = issueMid;
          EpresseApplication.getTokenKeeper().broadcast(tokenKind);
        }
      }
    }
    catch (JSONException exception)
    {
      if (log.isWarnEnabled())
      {
        log.warn("Unable to process the premium subscription data because JSON parsing failed", exception);
      }
      ((EpresseApplication.EpresseExceptionHandler) ActivityController.getInstance().getExceptionHandler()).reportIssueIfNecessary(true,
          new Exception("Unable to process the premium subscription data because JSON parsing failed", exception));
    }
    catch (Exception exception)
    {
      if (log.isWarnEnabled())
      {
        log.warn("Unable to update user type because user identifiers retrieval failed", exception);
      }
    }
  }

  public final void forceWhitelabelsRefresh()
  {
    try
    {
      final EpresseServices webServicesWrapper = WebServicesWrapper.getEpresseServicesInstance();
      // Only CacheException is absorbed here; any other exception propagates to the caller.
      webServicesWrapper.getWhitelabels(false);
    }
    catch (Values.CacheException exception)
    {
      if (log.isWarnEnabled())
      {
        log.warn("Unable to refresh whitelabels cache", exception);
      }
    }
  }

}
