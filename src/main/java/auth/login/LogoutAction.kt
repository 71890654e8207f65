/*
 * Logs out by clearing stored auth data and WeChat login state through the holder. It then
 * restarts HomeActivity as a fresh task.
 */
package auth.login

import android.content.Intent
import com.valvivio.novuto.HomeActivity
import kotlinx.coroutines.CoroutineScope

public class LogoutAction(
    private val scope: CoroutineScope,
    private val viewModel: AuthContextHolder
) {
    suspend operator fun invoke() {
        // Errors from both clean-up steps are ignored
        scope.runCatching { viewModel.authDataStore.clear() }
        scope.runCatching { viewModel.wechatLoginManager.clear(viewModel.context) }
        val intent = Intent(viewModel.context, HomeActivity::class.java).apply {
            // NEW_TASK with CLEAR_TASK drops the existing back stack, so no logged-in screen can
            // be reached with Back.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        viewModel.context.startActivity(intent)
    }
}
