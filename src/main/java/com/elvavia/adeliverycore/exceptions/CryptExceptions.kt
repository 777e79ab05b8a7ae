/*
 * Exception that carries only a message, with no cause or extra data.
 */
package com.elvavia.adeliverycore.exceptions

class CryptExceptions(message: String): Exception(message)
