package com.dormerex.NewTuner.ui.settings

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

/**
 * 头像裁剪状态数据。
 * @param scale 当前缩放倍率
 * @param offset 当前平移偏移（容器坐标系）
 * @param containerSize 裁剪容器尺寸
 * @param imageSize 图片尺寸
 */
internal data class AvatarCropInfo(
    val scale: Float,
    val offset: Offset,
    val containerSize: IntSize,
    val imageSize: IntSize,
)
