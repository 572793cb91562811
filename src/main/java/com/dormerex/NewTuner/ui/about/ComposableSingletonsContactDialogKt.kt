/*
 * Holds the contact dialog's two fixed text lambdas as shared object fields, so recomposition
 * reuses them rather than allocating new ones.
 */
package com.dormerex.NewTuner.ui.about

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint", "ktlint:standard:backing-property-naming", "ktlint:standard:property-naming", "ktlint:standard:class-naming")
internal object ComposableSingletonsContactDialogKt {

    /**
     * The RowScope receiver lets this run as a Material3 button's content, for example as the
     * confirm button.
     */
    internal val `lambda$-1911939425`: @Composable RowScope.() -> Unit = @Composable {
        Text("确定")
    }

    internal val `lambda$941869030`: @Composable () -> Unit = @Composable {
        Text("与我联系")
    }
}
