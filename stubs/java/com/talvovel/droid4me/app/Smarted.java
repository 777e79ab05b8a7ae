// Replacement for the maker's droid4me Smarted interface, written from its callers.
package com.talvovel.droid4me.app;

import android.os.Handler;

/**
 * A component which holds an aggregate and a UI-thread handler.
 */
public interface Smarted<AggregateClass>
{

  AggregateClass getAggregate();

  void setAggregate(AggregateClass aggregate);

  /**
   * @return a handler bound to the main looper
   */
  Handler getHandler();

}
