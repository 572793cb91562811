/*
 * Suspending wrapper that hands typeface loading to obtainBravuraTypeface; the result can be null.
 */
package com.dormerex.NewTuner.ui.components

import android.content.Context
import android.graphics.Typeface
import com.dormerex.NewTuner.ui.render.obtainBravuraTypeface

internal suspend fun loadBravuraTypeface(context: Context): Typeface? = obtainBravuraTypeface(context)
