/*
 * Maps each user type to one of three ElvaviaServices instances and forwards logout cleanup to
 * every one of them.
 */
package com.evdarix.standalone.app.giepresse.ws

import com.evdarix.standalone.app.giepresse.db.UserType

class ElvaviaServicesWrapper(val regularElvaviaServices: RegularElvaviaServices,
                              val premiumElvaviaServices: PremiumElvaviaServices,
                              val orangeElvaviaServices: OrangeElvaviaServices) {

	fun getServicesForUserType(userType: UserType): ElvaviaServices {
		// The when has no else branch, so a new UserType value fails to compile until it is mapped
		// here.
		return when (userType) {
			UserType.UNKNOWN
			, UserType.OTHER                                        -> regularElvaviaServices
			UserType.PENELOPE, UserType.PREMIUM_PARTNER -> premiumElvaviaServices
			UserType.ULYSSES                                        -> orangeElvaviaServices
		}
	}

	fun cleanAfterLogout() {
		regularElvaviaServices.cleanAfterLogout()
		premiumElvaviaServices.cleanAfterLogout()
		orangeElvaviaServices.cleanAfterLogout()
	}

}
