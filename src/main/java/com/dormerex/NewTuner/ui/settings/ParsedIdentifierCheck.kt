package com.dormerex.NewTuner.ui.settings

import androidx.compose.runtime.MutableState

import com.dormerex.NewTuner.ui.utils.ContactId
import com.dormerex.NewTuner.ui.utils.parseContactId

import kotlinx.coroutines.delay

private fun setParsedId(s: MutableState<ContactId?>, v: ContactId?) {
    s.value = v
}

/**
 * 从输入的 identifier 解析 ContactId 并让 VM 做预校验。
 *
 * 流程：
 * 1. 100ms 防抖后用 parseContactId 判断格式；
 * 2. 输入为空或格式非法 → 置 parsedIdState = null，调 resetIdentifierCheck 清掉上次结果；
 * 3. 格式合法 → 更新 parsedIdState，并调 checkIdentifier 校验该输入。
 */
internal suspend fun checkParsedIdentifier(
    current: String,
    vm: RegisterViewModel,
    parsedIdState: MutableState<ContactId?>,
) {
    // Debounce: if the caller cancels this coroutine on each keystroke, only input left unchanged
    // for 100 ms gets parsed.
    delay(100)
    val id = parseContactId(current)
    // isBlank is checked as well as the parse result, so whitespace-only input always clears the
    // state.
    if (current.isBlank() || id == null) {
        // 格式非法：清空状态并清掉 VM 的旧预校验结果
        setParsedId(parsedIdState, null)
        vm.resetIdentifierCheck()
    } else {
        // 格式合法：先更新 parsedIdState，再让 VM 校验
        setParsedId(parsedIdState, id)
        vm.checkIdentifier(current)
    }
}
