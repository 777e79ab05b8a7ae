// Replacement for Realm's io.realm.Realm (its native core does not load on the JVM host): one instance of the
// default store, whose objects live in memory (one object a stored row, shared by every instance) and are written
// to the configuration's file at each committed transaction, then read back when the store is opened again.
package io.realm;

import android.content.Context;

public class Realm
{

  public interface Transaction
  {

    void execute(Realm realm);

  }

  static Context applicationContext;

  private static RealmConfiguration defaultConfiguration;

  public static synchronized void init(Context context)
  {
    applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
  }

  public static synchronized void setDefaultConfiguration(RealmConfiguration configuration)
  {
    defaultConfiguration = configuration;
  }

  public static Realm getDefaultInstance()
  {
    final RealmConfiguration configuration;
    synchronized (Realm.class)
    {
      if (defaultConfiguration == null)
      {
        if (applicationContext == null)
        {
          throw new IllegalStateException("Call `Realm.init(Context)` before calling this method");
        }
        defaultConfiguration = new RealmConfiguration.Builder().build();
      }
      configuration = defaultConfiguration;
    }
    return new Realm(RealmStore.open(configuration));
  }

  final RealmStore store;

  private boolean closed;

  private Realm(RealmStore store)
  {
    this.store = store;
  }

  /**
   * Stops the change listeners added through this instance; the store is released once all its instances are
   * closed.
   */
  public void close()
  {
    if (!closed)
    {
      closed = true;
      store.release(this);
    }
  }

  /**
   * Runs the transaction under the store's write lock: committed (written to the file, listeners told) when it
   * returns, rolled back when it throws.
   */
  public void executeTransaction(Transaction transaction)
  {
    checkOpen();
    store.beginTransaction();
    try
    {
      transaction.execute(this);
    }
    catch (RuntimeException | Error exception)
    {
      store.cancelTransaction();
      throw exception;
    }
    store.commitTransaction();
  }

  /**
   * Stores a copy of the object; with a @PrimaryKey field, the stored object of the same key takes its values.
   */
  public void insertOrUpdate(RealmModel object)
  {
    checkOpen();
    store.insertOrUpdate(object);
  }

  /**
   * A detached copy of a stored object, with the same field values.
   */
  public <E extends RealmModel> E copyFromRealm(E realmObject)
  {
    // Unlike Realm, which accepts only valid managed objects, any object is copied here, even on a
    // closed instance.
    return RealmStore.copy(realmObject);
  }

  public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz)
  {
    checkOpen();
    return new RealmQuery<>(this, clazz, null);
  }

  /**
   * Unlike Realm, there is no check here that the calling thread is the one that opened the
   * instance.
   */
  private void checkOpen()
  {
    if (closed)
    {
      throw new IllegalStateException("This Realm instance has already been closed");
    }
  }

}
