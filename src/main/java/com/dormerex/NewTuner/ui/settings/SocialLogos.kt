package com.dormerex.NewTuner.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import com.dormerex.NewTuner.R

/** WeChat login button art. */
@Composable
fun WechatLogo(modifier: Modifier = Modifier, contentDescription: String? = null) =
    Image(painterResource(R.drawable.ic_wechat), contentDescription, modifier)

/** QQ login button art. */
@Composable
fun QQLogo(modifier: Modifier = Modifier, contentDescription: String? = null) =
    Image(painterResource(R.drawable.ic_qq), contentDescription, modifier)
