package com.evdarix.standalone.app.giepresse.app

/**
 * Object to use to disable loading feedback
 */
object NoFeedback : LoadingFeedbackType()
