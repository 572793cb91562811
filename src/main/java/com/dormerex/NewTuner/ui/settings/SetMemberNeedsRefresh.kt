/*
 * Records the member-detail refresh flag as integer 1 for true, 0 for false.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

internal fun setMemberNeedsRefresh(mp: MutablePreferences, need: Boolean) {
    mp[PrefKeys.MEMBER_DETAIL_NEEDS_REFRESH] = if (need) 1 else 0
}
