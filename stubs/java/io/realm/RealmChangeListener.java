// Replacement for Realm's io.realm.RealmChangeListener: told, on the looper thread where it was added, that live
// results changed after a committed transaction.
package io.realm;

public interface RealmChangeListener<T>
{

  void onChange(T t);

}
