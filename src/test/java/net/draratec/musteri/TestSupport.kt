/*
 * Shared test plumbing: StubServer runs PortalStub as a separate JVM on port 443 over a data
 * folder, and waitFor polls while draining the main looper. startFirebase and launchMain set up
 * Firebase and MainActivity, and ScriptedWebView keeps evaluateJavascript callbacks for tests to
 * answer as the page would.
 */
package net.draratec.musteri

import android.content.Intent
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import java.io.File
import java.net.Socket
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Starts the stand-in server (stubs/PortalStub) once per JVM on port 443 and gives its data folder. */
object StubServer {
    val dir = File(System.getProperty("stub.dir") ?: "target/stub")
    val data = File(dir, "data")
    val tokens = File(data, "push_tokens.txt")
    private var process: Process? = null

    fun start() {
        // Reset comes before the alive check, so every start empties the data folder even while
        // the server is already running.
        reset()
        if (process?.isAlive == true) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        // With the default stub.dir of target/stub, classes are read from target/test-classes.
        val classes = File(dir.parentFile, "test-classes").path
        process = ProcessBuilder(java, "-cp", classes, "stubs.PortalStub", "443", data.path, File(dir, "server.p12").path, "changeit")
            .redirectErrorStream(true).redirectOutput(File(dir, "stub.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
        // There is no looper idling while this waits on a socket; the wait ends when port 443
        // accepts or the process dies, and the check below tells the two apart.
        waitFor(15_000, idle = false) { runCatching { Socket("127.0.0.1", 443).close() }.isSuccess || process?.isAlive != true }
        check(process?.isAlive == true) { "stub did not start: " + File(dir, "stub.log").readText() }
    }

    fun reset() {
        data.deleteRecursively()
        File(data, "apks").mkdirs()
        File(data, "pdfs").mkdirs()
        // The app's own secret is written by default, so registration succeeds until a test
        // rewrites the file.
        File(data, "push_secret.txt").writeText(BuildConfig.PUSH_REGISTER_SECRET)
    }
}

/** Runs the main looper (and waits for background threads) until [done] holds. */
fun waitFor(timeoutMs: Long = 10_000, idle: Boolean = true, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Tasks posted to the main thread run before done is checked, and a condition that is
        // already true returns before any deadline check.
        if (idle) shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** The host's part that Robolectric leaves out: the manifest's FirebaseInitProvider. */
fun startFirebase() {
    // Clears apps left by earlier tests so the provider makes a new default app for this test's
    // application.
    FirebaseApp.clearInstancesForTest()
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "net.draratec.musteri.firebaseinitprovider")
}

fun launchMain(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent ?: Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()

/** ShadowWebView that keeps every evaluateJavascript call, so that a test can answer each as the page would. */
@Implements(WebView::class)
class ScriptedWebView : ShadowWebView() {
    val scripts = ArrayList<Pair<String, ValueCallback<String>?>>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script to callback
        super.evaluateJavascript(script, callback)
    }

    /** Answers the newest pending script that contains [marker]. */
    fun answer(marker: String, value: String) {
        val index = scripts.indexOfLast { it.first.contains(marker) }
        check(index >= 0) { "no script with $marker" }
        // A script is removed once answered, so each one gets a single reply; a null callback
        // takes the reply and does nothing with it.
        scripts.removeAt(index).second?.onReceiveValue(value)
    }
}

fun MainActivity.web(): WebView = findViewById(R.id.webView)
fun MainActivity.scripted(): ScriptedWebView = Shadow.extract(web())
