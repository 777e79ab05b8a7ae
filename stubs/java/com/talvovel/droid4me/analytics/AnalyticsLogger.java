// Replacement for the maker's droid4me analytics annotations, written from their callers.
package com.talvovel.droid4me.analytics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The marks that the analytics senders read on a screen's class (they are not inherited: each screen says for
 * itself).
 */
public final class AnalyticsLogger
{

  /**
   * The screen is logged under the given tag.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface AnalyticsTagLoggerAnnotation
  {

    String tag();

  }

  /**
   * The screen is logged.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface AnalyticsEnabledLoggerAnnotation
  {

  }

  /**
   * The screen is not logged.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface AnalyticsDisabledLoggerAnnotation
  {

  }

  /**
   * A screen which computes its tag at run time.
   */
  public interface AnalyticsTagLogger
  {

    String getAnalyticsTag();

  }

  private AnalyticsLogger()
  {
  }

}
