/*
 * A zero-argument provider that, when invoked, asks the Koin container reached through the given
 * ComponentCallbacks for a UserDatabase matching the qualifier and parameters. Each call does a
 * new lookup.
 */
package com.evdarix.standalone.app.giepresse.fragment

import android.content.ComponentCallbacks
import com.evdarix.standalone.app.giepresse.db.UserDatabase
import kotlin.jvm.internal.Lambda
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class EneideMyPurchasesFragmentUserDatabaseInjection(
  private val callbacks: ComponentCallbacks,
  private val qualifier: Qualifier?,
  private val parameters: Function0<ParametersHolder>?
) : Lambda<UserDatabase>(0), Function0<UserDatabase> {
  override fun invoke(): UserDatabase =
    callbacks.getKoin().get(UserDatabase::class, qualifier, parameters)
}
