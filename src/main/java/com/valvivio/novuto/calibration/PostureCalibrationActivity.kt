package com.valvivio.novuto.calibration

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import app.ride2.CalibrationContentLambda
import app.ride2.OverlayViewModel
import dagger.hilt.android.AndroidEntryPoint
import posture.calibration.CalibrationViewModel

@AndroidEntryPoint
class PostureCalibrationActivity : ComponentActivity() {
    /**
     * Both view models are lazy: created on first access, scoped to this activity and kept across
     * configuration changes.
     */
    private val calibrationViewModel: CalibrationViewModel by viewModels()
    private val stateViewModel: OverlayViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            CalibrationContentLambda(this)()
        }
    }
}
