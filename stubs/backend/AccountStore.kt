/*
 * Stand-in for the app's backend (see BackendStub): accounts, verification codes, tokens and WeChat
 * login. Serves api/user/auth/... (sms, password, email, WeChat, token refresh), api/user/account/...
 * (bind phone, set password, underage abort) and api/user/profile/complete. It also plays the SMS/e-mail
 * gateway and WeChat's server: a test reads a sent code with lastCode(target) and gets a WeChat
 * authorization code for an openid from issueWechatCode(openId).
 */
package stubs.backend

import java.security.SecureRandom
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** An account; a test may read it, or seed one with AccountStore.createUser. */
class User(val id: Long) {
    var phone: String? = null
    var email: String? = null
    var password: String? = null
    var wxOpenId: String? = null
    var agreementVersion: String? = null
    var profileCompleted = false
    var profile: JsonObject = JsonObject(emptyMap())
}

class AccountStore(private val lock: Any) {
    private class Code(val value: String, val expiresAt: Long, val password: String?)
    private class Session(var userId: Long, val access: String, val refresh: String) {
        var accessExpiresAt = System.currentTimeMillis() + ACCESS_TTL_MS
        var refreshExpiresAt = System.currentTimeMillis() + REFRESH_TTL_MS
    }

    private val random = SecureRandom()
    private val users = LinkedHashMap<Long, User>()
    private val codes = HashMap<String, Code>()
    private val wechatCodes = HashMap<String, Pair<String, Long>>()
    private val byAccess = HashMap<String, Session>()
    private val byRefresh = HashMap<String, Session>()
    private var nextUserId = 10_001L

    /** Called with (phone or e-mail, code) each time a code is sent; the start command prints it. */
    var onCodeSent: ((String, String) -> Unit)? = null

    // ---- test-facing API ----

    /** The last code sent to [target] (a phone or an e-mail), as the user would read it. */
    fun lastCode(target: String): String? = synchronized(lock) { codes[key(target)]?.value }

    /** Plays WeChat's server: a fresh one-time authorization code that wx/login maps to [openId]. */
    fun issueWechatCode(openId: String): String = synchronized(lock) {
        digits(24).also { wechatCodes[it] = openId to System.currentTimeMillis() + CODE_TTL_MS }
    }

    fun createUser(phone: String? = null, email: String? = null, password: String? = null, wxOpenId: String? = null): User =
        synchronized(lock) {
            newUser().also {
                it.phone = phone
                it.email = email?.let(::key)
                it.password = password
                it.wxOpenId = wxOpenId
                it.agreementVersion = "1.0"
            }
        }

    fun user(id: Long): User? = synchronized(lock) { users[id] }
    fun userByPhone(phone: String): User? = synchronized(lock) { users.values.find { it.phone == phone } }
    fun userByEmail(email: String): User? = synchronized(lock) { users.values.find { it.email == key(email) } }

    /** Makes every access token issued so far expired: the next authorized call gets 401. */
    fun expireAccessTokens() = synchronized(lock) { byAccess.values.forEach { it.accessExpiresAt = 0 } }

    /** Makes every refresh token issued so far expired: token refresh then fails with 401. */
    fun expireRefreshTokens() = synchronized(lock) { byRefresh.values.forEach { it.refreshExpiresAt = 0 } }

    /** While set, profile/complete refuses with it (as a server's check of the profile would) and saves nothing. */
    @Volatile
    var profileRefusal: ApiError? = null

    // ---- used by BackendStub (under its lock) ----

    fun userForAccessToken(token: String?): User? {
        val s = byAccess[token ?: return null] ?: return null
        return if (s.accessExpiresAt > System.currentTimeMillis()) users[s.userId] else null
    }

