// Replacement for Realm's io.realm.RealmConfiguration: the store file (default.realm in the files directory of the
// context given to Realm.init), its schema version and its migration.
package io.realm;

import java.io.File;

public class RealmConfiguration
{

  public static class Builder
  {

    private long schemaVersion;

    private RealmMigration migration;

    public Builder()
    {
      if (Realm.applicationContext == null)
      {
        throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
      }
    }

    public Builder schemaVersion(long schemaVersion)
    {
      this.schemaVersion = schemaVersion;
      return this;
    }

    public Builder migration(RealmMigration migration)
    {
      this.migration = migration;
      return this;
    }

    public RealmConfiguration build()
    {
      return new RealmConfiguration(new File(Realm.applicationContext.getFilesDir(), "default.realm"), schemaVersion, migration);
    }

  }

  final File file;

  final long schemaVersion;

  final RealmMigration migration;

  private RealmConfiguration(File file, long schemaVersion, RealmMigration migration)
  {
    this.file = file;
    this.schemaVersion = schemaVersion;
    this.migration = migration;
  }

}
