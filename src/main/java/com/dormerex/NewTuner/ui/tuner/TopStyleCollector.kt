/*
 * Collecting a string flow with this object pushes each parsed style into the view model's
 * _topStyle state.
 */
package com.dormerex.NewTuner.ui.tuner

import com.dormerex.NewTuner.data.TunerTopStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * 把收到的样式名解析为 [TunerTopStyle]（无法识别时回退为 TITLE），并写入 [_topStyle]。
 */
internal class TopStyleCollector(
    private val scope: CoroutineScope,
    private val viewModel: TunerViewModel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // valueOf throws IllegalArgumentException for any name that does not exactly match a
        // constant, and runCatching maps that failure to TITLE.
        val style = runCatching {
            TunerTopStyle.valueOf(value)
        }.getOrDefault(TunerTopStyle.TITLE)
        viewModel._topStyle.value = style
    }
}
