package auth.login

/**
 * 登录错误状态
 *
 * @property message 用户可读的错误提示消息
 */
data class ErrorState(val message: String) : AuthEvent() {
    /**
     * The message is part of toString, so logging this state prints it.
     */
    override fun toString(): String = "Error(message=$message)"
}
