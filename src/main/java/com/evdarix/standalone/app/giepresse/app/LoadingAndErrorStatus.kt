/*
 * Sealed root of the status types; LoadingStatus is one subclass.
 */
package com.evdarix.standalone.app.giepresse.app

sealed class LoadingAndErrorStatus
