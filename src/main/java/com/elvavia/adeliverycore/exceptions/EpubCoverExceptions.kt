/*
 * Exception that carries only a message, with no cause or extra data.
 */
package com.elvavia.adeliverycore.exceptions

class EpubCoverExceptions(message: String): Exception(message)
