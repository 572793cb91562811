package com.dormerex.NewTuner.ui.about

/**
 * 落地页内的法律文档标签页。
 */
enum class LegalTabInPage { AGREEMENT, PRIVACY }
