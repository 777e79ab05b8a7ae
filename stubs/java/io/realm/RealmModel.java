// Replacement for Realm's io.realm.RealmModel (the Realm library's native core does not load on the JVM host):
// the marker of classes the store keeps.
package io.realm;

public interface RealmModel
{
}
