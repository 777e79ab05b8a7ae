// Replacement for the maker's com.talvovel.droid4me.config.ConfigurationLoader (not available), written from its
// callers, which only hand the application context to its factory at start-up.
package com.talvovel.droid4me.config;

import android.content.Context;

public final class ConfigurationLoader
{

  public static final class ConfigurationFactory
  {

    private static Context context;

    /**
     * Keeps the application context that the configuration is loaded with.
     */
    public static synchronized void initialize(Context context)
    {
      ConfigurationFactory.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private ConfigurationFactory()
    {
    }

  }

  private ConfigurationLoader()
  {
  }

}
