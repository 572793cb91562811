/*
 * Recomputes the matched flag of each preset row each time it is invoked with a Preferences value,
 * as a two-argument suspend function object. invoke builds a fresh instance through create, which
 * stores the incoming preferences in the prefs field. It then runs invokeSuspend directly with a
 * success result. invokeSuspend reads the view model's cached presets and replaces the items in
 * its UI state.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

/**
 * 偏好变化时刷新预设列表的选中状态：
 * - 没有缓存的预设时，把所有条目设为未选中；
 * - 否则按 computeMatchedPresetId 的结果标记匹配的条目。
 * 仅当 items 非空时才写入 _ui。
 */
private class ObservePrefsChanges(
    private val viewModel: SettingsPresetsViewModel,
    continuation: Continuation<Any?>?
) : SuspendLambda(2, continuation), Function2<Preferences, Continuation<Unit>, Any?> {
    /**
     * Set only by create; invokeSuspend casts it back to Preferences, so it must be filled before
     * the body runs.
     */
    private var prefs: Any? = null
    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val prefs =
            prefs as androidx.datastore.preferences.core.Preferences
        if (label != 0) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // A failed result is rethrown here before any UI state changes.
        result.getOrThrow()

        val presetsSnapshot = viewModel.cachedPresets
        if (presetsSnapshot.isEmpty()) {
            val current = viewModel._ui.value
            if (current.items.isNotEmpty()) {
                viewModel._ui.value = current.copy(items = current.items.map { it.copy(matched = false) })
            }
            return Unit
        }

        val matchedId = viewModel.computeMatchedPresetId(presetsSnapshot, prefs)
        val current2 = viewModel._ui.value
        if (current2.items.isNotEmpty()) {
            // Example: if matchedId is "b", rows with ids a, b and c become false, true and false.
            viewModel._ui.value = current2.copy(items = current2.items.map { it.copy(matched = it.id == matchedId) })
        }
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val cont = ObservePrefsChanges(viewModel, completion as Continuation<Any?>)
        cont.prefs = value
        return cont as Continuation<Unit>
    }

    override fun invoke(p1: Preferences, p2: Continuation<Unit>): Any? {
        return (create(p1, p2) as ObservePrefsChanges).invokeSuspend(Result.success(Unit))
    }
}
