/*
 * Loading flag paired with a feedback type, which defaults to FullScreenLoadingType.
 */
package com.evdarix.standalone.app.giepresse.app

data class LoadingStatus(
	val isLoading: Boolean,
	val loadingFeedbackType: LoadingFeedbackType = FullScreenLoadingType
) : LoadingAndErrorStatus()
