package com.dormerex.NewTuner.data
