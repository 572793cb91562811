package com.dormerex.NewTuner.ui.about

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dormerex.NewTuner.R

/**
 * "与我联系" dialog of the about list: the contact text and a confirm button that closes it.
 */
@Composable
fun ContactDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsContactDialogKt.`lambda$941869030`,
        text = { Text(stringResource(R.string.about_contact_text)) },
        confirmButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsContactDialogKt.`lambda$-1911939425`)
        },
    )
}
