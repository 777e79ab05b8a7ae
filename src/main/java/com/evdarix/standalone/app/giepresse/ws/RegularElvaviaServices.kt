/*
 * Binds ElvaviaServices to StoreType.DEFAULT, so this service always uses store id 2, and passes
 * the context, connectivity listener, token provider and user database straight to the parent.
 */
package com.evdarix.standalone.app.giepresse.ws

import android.content.Context
import com.evdarix.standalone.app.giepresse.app.EpresseConnectivityListener
import com.evdarix.standalone.app.giepresse.db.UserDatabase

class RegularElvaviaServices(context: Context,
                              connectivityListener: EpresseConnectivityListener,
                              tokenProvider: TokenProvider,
                              userDatabase: UserDatabase)
    : ElvaviaServices(context, StoreType.DEFAULT, connectivityListener, tokenProvider, userDatabase)
