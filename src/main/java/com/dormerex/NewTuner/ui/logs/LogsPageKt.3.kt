/*
 * Renders the per-bundle action links on the logs page and a bare text input. LogBundleActions
 * owns no state: it passes the caller's MutableState holders, coroutine scope and repository on to
 * shareBundle, requestExportToExternal, uploadBundle and deleteBundle. It reads only the upload
 * flag and the uploading file name, which decide where a spinner shows. SimpleInputField wraps
 * BasicTextField with a minimum height, themed text and no visible decoration.
 */
package com.dormerex.NewTuner.ui.logs

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dormerex.NewTuner.logging.LogBundle
import com.dormerex.NewTuner.logging.LogFilesRepository
import com.dormerex.NewTuner.ui.theme.TextPrimary
import com.dormerex.NewTuner.ui.utils.noRippleClick
import kotlinx.coroutines.CoroutineScope

// Action row for one log bundle (share, export, upload, delete); a small spinner
// follows the delete action while this bundle is being uploaded.
@Composable
private fun LogBundleActions(
    context: Context,
    bundle: LogBundle,
    actionColor: Color,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    scope: CoroutineScope,
    status: MutableState<String>,
    exportTarget: MutableState<LogBundle?>,
    isUploading: MutableState<Boolean>,
    uploadingFile: MutableState<String?>,
    repository: LogFilesRepository,
    bundles: MutableState<List<LogBundle>>
) {
    // The four actions sit 12dp apart and are centred vertically, so the spinner lines up with the
    // label text.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "分享",
            color = actionColor,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .noRippleClick { shareBundle(context, status, bundle) }
                .padding(vertical = 4.dp)
        )
        // This passes the launcher and the exportTarget holder with this bundle, so the export
        // request carries which bundle it concerns.
        Text(
            text = "导出",
            color = actionColor,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .noRippleClick { requestExportToExternal(exportLauncher, exportTarget, bundle) }
                .padding(vertical = 4.dp)
        )
        // isUploading and uploadingFile go to uploadBundle. They are the same holders read below
        // to decide whether this row shows the spinner.
        Text(
            text = "上传",
            color = actionColor,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .noRippleClick { uploadBundle(scope, status, isUploading, uploadingFile, bundle) }
                .padding(vertical = 4.dp)
        )
        // The nested row keeps the delete label and spinner together. Its vertical padding matches
        // the 4dp the other labels get on their own.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(vertical = 4.dp)
        ) {
            Text(
                text = "删除",
                color = actionColor,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.noRippleClick {
                    deleteBundle(scope, repository, status, bundles, bundle)
                }
            )
            // Both conditions must hold, and the match is by file name only. If uploadingFile is
            // "a.log", the spinner shows in every row whose bundle.file.name is "a.log", and in no
            // other row.
            if (isUploading.value && uploadingFile.value == bundle.file.name) {
                Spacer(Modifier.width(4.dp))
                CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(14.dp))
            }
        }
    }
}

/**
 * When maxLines is not given, it follows singleLine: true gives 1 and false gives Int.MAX_VALUE,
 * meaning no line limit.
 */
@Composable
private fun SimpleInputField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE
) {
    // The field is at least 32dp tall and draws its text in TextPrimary. The decoration box adds
    // no border or placeholder and only aligns the text to the start and centre.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.heightIn(min = 32.dp),
        textStyle = MaterialTheme.typography.bodyMedium.copy(color = TextPrimary),
        singleLine = singleLine,
        maxLines = maxLines,
        decorationBox = { innerTextField ->
            Box(contentAlignment = Alignment.CenterStart) {
                // BasicTextField needs innerTextField invoked exactly once inside decorationBox,
                // or the editable text is not shown.
                innerTextField()
            }
        }
    )
}
