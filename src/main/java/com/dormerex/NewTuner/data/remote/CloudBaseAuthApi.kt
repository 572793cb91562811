/*
 * Declares Retrofit suspend calls to the auth/v1 endpoints: existence check, verification codes,
 * password reset, sign-up, sign-in, token refresh, sudo, password and profile edits, and account
 * deletion. Every call sends x-device-id, and each user/ call also takes an Authorization header
 * whose full value the caller supplies.
 */
package com.dormerex.NewTuner.data.remote

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Query

interface CloudBaseAuthApi {

    @GET("auth/v1/checkIfUserExist")
    suspend fun checkIfUserExist(
        @Query("username") username: String
    ): CheckExistResp   // 返回 true/false

    /**
     * A null captchaToken leaves the x-captcha-token header out of the request, since Retrofit
     * skips null header values.
     */
    @POST("auth/v1/verification")
    suspend fun sendVerification(
        @Body body: SendCodeReq,
        @Header("x-device-id") deviceId: String,
        @Header("x-captcha-token") captchaToken: String? = null
    ): SendCodeResp

    /**
     * The body is an untyped map, so its JSON keys are exactly the keys the caller puts in.
     */
    @POST("auth/v1/reset")
    suspend fun resetPassword(
        @Body body: Map<String, String>,
        @Header("x-device-id") deviceId: String,
    )

    @POST("auth/v1/signup")
    suspend fun signUp(
        @Body body: SignUpReq,
        @Header("x-device-id") deviceId: String,
    ): TokenResp

    @POST("auth/v1/signin")
    suspend fun signIn(
        @Body body: SignInReq,
        @Header("x-device-id") deviceId: String,
    ): TokenResp

    /**
     * With clientId left null, Retrofit omits the client_id query parameter.
     */
    @POST("auth/v1/token")
    suspend fun refreshToken(
        @Body body: RefreshTokenReq,
        @Header("x-device-id") deviceId: String,
        @Query("client_id") clientId: String? = null
    ): TokenResp 

    @POST("auth/v1/user/sudo")
    suspend fun userSudo(
        @Body body: SudoReq,
        @Header("x-device-id") deviceId: String,
        @Header("Authorization") authorization: String
    ): SudoResp 

    @PATCH("auth/v1/user/password")
    suspend fun updatePassword(
        @Body body: UpdatePasswordReq,
        @Header("x-device-id") deviceId: String,
        @Header("Authorization") authorization: String
    )

    /**
     * Unlike the other calls, an error status here does not throw; the caller must check the
     * returned Response for success.
     */
    @POST("auth/v1/user/basic/edit")
    suspend fun editUserBasic(
        @Body body: EditUserBasicReq,
        @Header("x-device-id") deviceId: String,
        @Header("Authorization") authorization: String,
        @Query("client_id") clientId: String? = null
    ): Response<Void> 

    @DELETE("auth/v1/user/me")
    suspend fun deleteMe(
        @Query("sudo_token") sudoToken: String,
        @Header("x-device-id") deviceId: String,
        @Header("Authorization") authorization: String
    )

}
