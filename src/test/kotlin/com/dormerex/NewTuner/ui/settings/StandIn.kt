package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.data.remote.SendCodeReq
import com.dormerex.NewTuner.data.remote.SignUpReq
import com.dormerex.NewTuner.data.remote.VerifyReq
import com.dormerex.standin.StandInServer
import com.dormerex.standin.startHost
import kotlinx.coroutines.runBlocking

/** One stand-in host for the JVM (the app reads newtuner.api.base once), as the start command sets it up. */
val standIn: StandInServer by lazy { startHost() }

/** Registers through the app's API client: send code, read it as the user would, sign up. */
internal fun registerAccount(email: String, password: String) = runBlocking {
    val api = CloudBaseService.member
    val dev = DeviceId.get(ApplicationProvider.getApplicationContext<Application>())
    val sent = api.sendVerification(SendCodeReq(email = email), dev)
    val v = api.verify(VerifyReq(sent.verification_id, standIn.lastCode(email)!!), dev)
    api.signUp(SignUpReq(email = email, verification_token = v.verification_token, password = password, device_uuid = dev), dev)
}
