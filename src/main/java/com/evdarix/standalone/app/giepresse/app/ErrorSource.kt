/*
 * Names where an error came from and gives each one a code prefix.
 */
package com.evdarix.standalone.app.giepresse.app

enum class ErrorSource {
  SDV,
  Elvavia,
  App;

  fun getErrorPrefix() = when (this) {
    SDV -> "S-"
    Elvavia -> "I-"
    App -> "A-"
  }
}
