/*
 * Writes the member-detail needs-refresh flag as 1 or 0 within a DataStore edit.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.MutablePreferences

import com.dormerex.NewTuner.data.PrefKeys

internal fun MutablePreferences.setMemberNeedsRefresh(need: Boolean) {
        set(PrefKeys.MEMBER_DETAIL_NEEDS_REFRESH, if (need) 1 else 0)
}
