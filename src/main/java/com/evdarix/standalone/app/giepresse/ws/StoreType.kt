/*
 * Maps each store variant to the numeric store id the services identify it by.
 */
package com.evdarix.standalone.app.giepresse.ws

enum class StoreType(val storeId: Int) {
    DEFAULT(storeId = 2),
    PREMIUM(storeId = 5),
    ORANGE(storeId = 11),
    PREPROD_ORANGE(storeId = 13)
}
