/*
 * Suspends until the given refresh job finishes and returns its Result.
 */
package com.dormerex.NewTuner.ui.welcome

import kotlinx.coroutines.Deferred

internal suspend fun awaitRefresh(refreshJob: Deferred<Result<Unit>>): Result<Unit> =
    refreshJob.await()
