/*
 * Password change body that pairs a sudo_token, as in SudoResp, with the new password.
 */
package com.dormerex.NewTuner.data.remote

data class UpdatePasswordReq(val sudo_token: String, val new_password: String)
