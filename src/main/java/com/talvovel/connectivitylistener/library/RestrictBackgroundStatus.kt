/*
 * Maps background restriction states; only ENABLED counts as restricted.
 */
package com.talvovel.connectivitylistener.library

enum class RestrictBackgroundStatus(val isRestricted: Boolean) {
    ENABLED(true),
    WHITELISTED(false),
    DISABLED(false),
    OTHER(false);
}
