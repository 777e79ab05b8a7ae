/*
 * Gives view models a shared loading, error and retry flow built on a LoadingAndErrorManager,
 * whose loading and error LiveData the two getters pass through. runAsync marks loading and runs
 * backgroundWork on Dispatchers.IO. Then, on the main thread, it ends loading and hands the value
 * to callback, while an exception goes to notifyError instead. retryAction keeps the first action
 * given while none is stored and is cleared only after a successful call that passed one, so it
 * outlives failures for retry.
 */
package com.evdarix.standalone.app.giepresse.viewmodel

import androidx.lifecycle.LiveData

import com.evdarix.standalone.app.giepresse.app.ErrorStatus
import com.evdarix.standalone.app.giepresse.app.FullScreenLoadingType
import com.evdarix.standalone.app.giepresse.app.LoadingAndErrorManager
import com.evdarix.standalone.app.giepresse.app.LoadingFeedbackType
import com.evdarix.standalone.app.giepresse.app.LoadingStatus

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

interface EpresseViewModel {

    val loadingManager: LoadingAndErrorManager
    var retryAction: ViewModelAction?

    val shouldDisplayLoading: LiveData<LoadingStatus>
        get() = loadingManager.isLoading

    val shouldDisplayError: LiveData<ErrorStatus>
        get() = loadingManager.isInError

    fun retry()

    fun <T> runAsync(
        loadingAndErrorManager: LoadingAndErrorManager = this.loadingManager,
        loadingFeedbackType: LoadingFeedbackType = FullScreenLoadingType,
        retryAction: ViewModelAction? = null,
        backgroundWork: suspend () -> T,
        callback: (T) -> Unit): Job {
        // Keep the first given action as the retry action
        if (this.retryAction == null && retryAction != null) {
            this.retryAction = retryAction
        }
        loadingAndErrorManager.updateLoadingState(loadingFeedbackType)
        return GlobalScope.launch(Dispatchers.IO) {
            try {
                // Awaiting a separate coroutine lets exceptions from backgroundWork reach the
                // catch below.
                val communicationResponse: T = GlobalScope.async(Dispatchers.IO) { backgroundWork() }.await()
                // runBlocking holds the IO thread until the main-thread update and callback
                // finish.
                runBlocking(Dispatchers.Main) {
                    loadingAndErrorManager.updateLoadingState(loadingFeedbackType, false)
                    callback(communicationResponse)
                    if (retryAction != null) {
                        this@EpresseViewModel.retryAction = null
                    }
                }
            } catch (anException: Exception) {
                runBlocking(Dispatchers.Main) {loadingAndErrorManager.notifyError(anException, loadingFeedbackType)}
            }
        }
    }

    fun clearError() = loadingManager.clearError()
}
