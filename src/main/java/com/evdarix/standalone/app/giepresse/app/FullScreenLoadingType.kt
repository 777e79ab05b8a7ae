/*
 * Single shared loading feedback type, the default used by ErrorStatus.
 */
package com.evdarix.standalone.app.giepresse.app

object FullScreenLoadingType : LoadingFeedbackType()
