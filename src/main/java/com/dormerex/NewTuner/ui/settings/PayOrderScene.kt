/*
 * Five payment order outcomes: success, auto refund, pending, cancelled, or error.
 */
package com.dormerex.NewTuner.ui.settings

enum class PayOrderScene { SUCCESS, AUTO_REFUND, PENDING, CANCELLED, ERROR }
