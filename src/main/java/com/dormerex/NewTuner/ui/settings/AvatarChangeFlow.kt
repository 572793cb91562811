/*
 * Runs the avatar-change flow: a provider publishes a pick function through
 * LocalAvatarPickRequester, opens the system photo picker and, once an image is chosen, shows a
 * crop dialog over its content. The cropper holds the scale and offset, clamps panning, and
 * reports an AvatarCropInfo snapshot; the dialog keeps the latest one and passes it on confirm. On
 * confirm the provider crops on the IO dispatcher: it decodes the image, applies the EXIF
 * orientation, maps the square viewport back to source pixels, shrinks the result to at most 600
 * px, writes WEBP into filesDir, then hands the file to uploadAvatar.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dormerex.NewTuner.ui.theme.AccentColor
import com.dormerex.NewTuner.ui.theme.ButtonInactiveBg
import com.dormerex.NewTuner.ui.theme.PageBg
import com.dormerex.NewTuner.ui.theme.TextPrimary
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 头像更换入口：调用方通过该 CompositionLocal 取得选图请求，由 AvatarChangeProvider 完成取图、裁剪与上传。
val LocalAvatarPickRequester = staticCompositionLocalOf<(() -> Unit)?> { null }

/**
 * Wraps content so that any descendant can read LocalAvatarPickRequester and start a pick; the
 * crop dialog is composed after content whenever a URI is held and showCropDialog is true.
 */
@Composable
fun AvatarChangeProvider(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // 上传状态来自 ViewModel，用于在对话框中提示上传进度。
    val viewModel: MemberAvatarViewModel = viewModel()
    // Collected with the lifecycle, so the uploading flag stops updating while the host is below
    // STARTED and resumes on return.
    val uiState by viewModel.ui.collectAsStateWithLifecycle()
    val uploading = uiState.uploading
    // 使用系统 Picker 选图；rememberSaveable 保留待裁剪 URI 与对话框状态，配置变更后仍能继续。
    val pickedUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    val showCropDialog = rememberSaveable { mutableStateOf(false) }
    // These two use plain remember, so after a configuration change the pending file reference is
    // dropped and pendingConfirmed resets to false, while the saveable URI and dialog flag
    // survive.
    val pendingCroppedFile = remember { mutableStateOf<File?>(null) }
    val pendingConfirmed = remember { mutableStateOf(false) }

    val pickLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        // 选图结果只负责进入裁剪态。
        if (uri != null) {
            // A new pick always resets the pending file and confirmation flag, so the next crop
            // starts from a clean state.
            pickedUri.value = uri
            showCropDialog.value = true
            pendingCroppedFile.value = null
            pendingConfirmed.value = false
        }
    }

    // Keyed on the launcher so the same lambda instance is provided while the launcher is
    // unchanged, avoiding needless recomposition of readers of the static CompositionLocal.
    val requestPick = remember(pickLauncher) {
        {
            pickLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    }

    CompositionLocalProvider(LocalAvatarPickRequester provides requestPick) {
        content()

        val selectedUri = pickedUri.value
        if (showCropDialog.value && selectedUri != null) {
            // 弹窗关闭时清理未确认的裁剪文件。
            ChangeAvatarDialog(
                uri = selectedUri,
                uploading = uploading,
                onDismiss = {
                    if (!uploading) {
                        // The cropped file is deleted only while pendingConfirmed is still false;
                        // uploadAvatar receives this same state object as uploadSucceeded.
                        if (!pendingConfirmed.value) {
                            pendingCroppedFile.value?.let { file ->
                                runCatching { file.delete() }
                            }
                        }
                        // All four states are cleared together, and only when not uploading, so a
                        // dismiss during an upload leaves the dialog and file untouched.
                        pendingCroppedFile.value = null
                        pendingConfirmed.value = false
                        showCropDialog.value = false
                        pickedUri.value = null
                    }
                },
                onConfirm = { cropInfo ->
                    // 裁剪并保存后再异步上传。
                    if (!uploading) {
                        // The crop is written to a file off the main thread before the upload
                        // starts, so the upload always gets a finished file. A null result shows a
                        // toast and leaves the dialog open.
                        // The scope comes from rememberCoroutineScope, so the upload is
                        // cancelled if this provider leaves composition.
                        scope.launch {
                            val cropped = withContext(Dispatchers.IO) {
                                cropAndSaveAvatar(context, selectedUri, cropInfo)
                            }
                            if (cropped == null) {
                                Toast.makeText(context, "保存头像失败，请重试", Toast.LENGTH_SHORT).show()
                            } else {
                                // The file is recorded before uploading so a later dismiss can
                                // still find it and delete it if the flag stays false.
                                pendingCroppedFile.value = cropped
                                pendingConfirmed.value = false
                                // Passes the live MutableState objects rather than their values,
                                // so uploadAvatar can change the confirmation flag, dialog
                                // visibility and selected URI from inside the coroutine.
                                uploadAvatar(
                                    avatarVm = viewModel,
                                    file = cropped,
                                    context = context,
                                    uploadSucceeded = pendingConfirmed,
                                    showDialog = showCropDialog,
                                    selectedUri = pickedUri
                                )
                            }
                        }
                    }
                }
            )
        }
    }
}

