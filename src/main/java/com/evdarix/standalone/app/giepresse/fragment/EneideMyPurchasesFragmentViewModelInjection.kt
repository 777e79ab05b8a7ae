/*
 * A zero-argument provider that, when invoked, resolves a MyPurchasesViewModel from the Koin
 * container of the given ComponentCallbacks, using the qualifier and parameters. Each invoke
 * repeats the lookup.
 */
package com.evdarix.standalone.app.giepresse.fragment

import android.content.ComponentCallbacks
import com.evdarix.standalone.app.giepresse.viewmodel.MyPurchasesViewModel
import kotlin.jvm.internal.Lambda
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class EneideMyPurchasesFragmentViewModelInjection(
  private val callbacks: ComponentCallbacks,
  private val qualifier: Qualifier?,
  private val parameters: Function0<ParametersHolder>?
) : Lambda<MyPurchasesViewModel>(0), Function0<MyPurchasesViewModel> {
  override fun invoke(): MyPurchasesViewModel =
    callbacks.getKoin().get(MyPurchasesViewModel::class, qualifier, parameters)
}
