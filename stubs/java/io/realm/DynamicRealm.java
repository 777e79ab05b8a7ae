// Replacement for Realm's io.realm.DynamicRealm: the stored data handed to a RealmMigration, table by table (class
// simple name) as the records read from the file.
package io.realm;

import org.json.JSONArray;

import java.util.Map;

public class DynamicRealm
{

  final Map<String, JSONArray> tables;

  DynamicRealm(Map<String, JSONArray> tables)
  {
    this.tables = tables;
  }

  public RealmSchema getSchema()
  {
    return new RealmSchema(this);
  }

  /**
   * Deletes every object of the class.
   */
  public void delete(String className)
  {
    if (tables.containsKey(className))
    {
      tables.put(className, new JSONArray());
    }
  }

}
