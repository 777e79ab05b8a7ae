// Replacement for the maker's droid4me Android logger, written from its callers.
package com.talvovel.droid4me.log;

import android.util.Log;

/**
 * Writes to {@link Log}, under the level of the {@link LoggerFactory}.
 */
public class AndroidLogger
    implements Logger
{

  private final String tag;

  public AndroidLogger(String category)
  {
    // Log tags longer than 23 characters are refused by older platforms
    tag = category.length() > 23 ? category.substring(category.length() - 23) : category;
  }

  public AndroidLogger(Class<?> theClass)
  {
    this(theClass.getSimpleName().isEmpty() ? theClass.getName() : theClass.getSimpleName());
  }

  private static boolean isEnabled(int level)
  {
    return LoggerFactory.logLevel <= level;
  }

  @Override
  public boolean isDebugEnabled()
  {
    return isEnabled(Log.DEBUG);
  }

  @Override
  public boolean isInfoEnabled()
  {
    return isEnabled(Log.INFO);
  }

  @Override
  public boolean isWarnEnabled()
  {
    return isEnabled(Log.WARN);
  }

  @Override
  public boolean isErrorEnabled()
  {
    return isEnabled(Log.ERROR);
  }

  @Override
  public void debug(String message)
  {
    Log.d(tag, message);
  }

  @Override
  public void info(String message)
  {
    Log.i(tag, message);
  }

  @Override
  public void warn(String message)
  {
    Log.w(tag, message);
  }

  @Override
  public void warn(String message, Throwable throwable)
  {
    Log.w(tag, message, throwable);
  }

  @Override
  public void error(String message)
  {
    Log.e(tag, message);
  }

  @Override
  public void error(String message, Throwable throwable)
  {
    Log.e(tag, message, throwable);
  }

}
