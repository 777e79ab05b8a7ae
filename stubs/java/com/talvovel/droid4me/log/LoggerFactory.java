// Replacement for the maker's droid4me logger factory, written from its callers.
package com.talvovel.droid4me.log;

/**
 * Hands out {@link AndroidLogger} instances; the level under which nothing is written is set once by the application
 * (an {@link android.util.Log} priority).
 */
public final class LoggerFactory
{

  /**
   * The lowest {@link android.util.Log} priority which is written.
   */
  public static volatile int logLevel = android.util.Log.WARN;

  private LoggerFactory()
  {
  }

  public static Logger getInstance(String category)
  {
    return new AndroidLogger(category);
  }

  public static Logger getInstance(Class<?> theClass)
  {
    return new AndroidLogger(theClass);
  }

}
