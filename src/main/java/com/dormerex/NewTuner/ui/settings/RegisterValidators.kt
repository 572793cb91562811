/*
 * Registration form rules, where each check returns readable messages and an empty list means the
 * input is valid. Username checks stop at the first problem found, but password checks collect
 * every broken rule, so one password can produce up to three messages. None of the checks
 * lowercase their input, and normalizeUsername is a separate step the caller applies.
 */
package com.dormerex.NewTuner.ui.settings

/**
 * 注册页面表单校验器：集中用户名 / 昵称 / 验证码 / 密码的前端规则。
 *
 * 设计原则：
 * - 纯函数，输入字符串 → List<String> 失败原因，空列表 = 合法；
 * - 集中错误文案，Compose 端只负责渲染。
 */
object RegisterValidators {
    // === 用户名规则 ===
    private const val USERNAME_MIN_LEN = 6
    /**
     * Together with the minimum, this matches the regex: one leading letter plus 5 to 24 more
     * characters gives 6 to 25 characters in total.
     */
    private const val USERNAME_MAX_LEN = 25
    /** 用户名正则：小写字母开头，仅由小写字母 / 数字 / 下划线 / 减号组成 */
    private val USERNAME_REGEX =
        Regex("^[a-z][0-9a-z_-]{5,24}$")

    // === 密码规则 ===
    /** 密码允许的特殊字符 */
    private const val PWD_SPECIALS_TEXT = "()!@#$%^&*|?><"
    private val PWD_SPECIALS = PWD_SPECIALS_TEXT.toSet()

    // region 用户名
    /** 用户名预处理：去首尾空白 + 转小写 */
    fun normalizeUsername(raw: String): String = raw.trim().lowercase()

    /**
     * 校验用户名，返回违反的规则描述；空列表 = 合法。
     * 顺序：先长度，再首字符，再字符集；只返回第一处问题。
     */
    fun usernameIssues(raw: String): List<String> {
        // The value is only trimmed, so uppercase letters still reach the regex and are rejected.
        val v = raw.trim()
        if (v.isEmpty()) return listOf("用户名不能为空")
        val out = mutableListOf<String>()
        if (v.length !in USERNAME_MIN_LEN..USERNAME_MAX_LEN) {
            out += "用户名长度需为 $USERNAME_MIN_LEN~25 位"
            return out
        }
        if (!USERNAME_REGEX.matches(v)) {
            // For example, "Abcdef" gets the start-letter message, while "abc.def" gets the
            // character-set message.
            if (v.first() in 'a'..'z') {
                if (v.any { it !in 'a'..'z' && it !in '0'..'9' && it != '_' && it != '-' }) {
                    out += "用户名只能包含小写字母、数字、下划线 _ 和减号 -（不支持 . 或大写字母）"
                } else {
                    // 兜底消息（字符集都 OK 但整体仍未通过 regex）
                    out += "用户名格式不符合要求"
                }
            } else {
                out += "用户名必须以小写字母 a-z 开头"
            }
        }
        return out
    }
    // endregion

    // region 昵称
    /** 昵称：非空即可 */
    fun nicknameIssues(raw: String): List<String> =
        if (raw.trim().isEmpty()) listOf("昵称不能为空") else emptyList()
    // endregion

    // region 验证码
    /** 验证码：此处只做非空检查 */
    fun codeIssues(raw: String): List<String> =
        if (raw.trim().isEmpty()) listOf("验证码不能为空") else emptyList()
    // endregion

    // region 密码
    /**
     * 校验密码：
     *   1) 长度 8~32 位；
     *   2) 不能以特殊字符开头；
     *   3) 至少包含以下 4 类中的 3 类：小写 / 大写 / 数字 / 特殊。
     */
    fun passwordIssues(raw: String): List<String> {
        if (raw.isEmpty()) return listOf("密码不能为空")
        val out = mutableListOf<String>()
        // A length failure does not return early, so the later rules still add their messages.
        if (raw.length !in 8..32) out += "密码长度需在 8~32 位以内（建议 12 位以上）"
        if (raw.isNotEmpty() && raw.first() in PWD_SPECIALS) {
            out += "密码不能以特殊字符开头"
        }
        val hasLower = raw.any { it in 'a'..'z' }
        val hasUpper = raw.any { it in 'A'..'Z' }
        val hasDigit = raw.any { it in '0'..'9' }
        val hasSpecial = raw.any { it in PWD_SPECIALS }
        // For example, "abcdefg1" has lowercase letters and digits, a count of 2, so it fails,
        // while "abcdefG1" reaches 3 and passes. Characters outside the four classes count toward
        // none of them.
        val classes = listOf(hasLower, hasUpper, hasDigit, hasSpecial).count { it }
        if (classes < 3) {
            out += "密码至少包含以下 4 类中的 3 类：小写字母 a-z、大写字母 A-Z、数字 0-9、特殊字符 $PWD_SPECIALS_TEXT"
        }
        return out
    }

    /** 确认密码：非空 + 必须和首次输入完全一致。 */
    fun confirmPasswordIssues(password: String, confirm: String): List<String> {
        val out = mutableListOf<String>()
        // The two strings are compared exactly without trimming, so trailing spaces make otherwise
        // equal inputs differ.
        if (confirm.isEmpty()) out += "请再次输入密码"
        else if (password != confirm) out += "两次输入的密码不一致"
        return out
    }
    // endregion
}
