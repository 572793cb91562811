/*
 * Unwraps a Context through its ContextWrapper base contexts until it reaches an Activity, and
 * otherwise returns null.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

fun Context.findActivity(): Activity? {
    var context = this
    // A base context that is not a ContextWrapper ends the search.
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}
