/*
 * Error state with its exception, shown full screen unless told otherwise.
 */
package com.evdarix.standalone.app.giepresse.app

data class ErrorStatus (val isInError: Boolean, val exception: Exception?, val loadingFeedbackType : LoadingFeedbackType = FullScreenLoadingType): LoadingAndErrorStatus()
