// Replacement for Realm's io.realm.DynamicRealmObject: one stored record, changed by name during a migration.
package io.realm;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicRealmObject
{

  private final JSONObject record;

  DynamicRealmObject(JSONObject record)
  {
    this.record = record;
  }

  /**
   * Unlike Realm, which refuses an unknown field, the field is added here.
   */
  public void setInt(String fieldName, long value)
  {
    try
    {
      record.put(fieldName, value);
    }
    catch (JSONException exception)
    {
      throw new IllegalStateException(exception);
    }
  }

}
