package com.evdarix.standalone.app.giepresse.recycler;

import android.content.Context;

import com.talvovel.recyclerview.adapter.SmartRecyclerAdapter;
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes;

import java.util.Observable;
import java.util.Observer;

/**
 * This adapter registers the view holders implementing {@link Observer} on its {@link Observable} in the
 * {@link #onBindViewHolder(SmartRecyclerAttributes, int)} method.
 */
public final class SmartAdapterObservableAdapter
    extends SmartRecyclerAdapter
{

  /**
   * Is used to notify the observers when some data has been changed.
   */
  public Observable observable = new Observable()
  {
    // Observable normally notifies only after setChanged; returning true means every
    // notifyObservers call reaches the observers.
    @Override
    public boolean hasChanged()
    {
      // Despite the fact that an Observable notifies the observers only when it
      // has changed, by defining that, we ensure that the observers are always notified.
      return true;
    }
  };

  public SmartAdapterObservableAdapter(Context context)
  {
    super(context);
  }

  @Override
  public void onBindViewHolder(SmartRecyclerAttributes viewHolder, int position)
  {
    super.onBindViewHolder(viewHolder, position);
    // Observers are added on each bind and never removed here; Observable ignores a holder that is
    // already registered, yet recycled holders stay registered.
    if (viewHolder instanceof Observer)
    {
      observable.addObserver((Observer) viewHolder);
    }
  }

}
