/*
 * Holds fixed composable lambdas for a membership subscription page: four button-style labels and
 * a title and body pair for a membership notice. Each is an object property built once, so every
 * caller gets the same instance instead of a new lambda each time.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dormerex.NewTuner.ui.theme.textPrimary
import com.dormerex.NewTuner.ui.theme.textSecondary

public object `ComposableSingletons$MemberSubscriptionPageKt` {
  /**
   * The RowScope receiver lets these labels go into row-scoped slots such as a button's content;
   * this one reads "later".
   */
  internal val `lambda$_239324345`: @Composable RowScope.() -> Unit = {
    Text(
      text = "稍后再说"
    )
  }

  /**
   * Label reading "re-query order status".
   */
  internal val `lambda$375479969`: @Composable RowScope.() -> Unit = {
    Text(
      text = "重新查询订单状态"
    )
  }

  /**
   * This property and the next show the same "got it" text but are separate instances.
   */
  internal val `lambda$_112945686`: @Composable RowScope.() -> Unit = {
    Text(
      text = "我知道了"
    )
  }

  internal val `lambda$1947603253`: @Composable RowScope.() -> Unit = {
    Text(
      text = "我知道了"
    )
  }

  /**
   * Notice title; its primary color and 16sp semibold weight set it above the body below, which
   * uses the secondary color at 13sp.
   */
  internal val `lambda$877661838`: @Composable () -> Unit = {
    Text(
      text = "会员须知",
        color = textPrimary,
      fontSize = 16.sp,
      fontWeight = FontWeight.SemiBold,
    )
  }

  /**
   * The four "\n\n" joins split the body into five paragraphs.
   */
  internal val `lambda$1999941037`: @Composable () -> Unit = {
    Text(
        text = "我们做的所有决定，都围绕一个朴素的念头：想让应用保持干净、好用。\n\n" +
            "免费版已经足够满足日常调音使用，没有频繁广告打扰，也不会在后台悄悄运行。如果您想走得更远些——比如用上那些更趁手的高级功能，顺手支持一下我们的持续开发，付费订阅是个不错的选择。\n\n" +
            "开通后，在有效期内所有功能都会解锁。关于收费策略，我们也想得很清楚：现有的免费功能会一直免费下去，后续只会为会员增添新能力，不会动基础功能的主意。\n\n" +
            "无论您在哪个平台购买的会员，只要登录同一账号，所有支持的设备上都能通用，无需重复付费。\n\n" +
            "希望这款产品能在音乐之路上助您一臂之力。",
        color = textSecondary,
      fontSize = 13.sp,
    )
  }
}
