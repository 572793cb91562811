/*
 * Body of the username existence check; exist reports whether the user exists.
 */
package com.dormerex.NewTuner.data.remote

data class CheckExistResp(val exist: Boolean)
