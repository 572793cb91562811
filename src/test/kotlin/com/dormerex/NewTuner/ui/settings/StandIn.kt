package com.dormerex.NewTuner.ui.settings

import com.dormerex.standin.StandInServer
import com.dormerex.standin.startHost

/** One stand-in host for the JVM (the app reads newtuner.api.base once), as the start command sets it up. */
val standIn: StandInServer by lazy { startHost() }
