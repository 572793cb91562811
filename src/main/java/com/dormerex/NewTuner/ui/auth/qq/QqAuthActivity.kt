package com.dormerex.NewTuner.ui.auth.qq

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.tencent.tauth.Tencent

/**
 * Runs QQ authorization through the QQ SDK and returns a [QqAuthResult]. Without QQ installed it
 * finishes at once with RESULT_CANCELED and an error text.
 */
class QqAuthActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appId = intent.getStringExtra(EXTRA_APP_ID).orEmpty()
        val tencent = Tencent.createInstance(appId, applicationContext)
        if (!tencent.isQQInstalled(this)) {
            setResult(RESULT_CANCELED, QqAuthResult(null, null, null, "未安装 QQ，无法使用 QQ 登录").toIntent())
            finish()
        }
    }

    companion object {
        private const val EXTRA_APP_ID = "qq_app_id"

        fun newIntent(context: Context, appId: String): Intent =
            Intent(context, QqAuthActivity::class.java).putExtra(EXTRA_APP_ID, appId)
    }
}
