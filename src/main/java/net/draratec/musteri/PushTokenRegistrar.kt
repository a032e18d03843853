/*
 * Posts a push token to the portal's push_register.php as a URL-encoded form carrying the token,
 * the PUSH_REGISTER_SECRET build field and platform=android. All calls share one background
 * thread, so requests go out one after another in call order. Every outcome, including network
 * errors and any HTTP status, is dropped.
 */
package net.draratec.musteri

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/** FCM jetonunu portala kaydeder; hatalar sessizce gecilir. */
object PushTokenRegistrar {

    private val executor = Executors.newSingleThreadExecutor()

    fun register(token: String) {
        // Blank or whitespace-only tokens are never sent.
        if (token.isBlank()) return
        executor.execute {
            var conn: HttpURLConnection? = null
            try {
                val body = "token=" + URLEncoder.encode(token, "UTF-8") +
                    "&secret=" + URLEncoder.encode(BuildConfig.PUSH_REGISTER_SECRET, "UTF-8") +
                    "&platform=android"
                val url = URL(BuildConfig.PORTAL_BASE_URL.trimEnd('/') + "/api/push_register.php")
                conn = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 12_000
                    readTimeout = 12_000
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    setRequestProperty("User-Agent", "BusApp/${BuildConfig.VERSION_NAME}")
                }
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // Reading the response code makes HttpURLConnection complete the exchange and wait
                // for the reply. The value itself is unused.
                conn.responseCode
            } catch (_: Throwable) {
            } finally {
                // Runs on success and failure alike. conn is still null if building the URL threw.
                conn?.disconnect()
            }
        }
    }
}
