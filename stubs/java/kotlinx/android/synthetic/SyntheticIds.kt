// Replacement for Kotlin Android Extensions' synthetic views (plugin removed from Kotlin, not served): the id lookup that the
// layout packages beside this file share. An id is resolved by name in the app's package once, then kept.
package kotlinx.android.synthetic

import android.content.Context
import android.view.View
import java.util.concurrent.ConcurrentHashMap

object SyntheticIds {
    private val ids = ConcurrentHashMap<String, Int>()

    fun id(context: Context, name: String): Int = ids.getOrPut(name) {
        context.resources.getIdentifier(name, "id", context.packageName).also {
            require(it != 0) { "no view id named '$name' in ${context.packageName}" }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : View> find(root: View, name: String): T = root.findViewById<View>(id(root.context, name)) as T
}
