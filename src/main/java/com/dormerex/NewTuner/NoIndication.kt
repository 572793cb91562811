/*
 * Supplies an indication whose nodes are empty Modifier.Node instances, so clickable elements that
 * use it draw no press or hover feedback.
 */
package com.dormerex.NewTuner

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.DelegatableNode

/** 不绘制任何按压/悬停反馈的 Indication（低版本系统禁用水波纹时使用）。 */
object NoIndication : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode = object : Modifier.Node() {}
    /**
     * Identity equality and a class-based hash make every use of this singleton compare equal.
     */
    override fun equals(other: Any?): Boolean = other === this
    override fun hashCode(): Int = javaClass.hashCode()
}
