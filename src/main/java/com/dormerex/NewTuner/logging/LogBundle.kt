package com.dormerex.NewTuner.logging

import java.io.File

/**
 * 日志包：文件句柄与元信息。
 */
data class LogBundle(
    val file: File,
    val createdAt: Long,
    val sizeBytes: Long
)
