/*
 * A single shared LoadingFeedbackType instance with no members of its own.
 */
package com.evdarix.standalone.app.giepresse.app

object DialogLoadingType : LoadingFeedbackType()
