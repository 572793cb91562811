/*
 * Builds the avatar overflow menu, saves an avatar file into the device image gallery, maps
 * settings detail routes to screen titles and rebuilds the navigation back stack for nested detail
 * pages. When the save item is clicked, it checks storage permission on devices older than Q. It
 * then either starts the save on the supplied coroutine scope or asks the supplied launcher for
 * the permission. Saving copies the file through MediaStore, and any thrown failure goes through
 * AppLog's per-key throttling state before the save returns false. Stack syncing resets to the
 * root route and then pushes each route of the chain from DETAIL_ROUTE_CHAINS in order.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Divider
import androidx.compose.material3.MenuItemColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.theme.getDividerColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

/**
 * Both items call closeMenu before acting, except when the save item returns early with no file. A
 * null onChangeAvatar still shows the change item, but clicking it only shows a toast.
 */
@Composable
private fun ColumnScope.AvatarOverflowMenuItems(
    onChangeAvatar: (() -> Unit)?,
    ctx: Context,
    colors: MenuItemColors,
    hasFile: Boolean,
    avatarFile: File?,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    closeMenu: () -> Unit
) {
    DropdownMenuItem(
        text = {
            Text(
                text = "更换头像",
                fontWeight = FontWeight.Normal
            )
        },
        onClick = {
            closeMenu()
            if (onChangeAvatar != null) {
                onChangeAvatar.invoke()
            } else {
                Toast.makeText(ctx, "当前页面暂不支持更换头像", Toast.LENGTH_SHORT).show()
            }
        },
        colors = colors,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
    )
    val dividerColor = getDividerColor()
    Divider(
        modifier = Modifier.padding(horizontal = 16.dp),
        thickness = 0.5.dp,
        color = dividerColor
    )
    DropdownMenuItem(
        text = {
            Text(
                text = "保存到相册",
                fontWeight = FontWeight.Normal
            )
        },
        onClick = onClick@{
            // The item is already disabled when hasFile is false, so this check mainly covers a
            // null avatarFile. In that case the menu stays open.
            if (!hasFile || avatarFile == null) return@onClick
            closeMenu()
            // Below Q, writing into the public Pictures folder needs WRITE_EXTERNAL_STORAGE.
            // Without it, this click only requests the permission and does not save.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                val hasWritePermission = androidx.core.content.ContextCompat.checkSelfPermission(
                    ctx,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                if (hasWritePermission) {
                    // The Boolean result of the save is not used here.
                    scope.launch {
                        saveAvatarToGallery(ctx, avatarFile)
                    }
                } else {
                    launcher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            } else {
                scope.launch {
                    saveAvatarToGallery(ctx, avatarFile)
                }
            }
        },
        enabled = hasFile,
        colors = colors,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
    )
}

/**
 * Returns true only when the copy and the MediaStore entry both succeed. Any exception thrown
 * inside runCatching ends in the getOrElse branch, which always returns false. The name is unique
 * per millisecond, for example NewTuner_Avatar_<millis>.webp.
 */
private fun saveAvatarToGallery(context: Context, sourceFile: File): Boolean {
    return runCatching {
        val resolver = context.contentResolver
        val fileName = "NewTuner_Avatar_${System.currentTimeMillis()}.webp"
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/webp")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/NewTuner")
                // IS_PENDING 1 keeps the new entry hidden until the copy finishes. It is cleared
                // to 0 further down.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            // A null uri means no row was created, so there is nothing to delete.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return@runCatching false
            try {
                // A null output stream leaves an empty pending row. That row is deleted before
                // returning false.
                resolver.openOutputStream(uri)?.use { output ->
                    FileInputStream(sourceFile).use { input -> input.copyTo(output) }
                } ?: run {
                    resolver.delete(uri, null, null)
                    return@runCatching false
                }
            } catch (t: Throwable) {
                // Removes the half-written pending row, then rethrows so the failure reaches the
                // logging branch.
                resolver.delete(uri, null, null)
                throw t
            }
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            true
        } else {
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "NewTuner")
            // Fails only when the folder is missing and cannot be created.
            if (!dir.exists() && !dir.mkdirs()) return@runCatching false
            val destFile = File(dir, fileName)
            FileInputStream(sourceFile).use { input ->
                FileOutputStream(destFile).use { output -> input.copyTo(output) }
            }
            val values = ContentValues().apply {
                // DATA points MediaStore at the file that was just copied. If the insert returns
                // null, the result is false but the copied file stays on disk.
                put(MediaStore.Images.Media.DATA, destFile.absolutePath)
                put(MediaStore.Images.Media.MIME_TYPE, "image/webp")
            }
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) != null
        }
    }.getOrElse { e ->
        // Rate-limited warning: toggles, once-keys, every-nth, sampling, burst window, min interval and dedup
        val log = AppLog
        val opts = AppLog.Opts(throwable = e)
        val level = AppLog.Level.WARN
        val cfg = log.cfg
        // Nothing is logged unless logging is on, WARN meets the minimum level and the AvatarSave
        // tag is toggled on.
        if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("AvatarSave", level)) {
            val now = System.currentTimeMillis()
            val key = opts.key ?: "AvatarSave:${level.name}"
            // State is kept per key and created once, starting with a full burst of tokens and a
            // window beginning now.
            val state = log.states.getOrPut(key) {
                AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
            }
            val onceKey = opts.onceKey
            if (onceKey == null || AppLog.onceKeys.add(onceKey)) {
                val everyNth = opts.everyNth
                // With everyNth = 3, counts 1 and 2 are dropped and count 3 passes. max(1, …)
                // keeps a zero or negative value from dividing by zero.
                if (everyNth != null && state.counter.incrementAndGet() % max(1, everyNth) != 0) {
                    return false
                }
                val sample = opts.sample ?: cfg.sampling[level]
                // A missing or out-of-range sample lets every event through. A sample of 0.25 lets
                // roughly one in four through.
                if (sample == null || sample !in 0.0..1.0 || ThreadLocalRandom.current().nextDouble() <= sample) {
                    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                        // Once the window has elapsed, the token count refills to burstAllow.
                        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                            state.windowStart.set(now)
                            state.tokens.set(cfg.burstAllow)
                        }
                        // getAndDecrement at zero or below means no token is left. The increment
                        // undoes that decrement so the count does not keep falling. With
                        // burstAllow 2, the third failure inside one window is suppressed.
                        if (state.tokens.getAndDecrement() <= 0) {
                            state.tokens.incrementAndGet()
                            state.suppressed.incrementAndGet()
                            return false
                        }
                    }
                    val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                    // A message within the minimum interval since lastTs is counted as suppressed.
                    // So is an identical message within the dedup window since lastMsgTs.
                    if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                        state.suppressed.incrementAndGet()
                    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs &&
                        log.lastMsgMap[key] == "save avatar to gallery fail"
                    ) {
                        state.suppressed.incrementAndGet()
                    } else {
                        log.emitWithState(level, "AvatarSave", opts, now, state, key, "save avatar to gallery fail")
                    }
                }
            }
        }
        false
    }
}
/**
 * Placeholder maps to an empty title.
 */
