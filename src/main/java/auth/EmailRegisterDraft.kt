package auth

import javax.inject.Inject
import javax.inject.Singleton

/**
 * What the user typed on the email register screen, kept for the code screen that follows it:
 * the code screen only gets the email as an extra, and sends the rest with its requests.
 */
@Singleton
class EmailRegisterDraft @Inject constructor() {
    var email: String = ""
    var password: String = ""
    var confirmPassword: String = ""
    var code: String = ""

    /** Whether the user agreed to the terms on the register screen. */
    var agreementChecked: Boolean = false
}
