package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.valvivio.novuto.BuildConfig
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.login.SingletonComponentImpl
import com.valvivio.novuto.core.data.auth.AuthRepository
import dagger.hilt.internal.GeneratedComponentManager
import kotlinx.coroutines.runBlocking
import org.robolectric.annotation.GraphicsMode
import stubs.backend.BackendStub
import java.io.File
import java.time.Duration

/**
 * The start command (README, "Start the app"): not a test, it asserts nothing. It starts the backend
 * stand-in, boots Robolectric with the app's manifest, which creates the Application, and launches
 * the launcher activity as a home screen would. It then follows each activity the one on screen
 * starts, and writes what each screen shows, its visible text and a PNG, under target/start/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val out = File("target/start").apply { deleteRecursively(); mkdirs() }

    companion object {
        private val backend = BackendStub()

        /** Before Robolectric creates the Application, whose component builds the HTTP clients. */
        @BeforeClass @JvmStatic
        fun startBackend() {
            backend.start()
            System.setProperty(BuildConfig.BACKEND_URL_PROPERTY, backend.baseUrl())
        }
    }

    @Test
    fun start() {
        // Compose's endless animations would otherwise run frames forever while the looper idles.
        ShadowChoreographer.setPaused(true)
        try {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            // Robolectric's network has no capabilities until a run gives it internet access.
            val network = app.getSystemService(ConnectivityManager::class.java)
            shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance()
                .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
            if (System.getProperty("start.signedIn") == "true") {
                // A stand-in account, signed in through the app's own repository, which stores the session.
                backend.accounts.createUser(phone = "13800000000", password = "Start1234")
                val component = (app as GeneratedComponentManager<*>).generatedComponent() as SingletonComponentImpl
                runBlocking { (component.authRepositoryProvider.get() as AuthRepository).pwdLogin("13800000000", "Start1234", true) }
            }
            var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
            var screen = 0
            while (intent != null && screen < 8) {
                val name = intent.component?.className ?: break
                val activity = try {
                    val type = Class.forName(name).asSubclass(Activity::class.java)
                    Robolectric.buildActivity(type, intent).setup().get()
                } catch (e: Throwable) {
                    File(out, "%02d-%s.txt".format(screen, name.substringAfterLast('.')))
                        .writeText("$name did not start:\n${e.stackTraceToString()}")
                    break
                }
                settle()
                record(screen++, activity)
                intent = shadowOf(app).nextStartedActivity
            }
        } finally {
            backend.stop()
        }
    }

    private fun settle() {
        // A second of frames: the clock moves on in steps, so Compose draws without looping forever.
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(10)
        }
    }

    private fun record(index: Int, activity: Activity) {
        val base = "%02d-%s".format(index, activity.javaClass.simpleName)
        val root = activity.window.decorView
        val lines = mutableListOf(activity.javaClass.name)
        collect(root, lines)
        File(out, "$base.txt").writeText(lines.joinToString("\n") + "\n")
        val width = root.width.takeIf { it > 0 } ?: 1080
        val height = root.height.takeIf { it > 0 } ?: 1920
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(out, "$base.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Visible text: TextViews, Compose text semantics, and the page a WebView loads. */
    private fun collect(view: View, lines: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is TextView -> view.text?.toString()?.takeIf { it.isNotBlank() }?.let { lines += it }
            is WebView -> lines += "[web page] " + (shadowOf(view).lastLoadedUrl ?: view.url ?: "")
        }
        if (view is ViewRootForTest) {
            texts(view.semanticsOwner.rootSemanticsNode, lines)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), lines)
    }

    private fun texts(node: SemanticsNode, lines: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += "[field] " + it.text }
        node.children.forEach { texts(it, lines) }
    }
}