@Composable
private fun routeTitle(route: SettingsDetailRoute): String = when (route) {
	SettingsDetailRoute.MemberAvatar -> "头像"
	SettingsDetailRoute.Presets -> "预设"
	SettingsDetailRoute.Login -> "登录"
	SettingsDetailRoute.Register -> "注册账号"
	SettingsDetailRoute.ForgotPassword -> "找回密码"
	SettingsDetailRoute.MemberDetail -> "会员详情"
	SettingsDetailRoute.DeviceLogin -> "登录设备"
	SettingsDetailRoute.MemberSubscription -> "会员订阅"
	SettingsDetailRoute.ChangePassword -> "修改密码"
	SettingsDetailRoute.DeleteAccount -> "删除账户"
	SettingsDetailRoute.Notation -> "音名记法"
	SettingsDetailRoute.Temperament -> "音律音分"
	SettingsDetailRoute.TunerStyle -> "调音器样式"
	SettingsDetailRoute.About -> "关于"
	SettingsDetailRoute.Logs -> "调试日志"
	SettingsDetailRoute.AboutFeature -> "功能介绍"
	SettingsDetailRoute.AboutFaq -> "常见问题"
	SettingsDetailRoute.AboutLegal -> "用户协议与隐私政策"
	SettingsDetailRoute.AboutLibraries -> "三方库服务"
	SettingsDetailRoute.AboutFeedback -> "意见反馈"
	SettingsDetailRoute.AboutCoffee -> "请我喝杯咖啡"
	SettingsDetailRoute.AboutContact -> "与我联系"
	SettingsDetailRoute.Placeholder -> ""
}
/**
 * A name that is not an enum constant yields just that name. A route without a chain entry yields
 * a single-element list of itself.
 */
private fun buildDetailChain(targetRouteName: String): List<String> {
	val targetRoute = runCatching { SettingsDetailRoute.valueOf(targetRouteName) }.getOrNull()
		?: return listOf(targetRouteName)
	return (DETAIL_ROUTE_CHAINS[targetRoute] ?: listOf(targetRoute)).map { it.name }
}
/**
 * The desired detail is recorded before navigation starts.
 */
private fun NavHostController.navigateDetail(route: SettingsDetailRoute, onSetDesiredDetail: (String) -> Unit, navOptionsBuilder: NavOptionsBuilder.() -> Unit = {}) {
	onSetDesiredDetail(route.name)
	navigate(route.name, navOptionsBuilder)
}
/**
 * With a chain of About then AboutFaq, the stack becomes root, About, AboutFaq. popUpTo with
 * inclusive false clears everything above root. launchSingleTop keeps a second root from being
 * pushed.
 */
private fun NavHostController.syncToDetailStack(targetRouteName: String, rootRouteName: String) {
	val chain = buildDetailChain(targetRouteName)
	navigate(rootRouteName) {
		restoreState = false
		launchSingleTop = true
		popUpTo(rootRouteName) {
			inclusive = false
		}
	}
	// Routes are pushed in chain order, so each earlier route sits below the target. restoreState
	// false pushes each route fresh without restoring saved state.
	chain.forEach { route ->
		navigate(route) {
			restoreState = false
			launchSingleTop = true
		}
	}
}
