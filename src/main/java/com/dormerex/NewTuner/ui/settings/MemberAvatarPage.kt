/*
 * Shows the member's avatar on a settings page, backed by MemberAvatarViewModel. The page collects
 * the model's UI state, asks the model to pre-bootstrap once it enters composition, and reads the
 * cached avatar path from that state. If the file at that path exists, the page draws it in a
 * rounded 220dp frame; otherwise it shows a placeholder icon. A hint line and a bottom inset
 * spacer follow the image.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dormerex.NewTuner.ui.common.BottomInsetsSpacer
import com.dormerex.NewTuner.ui.theme.localAccentColor
import com.dormerex.NewTuner.ui.theme.pageBg
import com.dormerex.NewTuner.ui.theme.textSecondary
import java.io.File

/**
 * A null color falls back to the theme's local accent color. extraBottom only enlarges the final
 * spacer, and model defaults to the ViewModel for the current owner.
 */
@Composable
fun MemberAvatarPage(
    color: Color? = null,
    extraBottom: Dp = 0.dp,
    model: MemberAvatarViewModel = viewModel()
) {
    val accentColor = color ?: localAccentColor.current

    // Collection runs only while the lifecycle is at least STARTED, and each new state recomposes
    // the page.
    val state by model.ui.collectAsStateWithLifecycle()
    // Keyed on Unit, so the call runs once per entry into composition, not on recompositions;
    // leaving and re-entering the page runs it again.
    LaunchedEffect(Unit) { model.ensurePreBootstrapOnEnter() }

    // A null path means nothing is cached, and the placeholder icon is drawn.
    val localPath = state.avatarLocalPath

    // Only show the cached avatar when the file is actually present on disk.
    val file = remember(localPath) { localPath?.let { File(it) }?.takeIf { it.exists() } }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBg)
            .padding(horizontal = 24.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {


        // weight(1f) gives this box all the height left in the outer column, so the avatar block
        // is centered vertically in that space.
        Box(
            modifier = Modifier.weight(1f).fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // Scrolling keeps the 220dp frame and the hint reachable on short screens.
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier
                        .size(220.dp)
                        .clip(RoundedCornerShape(24.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    if (file != null) {
                        // Fit keeps the whole image visible inside the frame, so a non-square
                        // image leaves empty bands.
                        AsyncImage(
                            model = file,
                            contentDescription = "Avatar",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit
                        )
                    } else {
                        // At 200dp inside the 220dp frame, the icon leaves a 10dp margin on each
                        // side.
                        Icon(
                            imageVector = Icons.Filled.AccountCircle,
                            contentDescription = "Avatar",
                            modifier = Modifier.size(200.dp),
                            tint = textSecondary
                        )
                    }
                }

                Spacer(Modifier.height(32.dp))


                Text(
                    text = "可通过右上角菜单中的「更换头像」来更新头像。",
                    color = textSecondary,
                    fontSize = 12.sp
                )

                // The bottom value adds extraBottom to 12dp. For example, an extraBottom of 56dp
                // gives 68dp.
                BottomInsetsSpacer(false, 12.dp, 12.dp + extraBottom)
            }
        }
    }
}
