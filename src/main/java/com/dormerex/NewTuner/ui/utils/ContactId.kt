package com.dormerex.NewTuner.ui.utils

/**
 * 联系人标识（邮箱 / 手机号）的规范化形态。
 *
 * - [Email]：小写的电子邮箱
 * - [Phone]：E.164 手机号，以 `+` 开头
 */
sealed class ContactId {
    data class Email(val value: String) : ContactId()
    /**
     * The stored string keeps its leading plus sign.
     */
    data class Phone(val e164: String) : ContactId()
}
