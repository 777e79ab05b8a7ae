/*
 * Enumerates four data keys: category, action, name and value.
 */
package com.elvavia.logger

enum class DataKey {
    CATEGORY,
    ACTION,
    NAME,
    VALUE
}
