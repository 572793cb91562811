/*
 * Declares the Retrofit endpoints the app uses for its account backend: sign-in, sign-up and token
 * refresh, SMS codes, profile edits, device management, WeChat and QQ login and binding, pricing
 * and payment orders, and log and avatar uploads. Retrofit builds the implementation, so each
 * suspend method becomes one HTTP call whose path, headers and body come only from the annotations
 * here. Every method sends the fixed x-app-id header, and most also send the client clock and
 * time-zone offset through defaulted parameters. No state is shared between calls. Any ordering,
 * such as signing in before sending an Authorization value, is left to the caller.
 */
package com.dormerex.NewTuner.data.remote.member

import com.dormerex.NewTuner.data.remote.CheckExistResp
import com.dormerex.NewTuner.data.remote.EditUserBasicReq
import com.dormerex.NewTuner.data.remote.MeResp
import com.dormerex.NewTuner.data.remote.RefreshTokenReq
import com.dormerex.NewTuner.data.remote.SendCodeReq
import com.dormerex.NewTuner.data.remote.SendCodeResp
import com.dormerex.NewTuner.data.remote.SignInReq
import com.dormerex.NewTuner.data.remote.SignUpReq
import com.dormerex.NewTuner.data.remote.SudoReq
import com.dormerex.NewTuner.data.remote.SudoResp
import com.dormerex.NewTuner.data.remote.TokenResp
import com.dormerex.NewTuner.data.remote.UpdatePasswordReq
import com.dormerex.NewTuner.data.remote.VerifyReq
import com.dormerex.NewTuner.data.remote.VerifyResp

import java.util.TimeZone

