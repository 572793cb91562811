package com.dormerex.NewTuner.ui.settings

/**
 * 律制设置的草稿，经 [TemperamentDraftViewModel] 传递。
 *
 * @property selectedTemperament 当前选中的律制名。
 * @property centsOffsets 音分文本列表。
 * @property activeDialogName 当前弹窗所编辑律制的名称；null 表示未打开。
 * @property leaveReasonName 离开编辑的原因；null 表示无。
 */
data class TemperamentDraft(
    val selectedTemperament: String,
    val centsOffsets: List<String>,
    val activeDialogName: String? = null,
    val leaveReasonName: String? = null,
)
