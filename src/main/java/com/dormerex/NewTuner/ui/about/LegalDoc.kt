package com.dormerex.NewTuner.ui.about

/**
 * 法律文档加载结果。
 *
 * [html] HTML 字符串。
 * [baseUrl] 可选的 baseURL，可为 null。
 */
data class LegalDoc(
    val html: String,
    val baseUrl: String?,
)
