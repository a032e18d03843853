/*
 * Checks a server endpoint for a newer build of the app, downloads the APK into app storage and
 * hands it to the system package installer. Automatic checks (checkOnLaunch, check) and
 * user-started downloads (downloadNow, resumePendingManualDownload) fetch the version on one
 * background executor and compare it with BuildConfig. They then return to the UI thread for
 * dialogs and the install flow. The busy flag allows one download at a time, and SharedPreferences
 * hold the last check time, a pending install (version code plus APK path) and a pending manual
 * URL, so a flow interrupted by the install-permission screen can resume later.
 */
package net.draratec.musteri

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object AppUpdateHelper {

    private const val PREFS = "bus_app_update"
    private const val KEY_PENDING_VERSION = "pending_version_code"
    private const val KEY_PENDING_APK = "pending_apk_path"
    private const val KEY_LAST_CHECK = "last_check_ms"
    private const val KEY_PENDING_MANUAL_URL = "pending_manual_url"
    /**
     * Two hours: 2 × 60 × 60 × 1000 = 7,200,000 ms between non-forced checks.
     */
    private const val CHECK_INTERVAL_MS = 2L * 60L * 60L * 1000L
    /**
     * 20 × 1024 × 1024 = 20,971,520 bytes; a directory below this is treated as too full to hold a
     * download.
     */
    private const val MIN_FREE_BYTES = 20L * 1024L * 1024L

    /**
     * A single thread runs all network and file work in submission order, so a version fetch and a
     * download never overlap on the executor.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * True while an automatic check or a manual download is in flight; check and
     * startManualDownload claim it with compareAndSet and release it in finally.
     */
    private val busy = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set once and not cleared anywhere in this object, so at most one delayed launch recheck is
     * ever queued.
     */
    private var launchRecheckScheduled = false

    /**
     * Delays the first check by 1.5 s and rechecks that the activity is still alive when the delay
     * ends, because it may have finished meanwhile.
     */
    fun checkOnLaunch(activity: AppCompatActivity) {
        if (activity.isFinishing || activity.isDestroyed) return
        mainHandler.postDelayed({
            if (activity.isFinishing || activity.isDestroyed) return@postDelayed
            performLaunchCheck(activity)
        }, 1500L)
    }

    /**
     * Launch checks are forced (they ignore the two-hour interval) and silent (no toast on
     * failure).
     */
    private fun performLaunchCheck(activity: AppCompatActivity) {
        if (!hasNetwork(activity)) {
            scheduleLaunchRecheck(activity)
            return
        }
        check(activity, force = true, silent = true)
    }

    /**
     * Gives the network one more chance 3 s later; if it is still offline then, no further retry
     * is made.
     */
    private fun scheduleLaunchRecheck(activity: AppCompatActivity) {
        if (launchRecheckScheduled) return
        launchRecheckScheduled = true
        mainHandler.postDelayed({
            if (activity.isFinishing || activity.isDestroyed) return@postDelayed
            if (hasNetwork(activity)) {
                check(activity, force = true, silent = true)
            }
        }, 3000L)
    }

    /**
     * Before the busy test it clears stale local state and may relaunch a pending install, so
     * these run even while a download is in progress.
     */
    fun check(
        activity: AppCompatActivity,
        force: Boolean = false,
        silent: Boolean = false,
    ) {
        if (activity.isFinishing || activity.isDestroyed) return
        purgeStaleLocalUpdateState(activity)
        resumePendingInstall(activity)
        if (busy.get()) return

        val prefs = activity.getSharedPreferences(PREFS, AppCompatActivity.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // Example: with the last check at t and now at t + 3,600,000 ms, the difference is below
        // 7,200,000 and a non-forced call stops here.
        if (!force && now - prefs.getLong(KEY_LAST_CHECK, 0L) < CHECK_INTERVAL_MS) return
        // The timestamp is written before the network test, so a check that finds no network still
        // counts toward the interval.
        prefs.edit().putLong(KEY_LAST_CHECK, now).apply()

        // The earlier get() is only a quick exit; this compareAndSet is what actually claims the
        // flag against a racing caller.
        if (!busy.compareAndSet(false, true)) return

        if (!hasNetwork(activity)) {
            busy.set(false)
            if (!silent) {
                BusToast.show(activity, activity.getString(R.string.app_update_no_network))
            }
            return
        }

        executor.execute {
            try {
                // fetchRemoteVersion returns null instead of throwing, so exceptions caught below
                // come from deliverApk and the download.
                val remote = fetchRemoteVersion()
                // A null remote (failed or unavailable response) falls through both branches and
                // does nothing, even when not silent.
                if (remote != null && isAlreadyUpToDate(remote)) {
                    activity.runOnUiThread { purgeLocalUpdateState(activity) }
                } else if (remote != null && available(remote) && !isAlreadyUpToDate(remote)) {
                    deliverApk(activity, remote, autoLaunch = true)
                }
            } catch (_: Throwable) {
                if (!silent) {
                    showDownloadFailed(activity)
                }
            } finally {
                busy.set(false)
            }
        }
    }

    /**
     * The busy flag is not taken here; it is claimed only later in startManualDownload, after the
     * version check and any permission dialog.
     */
    fun downloadNow(activity: AppCompatActivity, downloadUrl: String? = null) {
        if (activity.isFinishing || activity.isDestroyed) return
        resumePendingInstall(activity)
        if (busy.get()) {
            BusToast.show(
                activity,
                activity.getString(R.string.app_update_download_in_progress),
                false
            )
            return
        }
        if (!hasNetwork(activity)) {
            BusToast.show(activity, activity.getString(R.string.app_update_no_network))
            return
        }
        if (!hasEnoughSpace(activity)) {
            showLowStorageDialog(activity)
            return
        }

        executor.execute {
            try {
                // The caller's URL, if given, wins over the server's download URL.
                val remote = resolveDownloadTarget(downloadUrl)
                if (remote == null) {
                    showVersionCheckFailed(activity)
                    return@execute
                }
                if (isAlreadyUpToDate(remote)) {
                    activity.runOnUiThread { purgeLocalUpdateState(activity) }
                    showAlreadyUpToDate(activity, remote)
                    return@execute
                }
                activity.runOnUiThread {
                    beginManualDownloadAfterVersionCheck(activity, remote, downloadUrl)
                }
            } catch (_: Throwable) {
                showDownloadFailed(activity)
            }
        }
    }

    /**
     * Runs on the UI thread; the up-to-date test is repeated because time has passed since the
     * background check.
     */
    private fun beginManualDownloadAfterVersionCheck(
        activity: AppCompatActivity,
        remote: RemoteVersion,
        downloadUrl: String?,
    ) {
        if (activity.isFinishing || activity.isDestroyed) return
        if (isAlreadyUpToDate(remote)) {
            purgeLocalUpdateState(activity)
            showAlreadyUpToDate(activity, remote)
            return
        }
        // Stores the trimmed URL, or an empty string when downloadUrl is null, so only an explicit
        // URL can later be resumed by resumePendingManualDownload.
        savePendingManualUrl(activity, downloadUrl)
        val onContinueDownload = {
            BusToast.show(
                activity,
                activity.getString(R.string.app_update_starting),
                false
            )
            startManualDownload(activity, remote)
        }
        // Without permission the user may open settings first; the saved URL lets the flow pick up
        // again after returning.
        if (!canInstallPackages(activity)) {
            showPreInstallPermissionDialog(activity, onContinueDownload)
        } else {
            onContinueDownload()
        }
    }

    /**
     * Resumes a manual download only once install permission, network and space are all present;
     * otherwise the saved URL stays for a later call.
     */
    fun resumePendingManualDownload(activity: AppCompatActivity) {
        if (activity.isFinishing || activity.isDestroyed) return
        if (busy.get()) return
        val prefs = activity.getSharedPreferences(PREFS, AppCompatActivity.MODE_PRIVATE)
        val pendingUrl = prefs.getString(KEY_PENDING_MANUAL_URL, null)?.trim().orEmpty()
        if (pendingUrl.isEmpty()) return
        if (!canInstallPackages(activity) || !hasNetwork(activity) || !hasEnoughSpace(activity)) {
            return
        }
        // The key is removed before the background work starts, so repeated calls (e.g. on each
        // resume) do not start the same download twice.
        prefs.edit().remove(KEY_PENDING_MANUAL_URL).apply()
        executor.execute {
            try {
                val remote = resolveDownloadTarget(pendingUrl)
                if (remote == null) {
                    showVersionCheckFailed(activity)
                    return@execute
                }
                if (isAlreadyUpToDate(remote)) {
                    activity.runOnUiThread { purgeLocalUpdateState(activity) }
                    showAlreadyUpToDate(activity, remote)
                    return@execute
                }
                activity.runOnUiThread {
                    beginManualDownloadAfterVersionCheck(activity, remote, pendingUrl)
                }
            } catch (_: Throwable) {
                showDownloadFailed(activity)
            }
        }
    }

    private fun startManualDownload(activity: AppCompatActivity, remote: RemoteVersion) {
        // Called on the UI thread; if an automatic check holds the flag, the user gets an
        // in-progress toast instead of a second download.
        if (!busy.compareAndSet(false, true)) {
            BusToast.show(
                activity,
                activity.getString(R.string.app_update_download_in_progress),
                false
            )
            return
        }
        executor.execute {
            try {
                if (isAlreadyUpToDate(remote)) {
                    showAlreadyUpToDate(activity, remote)
                } else {
                    deliverApk(activity, remote, autoLaunch = false)
                }
            } catch (ex: Throwable) {
                // downloadApk throws IllegalStateException("STORAGE") for lack of space or a
                // failed final rename; those errors get the low-storage dialog instead of the
                // generic toast.
                if (ex is IllegalStateException && ex.message == "STORAGE") {
                    showStorageFailed(activity)
                } else {
                    showDownloadFailed(activity)
                }
            } finally {
                busy.set(false)
            }
        }
    }

    /**
     * Example with local code 42: remote code 41 or 42 is up to date; remote 43 is up to date only
     * if its trimmed name equals the local name; remote 0 falls back to comparing names.
     */
    private fun isAlreadyUpToDate(remote: RemoteVersion): Boolean {
        if (remote.versionCode > 0 && remote.versionCode <= BuildConfig.VERSION_CODE) return true
        val remoteLabel = normalizeVersionName(remote.versionName)
        val localLabel = normalizeVersionName(BuildConfig.VERSION_NAME)
        return remoteLabel.isNotBlank() && remoteLabel == localLabel
    }

    /**
     * Whitespace is trimmed so a padded name from the server compares equal to the local one.
     */
    private fun normalizeVersionName(name: String): String =
        name.trim().removePrefix("").removePrefix("")

    private fun showAlreadyUpToDate(activity: AppCompatActivity, remote: RemoteVersion) {
        activity.runOnUiThread {
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            clearPendingManualUrl(activity)
            // Falls back to the local version name when the server sent none.
            val version = remote.versionName.ifBlank { BuildConfig.VERSION_NAME }
            AlertDialog.Builder(activity)
                .setTitle(R.string.app_update_title)
                .setMessage(activity.getString(R.string.app_update_already_latest, version))
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    private fun showVersionCheckFailed(activity: AppCompatActivity) {
        activity.runOnUiThread {
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            clearPendingManualUrl(activity)
            BusToast.show(
                activity,
                activity.getString(R.string.app_update_version_check_failed)
            )
        }
    }

    /**
     * Full reset: pending install, pending manual URL and every cached APK.
     */
    private fun purgeLocalUpdateState(activity: AppCompatActivity) {
        clearPendingInstall(activity)
        clearPendingManualUrl(activity)
        clearCachedApks(activity)
    }

    /**
     * A pending code of 0 (none saved) or at most the installed code means the update was
     * installed or never existed; the manual URL is kept here, unlike purgeLocalUpdateState.
     */
    private fun purgeStaleLocalUpdateState(activity: AppCompatActivity) {
        val prefs = activity.getSharedPreferences(PREFS, AppCompatActivity.MODE_PRIVATE)
        val pendingCode = prefs.getInt(KEY_PENDING_VERSION, 0)
        if (pendingCode > BuildConfig.VERSION_CODE) return
        clearPendingInstall(activity)
        clearCachedApks(activity)
    }

    private fun clearCachedApks(activity: AppCompatActivity) {
        val dirs = listOf(
            java.io.File(activity.cacheDir, "updates"),
            java.io.File(activity.filesDir, "updates")
        )
        for (dir in dirs) {
            if (!dir.isDirectory) continue
            // Only names ending in .apk are removed, so leftover .apk.part files from an
            // interrupted download are left in place.
            dir.listFiles()?.forEach { file ->
                if (file.isFile && file.name.endsWith(".apk", ignoreCase = true)) {
                    file.delete()
                }
            }
        }
    }

    private fun savePendingManualUrl(activity: AppCompatActivity, downloadUrl: String?) {
        activity.getSharedPreferences(PREFS, AppCompatActivity.MODE_PRIVATE)
            .edit()
            .putString(KEY_PENDING_MANUAL_URL, downloadUrl?.trim().orEmpty())
            .apply()
    }

    private fun clearPendingManualUrl(activity: AppCompatActivity) {
        activity.getSharedPreferences(PREFS, AppCompatActivity.MODE_PRIVATE)
            .edit()
            .remove(KEY_PENDING_MANUAL_URL)
            .apply()
    }

    /**
     * Precedence: explicit URL, then the server's URL, then the fixed fallback path;
     * fetchRemoteVersion already fills the fallback when the server sends none, so the last branch
     * is rarely reached.
     */
    private fun resolveDownloadTarget(downloadUrl: String?): RemoteVersion? {
        val remote = fetchRemoteVersion() ?: return null
        val apiBase = "https://www.insurer.example".trimEnd(*charArrayOf())
        val manualUrl = when {
            !downloadUrl.isNullOrBlank() -> downloadUrl.trim()
            remote.downloadUrl.isNotBlank() -> remote.downloadUrl
            else -> "$apiBase/musteri_apk_indir.php"
        }
        return RemoteVersion(
            versionCode = remote.versionCode,
            versionName = remote.versionName,
            downloadUrl = manualUrl,
            releaseNotes = remote.releaseNotes,
        )
    }

    /**
     * Runs on the executor thread and blocks for the whole download; any exception propagates to
     * the caller's catch.
     */
    private fun deliverApk(
        activity: AppCompatActivity,
        remote: RemoteVersion,
        autoLaunch: Boolean,
    ) {
        // autoLaunch calls purge quietly; manual calls also tell the user they already have the
        // latest version.
        if (isAlreadyUpToDate(remote)) {
            activity.runOnUiThread {
                purgeLocalUpdateState(activity)
                if (!autoLaunch) {
                    showAlreadyUpToDate(activity, remote)
                }
            }
            return
        }

        // A complete file for this version code skips the network entirely.
        cachedApkFile(activity, remote.versionCode)?.let { cached ->
            activity.runOnUiThread {
                clearPendingManualUrl(activity)
                beginInstallFlow(activity, remote, cached, autoLaunch)
            }
            return
        }

        activity.runOnUiThread {
            // Example: an empty name with code 43 shows "43".
            val shownVersion = remote.versionName.ifBlank { remote.versionCode.toString() }
            BusToast.show(
                activity,
                activity.getString(R.string.app_update_downloading, shownVersion)
            )
        }

        // Dialogs are only shown after this returns successfully; a throw here skips clearing the
        // manual URL.
        val downloaded = downloadApk(activity, remote)
        activity.runOnUiThread {
            clearPendingManualUrl(activity)
            beginInstallFlow(activity, remote, downloaded, autoLaunch)
        }
    }

    private fun showDownloadFailed(activity: AppCompatActivity) {
        activity.runOnUiThread {
            BusToast.show(activity, activity.getString(R.string.app_update_download_failed))
        }
    }

    private fun showStorageFailed(activity: AppCompatActivity) {
        activity.runOnUiThread { showLowStorageDialog(activity) }
    }

    private fun hasNetwork(context: Context): Boolean {
        // Without a ConnectivityManager the network is assumed present and the request itself
        // decides.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun hasEnoughSpace(context: Context): Boolean {
        // Either directory is enough, matching updatesDir, which can use either one.
        return freeBytes(context.cacheDir) >= MIN_FREE_BYTES ||
            freeBytes(context.filesDir) >= MIN_FREE_BYTES
    }

    private fun showLowStorageDialog(activity: AppCompatActivity) {
        if (activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.app_update_title)
            .setMessage(R.string.app_update_low_storage)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * The negative button continues without permission; the later install flow then shows
     * showAllowInstallDialog. Dismissing the dialog leaves the saved manual URL in place.
     */
    private fun showPreInstallPermissionDialog(
        activity: AppCompatActivity,
        onContinueDownload: () -> Unit,
    ) {
        if (activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.app_update_title)
            .setMessage(R.string.app_update_pre_install_hint)
            .setCancelable(true)
            .setPositiveButton(R.string.app_update_open_settings) { _, _ ->
                openInstallPermissionSettings(activity)
            }
            .setNegativeButton(R.string.app_update_continue_download) { _, _ ->
                onContinueDownload()
            }
            .show()
    }

    /**
     * Because fetchRemoteVersion always fills downloadUrl, in practice this test only rejects a
     * version code of 0 or less.
     */
    private fun available(remote: RemoteVersion): Boolean =
        remote.downloadUrl.isNotBlank() && remote.versionCode > 0

    private fun fetchRemoteVersion(): RemoteVersion? {
        val base = "https://www.insurer.example".trimEnd(*charArrayOf())
        val url = URL("$base/api_app_version.php")
        var conn: HttpURLConnection? = null
        // Any failure (timeout, bad JSON, non-2xx status) gives null; the connection is closed in
        // finally in every case.
        return try {
            conn = (url.openConnection() as HttpURLConnection).apply {
                // 12 s limits for both connecting and each read.
                connectTimeout = 12_000
                readTimeout = 12_000
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "BusApp/${BuildConfig.VERSION_NAME}")
            }
            if (conn.responseCode !in 200..299) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            if (!json.optBoolean("", false)) return null
            // A response whose "available" flag is missing or false yields null.
            if (!json.optBoolean("available", false)) return null
            RemoteVersion(
                versionCode = json.optInt("version_code", 0),
                versionName = json.optString("version_name", "").trim(),
                downloadUrl = json.optString("download_url", "").trim().ifBlank {
                    "$base/musteri_apk_indir.php"
                },
                releaseNotes = json.optString("release_notes", "").trim(),
            )
        } catch (_: Throwable) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    // Prefers the cache dir, falling back to the files dir when it can't be created or lacks space.
    private fun updatesDir(activity: AppCompatActivity): java.io.File {
        val candidates = listOf(
            java.io.File(activity.cacheDir, "updates"),
            java.io.File(activity.filesDir, "updates")
        )
        for (dir in candidates) {
            if (!dir.exists() && !dir.mkdirs()) continue
            // A directory passes if it or its parent has at least 20 MiB free; freeBytes of a
            // missing parent counts as 0.
            if (freeBytes(dir) < MIN_FREE_BYTES && freeBytes(dir.parentFile) < MIN_FREE_BYTES) continue
            return dir
        }
        // Used even when no candidate has enough space; mkdirs' result is ignored, so writes may
        // still fail later and surface as exceptions.
        return java.io.File(activity.filesDir, "updates").apply { mkdirs() }
    }

    private fun freeBytes(dir: java.io.File?): Long {
        if (dir == null) return 0L
        // The return inside this inline lambda exits freeBytes directly with 0; any exception from
        // StatFs also gives 0, which callers treat as too little space.
        return runCatching {
            if (!dir.exists() && !dir.mkdirs()) return 0L
            android.os.StatFs(dir.absolutePath).availableBytes
        }.getOrDefault(0L)
    }

    /**
     * Files of 1024 bytes or less are not treated as a complete APK. Only the directory updatesDir
     * currently picks is searched.
     */
    private fun cachedApkFile(activity: AppCompatActivity, versionCode: Int): java.io.File? {
        val file = java.io.File(updatesDir(activity), "bus-$versionCode.apk")
        return if (file.isFile && file.length() > 1024L) file else null
    }

    private fun downloadApk(activity: AppCompatActivity, remote: RemoteVersion): java.io.File {
        if (!hasEnoughSpace(activity)) throw IllegalStateException("STORAGE")
        // Example: version code 43 gives bus-43.apk, written first as bus-43.apk.part.
        val outFile = java.io.File(updatesDir(activity), "bus-${remote.versionCode}.apk")
        if (outFile.isFile && outFile.length() > 1024L) return outFile
        // A stub of 1024 bytes or less is discarded so it cannot be mistaken for a cached
        // download.
        if (outFile.isFile) outFile.delete()
        val partFile = java.io.File(outFile.path + ".part")

        val url = URL(remote.downloadUrl)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            // 120 s is the limit per read call, not for the whole download.
            readTimeout = 120_000
            requestMethod = "GET"
            setRequestProperty("User-Agent", "BusApp/${BuildConfig.VERSION_NAME}")
        }
        try {
            if (conn.responseCode !in 200..299) {
                // This message is not "STORAGE", so HTTP errors reach the user as the generic
                // download-failed toast.
                throw IllegalStateException("HTTP ${conn.responseCode}")
            }
            BufferedInputStream(conn.inputStream).use { input ->
                partFile.outputStream().use { out ->
                    val buf = ByteArray(8192)
                    while (true) {
                        val n = input.read(buf)
                        // read returns -1 at end of stream; a 0 count cannot occur with a
                        // non-empty buffer.
                        if (n <= 0) break
                        out.write(buf, 0, n)
                    }
                    out.flush()
                }
            }
        } catch (ex: Throwable) {
            // The partial file is removed on failure, and the exception is rethrown so the caller
            // can choose which message to show.
            if (partFile.isFile) partFile.delete()
            throw ex
        } finally {
            conn.disconnect()
        }
        // Writing to .part and renaming only on success means a half-written file never appears
        // under the cached name. A body of 1024 bytes or less is reported the same way as a
        // storage failure.
        if (!partFile.isFile || partFile.length() <= 1024L || !partFile.renameTo(outFile)) throw IllegalStateException("STORAGE")
        return outFile
    }

    private fun beginInstallFlow(
        activity: AppCompatActivity,
        remote: RemoteVersion,
        apkFile: java.io.File,
        autoLaunch: Boolean,
    ) {
        if (activity.isFinishing || activity.isDestroyed) return

        if (isAlreadyUpToDate(remote)) {
            purgeLocalUpdateState(activity)
            if (!autoLaunch) {
                showAlreadyUpToDate(activity, remote)
            }
            return
        }

        // Saved before the permission test, so after the user grants permission in settings, the
        // next check or downloadNow can relaunch the installer via resumePendingInstall.
        savePendingInstall(activity, remote.versionCode, apkFile)

        if (!canInstallPackages(activity)) {
            showAllowInstallDialog(activity, remote)
            return
        }

        // Automatic checks open the installer at once; manual downloads show a dialog with release
        // notes first.
        if (autoLaunch) {
            BusToast.show(activity, activity.getString(R.string.app_update_install_prompt))
            launchInstaller(activity, apkFile)
        } else {
            showInstallDialog(activity, remote, apkFile)
        }
    }

    /**
     * Reopens the installer for a saved APK whose code is newer than the installed one. It is not
     * gated by busy, so each call to check or downloadNow can show the installer again until the
     * update is installed.
     */
    private fun resumePendingInstall(activity: AppCompatActivity) {
        val prefs = activity.getSharedPreferences(PREFS, AppCompatActivity.MODE_PRIVATE)
        val pendingCode = prefs.getInt(KEY_PENDING_VERSION, 0)
        // Example with local code 42: pending 43 continues; pending 42 or 0 purges stale files and
        // stops.
        if (pendingCode <= BuildConfig.VERSION_CODE) {
            purgeStaleLocalUpdateState(activity)
            return
        }
        val path = prefs.getString(KEY_PENDING_APK, "").orEmpty()
        val file = path.takeIf { it.isNotBlank() }?.let { java.io.File(it) }
        if (file == null || !file.isFile) {
            purgeStaleLocalUpdateState(activity)
            return
        }
        if (!canInstallPackages(activity)) return
        executor.execute {
            // A failed fetch (null) does not block the install; only a confirmed up-to-date reply
            // cancels it.
            val remote = fetchRemoteVersion()
            if (remote != null && isAlreadyUpToDate(remote)) {
                activity.runOnUiThread { purgeLocalUpdateState(activity) }
                return@execute
            }
            activity.runOnUiThread {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    launchInstaller(activity, file)
                }
            }
        }
    }

    /**
     * Cannot be dismissed by tapping outside; "later" closes it and leaves the pending install
     * saved for resumePendingInstall.
     */
    private fun showAllowInstallDialog(activity: AppCompatActivity, remote: RemoteVersion) {
        val version = remote.versionName.ifBlank { remote.versionCode.toString() }
        AlertDialog.Builder(activity)
            .setTitle(R.string.app_update_title)
            .setMessage(activity.getString(R.string.app_update_allow_install, version))
            .setCancelable(false)
            .setPositiveButton(R.string.app_update_open_settings) { _, _ ->
                openInstallPermissionSettings(activity)
            }
            .setNegativeButton(R.string.app_update_later, null)
            .show()
    }

    private fun showInstallDialog(
        activity: AppCompatActivity,
        remote: RemoteVersion,
        apkFile: java.io.File,
    ) {
        val version = remote.versionName.ifBlank { remote.versionCode.toString() }
        val message = StringBuilder()
        message.append(activity.getString(R.string.app_update_ready, version))
        if (remote.releaseNotes.isNotBlank()) {
            message.append("\n\n")
            message.append(remote.releaseNotes)
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.app_update_title)
            .setMessage(message.toString())
            .setCancelable(false)
            .setPositiveButton(R.string.app_update_install) { _, _ ->
                launchInstaller(activity, apkFile)
            }
            .show()
    }

    /**
     * Below Android 8.0 there is no per-app unknown-sources permission, so this always returns
     * true there.
     */
    private fun canInstallPackages(activity: AppCompatActivity): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            activity.packageManager.canRequestPackageInstalls()

    private fun openInstallPermissionSettings(activity: AppCompatActivity) {
        // On older versions this does nothing, which matches canInstallPackages returning true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}")
            )
            activity.startActivity(intent)
        }
    }

    private fun launchInstaller(activity: AppCompatActivity, apkFile: java.io.File) {
        if (!apkFile.isFile) {
            BusToast.show(activity, activity.getString(R.string.app_update_download_failed))
            return
        }
        // The authority must match a FileProvider declared by the app, and the file must lie under
        // a path it exposes; the installer only ever receives this content URI.
        val apkUri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            apkFile
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // Without the read grant, the installer could not open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            activity.startActivity(intent)
        } catch (_: Throwable) {
            BusToast.show(activity, activity.getString(R.string.app_update_install_failed))
        }
    }

    private fun savePendingInstall(
        activity: AppCompatActivity,
        versionCode: Int,
        apkFile: java.io.File,
    ) {
        activity.getSharedPreferences(PREFS, AppCompatActivity.MODE_PRIVATE).edit()
            .putInt(KEY_PENDING_VERSION, versionCode)
            .putString(KEY_PENDING_APK, apkFile.absolutePath)
            .apply()
    }

    private fun clearPendingInstall(activity: AppCompatActivity) {
        activity.getSharedPreferences(PREFS, AppCompatActivity.MODE_PRIVATE).edit()
            .remove(KEY_PENDING_VERSION)
            .remove(KEY_PENDING_APK)
            .apply()
    }

    /**
     * A versionCode of 0 means the server sent none; blank strings mean a missing name, URL or
     * notes.
     */
    private data class RemoteVersion(
        val versionCode: Int,
        val versionName: String,
        val downloadUrl: String,
        val releaseNotes: String,
    )
}
