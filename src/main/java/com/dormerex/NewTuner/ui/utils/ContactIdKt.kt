/*
 * Turns free-form input into a lowercase email or an E.164 phone ContactId, and splits an E.164
 * string into country code and digits joined by one space; neither function keeps state.
 */
@file:JvmName("ContactIdKt")

package com.dormerex.NewTuner.ui.utils

import java.util.Locale

/**
 * 把用户随手敲的原始输入转成 ContactId。
 *
 * 规则（按顺序判定）：
 * 1. 同时含 `@` 和 `.` → 当邮箱处理，全小写。
 * 2. 以 `+` 开头：提取所有数字作为 E.164 余下部分。
 *    只要长度在 8..15 之间就接受。
 * 3. 否则把全部数字抽出来，长度 11 && 以 `1` 开头 → 默认中国大陆 `+86`。
 * 4. 其他长度 8..15 的纯数字串 → 直接补 `+`，延用该串原样。
 * 5. 其它 → null，调用方应按非法输入拒绝。
 */
fun parseContactId(raw: String, defaultCountry: String = "CN"): ContactId? {
    val s = raw.trim()
    if (s.isEmpty()) return null

    // Any text holding both characters counts as an email, even "a.b@c", and this runs before
    // digit handling.
    if ("@" in s && "." in s) {
        return ContactId.Email(s.lowercase())
    }

    val startsWithPlus = s.startsWith("+")
    // Every non-digit is dropped, so "+1 (555) 123-4567" yields "15551234567" and becomes
    // "+15551234567".
    val digits = s.filter { it.isDigit() }
    when {
        startsWithPlus && digits.length in 8..15 -> return ContactId.Phone("+$digits")
        // Example: "138 0013 8000" has 11 digits starting with 1, giving "+8613800138000".
        !startsWithPlus && digits.length == 11 && digits.startsWith("1") -> return ContactId.Phone("+86$digits")
        !startsWithPlus && digits.length in 8..15 -> return ContactId.Phone("+$digits")
    }
    return null
}

/**
 * 把 E.164 手机号转成用空格分隔国家码和号码的形式：`+<code> <rest>`。
 *
 * 常见区号（+86 / +886 / +852 / +853 / +1）直接切；其他一律按 1–3 位区号兜底切，
 * 余下号码需为 4–20 位数字，否则原样返回。
 */
fun toCloudbasePhoneNumber(e164: String): String {
    if (!e164.startsWith("+")) return e164
    return when {
        e164.startsWith("+86") -> "+86 ${e164.substring(3)}"
        e164.startsWith("+886") -> "+886 ${e164.substring(4)}"
        e164.startsWith("+852") -> "+852 ${e164.substring(4)}"
        e164.startsWith("+853") -> "+853 ${e164.substring(4)}"
        e164.startsWith("+1") -> "+1 ${e164.substring(2)}"
        else -> {
            // The first group takes up to three digits while leaving at least four, so
            // "+447911123456" becomes "+447 911123456".
            val match = Regex("^\\+([1-9]\\d{0,2})(\\d{4,20})$").matchEntire(e164)
            if (match != null) "+${match.groupValues[1]} ${match.groupValues[2]}" else e164
        }
    }
}
