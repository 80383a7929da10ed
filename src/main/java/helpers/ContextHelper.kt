/*
 * Each call builds a new utils.Prefs for the given context; nothing is cached.
 */
package helpers

import android.content.Context
import utils.Prefs

object ContextHelper {
    fun getPrefs(ctx: Context) = Prefs(ctx)
}