    fun routes(): List<Route> = listOf(
        Route("POST", "api/user/auth/sms/code", false) { sendCode(it.body.need("phone"), null) },
        Route("POST", "api/user/auth/sms/login", false) { c ->
            val phone = c.body.need("phone")
            checkCode(phone, c.body.need("code"))
            val existing = users.values.find { it.phone == phone }
            val user = existing ?: newUser().also { it.phone = phone }
            login(user, existing == null, c.body)
        },
        Route("POST", "api/user/auth/pwd/login", false) { c ->
            val account = c.body.need("account")
            val password = c.body.need("password")
            val user = users.values.find { it.phone == account || it.email == key(account) }
            if (user?.password == null || user.password != password) fail(ERR_PASSWORD, "账号或密码错误")
            login(user, false, c.body)
        },
        Route("POST", "api/user/auth/pwd/reset", false) { c ->
            val target = c.body.str("phone")?.takeIf { it.isNotBlank() } ?: c.body.str("email")?.takeIf { it.isNotBlank() }
                ?: fail(ERR_PARAM, "请输入手机号或邮箱")
            val newPassword = c.body.need("newPassword")
            if (newPassword != c.body.need("confirmPassword")) fail(ERR_PARAM, "两次输入的密码不一致")
            val user = users.values.find { it.phone == target || it.email == key(target) } ?: fail(ERR_NO_ACCOUNT, "账号不存在")
            checkCode(target, c.body.need("code"))
            user.password = newPassword
            JsonNull
        },
        Route("POST", "api/user/auth/email/code", false) { c ->
            val email = c.body.need("email")
            val password = c.body.str("password")
            if (password != null) {
                if (password != c.body.str("confirmPassword")) fail(ERR_PARAM, "两次输入的密码不一致")
                if (users.values.any { it.email == key(email) }) fail(ERR_TAKEN, "该邮箱已注册")
            }
            sendCode(email, password)
        },
        Route("POST", "api/user/auth/email/login", false) { c ->
            val email = key(c.body.need("email"))
            val code = checkCode(email, c.body.need("code"))
            val existing = users.values.find { it.email == email }
            val user = existing ?: newUser().also { it.email = email; it.password = code.password }
            login(user, existing == null, c.body)
        },
        Route("POST", "api/user/auth/wx/login", false, ::wxLogin),
        Route("POST", "api/user/auth/token/refresh", false) { c ->
            val old = byRefresh[c.body.need("refreshToken")]
            if (old == null || old.refreshExpiresAt <= System.currentTimeMillis()) {
                throw ApiError(401, 401, "登录已失效，请重新登录")
            }
            byRefresh.remove(old.refresh)
            byAccess.remove(old.access)
            sessionJson(users.getValue(old.userId), false)
        },
        Route("POST", "api/user/account/phone/code", true) { sendCode(it.body.need("phone"), null) },
        Route("POST", "api/user/account/phone/bind", true) { c ->
            val phone = c.body.need("phone")
            checkCode(phone, c.body.need("code"))
            // The app keeps the signed-in account's id after the bind, so a phone that another
            // account holds is refused rather than joined.
            val owner = users.values.find { it.phone == phone }
            if (owner != null && owner != c.me) fail(ERR_TAKEN, "该手机号已被其他账号绑定")
            c.me.phone = phone
            profileJson(c.me)
        },
        Route("POST", "api/user/account/password", true) { c ->
            val newPassword = c.body.need("newPassword")
            if (newPassword != c.body.need("confirmPassword")) fail(ERR_PARAM, "两次输入的密码不一致")
            val current = c.me.password
            if (current != null && c.body.str("oldPassword") != current) fail(ERR_PASSWORD, "原密码错误")
            c.me.password = newPassword
            JsonNull
        },
        Route("POST", "api/user/account/underage/abort", true) { c ->
            // Registration given up: the account and its sessions are removed.
            users.remove(c.me.id)
            byAccess.values.removeIf { it.userId == c.me.id }
            byRefresh.values.removeIf { it.userId == c.me.id }
            JsonNull
        },
        Route("POST", "api/user/profile/complete", true) { c ->
            profileRefusal?.let { throw it }
            c.me.profile = JsonObject(c.me.profile + c.body.filter { (k, v) -> k in PROFILE_KEYS && v != JsonNull })
            c.me.profileCompleted = true
            profileJson(c.me)
        },
    )

    private fun wxLogin(c: Call): JsonElement {
        val grant = wechatCodes.remove(c.body.need("code"))
        if (grant == null || grant.second <= System.currentTimeMillis()) fail(ERR_WECHAT, "微信授权失败，请重试")
        val existing = users.values.find { it.wxOpenId == grant.first }
        val user = existing ?: newUser().also { it.wxOpenId = grant.first }
        return login(user, existing == null, c.body)
    }

    private fun login(user: User, isNew: Boolean, body: JsonObject): JsonElement {
        if (body.bool("agreementAccepted") == true) user.agreementVersion = body.str("agreementVersion") ?: "1.0"
        return sessionJson(user, isNew)
    }

    private fun sessionJson(user: User, isNew: Boolean): JsonObject {
        val s = Session(user.id, "at_" + digits(32), "rt_" + digits(32))
        byAccess[s.access] = s
        byRefresh[s.refresh] = s
        return buildJsonObject {
            put("accessToken", s.access)
            put("refreshToken", s.refresh)
            put("expiresIn", ACCESS_TTL_MS / 1000)
            put("tokenType", "Bearer")
            put("userId", user.id)
            put("isNewUser", isNew)
            put("profileCompleted", user.profileCompleted)
            put("needAgreementConfirm", user.agreementVersion == null)
            put("needPhoneBind", user.phone == null && user.wxOpenId != null)
            put("needPasswordSet", user.password == null)
            put("user", profileJson(user))
        }
    }

    private fun profileJson(user: User) = buildJsonObject {
        put("userId", user.id)
        put("phone", user.phone)
        put("email", user.email)
        user.profile.forEach { (k, v) -> put(k, v) }
    }

    private fun sendCode(target: String, password: String?): JsonElement {
        if (target.isBlank()) fail(ERR_PARAM, "请输入手机号或邮箱")
        val code = digits(6)
        codes[key(target)] = Code(code, System.currentTimeMillis() + CODE_TTL_MS, password)
        onCodeSent?.invoke(target, code)
        return JsonNull
    }

    /** Checks and uses up the code sent to [target]. */
    private fun checkCode(target: String, value: String): Code {
        val code = codes[key(target)]
        if (code == null || code.value != value) fail(ERR_CODE, "验证码错误")
        if (code.expiresAt <= System.currentTimeMillis()) fail(ERR_CODE_EXPIRED, "验证码已过期，请重新获取")
        codes.remove(key(target))
        return code
    }

    private fun newUser() = User(nextUserId++).also { users[it.id] = it }

    private fun key(target: String) = target.trim().lowercase()

    private fun digits(n: Int) = buildString { repeat(n) { append(random.nextInt(10)) } }

    companion object {
        const val ACCESS_TTL_MS = 2 * 60 * 60 * 1000L
        const val REFRESH_TTL_MS = 30 * 24 * 60 * 60 * 1000L
        const val CODE_TTL_MS = 5 * 60 * 1000L
        val PROFILE_KEYS = setOf("nickname", "gender", "birthday", "height", "weight", "region")
        const val ERR_PARAM = 10001
        const val ERR_CODE = 10002
        const val ERR_CODE_EXPIRED = 10003
        const val ERR_PASSWORD = 10004
        const val ERR_NO_ACCOUNT = 10005
        const val ERR_TAKEN = 10006
        const val ERR_WECHAT = 10007
    }
}
