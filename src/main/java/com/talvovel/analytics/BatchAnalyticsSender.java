/*
 * Forwards analytics calls to the Batch SDK's static API. Every event path, errors and screen
 * openings included, ends in the three-argument logEvent, which turns a Bundle into event data.
 * User attributes, the identifier and tags each go through a fresh Batch user editor that is saved
 * within the same call. The inherited isEnabled flag, true from construction, gates events and
 * user data, while devModeEnabled only gates debug logging; the activity callbacks reach Batch
 * whatever the flag.
 */
package com.talvovel.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.batch.android.Batch;
import com.batch.android.BatchEventData;
import com.batch.android.BatchUserDataEditor;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

import java.util.Collection;

/**
 * Maps the sender API onto the Batch SDK: events with an optional label and data, user attributes, identifier and
 * tag collections; its subclass hands the activities' starts, stops and destructions to Batch.
 */
public abstract class BatchAnalyticsSender
    extends BasisAnalytics.BasisAnalyticsSender<Bundle>
{

  public final static Logger log = LoggerFactory.getInstance(BatchAnalyticsSender.class);

  public final boolean shouldSendFragmentEvents;

  public boolean devModeEnabled;

  public BatchAnalyticsSender(boolean shouldSendFragmentEvents)
  {
    // Senders start enabled; setEnabled from the base class turns them off.
    super(true);
    this.shouldSendFragmentEvents = shouldSendFragmentEvents;
  }

  /**
   * Reports the opening of a screen, as an event named after its tag.
   */
  public void sendOpenScreenEvent(String analyticsTag, Bundle dictionary)
  {
    // The tag becomes the event name and no label is sent.
    logEvent(analyticsTag, dictionary);
  }

  @Override
  public void onStartActivity(Activity activity, String screenName, Bundle privateBundle)
  {
    if (devModeEnabled == true && log.isDebugEnabled())
    {
      log.debug("Starting the activity '" + activity.getClass().getName() + "' with the tag '" + screenName + "'");
    }
    // Not gated by isEnabled, so Batch keeps seeing the activity life cycle while events are off.
    Batch.onStart(activity);
  }

  @Override
  public void onEndActivity(Activity activity)
  {
    Batch.onStop(activity);
  }

  public void onDestroyActivity(Activity activity)
  {
    Batch.onDestroy(activity);
  }

  public void enableDevelopmentLog(boolean enableDevelopmentLog)
  {
    devModeEnabled = enableDevelopmentLog;
  }

  @Override
  public void logEvent(Context context, String name, Bundle bundle)
  {
    logEvent(name, null, bundle);
  }

  @Override
  public void logError(Context context, String errorName, Bundle bundle)
  {
    // Errors are sent as ordinary events under the error name.
    logEvent(errorName, null, bundle);
  }

  public void logEvent(String name)
  {
    logEvent(name, null, null);
  }

  public void logEvent(String name, Bundle bundle)
  {
    logEvent(name, null, bundle);
  }

  /**
   * @param label optional
   * @param bundle optional: its string, number and boolean values become the event data
   */
  @SuppressWarnings("deprecation")
  public void logEvent(String name, String label, Bundle bundle)
  {
    // Logged before the isEnabled check, so dev mode shows events even when none are sent.
    if (devModeEnabled == true && log.isDebugEnabled())
    {
      log.debug("Logging the event '" + name + "' with the label '" + label + "' and bundle='" + bundle + "'");
    }
    if (isEnabled == false)
    {
      return;
    }
    BatchEventData data = null;
    // A null bundle sends the event with no data.
    if (bundle != null)
    {
      data = new BatchEventData();
      for (String key : bundle.keySet())
      {
        // Typed by the value's runtime class; values of any other type, such as nested bundles or
        // arrays, are left out of the data.
        final Object value = bundle.get(key);
        if (value instanceof String)
        {
          data.put(key, (String) value);
        }
        else if (value instanceof Integer || value instanceof Long)
        {
          // Whole numbers widen to long and fractions to double: an Integer 3 is sent as 3L and a
          // Float 2.5f as 2.5.
          data.put(key, ((Number) value).longValue());
        }
        else if (value instanceof Float || value instanceof Double)
        {
          data.put(key, ((Number) value).doubleValue());
        }
        else if (value instanceof Boolean)
        {
          data.put(key, (Boolean) value);
        }
      }
    }
    Batch.User.trackEvent(name, label, data);
  }

  public void logUserProperty(String name, String value)
  {
    if (isEnabled == true)
    {
      // Each attribute call opens its own editor and saves it at once.
      Batch.User.editor().setAttribute(name, value).save();
    }
  }

  public void logUserProperty(String name, int value)
  {
    if (isEnabled == true)
    {
      // The int widens to long before it reaches the editor.
      Batch.User.editor().setAttribute(name, (long) value).save();
    }
  }

  public void logUserProperty(String name, boolean value)
  {
    if (isEnabled == true)
    {
      Batch.User.editor().setAttribute(name, value).save();
    }
  }

  /**
   * @param userIdentifier null to forget the user
   */
  public void setUserIdentifier(String userIdentifier)
  {
    if (isEnabled == true)
    {
      Batch.User.editor().setIdentifier(userIdentifier).save();
    }
  }

  public void clearTags()
  {
    if (isEnabled == true)
    {
      Batch.User.editor().clearTags().save();
    }
  }

  /**
   * Replaces the tags of the collection by the given values.
   */
  public void updateValuesInTagCollection(String collection, Collection<String> values)
  {
    if (isEnabled == false)
    {
      return;
    }
    // Clearing and adding in one editor with one save replaces the collection's tags; a null
    // values leaves the collection empty.
    final BatchUserDataEditor editor = Batch.User.editor().clearTagCollection(collection);
    if (values != null)
    {
      for (String value : values)
      {
        editor.addTag(collection, value);
      }
    }
    editor.save();
  }

}