@Composable
private fun ChangeAvatarDialog(
    uri: Uri,
    uploading: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (AvatarCropInfo) -> Unit
) {
    // Stays null until the cropper knows both the container and image sizes, which is what the
    // confirm button checks.
    val latestCropInfo = remember { mutableStateOf<AvatarCropInfo?>(null) }

    // Back presses and outside taps are ignored while uploading, matching the disabled buttons
    // below.
    Dialog(onDismissRequest = {
        if (!uploading) {
            onDismiss()
        }
    }) {
        Surface(shape = RoundedCornerShape(20.dp), color = PageBg) {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 16.dp)
                    .background(PageBg)
            ) {
                Text(
                    text = "调整头像",
                    color = TextPrimary,
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(Modifier.height(16.dp))
                // 正方形裁剪区域，内切圆即为头像范围。
                AvatarCropper(
                    uri = uri,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f),
                    onCropInfoChange = { info ->
                        latestCropInfo.value = info
                    }
                )

                Spacer(Modifier.height(24.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Button(
                        onClick = onDismiss,
                        enabled = !uploading,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ButtonInactiveBg,
                            disabledContainerColor = ButtonInactiveBg
                        )
                    ) {
                        Text("取消")
                    }
                    Spacer(Modifier.width(8.dp))
                    val buttonColors = ButtonDefaults.buttonColors(
                        containerColor = AccentColor,
                        disabledContainerColor = AccentColor.copy(alpha = 0.4f)
                    )
                    Button(
                        onClick = {
                            val info = latestCropInfo.value
                            if (info == null) {
                                // With no crop info yet, for example before the image has loaded,
                                // confirm behaves like cancel instead of cropping with unknown
                                // sizes.
                                onDismiss()
                            } else {
                                onConfirm(info)
                            }
                        },
                        enabled = !uploading,
                        colors = buttonColors
                    ) {
                        // The confirm button shows a spinner and different text while uploading,
                        // but it is disabled in that state, so its click handler cannot run twice.
                        if (uploading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp
                            )
                            Spacer(Modifier.width(8.dp))
                            Text("正在上传…", color = TextPrimary)
                        } else {
                            Text("确认更换", color = TextPrimary)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun AvatarCropper(
    uri: Uri,
    modifier: Modifier = Modifier,
    onCropInfoChange: (AvatarCropInfo) -> Unit
) {
    // 全部缩放和拖动状态保持在容器局部，使 Dialog 切换或离开页面时能正确自动重置。
    val scale = remember { mutableStateOf(1f) }
    // Offset is in container pixels relative to the centered Fit layout; scale multiplies the Fit
    // size and is applied around the container center.
    val offset = remember { mutableStateOf(Offset.Zero) }
    val containerSize = remember { mutableStateOf(IntSize.Zero) }
    val imageSize = remember { mutableStateOf(IntSize.Zero) }
    val minScale = remember { mutableStateOf(1f) }
    val maxScale = remember { mutableStateOf(4f) }

    // 图片尺寸就绪后计算缩放上下限并重置变换。
    LaunchedEffect(imageSize.value) {
        val w = imageSize.value.width.toFloat()
        val h = imageSize.value.height.toFloat()
        if (w > 0f && h > 0f) {
            // Example: a 1200x800 image gives ratio 1.5, so minScale is 1.5 and maxScale 6; at 1.5
            // the short side of the fitted image exactly fills the square, leaving no empty band
            // inside the circle.
            val ratio = max(w, h) / min(w, h)
            minScale.value = ratio.coerceAtLeast(1f)
            maxScale.value = minScale.value * 4f
            scale.value = minScale.value
            offset.value = Offset.Zero
        }
    }

    // onCropInfoChange 在任何影响裁剪结果的状态后立即回传，供裁剪函数读取。
    LaunchedEffect(scale.value, offset.value, containerSize.value, imageSize.value) {
        // Nothing is reported until both sizes are non-zero, so every AvatarCropInfo the dialog
        // receives has usable dimensions.
        if (containerSize.value != IntSize.Zero && imageSize.value != IntSize.Zero) {
            onCropInfoChange(
                AvatarCropInfo(
                    scale = scale.value,
                    offset = offset.value,
                    containerSize = containerSize.value,
                    imageSize = imageSize.value
                )
            )
        }
    }

    // The container size is measured here and clipToBounds keeps the zoomed image from drawing
    // outside the square.
    Box(
        modifier = modifier
            .onSizeChanged { containerSize.value = it }
            .clipToBounds()
    ) {
        // graphicsLayer scales around the layer center by default, which is the same
        // center-anchored transform computeCropRect inverts.
        val imageModifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                // 显示层也应用相同变换，使“所见即所得”与最终裁剪一致。
                scaleX = scale.value
                scaleY = scale.value
                translationX = offset.value.x
                translationY = offset.value.y
            }
            .pointerInput(
                containerSize.value,
                minScale.value,
                maxScale.value,
                imageSize.value
            ) {
                // 双指缩放与拖动，平移量限制在图片可覆盖的范围内。
                detectTransformGestures(panZoomLock = true) { centroid, pan, zoom, _ ->
                    val containerPx = containerSize.value
                    // Gestures that arrive before the first size measurement are ignored, since
                    // the pivot and clamp both need the container size.
                    if (containerPx == IntSize.Zero) return@detectTransformGestures

                    // pivotBase is the gesture centroid measured from the container center, the
                    // origin that offset uses.
                    val pivotBase = centroid - Offset(containerPx.width / 2f, containerPx.height / 2f)
                    val newScale = (scale.value * zoom).coerceIn(minScale.value, maxScale.value)
                    val scaleChange = newScale / scale.value
                    // Keeps the point under the fingers fixed while zooming. Example: offset
                    // (20,0), centroid 50 px right of center, scale 2 to 3 gives (20-50)*1.5+50 =
                    // 5, then pan is added.
                    val newOffset = (offset.value - pivotBase) * scaleChange + pivotBase + pan
                    // The offset is clamped against the new scale before both are stored, so the
                    // stored pair always satisfies the pan limits for that scale.
                    offset.value = clampOffset(newOffset, newScale, containerPx, imageSize.value)
                    scale.value = newScale
                }
            }

        // Fit scaling makes the displayed base size match the baseFit used by clampOffset and
        // computeCropRect; onSuccess sets imageSize, which triggers the scale reset and the first
        // crop info report.
        AsyncImage(
            model = uri,
            contentDescription = "待裁剪头像",
            modifier = imageModifier,
            contentScale = ContentScale.Fit,
            filterQuality = FilterQuality.High,
            onSuccess = { state ->
                val drawable = state.result.drawable
                val iw = drawable.intrinsicWidth
                val ih = drawable.intrinsicHeight
                if (iw > 0 && ih > 0) {
                    imageSize.value = IntSize(iw, ih)
                }
            }
        )

        // 圆形以外加半透明蒙层。
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
                .drawWithContent {
                    // The offscreen layer makes BlendMode.Clear erase only this overlay, cutting a
                    // transparent circle instead of punching through the image beneath.
                    drawRect(Color(0x99000000))
                    val radius = size.minDimension / 2f
                    drawCircle(
                        color = Color.Transparent,
                        radius = radius,
                        center = center,
                        blendMode = BlendMode.Clear
                    )
                }
        )
    }
}

/**
 * Limits the offset so the scaled image still covers the square. Example: container 300, image
 * 1200x800, scale 1.5 gives baseFit 0.25 and a 450x300 drawn image, so maxX is 75 and maxY is 0.
 */
internal fun clampOffset(newOffset: Offset, scale: Float, containerSize: IntSize, imageSize: IntSize): Offset {
    // Without valid sizes the offset passes through unchanged.
    if (containerSize.width <= 0 || imageSize.width <= 0 || imageSize.height <= 0) return newOffset
    // Fit 模式下同一套 baseFit，保证平移限制与最终裁剪映射完全一致。
    val baseFit = min(containerSize.width.toFloat() / imageSize.width, containerSize.width.toFloat() / imageSize.height)
    val maxX = max(0f, (imageSize.width * baseFit * scale - containerSize.width) / 2f)
    val maxY = max(0f, (imageSize.height * baseFit * scale - containerSize.width) / 2f)
    return Offset(newOffset.x.coerceIn(-maxX, maxX), newOffset.y.coerceIn(-maxY, maxY))
}

/**
 * Euclidean length of the offset.
 */
internal fun Offset.distance(): Float = sqrt(x * x + y * y)

private fun cropAndSaveAvatar(
    context: Context,
    imageUri: Uri,
    cropInfo: AvatarCropInfo
): File? {
    // 输出为最长边不超过 600 的 WEBP，文件名取内容的 MD5。
    return try {
        // Returns null when the stream cannot be opened or the bytes do not decode to a bitmap.
        val decoded = context.contentResolver.openInputStream(imageUri)?.use { inputStream ->
            BitmapFactory.decodeStream(inputStream)
        } ?: return null
        // The EXIF transform is applied before cropping, so the crop rect is computed on the
        // upright bitmap; with no matrix the decoded bitmap is used as is.
        val bitmap = exifMatrix(context, imageUri)?.let { matrix ->
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        } ?: decoded

        val originalWidth = bitmap.width
        val originalHeight = bitmap.height
        if (originalWidth <= 0 || originalHeight <= 0) return null

        // The crop info was measured in the dialog, so the rect is computed in this bitmap's pixel
        // space from the stored container and image sizes.
        val cropRect = computeCropRect(cropInfo, originalWidth, originalHeight)
        if (cropRect.width() <= 0 || cropRect.height() <= 0) return null

        val cropped = Bitmap.createBitmap(
            bitmap,
            cropRect.left,
            cropRect.top,
            cropRect.width(),
            cropRect.height()
        )

        val maxDim = 600
        // Only downscales, keeping aspect ratio. Example: an 800x800 crop gives ratio 0.75 and a
        // 600x600 result; a 400x400 crop stays as is.
        val resized = if (cropped.width > maxDim || cropped.height > maxDim) {
            val ratio = maxDim / max(cropped.width, cropped.height).toFloat()
            Bitmap.createScaledBitmap(
                cropped,
                (cropped.width * ratio).toInt().coerceAtLeast(1),
                (cropped.height * ratio).toInt().coerceAtLeast(1),
                true
            )
        } else {
            cropped
        }

        val outputStream = ByteArrayOutputStream()
        // WEBP_LOSSY only exists from API 30; older versions use the deprecated WEBP constant,
        // both at quality 90.
        val format = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Bitmap.CompressFormat.WEBP_LOSSY
        } else {
            @Suppress("DEPRECATION")
            Bitmap.CompressFormat.WEBP
        }
        resized.compress(format, 90, outputStream)
        val bytes = outputStream.toByteArray()
        // The name is the hex MD5 of the encoded bytes, so identical output maps to the same file
        // name and overwrites it.
        val hash = MessageDigest.getInstance("MD5")
            .digest(bytes)
            .joinToString("") { "%02x".format(it) }

        val target = File(context.filesDir, "$hash.webp")
        FileOutputStream(target).use { out ->
            out.write(bytes)
            out.flush()
        }
        target
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

/**
 * Returns a matrix that rotates or mirrors the bitmap into upright orientation, or null when below
 * API 24, when the stream or EXIF read fails, or when the orientation needs no change.
 */
private fun exifMatrix(context: Context, imageUri: Uri): Matrix? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return null
    val orientation = runCatching {
        context.contentResolver.openInputStream(imageUri)?.use { stream ->
            ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }
    }.getOrNull() ?: return null
    val matrix = Matrix()
    when (orientation) {
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
        // Transpose is a 90 degree rotation followed by a horizontal mirror; transverse below uses
        // -90 degrees with the same mirror.
        ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
        ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
        else -> return null
    }
    return matrix
}

/**
 * Maps the square viewport back to source pixels. Example: container 300, image 1200x800, scale
 * 1.5, offset 0 gives baseFit 0.25, drawn top 50, corners map to (200,0) and (1000,800), an
 * 800x800 crop.
 */
private fun computeCropRect(cropInfo: AvatarCropInfo, originalWidth: Int, originalHeight: Int): Rect {
    // 1) 先按显示时使用的 FIT 规则计算图片在裁剪框里的基础展示 rect；
    // 2) 再根据 offset/scale 回算出裁剪框对应到原图上的子区域。
    val containerWidth = cropInfo.containerSize.width.toFloat()
    val containerHeight = cropInfo.containerSize.height.toFloat()
    // The crop area is treated as a square of the smaller container side, matching the
    // aspect-ratio 1 box.
    val containerSize = min(containerWidth, containerHeight)
    // With no usable container size the whole bitmap is returned as the crop.
    if (containerSize <= 0f || originalWidth <= 0 || originalHeight <= 0) {
        return Rect(0, 0, originalWidth, originalHeight)
    }

    val baseFit = min(containerSize / originalWidth, containerSize / originalHeight)
    val imageDrawnWidth = originalWidth * baseFit
    val imageDrawnHeight = originalHeight * baseFit
    val imageDrawnLeft = (containerSize - imageDrawnWidth) / 2f
    val imageDrawnTop = (containerSize - imageDrawnHeight) / 2f

    // Inverts the display transform: removes the offset, undoes scaling around the center, then
    // converts from the Fit-drawn rect to source pixels. With offset x 75 in the example above,
    // the left edge maps to 0 and the right to 800.
    fun mapViewportToImage(containerX: Float, containerY: Float): Pair<Float, Float> {
        // 以中心为锚点撤销平移与缩放，再映射到原图像素坐标。
        val px = (containerX - cropInfo.offset.x - containerSize / 2f) / cropInfo.scale
        val py = (containerY - cropInfo.offset.y - containerSize / 2f) / cropInfo.scale
        val unTransformedX = px + containerSize / 2f
        val unTransformedY = py + containerSize / 2f
        return ((unTransformedX - imageDrawnLeft) / imageDrawnWidth * originalWidth) to
            ((unTransformedY - imageDrawnTop) / imageDrawnHeight * originalHeight)
    }

    val (leftX, topY) = mapViewportToImage(0f, 0f)
    val (rightX, bottomY) = mapViewportToImage(containerSize, containerSize)

    // min and max order the corners, and each value is clamped into the bitmap, so an edge that
    // falls outside the image is cut at the border.
    val left = min(leftX, rightX).coerceIn(0f, originalWidth.toFloat()).toInt()
    val top = min(topY, bottomY).coerceIn(0f, originalHeight.toFloat()).toInt()
    val right = max(leftX, rightX).coerceIn(0f, originalWidth.toFloat()).toInt()
    val bottom = max(topY, bottomY).coerceIn(0f, originalHeight.toFloat()).toInt()

    // Keeps left and top inside the bitmap and forces at least one pixel of width and height, so
    // Bitmap.createBitmap never gets an empty or out-of-range rect.
    return Rect(
        left.coerceIn(0, originalWidth - 1),
        top.coerceIn(0, originalHeight - 1),
        right.coerceAtLeast(left + 1).coerceAtMost(originalWidth),
        bottom.coerceAtLeast(top + 1).coerceAtMost(originalHeight)
    )
}
