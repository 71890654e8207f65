/*
 * Shows a consent screen that takes the profile answers from the launching intent and gates a
 * submit button behind a checkbox. Submitting hands the checkbox, this activity and those answers
 * to AgeConsentClickListener, and declining hands both buttons to ActionClickListener. One
 * coroutine follows the view model's submitting flag to lock the buttons while a save runs. A
 * second coroutine runs minorProtectionLauncher with the same views for the rest of the flow.
 */
package com.valvivio.novuto.guide

import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import app.injection.ActionClickListener
import app.injection.AgeConsentClickListener
import app.injection.ProfileViewModel
import app.injection.minorProtectionLauncher
import auth.H5AuthStateWriter
import auth.applySystemBarInsets
import com.valvivio.novuto.R
import com.valvivio.novuto.core.data.auth.AccountRepository
import com.valvivio.novuto.core.data.auth.AuthRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

@AndroidEntryPoint
class MinorProtectionActivity : Hilt_MinorProtectionActivity() {
    @Inject
    lateinit var authRepository: AuthRepository

    @Inject
    lateinit var accountRepository: AccountRepository

    @Inject
    lateinit var h5AuthStateWriter: H5AuthStateWriter

    /** The view model's lazy, which AgeConsentClickListener reads; [viewModel] is its value. */
    @JvmField
    val viewModelLazy = viewModels<ProfileViewModel>()
    val viewModel: ProfileViewModel by viewModelLazy

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_guide_minor_protection)
        applySystemBarInsets()
        val cbAgree = findViewById<CheckBox>(R.id.cb_agree_protection)
        val tvDetail = findViewById<TextView>(R.id.tv_detail_protection)
        val btnSubmit = findViewById<Button>(R.id.btn_complete_protection)
        val btnBack = findViewById<Button>(R.id.btn_back)
        // An absent extra yields null for the two strings and 0 for the three numbers, and these
        // pass on to the listener unchanged.
        val nickname = intent.getStringExtra("nickname")
        val gender = intent.getStringExtra("gender")
        val weight = intent.getIntExtra("weight", 0)
        val height = intent.getIntExtra("height", 0)
        val age = intent.getIntExtra("age", 0)
        // The back button's enabled state stands in for "not submitting", because the collector
        // below sets it to the inverse of the submitting flag; so ticking the box mid-save leaves
        // submit disabled.
        cbAgree.setOnCheckedChangeListener { _, checked -> btnSubmit.isEnabled = checked && btnBack.isEnabled }
        // Tapping the detail text flips the checkbox, which in turn runs the checked-change
        // listener above.
        tvDetail.setOnClickListener { cbAgree.isChecked = !cbAgree.isChecked }
        btnSubmit.setOnClickListener(AgeConsentClickListener(cbAgree, this, nickname, gender, weight, height, age))
        btnBack.setOnClickListener { finish() }
        // Declining gives the registration up: the account is removed and the session cleared.
        val btnDecline = findViewById<Button>(R.id.btn_decline_protection)
        btnDecline.setOnClickListener(ActionClickListener(btnSubmit, btnDecline, this, 0))
        lifecycleScope.launch {
            // Runs again on each submitting value: while true both buttons are off, and once false
            // submit follows the checkbox again.
            viewModel.isSubmitting.collect { submitting ->
                btnSubmit.isEnabled = !submitting && cbAgree.isChecked
                btnBack.isEnabled = !submitting
            }
        }
        // Toasts a failed save, and once the profile is saved moves on to the completion
        // destination.
        lifecycleScope.launch { minorProtectionLauncher(this@MinorProtectionActivity, btnSubmit, btnBack, cbAgree) }
    }
}
