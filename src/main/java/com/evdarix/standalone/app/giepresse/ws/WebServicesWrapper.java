/*
 * Static entry points that pick the service objects for a user type and push session-wide changes
 * to them. ElvaviaServices come from a Koin-provided ElvaviaServicesWrapper keyed by user type.
 * EpresseServices come from either the standard or the premium singleton. Logout cleanup reaches
 * both Epresse singletons and the Elvavia wrapper, while connection state reaches only the two
 * Epresse singletons.
 */
package com.evdarix.standalone.app.giepresse.ws;

import com.evdarix.standalone.app.giepresse.db.UserDatabase;
import com.evdarix.standalone.app.giepresse.db.UserType;

import org.koin.java.KoinJavaComponent;

public final class WebServicesWrapper {

  /**
   * This lookup runs when the class is initialized, so Koin must already be started before any
   * member of this class is first used.
   */
  public static final ElvaviaServicesWrapper servicesWrapper = KoinJavaComponent.get(ElvaviaServicesWrapper.class);

  public static ElvaviaServices getElvaviaServicesInstance() {
    return servicesWrapper.getServicesForUserType(UserType.OTHER);
  }

  public static ElvaviaServices getElvaviaServicesInstance(boolean isPremiumKiosk) {
    // The stored user type is read from UserDatabase, then adjusted for the kiosk kind before the
    // services are chosen.
    final UserType userType = WebServicesWrapper.getUserTypeForWebServiceCalls(isPremiumKiosk, KoinJavaComponent.<UserDatabase> get(UserDatabase.class).getUserType());
    return servicesWrapper.getServicesForUserType(userType);
  }

  public static ElvaviaServices getElvaviaServicesInstance(final UserType userType) {
    return servicesWrapper.getServicesForUserType(userType);
  }

  public static EpresseServices getEpresseServicesInstance() {
    return EpresseServices.getInstance();
  }

  public static EpresseServices getEpresseServicesInstance(final UserType userType) {
    if (userType.isPremiumUser()) {
      return PremiumEpresseServices.getInstance();
    }
    return EpresseServices.getInstance();
  }

  /**
   * @param isPremiumKiosk, indicates if the kiosk is premium or not
   * @param userType, user type as set in database
   * @return the effective user type to use when accessing the webservice
   */
  public static UserType getUserTypeForWebServiceCalls(final boolean isPremiumKiosk, final UserType userType) {
    // Example: on a premium kiosk, a premium user keeps their own type and a non-premium user is
    // raised to PENELOPE; on any other kiosk the result is OTHER, whatever is stored.
    if (isPremiumKiosk) {
      return userType.isPremiumUser() ? userType : UserType.PENELOPE;
    }
    return UserType.OTHER;
  }

  /**
   * Clean the webservices and anything present in caches
   */
  public static void cleanAfterLogout() {
    // getInstance creates a singleton if none exists yet, so this can build an instance only to
    // clean it.
    EpresseServices.getInstance().cleanAfterLogout();
    PremiumEpresseServices.getInstance().cleanAfterLogout();
    servicesWrapper.cleanAfterLogout();
  }

  public static void setConnected(boolean isConnected) {
    EpresseServices.getInstance().setConnected(isConnected);
    PremiumEpresseServices.getInstance().setConnected(isConnected);
  }

  // CONSTRUCTOR

  private WebServicesWrapper() {
  }
}
