/*
 * Publishes loading and error state through two SingleObserverLiveData fields. A loading update
 * always clears the error as well. An error sets loading to false and then publishes the exception
 * along with the caller's feedback type.
 */
package com.evdarix.standalone.app.giepresse.app

import androidx.lifecycle.MutableLiveData

class LoadingAndErrorManager {
	val isLoading: MutableLiveData<LoadingStatus> = SingleObserverLiveData<LoadingStatus>()
	val isInError: MutableLiveData<ErrorStatus> = SingleObserverLiveData<ErrorStatus>()

	fun updateLoadingState(loadingFeedbackType: LoadingFeedbackType, loading: Boolean = true) {
		isLoading.value = LoadingStatus(loading, loadingFeedbackType)
		clearError()
	}

	fun clearError() {
		isInError.value = ErrorStatus(false, null)

	}

	fun notifyError(originException: Exception?, loadingFeedbackType: LoadingFeedbackType) {
		// LoadingStatus(false) takes the default FullScreenLoadingType, not the caller's feedback
		// type.
		isLoading.value = LoadingStatus(false)
		isInError.value = ErrorStatus(true, originException, loadingFeedbackType)
	}
}