import okhttp3.RequestBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface MemberApi {
    // 获取法律条文version
    @GET("api/legal/version")
    @Headers("x-app-id: NewTuner")
    suspend fun getLegalVersion(
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tzOffset: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString()
    ): LegalVersionResp

    /* Tokens */
    @Headers("x-app-id: NewTuner")
    @POST("api/token/refresh")
    suspend fun refreshToken(
        @Body body: RefreshTokenReq,
        @Header("x-device-id") deviceId: String,
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tzOffset: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString()
    ): TokenResp

    /**
     * Like refreshToken, signUp, wechatLogin and qqLogin, this returns a TokenResp, so every
     * sign-in route hands back the same token shape. No Authorization header is sent, because the
     * call is made before a token exists. x-device-id has no default and must be supplied on each
     * call. A rejected sign-in reaches the caller as a thrown exception rather than as a Response,
     * so catch it at the call site.
     */
    @Headers("x-app-id: NewTuner")
    @POST("api/signin")
    suspend fun signIn(
        @Body body: SignInReq,
        @Header("x-device-id") deviceId: String,
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tzOffset: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString()
    ): TokenResp

    /**
     * Unlike the neighbouring account calls, this one sends neither x-device-id nor Authorization.
     * Only the JSON body and the two clock headers go out, so anything identifying the user must
     * be inside SyncUserReq. The plain SyncUserResp return type means an HTTP error status
     * surfaces as an exception.
     */
    @Headers("x-app-id: NewTuner")
    @POST("api/sync-user")
    suspend fun syncUser(
        @Body body: SyncUserReq,
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tzOffset: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString()
    ): SyncUserResp


    //SudoModes
    @Headers("x-app-id: NewTuner")
    @POST("api/user/sudo")
    suspend fun userSudo(
        @Body body: SudoReq,
        @Header("x-device-id") deviceId: String,
        @Header("Authorization") authorization: String,
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tz: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString()
    ): SudoResp


    // 查询支付订单
    @GET("api/pay/order/{orderNo}")
    @Headers("x-app-id: NewTuner")
    suspend fun getPayOrder(
        @Path("orderNo") orderNo: String,
        @Header("Authorization") authorization: String,
        @Header("x-device-id") deviceId: String
    ): Response<PayOrderDetailResp>

    // 支付宝下单
    @Headers("x-app-id: NewTuner")
    @POST("api/pay/alipay/create")
    suspend fun createAlipayOrder(
        @Header("Authorization") authorization: String,
        @Header("x-device-id") deviceId: String,
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tzOffset: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString(),
        @Body body: CreateAlipayOrderReq
    ): Response<CreateAlipayOrderResp>

    // 微信下单
    @Headers("x-app-id: NewTuner")
    @POST("api/pay/wechat/create")
    suspend fun createWechatOrder(
        @Header("Authorization") authorization: String,
        @Header("x-device-id") deviceId: String,
        @Header("x-access-token") accessToken: String,
        @Body body: CreateAlipayOrderReq
    ): Response<CreateWechatOrderResp>

    // 上传日志
    @Headers("x-app-id: NewTuner")
    @POST("/api/logs/upload")
    suspend fun uploadLogs(
        @Header("X-Log-Filename") filename: String,
        @Body body: RequestBody
    ): Response<UploadLogsResp>

    // 头像上传
    @Headers("x-app-id: NewTuner")
    @POST("api/user/avatar/upload")
    suspend fun uploadAvatar(
        @Header("Authorization") authorization: String,
        @Header("x-device-id") deviceId: String,
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tzOffset: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString(),
        @Body body: RequestBody
    ): Response<UploadAvatarResp>

    // 编辑用户基本信息
    @Headers("x-app-id: NewTuner")
    @POST("api/user/basic/edit")
    suspend fun editUserBasic(
        @Body body: EditUserBasicReq,
        @Header("x-device-id") deviceId: String,
        @Header("Authorization") authorization: String,
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tzOffset: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString()
    ): Response<Void>

    // 检查用户是否存在
    @GET("api/user/check")
    @Headers("x-app-id: NewTuner")
    suspend fun checkIfUserExist(
        @Query("username") username: String,
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tzOffset: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString()
    ): CheckExistResp

    // 发送验证码
    @Headers("x-app-id: NewTuner")
    @POST("api/sms/send")
    suspend fun sendVerification(
        @Body body: SendCodeReq,
        @Header("x-device-id") deviceId: String,
        @Header("x-captcha-token") captchaToken: String? = null,
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tzOffsetMin: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString()
    ): SendCodeResp

    // 注册
    @Headers("x-app-id: NewTuner")
    @POST("api/signup")
    suspend fun signUp(
        @Body body: SignUpReq,
        @Header("x-device-id") deviceId: String,
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tzOffset: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString()
    ): TokenResp

    /**
     * The body is an untyped Map<String, String>, so the field names sent to the server are chosen
     * entirely by the caller and no compile-time check covers them. The Retrofit converter
     * serializes the map as an object with one entry per key. The Response<Void> return carries no
     * parsed body, so success must be judged from the status code alone.
     */
    @Headers("x-app-id: NewTuner")
    @POST("api/auth/reset")
    suspend fun resetPassword(
        @Body body: Map<String, String>,
        @Header("x-device-id") deviceId: String,
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tz: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString()
    ): Response<Void>

    /* User */
    @Headers("x-app-id: NewTuner")
    @POST("api/user/password")
    suspend fun updatePassword(
        @Body body: UpdatePasswordReq,
        @Header("x-device-id") deviceId: String,
        @Header("Authorization") authorization: String,
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tz: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString()
    ): Response<Void>

    /**
     * 设备管理
     */
    @Headers("x-app-id: NewTuner")
    @POST("api/user/logout")
    suspend fun logoutDevice(
        @Header("Authorization") authHeader: String,
        @Header("x-device-id") deviceId: String,
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tzOffset: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString()
    ): BasicResp

    /**
     * The body parameter comes after the two defaulted header parameters. A caller who wants to
     * keep the default clock and offset values must therefore pass it as a named argument (body =
     * ...), because a positional call would have to fill clientNow and tzOffset first. This call
     * returns the same BasicResp as logoutDevice and deleteMe.
     */
    @Headers("x-app-id: NewTuner")
    @POST("api/user/device/revoke")
    suspend fun revokeDevice(
        @Header("Authorization") authHeader: String,
        @Header("x-device-id") deviceId: String,
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tzOffset: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString(),
        @Body body: RevokeDeviceReq
    ): BasicResp

    /* Pricing 获取价格*/
    @GET("api/pricing")
    @Headers("x-app-id: NewTuner")
    suspend fun getPricing(
        @Header("Authorization") authorization: String,
        @Header("x-device-id") deviceId: String,
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tzOffset: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString()
    ): Response<PricingResp>

    // 微信登陆
    @Headers("x-app-id: NewTuner")
    @POST("api/user/wechat/login")
    suspend fun wechatLogin(
        @Body body: WechatLoginReq,
        @Header("x-device-id") deviceId: String,
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tzOffset: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString()
    ): TokenResp


    /* QQ Bind */
    @Headers("x-app-id: NewTuner")
    @POST("api/user/qq/login")
    suspend fun qqLogin(
        @Body body: QqLoginReq,
        @Header("x-device-id") deviceId: String,
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tzOffset: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString()
    ): TokenResp

    // 绑定QQ
    @Headers("x-app-id: NewTuner")
    @POST("api/user/qq/bind")
    suspend fun bindQq(
        @Header("Authorization") authorization: String,
        @Header("x-device-id") deviceId: String,
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tzOffset: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString(),
        @Body body: QqBindReq
    ): QqBindResp


    /**
     * This mirrors bindQq in both parameter order and headers: Authorization, x-device-id, the
     * defaulted clock headers, then a body that must be passed by name to keep those defaults.
     * Because it returns WechatBindResp directly, a failed bind throws instead of returning a
     * status.
     */
    @Headers("x-app-id: NewTuner")
    @POST("api/user/wechat/bind")
    suspend fun bindWechat(
        @Header("Authorization") authorization: String,
        @Header("x-device-id") deviceId: String,
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tzOffset: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString(),
        @Body body: WechatBindReq
    ): WechatBindResp

    /**
     * This is a GET with no body, so its whole input is the four headers. A caller only needs to
     * supply Authorization and x-device-id. It returns a typed status object that is parsed
     * directly, and a non-2xx reply throws.
     */
    @GET("api/user/wechat/status")
    @Headers("x-app-id: NewTuner")
    suspend fun getWechatBindStatus(
        @Header("Authorization") authHeader: String,
        @Header("x-device-id") deviceId: String,
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tzOffset: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString()
    ): WechatBindStatusResp

    /**
     * This has the same header set and shape as getWechatBindStatus, but targets the QQ path and
     * parses a QqBindStatusResp. Any change to how bind status is fetched usually has to be made
     * to both methods together.
     */
    @GET("api/user/qq/status")
    @Headers("x-app-id: NewTuner")
    suspend fun getQqBindStatus(
        @Header("Authorization") authHeader: String,
        @Header("x-device-id") deviceId: String,
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tzOffset: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString()
    ): QqBindStatusResp

    // 删除账户
    @Headers("x-app-id: NewTuner")
    @POST("api/user/delete-me")
    suspend fun deleteMe(
        @Header("Authorization") authHeader: String,
        @Header("x-device-id") deviceId: String,
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tzOffset: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString(),
        @Body body: DeleteMeReq
    ): BasicResp

    @Headers("x-app-id: NewTuner")
    @POST("api/user/wechat/unbind")
    suspend fun unbindWechat(
        @Header("Authorization") authorization: String,
        @Header("x-device-id") deviceId: String,
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tzOffset: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString(),
        @Body body: Map<String, String> = emptyMap()
    ): WechatUnbindResp

    /**
     * This is the QQ counterpart of unbindWechat and follows the same empty-map body default and
     * header order. It parses the reply into a QqUnbindResp, so a non-2xx status throws rather
     * than returning a response object.
     */
    @Headers("x-app-id: NewTuner")
    @POST("api/user/qq/unbind")
    suspend fun unbindQq(
        @Header("Authorization") authorization: String,
        @Header("x-device-id") deviceId: String,
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tzOffset: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString(),
        @Body body: Map<String, String> = emptyMap()
    ): QqUnbindResp

    /* Devices */
    @GET("api/user/devices")
    @Headers("x-app-id: NewTuner")
    suspend fun getUserDevices(
        @Header("Authorization") authHeader: String,
        @Header("x-device-id") deviceId: String,
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tzOffset: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString()
    ): UserDevicesResp

    /* User summary */
    @GET("api/user/summary")
    @Headers("x-app-id: NewTuner")
    suspend fun getUserSummary(
        @Header("Authorization") authHeader: String,
        @Header("x-device-id") deviceId: String,
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tzOffset: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString()
    ): UserSummaryResp

    /* Refresh User */
    @POST("api/user/refresh")
    @Headers("x-app-id: NewTuner")
    suspend fun refreshUser(
        @Header("Authorization") authHeader: String,
        @Header("x-device-id") deviceId: String,
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tzOffset: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString(),
        @Body body: Map<String, String> = emptyMap()
    ): RefreshUserResp

    /* App bootstrap */
    @GET("/api/bootstrap")
    @Headers("x-app-id: NewTuner")
    suspend fun bootstrap(
        @Header("Authorization") authHeader: String,
        @Header("x-device-id") deviceId: String,
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tzOffset: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString()
    ): BootstrapResp

    /* Me */
    @GET("api/me")
    @Headers("x-app-id: NewTuner")
    suspend fun me(
        @Header("Authorization") authorization: String,
        @Header("x-device-id") deviceId: String,
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tz: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString()
    ): MeResp

    /**
     * This checks a code previously requested through sendVerification. Both calls send
     * x-device-id and no Authorization, so the device header is what the two requests have in
     * common apart from what their bodies carry. A rejected code arrives as an exception, because
     * the return type is the plain VerifyResp.
     */
    @Headers("x-app-id: NewTuner")
    @POST("api/sms/verify")
    suspend fun verify(
        @Body body: VerifyReq,
        @Header("x-device-id") deviceId: String,
        @Header("x-client-now") clientNow: String = System.currentTimeMillis().toString(),
        @Header("x-tz-offset") tzOffset: String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString()
    ): VerifyResp
}
