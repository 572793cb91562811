/*
 * Renders AboutPage in a bare ComponentActivity and records every page name passed to onOpenPage.
 * The test taps two list entries and expects their names in tap order. It then opens the contact
 * dialog and checks that 确定 closes it.
 */
package com.dormerex.NewTuner.ui.about

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.dormerex.NewTuner.ui.settings.AboutPage
import com.dormerex.NewTuner.ui.settings.SettingsViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AboutTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun aboutListOpensPagesAndContactDialog() {
        val opened = mutableListOf<String>()
        rule.setContent { AboutPage(viewModel = SettingsViewModel(app), onOpenPage = { opened += it }) }
        rule.onNodeWithText("用户协议与隐私政策").performClick()
        rule.onNodeWithText("常见问题").performClick()
        // Names are kept in call order, so this also checks that each tap opened exactly one page.
        assertEquals(listOf("AboutLegal", "AboutFaq"), opened)
        rule.onNodeWithText("与我联系").performClick()
        rule.onNodeWithText("确定").performClick()
        // After the click no node with 确定 may remain, which shows the dialog is gone.
        rule.onNodeWithText("确定").assertDoesNotExist()
    }
}
