/*
 * Updates the cached VIP level and expiry time in a preferences edit, and keeps the stored value
 * when an argument is null.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

/** 只写入非 null 的字段 */
private fun persistVipSnapshotAlways(p: MutablePreferences, vipLevel: Int?, vipEndAtMs: Long?) {
    if (vipLevel != null) p[PrefKeys.VIP_LEVEL] = vipLevel
    if (vipEndAtMs != null) p[PrefKeys.VIP_EXPIRES_AT_MS] = vipEndAtMs
}
