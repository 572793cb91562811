/*
 * Holds fixed text labels and icons as composable lambda values inside one object, so every caller
 * that refers to one of them gets the same lambda instance each time instead of building a new
 * one. None of them captures state or reads outside values, so they can be used in any order and
 * any number of times. Lambdas with a RowScope receiver fit slots whose content is laid out in a
 * Row, such as button content. The plain ones fit slots that take a bare composable, such as
 * titles, labels or leading icons.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormerex.NewTuner.R

// Shared composable lambdas used by MemberDetailPage.
object `ComposableSingletons$MemberDetailPageKt` {
    /**
     * The same escaped label recurs in several other RowScope lambdas below, and each of those is
     * its own instance, so a change to the text has to be made in every copy.
     */
    internal val `lambda$1417363908`: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    internal val `lambda$462149257`: @Composable () -> Unit = {
        Text("\u4fee\u6539\u6635\u79f0")
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it;
     * every vector Icon here does the same.
     */
    internal val `lambda$_1491884273`: @Composable () -> Unit = {
        Icon(Icons.Filled.Person, null)
    }

    internal val `lambda$_1707658515`: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    internal val `lambda$_545936782`: @Composable () -> Unit = {
        Text("\u6362\u7ed1\u90ae\u7bb1")
    }

    internal val `lambda$_2002417938`: @Composable () -> Unit = {
        Icon(Icons.Filled.Email, null)
    }

    /**
     * The Verified and Policy icons are each declared twice in this object, as separate instances
     * with identical content.
     */
    internal val `lambda$_1369699310`: @Composable () -> Unit = {
        Icon(Icons.Filled.Verified, null)
    }

    internal val `lambda$675124261`: @Composable () -> Unit = {
        Icon(Icons.Filled.Policy, null)
    }

    internal val `lambda$_1825295284`: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    internal val `lambda$_663573551`: @Composable () -> Unit = {
        Text("\u6362\u7ed1\u624b\u673a\u53f7")
    }

    internal val `lambda$_2120054707`: @Composable () -> Unit = {
        Icon(Icons.Filled.Phone, null)
    }

    internal val `lambda$_1487336079`: @Composable () -> Unit = {
        Icon(Icons.Filled.Verified, null)
    }

    internal val `lambda$557487492`: @Composable () -> Unit = {
        Icon(Icons.Filled.Policy, null)
    }

    /**
     * Color.Unspecified turns off the default content-color tint, so the drawable keeps its own
     * colors, and size fixes it at 24dp whatever the slot offers.
     */
    internal val `lambda$737905589`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_wechat),
            contentDescription = "\u5fae\u4fe1",
            modifier = Modifier.size(24.dp),
            tint = Color.Unspecified
        )
    }

    /**
     * Set up the same way as the drawable icon above, with a plain-text description in place of an
     * escaped one.
     */
    internal val `lambda$_316586452`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_qq),
            contentDescription = "QQ",
            modifier = Modifier.size(24.dp),
            tint = Color.Unspecified
        )
    }

    /**
     * The explicit 16sp semibold style sets this label apart from the other Text labels, which
     * take the ambient text style.
     */
    internal val `lambda$1735371976`: @Composable RowScope.() -> Unit = {
        Text("\u9000\u51fa\u767b\u5f55", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * This lambda and the next two form a group of two RowScope labels followed by one plain text
     * lambda, and the two groups after it follow the same shape.
     */
    internal val `lambda$39589409`: @Composable RowScope.() -> Unit = {
        Text("\u786e\u8ba4")
    }

    internal val `lambda$285397283`: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    internal val `lambda$_23342808`: @Composable () -> Unit = {
        Text("\u786e\u8ba4\u9000\u51fa\u767b\u5f55\uff1f")
    }

    internal val `lambda$801470720`: @Composable RowScope.() -> Unit = {
        Text("\u89e3\u9664\u7ed1\u5b9a")
    }

    internal val `lambda$1047278594`: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    internal val `lambda$738538503`: @Composable () -> Unit = {
        Text("\u89e3\u9664 QQ \u7ed1\u5b9a\uff1f")
    }

    internal val `lambda$1563352031`: @Composable RowScope.() -> Unit = {
        Text("\u89e3\u9664\u7ed1\u5b9a")
    }

    internal val `lambda$1809159905`: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    internal val `lambda$1500419814`: @Composable () -> Unit = {
        Text("\u89e3\u9664\u5fae\u4fe1\u7ed1\u5b9a\uff1f")
    }
}
