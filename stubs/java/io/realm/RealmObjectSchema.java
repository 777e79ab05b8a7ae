// Replacement for Realm's io.realm.RealmObjectSchema: the field changes a migration makes to every stored record of
// one class.
package io.realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealmObjectSchema
{

  public interface Function
  {

    void apply(DynamicRealmObject obj);

  }

  private interface RecordChange
  {

    void apply(JSONObject record)
        throws JSONException;

  }

  private final DynamicRealm realm;

  private final String className;

  RealmObjectSchema(DynamicRealm realm, String className)
  {
    this.realm = realm;
    this.className = className;
  }

  /**
   * Unlike Realm, which throws for a field the class lacks, a missing field is skipped here.
   */
  public RealmObjectSchema renameField(String currentFieldName, String newFieldName)
  {
    return forEachRecord(record -> {
      if (record.has(currentFieldName))
      {
        record.put(newFieldName, record.remove(currentFieldName));
      }
    });
  }

  /**
   * A required field holds no null: its null values are dropped, so the class's default value applies.
   */
  public RealmObjectSchema setRequired(String fieldName, boolean required)
  {
    return forEachRecord(record -> {
      if (required && record.has(fieldName) && record.isNull(fieldName))
      {
        record.remove(fieldName);
      }
    });
  }

  public RealmObjectSchema removeField(String fieldName)
  {
    return forEachRecord(record -> record.remove(fieldName));
  }

  /**
   * Adds the field with its default value: 0 or false for a primitive type, null otherwise.
   */
  public RealmObjectSchema addField(String fieldName, Class<?> fieldType)
  {
    final Object defaultValue = fieldType == boolean.class ? Boolean.FALSE : fieldType.isPrimitive() ? (Object) 0 : JSONObject.NULL;
    return forEachRecord(record -> record.put(fieldName, defaultValue));
  }

  public RealmObjectSchema transform(Function function)
  {
    return forEachRecord(record -> function.apply(new DynamicRealmObject(record)));
  }

  private RealmObjectSchema forEachRecord(RecordChange change)
  {
    final JSONArray records = realm.tables.get(className);
    try
    {
      for (int index = 0; records != null && index < records.length(); index++)
      {
        change.apply(records.getJSONObject(index));
      }
    }
    catch (JSONException exception)
    {
      throw new IllegalStateException(exception);
    }
    return this;
  }

}
