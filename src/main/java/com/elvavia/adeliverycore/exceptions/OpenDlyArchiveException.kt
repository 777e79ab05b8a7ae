/*
 * Exception for archive opening failures. result holds an OpeningResult only when the two-argument
 * constructor is used; otherwise it is null.
 */
package com.elvavia.adeliverycore.exceptions

import com.elvavia.adeliverycore.OpeningResult

class OpenDlyArchiveException: Exception {

    companion object {
        private const val serialVersionUID = 2265148124722157976L
    }

    val result: OpeningResult?

    constructor(detailMessage: String): super(detailMessage) {
        result = null
    }

    constructor(detailMessage: String, result: OpeningResult): super(detailMessage) {
        this.result = result
    }

    constructor(e: Exception): super(e) {
        result = null
    }

}
