// Replacement for the maker's droid4me Smartable interface, written from its callers.
package com.talvovel.droid4me.app;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

/**
 * What the framework's activities and fragments are: {@link Smarted} components that follow the {@link LifeCycle}.
 */
public interface Smartable<AggregateClass>
    extends Smarted<AggregateClass>, LifeCycle
{

  Logger log = LoggerFactory.getInstance("Smartable");

  /**
   * @return false once the component is finishing, destroyed or detached
   */
  boolean isAlive();

}
