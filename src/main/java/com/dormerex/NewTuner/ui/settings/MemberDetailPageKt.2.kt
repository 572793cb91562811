/*
 * Compose pieces for editing a member's nickname: a text field bound to shared nickname and error
 * state, and a save button that calls saveNickname. Both composables take the same MutableState
 * objects, so a keystroke in the field clears the error that the save step sets, and the saving
 * flag set by the save step disables the button and shows its spinner. saveNickname checks the
 * trimmed text against the current member before it launches saveNicknameRequest in the given
 * scope.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dormerex.NewTuner.ui.components.TightUnderlineTextField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun NicknameEditor(
    nickname: MutableState<String>,
    totalTextEditorGreyColor: Long,
    error: MutableState<String?>
) {
    // The height is capped at 420 dp and scrolls past that, so a tall field cannot push the dialog
    // content off screen.
    Column(
        modifier = Modifier
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TightUnderlineTextField(
            value = readNickname(nickname),
            onValueChange = remember(nickname) { {
                // The lambda is remembered per nickname state object, and each edit clears the
                // error so the field's error look ends as soon as the user types again.
                setNickname(nickname, it)
                setError(error, null)
            } },
            greyColor = totalTextEditorGreyColor,
            placeholder = "请输入新的昵称",
            trailingIcon = @Composable {
                Icon(
                    imageVector = Icons.Rounded.Edit,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp)
                )
            },
            isError = readError(error) != null,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Done,
            ),
        )
    }
}

@Composable
private fun SaveNicknameButton(
    nickname: MutableState<String>,
    context: Context,
    member: State<MemberUiState>,
    scope: CoroutineScope,
    model: MemberDetailViewModel,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    editing: MutableState<Boolean>
) {
    // While saving is true the button is disabled, which stops a second tap from launching a
    // second request.
    TextButton(
        onClick = remember(nickname, context, member, scope, model) {
            {
                saveNickname(
                    context = context,
                    scope = scope,
                    nickname = nickname,
                    error = error,
                    member = member,
                    editing = editing,
                    saving = saving,
                    model = model,
                )
            }
        },
        enabled = !isSaving(saving),
    ) {
        // The spinner and an 8 dp gap sit before the label only during a save.
        if (isSaving(saving)) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp))
            Spacer(modifier = Modifier.width(8.dp))
        }
        Text("保存")
    }
}

/**
 * Each call ends in one of three ways: it sets an error and shows a toast, it closes the editor
 * without a request, or it starts an asynchronous save.
 */
private fun saveNickname(
    context: Context,
    scope: CoroutineScope,
    nickname: MutableState<String>,
    error: MutableState<String?>,
    member: State<MemberUiState>,
    editing: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    model: MemberDetailViewModel
) {
    val trimmed = readNickname(nickname).trim()
    // Whitespace-only input such as "   " trims to "" and lands here, so nothing is saved and
    // editing stays open.
    if (trimmed.isEmpty()) {
        setError(error, "昵称不能为空")
        // The !! relies on setError just above having stored a non-null message.
        Toast.makeText(context, readError(error)!!, Toast.LENGTH_SHORT).show()
        return
    }
    // With a stored nickname of "Ann", input " Ann " trims to "Ann", so the editor closes without
    // a request.
    if (trimmed == currentMember(member).nickname) {
        setEditing(editing, false)
        return
    }
    // Saving is set before the launch, so the button is disabled at once; any later change to
    // saving, editing or error happens inside saveNicknameRequest.
    setSaving(saving, true)
    setError(error, null)
    // launch returns at once, so saveNickname does not wait for the request to finish.
    scope.launch {
        saveNicknameRequest(
            model = model,
            nickname = trimmed,
            context = context,
            saving = saving,
            editing = editing,
            error = error
        )
    }
}
