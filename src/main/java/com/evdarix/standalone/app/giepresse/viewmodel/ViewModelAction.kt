/*
 * Sealed base type that lets retry code branch on the concrete action.
 */
package com.evdarix.standalone.app.giepresse.viewmodel

sealed class ViewModelAction
