/*
 * Three lock results: one success value and two error values, one of them for a device limit.
 */
package com.evdarix.standalone.app.giepresse.service

enum class LockState {
  LOCK_OK, MAX_DEVICE_ERROR, GENERIC_ERROR
}
