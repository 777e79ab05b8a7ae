// Replacement for Realm's io.realm.RealmObject: base class of the stored classes; a stored object removes itself
// with deleteFromRealm() inside a transaction.
package io.realm;

public abstract class RealmObject
    implements RealmModel
{

  /**
   * The store that keeps this object, null while it is not stored (a new object, or a copy from copyFromRealm).
   */
  transient RealmStore realmStore;

  /**
   * Removes this stored object; must run inside a transaction.
   */
  public final void deleteFromRealm()
  {
    if (realmStore == null)
    {
      throw new IllegalStateException("This object is not stored in a Realm");
    }
    realmStore.delete(this);
  }

}
