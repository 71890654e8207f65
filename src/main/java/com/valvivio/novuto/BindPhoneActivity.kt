/*
 * Lets the user bind a phone number. onCreate wires the get-code text and the submit button to
 * listeners from app.injection; both get the phone field and this activity, and the submit
 * listener also gets the code field. A coroutine on the lifecycle scope then runs
 * BindPhoneLaunchJob with the submit button and the get-code text.
 */
package com.valvivio.novuto

import app.injection.ActionClickListener
import app.injection.ClickHandler

import app.login.BindPhoneLaunchJob

import auth.login.BindPhoneViewModel

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope

import auth.applySystemBarInsets

import dagger.hilt.android.AndroidEntryPoint

import kotlinx.coroutines.launch

/**
 * 绑定手机号页面。
 */
@AndroidEntryPoint
class BindPhoneActivity : Hilt_BindPhoneActivity() {

    companion object {
        const val EXTRA_BIND_MODE = "novuto.bind.mode"
    }

    /**
     * The viewModels delegate creates this on first access and keeps it across configuration
     * changes.
     */
    val viewModel by viewModels<BindPhoneViewModel>()

    /** Every id looked up here is in this screen's layout, so a lookup never returns null. */
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge goes before setContentView, the insets after it; keep that order.
        enableEdgeToEdge()
        setContentView(R.layout.activity_bind_phone)
        applySystemBarInsets()

        val edtPhone = findViewById<EditText>(R.id.edt_bind_phone)
        val edtCode = findViewById<EditText>(R.id.et_code)
        val getCode = findViewById<TextView>(R.id.tv_get_code)
        val submit = findViewById<Button>(R.id.btn_bind_submit)
        intent.getStringExtra(EXTRA_BIND_MODE)

        getCode.setOnClickListener(ClickHandler(1, edtPhone, this))
        submit.setOnClickListener(ActionClickListener(edtPhone, edtCode, this, 1))

        // lifecycleScope cancels this coroutine when the activity is destroyed.
        lifecycleScope.launch { BindPhoneLaunchJob(this@BindPhoneActivity, submit, getCode) }
    }

}
