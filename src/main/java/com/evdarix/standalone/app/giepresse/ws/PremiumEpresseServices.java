/*
 * Singleton variant of EpresseServices whose environment configuration is always built for
 * UserType.PENELOPE, so it carries point of sale 5, not the 2 used for OTHER.
 */
package com.evdarix.standalone.app.giepresse.ws;

import com.evdarix.standalone.app.giepresse.db.UserType;

public final class PremiumEpresseServices extends EpresseServices {

  // INSTANCE MANAGEMENT

  public static volatile PremiumEpresseServices instance;

  public static PremiumEpresseServices getInstance() {
    if (PremiumEpresseServices.instance == null) {
      synchronized (PremiumEpresseServices.class) {
        if (PremiumEpresseServices.instance == null) {
          PremiumEpresseServices.instance = new PremiumEpresseServices();
        }
      }
    }
    return PremiumEpresseServices.instance;
  }

  /**
   * The private constructor leaves getInstance as the only way to get an instance.
   */
  private PremiumEpresseServices() {
  }

  @Override
  public EnvironmentConfiguration createEnvironnementConfiguration() {
    return new EnvironmentConfiguration(UserType.PENELOPE);
  }
}
