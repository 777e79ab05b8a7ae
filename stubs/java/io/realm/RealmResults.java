// Replacement for Realm's io.realm.RealmResults: the live list of the objects a query matches, evaluated again
// after each committed transaction; iteration runs over a snapshot. Its change listeners are called on the looper
// thread where they were added, after each commit that changes the list or one of its objects.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E>
    extends AbstractList<E>
{

  final Realm realm;

  private final Class<E> clazz;

  private final RealmQuery<E> query;

  private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();

  private List<E> rows;

  private long rowsVersion = -1;

  private Handler handler;

  private List<E> notifiedRows;

  RealmResults(Realm realm, Class<E> clazz, RealmQuery<E> query)
  {
    this.realm = realm;
    this.clazz = clazz;
    this.query = query;
  }

  synchronized List<E> rows()
  {
    final long version = realm.store.version();
    if (rows == null || rowsVersion != version)
    {
      rows = query.evaluate();
      rowsVersion = version;
    }
    return rows;
  }

  @Override
  public E get(int index)
  {
    return rows().get(index);
  }

  @Override
  public int size()
  {
    return rows().size();
  }

  @Override
  public Iterator<E> iterator()
  {
    return new ArrayList<>(rows()).iterator();
  }

  /**
   * A query on these results, itself live.
   */
  public RealmQuery<E> where()
  {
    return new RealmQuery<>(realm, clazz, this);
  }

  public void addChangeListener(RealmChangeListener<RealmResults<E>> listener)
  {
    // Unlike Realm, which refuses a null listener, a null one is kept here and fails when called.
    final Looper looper = Looper.myLooper();
    if (looper == null)
    {
      throw new IllegalStateException("Realm cannot be automatically updated on a thread without a looper");
    }
    synchronized (this)
    {
      // Unlike Realm, which throws on a thread other than the instance's, here the looper of the
      // latest adding thread takes every listener.
      if (handler == null || handler.getLooper() != looper)
      {
        handler = new Handler(looper);
      }
      if (listeners.isEmpty())
      {
        notifiedRows = new ArrayList<>(rows());
      }
    }
    listeners.add(listener);
    realm.store.listen(this);
  }

  public void removeAllChangeListeners()
  {
    listeners.clear();
    realm.store.unlisten(this);
  }

  /**
   * Called by the store after a commit: posts the check to the looper of the listeners.
   */
  void committed(final Set<Object> changedObjects)
  {
    final Handler target;
    synchronized (this)
    {
      target = handler;
    }
    if (target != null)
    {
      target.post(() -> notifyIfChanged(changedObjects));
    }
  }

  private void notifyIfChanged(Set<Object> changedObjects)
  {
    if (listeners.isEmpty())
    {
      return;
    }
    final List<E> current = new ArrayList<>(rows());
    boolean changed = current.size() != notifiedRows.size();
    for (int index = 0; !changed && index < current.size(); index++)
    {
      changed = current.get(index) != notifiedRows.get(index) || changedObjects.contains(current.get(index));
    }
    notifiedRows = current;
    if (changed)
    {
      for (RealmChangeListener<RealmResults<E>> listener : listeners)
      {
        listener.onChange(this);
      }
    }
  }

}
