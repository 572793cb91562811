/*
 * Holds fixed composable slot contents for a login form: Chinese text labels with matching
 * Material icons for username, password, email-or-phone, image-captcha and verification-code
 * fields, a register label, and two drawable-based login icons. Each entry is a val in an object,
 * so every read returns the same lambda instance rather than a new one. Text lambdas and their
 * icon lambdas sit side by side in that order.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.dormerex.NewTuner.R

object LoginPageComposableSingletons {
    internal val lambda2054097126: @Composable () -> Unit = {
        Text("用户名")
    }

    /**
     * A null contentDescription marks the icon as decorative, since the label lambda above already
     * says what the field is.
     */
    internal val lambda1086136197: @Composable () -> Unit = {
        Icon(Icons.Filled.AccountCircle, contentDescription = null)
    }

    internal val lambda2041486429: @Composable () -> Unit = {
        Text("密码")
    }

    internal val lambdaNeg456030404: @Composable () -> Unit = {
        Icon(Icons.Filled.Lock, contentDescription = null)
    }

    internal val lambda1533493391: @Composable () -> Unit = {
        Text("邮箱或手机号")
    }

    internal val lambdaNeg964023442: @Composable () -> Unit = {
        Icon(Icons.Filled.Contacts, contentDescription = null)
    }

    /**
     * Label for typing the code shown in an image, separate from the verification-code label
     * further down.
     */
    internal val lambdaNeg1218987341: @Composable () -> Unit = {
        Text("输入图形验证码")
    }

    internal val lambdaNeg212306094: @Composable () -> Unit = {
        Icon(Icons.Filled.Verified, contentDescription = null)
    }

    internal val lambdaNeg1995451834: @Composable () -> Unit = {
        Text("验证码")
    }

    internal val lambdaNeg1222409883: @Composable () -> Unit = {
        Icon(Icons.Filled.Policy, contentDescription = null)
    }

    /**
     * Unlike the other entries, this one has a RowScope receiver, so it fits only slots whose
     * content type is a RowScope lambda.
     */
    internal val lambda1635440768: @Composable RowScope.() -> Unit = {
        Text("注册")
    }

    /**
     * Tinting with Color.Unspecified keeps the drawable's own colors instead of the surrounding
     * content color. The size is fixed at 24dp. This icon has a content description because,
     * unlike the field icons, no label accompanies it.
     */
    internal val lambdaNeg538537171: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_qq),
            contentDescription = "QQ登录",
            modifier = Modifier.size(24.dp),
            tint = Color.Unspecified
        )
    }

    /**
     * Built the same way as the ic_qq icon above, but from the ic_wechat drawable.
     */
    internal val lambda1158684388: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_wechat),
            contentDescription = "微信登录",
            modifier = Modifier.size(24.dp),
            tint = Color.Unspecified
        )
    }
}
