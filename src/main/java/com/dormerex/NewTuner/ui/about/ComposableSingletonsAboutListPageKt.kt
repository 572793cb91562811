/*
 * Keeps two fixed composable lambdas for the about list page as object fields. Each use then
 * shares one instance instead of building a new lambda on every recomposition.
 */
package com.dormerex.NewTuner.ui.about

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint", "ktlint:standard:backing-property-naming", "ktlint:standard:property-naming", "ktlint:standard:class-naming")
internal object ComposableSingletonsAboutListPageKt {

    /**
     * Shows a back-arrow icon labelled "返回" for accessibility. Its BoxScope receiver means it can
     * only be invoked inside a Box-style content slot.
     */
    internal val `lambda$-1434158879`: @Composable BoxScope.() -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "返回",
        )
    }

    /**
     * Shows the page title text "关于".
     */
    internal val `lambda$-1749032434`: @Composable () -> Unit = @Composable {
        Text("关于")
    }
}
