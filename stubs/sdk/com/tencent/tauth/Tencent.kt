/*
 * Stand-in for the Tencent QQ Connect SDK (com.tencent.tauth, not served on Maven Central): only
 * the members NewTuner calls. QQ is never installed here, so no sign-in happens.
 */
package com.tencent.tauth

import android.content.Context

class Tencent private constructor(val appId: String) {
    fun isQQInstalled(context: Context): Boolean = false

    companion object {
        @JvmStatic
        fun createInstance(appId: String, context: Context): Tencent = Tencent(appId)
    }
}
