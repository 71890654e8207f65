/*
 * Keeps the auth input regexes in one object; each isValid method matches the whole input against
 * one rule, so a leading or trailing space fails.
 */
package validation

import android.util.Patterns

/**
 * 登录、注册与找回密码共用的输入校验规则。
 */
object AuthInputValidator {
    /** 中国大陆 11 位手机号。 */
    private val phoneRule = Regex("^1[3-9]\\d{9}$")

    /** 6 位数字验证码。 */
    private val codeRule = Regex("^\\d{6}$")

    /** 8-32 位，同时包含字母和数字；空格照常计入。 */
    val passwordRule = Regex("^(?=.*[A-Za-z])(?=.*\\d).{8,32}$")

    /**
     * Reuses the platform's email pattern, but matches requires the entire string to fit it, not
     * just a part.
     */
    val emailRule = Regex(Patterns.EMAIL_ADDRESS.pattern())

    fun isValidPhone(phone: String): Boolean = phoneRule.matches(phone)

    fun isValidCode(code: String): Boolean = codeRule.matches(code)

    /**
     * For example, "abcd1234" passes, "abcdefgh" fails for having no digit, and a 33-character
     * password fails on length.
     */
    fun isValidPassword(password: String): Boolean = passwordRule.matches(password)

    fun isValidEmail(email: String): Boolean = emailRule.matches(email)
}
