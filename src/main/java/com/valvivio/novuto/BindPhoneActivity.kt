package com.valvivio.novuto

import app.injection.ActionClickListener
import app.injection.ClickHandler

import app.login.BindPhoneLaunchJob

import auth.login.BindPhoneViewModel

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope

import base.ActivityCallbackHolder

import dagger.hilt.android.AndroidEntryPoint

import kotlinx.coroutines.launch

import ui.ListFactory

/**
 * 绑定手机号页面。
 */
@AndroidEntryPoint
class BindPhoneActivity : ActivityCallbackHolder() {

    companion object {
        const val EXTRA_BIND_MODE = "novuto.bind.mode"
    }

    val viewModel by viewModels<BindPhoneViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The two ListFactory calls bracket setContentView; keep that order.
        ListFactory.beforeContentView(this)
        setContentView(R.layout.activity_bind_phone)
        ListFactory.afterContentView(this)

        val edtPhone = findViewById<EditText>(R.id.edt_bind_phone)
        val edtCode = findViewById<EditText>(R.id.et_code)
        val getCode = findViewById<TextView>(R.id.tv_get_code)
        val submit = findViewById<Button>(R.id.btn_bind_submit)
        intent.getStringExtra(EXTRA_BIND_MODE)

        // Both listeners read the same phone field; only submit also gets the code field.
        getCode.setOnClickListener(ClickHandler(1, edtPhone, this))
        submit.setOnClickListener(ActionClickListener(edtPhone, edtCode, this, 1))

        // Runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        lifecycleScope.launch(block = BindPhoneLaunchJob(this, submit, getCode, null))
    }

}
