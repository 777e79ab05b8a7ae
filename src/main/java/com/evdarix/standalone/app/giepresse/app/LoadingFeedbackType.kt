/*
 * Sealed root of the feedback kinds, such as NoFeedback and FullScreenLoadingType.
 */
package com.evdarix.standalone.app.giepresse.app

sealed class LoadingFeedbackType
