/*
 * Turns a user type into a point-of-sale number: PENELOPE and ULYSSES give 5, while OTHER and any
 * other value give 2.
 */
package com.evdarix.standalone.app.giepresse.ws;

import com.evdarix.standalone.app.giepresse.db.UserType;

public final class EnvironmentConfiguration {

  public final int pointOfSale;

  public EnvironmentConfiguration(final UserType userType) {
    switch (userType) {
      case PENELOPE:
      case ULYSSES:
        pointOfSale = 5;
        break;
      case OTHER:
      default:
        pointOfSale = 2;
        break;
    }
  }
}
