package com.dormerex.NewTuner.ui.settings

/** Register VM 的日志标签。 */
private const val TAG_REGISTER_VM = "RegVM"
