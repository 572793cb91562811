package com.dormerex.NewTuner.ui.settings

import com.dormerex.standin.StandInServer

/** One stand-in server for the JVM (the app reads newtuner.api.base once), shared by the account tests. */
val standIn: StandInServer by lazy {
    StandInServer().also {
        System.setProperty("newtuner.api.base", it.baseUrl)
        AccountKeyStore.install()
    }
}
