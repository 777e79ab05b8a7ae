/*
 * Returns the URI from a link annotation whose action is a URI action, and null for any other
 * annotation or action.
 */
package com.elvavia.pdfreader.pdffragment

import com.pspdfkit.annotations.Annotation
import com.pspdfkit.annotations.LinkAnnotation
import com.pspdfkit.annotations.actions.ActionType
import com.pspdfkit.annotations.actions.UriAction

fun getLink(annotation: Annotation): String? {

    if (annotation is LinkAnnotation) {

        val action = annotation.action ?: return null

        if (action.type == ActionType.URI) {

            val url = (action as UriAction).uri
            return url

        }

    }

    return null

}
