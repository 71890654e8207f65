/*
 * Shows the posture calibration screen. On creation it sets its Compose content to whatever
 * CalibrationContentLambda builds from this activity. The two view models are scoped to this
 * activity through viewModels().
 */
package com.valvivio.novuto.calibration

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import app.ride2.CalibrationContentLambda
import app.ride2.OverlayViewModel
import dagger.hilt.android.AndroidEntryPoint
import posture.calibration.CalibrationViewModel

@AndroidEntryPoint
class PostureCalibrationActivity : Hilt_PostureCalibrationActivity() {
    /**
     * Public so content built from this activity can reach it; the instance is kept across
     * configuration changes.
     */
    val calibrationViewModel: CalibrationViewModel by viewModels()
    val stateViewModel: OverlayViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            CalibrationContentLambda(this)()
        }
    }
}
