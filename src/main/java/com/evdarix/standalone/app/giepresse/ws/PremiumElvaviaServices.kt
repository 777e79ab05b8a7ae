/*
 * Configures ElvaviaServices with the premium store type, passing the context, connectivity
 * listener, token provider and user database through unchanged.
 */
package com.evdarix.standalone.app.giepresse.ws

import android.content.Context
import com.evdarix.standalone.app.giepresse.app.EpresseConnectivityListener
import com.evdarix.standalone.app.giepresse.db.UserDatabase

/**
 * ElvaviaServicesWrapper selects this instance for PENELOPE and PREMIUM_PARTNER users.
 */
class PremiumElvaviaServices(
	context: Context,
	connectivityListener: EpresseConnectivityListener,
	tokenProvider: TokenProvider,
	userDatabase: UserDatabase,
) : ElvaviaServices(context, StoreType.PREMIUM, connectivityListener, tokenProvider, userDatabase)
