/*
 * Value holder that identifies a document by type, id and an optional pub and service. Equality
 * and hashing use all four fields, so two objects are equal only when every field matches, nulls
 * included.
 */
package com.elvavia.documentdownloader

class DocumentInformation(val type: DocumentInformationType, val id: String, val pub: String?, val service: String?) {

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is DocumentInformation) {
            return false
        }

        if (this.type != other.type) {
            return false
        }
        if (this.id != other.id) {
            return false
        }
        if (this.pub != other.pub) {
            return false
        }
        if (this.service != other.service) {
            return false
        }
        return true
    }

    /**
     * Folds the fields with multiplier 31 as ((type*31+id)*31+pub)*31+service. A null pub or
     * service contributes 0 through Kotlin's nullable hashCode.
     */
    override fun hashCode(): Int {
        return type.hashCode().times(31).plus(
                id.hashCode()
        ).times(31).plus(
                pub.hashCode()
        ).times(31).plus(
                service.hashCode()
        )
    }

    override fun toString(): String {
        return "DocumentInformation(type=$type, id=$id, pub=$pub, service=$service)"
    }

}
