/*
 * Sets the member-detail refresh flag to 1 within a DataStore preferences edit.
 */
package com.dormerex.NewTuner.ui.welcome

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

internal fun MutablePreferences.markMemberDetailRefresh() {
    this[PrefKeys.MEMBER_DETAIL_NEEDS_REFRESH] = 1
}
