/*
 * Parameterless singleton action, usable wherever a ViewModelAction is expected.
 */
package com.evdarix.standalone.app.giepresse.viewmodel

object RefreshKiosk : ViewModelAction()
