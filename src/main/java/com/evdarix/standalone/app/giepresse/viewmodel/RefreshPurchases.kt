/*
 * Action that MyPurchasesViewModel.retry replays; a null publicationId reloads all purchases.
 */
package com.evdarix.standalone.app.giepresse.viewmodel

data class RefreshPurchases(
    val publicationId: Int? = null
) : ViewModelAction()
