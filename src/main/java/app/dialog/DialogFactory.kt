package app.dialog

import android.app.AlertDialog
import android.content.Context

/**
 * The app's plain prompts: a title, a message and one or two buttons. Each button dismisses the
 * dialog before its action runs; cancelling (back or a tap outside) runs the second button's
 * action, so a flow waiting on the answer always gets one.
 */
object DialogFactory {

    /** One-button error prompt, shown at once; the caller keeps it to avoid showing a second. */
    @JvmStatic
    fun create(
        context: Context,
        titleRes: Int,
        msgRes: Int,
        btnRes: Int,
        listener: () -> Any?,
    ): AlertDialog = AlertDialog.Builder(context)
        .setTitle(titleRes)
        .setMessage(msgRes)
        .setCancelable(false)
        .setPositiveButton(btnRes) { dialog, _ -> dialog.dismiss(); listener() }
        .show()

    @JvmStatic
    fun show(
        appContext: Context,
        title: Int,
        message: Int,
        positiveText: Int = android.R.string.ok,
        onPositive: () -> Any?,
        onNegative: (() -> Any?)? = null,
    ): AlertDialog = build(appContext, title, appContext.getString(message), positiveText, onPositive, onNegative, true)

    @JvmStatic
    fun showDialog(
        activity: Context,
        titleResId: Int,
        descResId: Int,
        positiveResId: Int = android.R.string.ok,
        cancelable: Boolean = true,
        onPrimaryClick: () -> Any?,
        onSecondaryDismiss: () -> Any?,
    ): AlertDialog = build(activity, titleResId, activity.getString(descResId), positiveResId, onPrimaryClick, onSecondaryDismiss, cancelable)

    /** Prompt whose only button runs [action]. */
    @JvmStatic
    fun showDialog(
        activity: Context,
        titleResId: Int,
        descResId: Int,
        action: () -> Any?,
    ): AlertDialog = build(activity, titleResId, activity.getString(descResId), android.R.string.ok, action, null, true)

    /** Two-button prompt: confirm runs [onConfirm], cancel only closes. */
    @JvmStatic
    fun showConfirmDialog(
        activity: Context,
        titleRes: Int,
        messageRes: Int,
        onConfirm: () -> Any?,
    ): AlertDialog = build(activity, titleRes, activity.getString(messageRes), android.R.string.ok, onConfirm, {}, true)

    /** Information only: one button that closes the dialog. */
    @JvmStatic
    fun showInfoDialog(
        activity: Context,
        titleRes: Int,
        messageRes: Int,
        positiveRes: Int,
    ): AlertDialog = build(activity, titleRes, activity.getString(messageRes), positiveRes, {}, null, true)

    /** Prompt with a message given as text, e.g. an error from the server, and two actions. */
    @JvmStatic
    fun showActionDialog(
        activity: Context,
        titleRes: Int,
        message: CharSequence,
        positiveRes: Int,
        negativeRes: Int,
        onNegative: (() -> Any?)?,
        onPositive: () -> Any?,
    ): AlertDialog = build(activity, titleRes, message, positiveRes, onPositive, onNegative ?: {}, true, negativeRes)

    // A null onNegative leaves the dialog with a single button.
    private fun build(
        context: Context,
        titleRes: Int,
        message: CharSequence,
        positiveRes: Int,
        onPositive: () -> Any?,
        onNegative: (() -> Any?)?,
        cancelable: Boolean,
        negativeRes: Int = android.R.string.cancel,
    ): AlertDialog {
        val builder = AlertDialog.Builder(context)
            .setTitle(titleRes)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(positiveRes) { dialog, _ -> dialog.dismiss(); onPositive() }
        if (onNegative != null) {
            builder.setNegativeButton(negativeRes) { dialog, _ -> dialog.dismiss(); onNegative() }
            builder.setOnCancelListener { onNegative() }
        }
        return builder.show()
    }
}
