package com.dormerex.NewTuner.ui.auth.qq

import android.content.Intent

/** What QqAuthActivity hands back: the QQ tokens, or an error text for the user. */
data class QqAuthResult(
    val accessToken: String?,
    val openId: String?,
    val unionId: String?,
    val errorMessage: String?
) {
    fun toIntent(): Intent = Intent()
        .putExtra(EXTRA_ACCESS_TOKEN, accessToken)
        .putExtra(EXTRA_OPEN_ID, openId)
        .putExtra(EXTRA_UNION_ID, unionId)
        .putExtra(EXTRA_ERROR, errorMessage)

    companion object {
        private const val EXTRA_ACCESS_TOKEN = "qq_access_token"
        private const val EXTRA_OPEN_ID = "qq_open_id"
        private const val EXTRA_UNION_ID = "qq_union_id"
        private const val EXTRA_ERROR = "qq_error"

        /** Blank values count as absent; a null intent gives an empty result. */
        fun fromIntent(data: Intent?): QqAuthResult = QqAuthResult(
            data?.getStringExtra(EXTRA_ACCESS_TOKEN)?.takeIf { it.isNotBlank() },
            data?.getStringExtra(EXTRA_OPEN_ID)?.takeIf { it.isNotBlank() },
            data?.getStringExtra(EXTRA_UNION_ID)?.takeIf { it.isNotBlank() },
            data?.getStringExtra(EXTRA_ERROR)?.takeIf { it.isNotBlank() }
        )
    }
}
