/*
 * Shows the user's avatar as a button that opens a dropdown with an upload item and, when a stored
 * avatar file exists, a save-to-gallery item. The avatar path is read from the app DataStore as a
 * flow and becomes a File only if that file exists on disk, which decides whether the save item
 * appears. Opening the menu steps a shadow phase from 0 to 2 over short delays, and
 * animateDpAsState eases the shadow elevation between them. Saving runs writeAvatar in a
 * coroutine, either at once or after the storage permission request returns granted.
 */
package com.dormerex.NewTuner.ui.settings

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dormerex.NewTuner.data.AVATAR_PATH_KEY
import com.dormerex.NewTuner.data.appDataStore
import com.dormerex.NewTuner.ui.theme.cardBg
import com.dormerex.NewTuner.ui.theme.textPrimary
import com.dormerex.NewTuner.ui.theme.textSecondary
import com.dormerex.NewTuner.ui.utils.PlainIconButton
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AvatarOverflowMenu() {
    val context = LocalContext.current
    val onPickAvatar = LocalAvatarPickRequester.current

    // Remembered without keys, so the mapped flow is built once per composition; a missing key
    // maps to "" rather than null.
    val avatarPathFlow = remember { context.appDataStore.data.map { prefs -> prefs[AVATAR_PATH_KEY] ?: "" } }
    val cachedAvatarPath by avatarPathFlow
        .collectAsStateWithLifecycle(initialValue = null) // null=未初始化, ""=无头像, path=有头像
    // Keyed on the path, so the disk check reruns only when the stored path changes; a null path
    // or a path with no file on disk gives null, which hides the save item.
    val file = remember(cachedAvatarPath) {
        cachedAvatarPath?.let { File(it) }?.takeIf { it.exists() }
    }
    val hasAvatar = file != null

    val colors = MenuDefaults.itemColors(
        textColor = textPrimary, disabledTextColor = textSecondary.copy(alpha = 0.5f)
    )

    val scope = rememberCoroutineScope()
    var expanded by remember { mutableStateOf(false) }
    val minWidth = 120.dp
    val cornerRadius = 12.dp
    val shadowMax = 5.dp
    val shadowSecond = 2.dp
    // Phase 0 means no shadow, 1 means the smaller shadow and 2 means the full shadow.
    var shadowPhase by remember { mutableStateOf(0) }

    // The phase is reset before collapsing so the shadow target drops to 0 at the same moment the
    // menu starts to close.
    fun closeMenu() {
        shadowPhase = 0
        expanded = false
    }

    // Keyed on expanded, so toggling restarts the effect and cancels any pending delay. For
    // example, on open the shadow targets 0.dp at first, 2.dp after 50 ms and 5.dp after 110 ms.
    LaunchedEffect(expanded) {
        if (!expanded) {
            shadowPhase = 0
        } else {
            shadowPhase = 0
            delay(50)
            shadowPhase = 1
            delay(60)
            shadowPhase = 2
        }
    }
    val shadowElevation by animateDpAsState(
        targetValue = when (shadowPhase) {
            // minOf keeps the middle step from going above the full shadow; with 2.dp and 5.dp it
            // gives 2.dp.
            0 -> 0.dp; 1 -> minOf(shadowSecond, shadowMax); else -> shadowMax
        }, animationSpec = tween(90), label = "avatarMenuShadow"
    )
    // The menu is capped at the screen width less 32.dp, with at least 120.dp set by
    // requiredWidthIn below.
    val menuWidth = LocalConfiguration.current.screenWidthDp.dp - 32.dp

    // 权限请求 launcher
    val writePermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            if (granted && file != null) {
                // When permission is granted but there is no avatar file, nothing is written and
                // no message is shown.
                scope.launch {
                    writeAvatar(context, file)
                }
            } else if (!granted) {
                // The toast appears only on denial.
                Toast.makeText(context, "未授予存储权限，无法保存头像", Toast.LENGTH_SHORT).show()
            }
        }
    )

    // Each expand change flips the current state instead of using the value passed in.
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = !expanded }) {
        PlainIconButton(onClick = {}, modifier = Modifier.menuAnchor()) {
            AvatarImage(modifier = Modifier.size(36.dp), shape = CircleShape)
        }
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { closeMenu() },
            modifier = Modifier.requiredWidthIn(min = minWidth, max = menuWidth).widthIn(max = menuWidth),
            matchTextFieldWidth = false,
            shape = RoundedCornerShape(cornerRadius),
            containerColor = cardBg,
            tonalElevation = 0.dp,
            shadowElevation = shadowElevation
        ) {
            DropdownMenuItem(
                text = { Text("上传头像", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                onClick = {
                    closeMenu(); onPickAvatar()
                },
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                colors = colors,
            )
            // The save item exists only while the avatar file is on disk.
            if (hasAvatar) {
                DropdownMenuItem(
                    text = { Text("保存到相册", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    onClick = {
                        closeMenu()
                        // 检查存储权限
                        // From Android Q the gallery insert needs no permission; before it the
                        // public Pictures folder needs write access.
                        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) null else Manifest.permission.WRITE_EXTERNAL_STORAGE
                        when {
                            // On Q and later the permission is null, so the check short-circuits
                            // and the write starts directly.
                            permission == null || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED -> {
                                if (file != null) {
                                    scope.launch { writeAvatar(context, file) }
                                }
                            }

                            else -> {
                                // This branch is reached only when permission is non-null, because
                                // the null case already matched the first branch.
                                writePermissionLauncher.launch(permission!!)
                            }
                        }
                    },
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    colors = colors,
                )
            }
        }
    }
}
