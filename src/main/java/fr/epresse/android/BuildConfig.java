package fr.epresse.android;

/**
 * The build's constants, as the Android build would generate them for this application.
 */
public final class BuildConfig
{

  public static final String APPLICATION_ID = "fr.epresse.android";

  public static final boolean DEVELOPMENT_MODE = false;

  public static final int MATOMO_ID = 1;

}
