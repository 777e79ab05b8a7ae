// Replacement for Realm's io.realm.RealmMigration: run on the stored data when its schema version is older than the
// configuration's.
package io.realm;

public interface RealmMigration
{

  void migrate(DynamicRealm realm, long oldVersion, long newVersion);

}
