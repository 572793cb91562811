/*
 * Holds a file-private log tag string for the member avatar view model.
 */
package com.dormerex.NewTuner.ui.settings

private const val TAG = "MemberAvatarVM"
