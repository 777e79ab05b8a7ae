// Replacement for Realm's io.realm.RealmSchema: the classes of the stored data during a migration.
package io.realm;

public class RealmSchema
{

  private final DynamicRealm realm;

  RealmSchema(DynamicRealm realm)
  {
    this.realm = realm;
  }

  /**
   * The schema of a stored class, null when the data holds no such class.
   */
  public RealmObjectSchema get(String className)
  {
    return realm.tables.containsKey(className) ? new RealmObjectSchema(realm, className) : null;
  }

}
