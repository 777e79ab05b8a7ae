/*
 * Configures ElvaviaServices for the Orange store type and passes its other constructor arguments
 * through unchanged.
 */
package com.evdarix.standalone.app.giepresse.ws

import android.content.Context
import com.evdarix.standalone.app.giepresse.app.EpresseConnectivityListener
import com.evdarix.standalone.app.giepresse.db.UserDatabase

/**
 * ElvaviaServicesWrapper returns this instance for ULYSSES users.
 */
class OrangeElvaviaServices(
	context: Context,
	connectivityListener: EpresseConnectivityListener,
	tokenProvider: TokenProvider,
	userDatabase: UserDatabase
	// The store type depends on the build environment name
) : ElvaviaServices(context, if ("prod" == "preprod") StoreType.PREPROD_ORANGE else StoreType.ORANGE, connectivityListener, tokenProvider, userDatabase)
