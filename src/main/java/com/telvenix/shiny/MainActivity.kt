/*
 * Hosts a web app in a full-screen WebView and adds native services for it: file and camera
 * picking, camera access for pages, sharing, mailing and printing. In-app links under the
 * configured host and the /shiny path stay in the WebView; any other link is sent to the system.
 * Pages call the Bridge object, exposed to JavaScript as ShinyAndroid; it decodes Base64 payloads
 * into files under cacheDir/share and hands content URIs to other apps through the same
 * FileProvider authority used for camera photos. Camera permission is asked lazily: the pending
 * file-chooser or page request is parked in a field until the permission result arrives.
 */
package com.telvenix.shiny

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Parcelable
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

class MainActivity : AppCompatActivity() {
    /**
     * Created in onCreate and used by every callback and Bridge method, so nothing may touch it
     * before onCreate runs.
     */
    private lateinit var web: WebView
    /**
     * The page's callback for the current file chooser; it must get exactly one onReceiveValue, so
     * it is cleared as soon as it is answered.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * URI of the photo file the camera app was asked to write; set only by cameraIntent.
     */
    private var cameraUri: Uri? = null
    /**
     * Chooser parameters parked while the camera permission dialog is open; askCamera consumes
     * them.
     */
    private var pendingChooser: WebChromeClient.FileChooserParams? = null
    /**
     * Page media request parked while askPerms is running; at most one is held.
     */
    private var pendingPermission: PermissionRequest? = null

    private val pickFiles = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val cb = fileCallback ?: return@registerForActivityResult
        fileCallback = null
        var uris: Array<Uri>? = null
        if (result.resultCode == RESULT_OK) {
            val data = result.data
            val clip = data?.clipData
            // Sources are checked in order: a multi-select clip, then a single picked URI, then
            // the camera photo. For example, one gallery image gives data.data and an array of one
            // URI; a cancelled picker leaves uris null, which tells the page nothing was chosen.
            uris = when {
                clip != null -> Array(clip.itemCount) { clip.getItemAt(it).uri }
                data?.data != null -> arrayOf(data.data!!)
                // The camera result carries no data, so success is judged by whether the photo
                // file, which cameraIntent deletes beforehand, now has bytes; CAMERA_FILE must
                // name the same path cameraIntent uses.
                cameraUri != null && File(cacheDir, CAMERA_FILE).length() > 0L -> arrayOf(cameraUri!!)
                else -> null
            }
        }
        cb.onReceiveValue(uris)
    }

    private val askCamera = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        // Runs whether the permission was granted or denied; if it was denied, cameraIntent
        // returns null and only the gallery is offered.
        pendingChooser?.let { openChooser(it) }
        pendingChooser = null
    }

    private val askPerms =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            val req = pendingPermission ?: return@registerForActivityResult
            pendingPermission = null
            // Only camera access is checked and only video capture is granted, so a request that
            // also asked for other resources receives only video.
            if (has(Manifest.permission.CAMERA)) {
                req.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            } else req.deny()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        setContentView(web)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = false
            setSupportMultipleWindows(false)
            // Chosen once at startup: with no internet-capable network the page is served from
            // cache when possible; reload switches back to LOAD_DEFAULT.
            cacheMode = if (online()) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ELSE_NETWORK
            userAgentString = "$userAgentString $UA_SUFFIX"
        }
        // Bridge methods become callable from page JavaScript as ShinyAndroid.<method>.
        web.addJavascriptInterface(Bridge(), "ShinyAndroid")

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                val u = req.url
                val h = u.host ?: ""
                if ((u.scheme == "https" || u.scheme == "http") && (h == HOST || h.endsWith(".$HOST")) &&
                    (u.path ?: "").startsWith("/shiny")
                ) return false
                // If no app can handle the URI the exception is swallowed, and returning true
                // still keeps the WebView from loading it.
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, u)) } // tel:, mailto:, external
                return true
            }

            override fun onReceivedError(v: WebView, req: WebResourceRequest, err: WebResourceError) {
                // Subresource failures are ignored; only a failed page load swaps in the offline
                // page.
                if (req.isForMainFrame) showOffline()
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                v: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams
            ): Boolean {
                // A chooser still open from an earlier call is answered with null first so its
                // callback is never left waiting.
                fileCallback?.onReceiveValue(null)
                fileCallback = cb
                if (!has(Manifest.permission.CAMERA)) {
                    pendingChooser = p
                    askCamera.launch(Manifest.permission.CAMERA)
                } else openChooser(p)
                // Returning true promises the page that fileCallback will be answered later.
                return true
            }

            override fun onPermissionRequest(request: PermissionRequest) = runOnUiThread {
                if (has(Manifest.permission.CAMERA)) {
                    // With camera permission held, every requested resource is granted, not just
                    // video.
                    request.grant(request.resources)
                } else {
                    // Only one request is held at a time. The older one is denied so it is never
                    // left unanswered; Android cancels a second prompt at once, so the prompt
                    // still open for the older one answers this one.
                    val older = pendingPermission
                    older?.deny()
                    pendingPermission = request
                    if (older == null) askPerms.launch(arrayOf(Manifest.permission.CAMERA))
                }
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back walks the WebView history first; only at its start does the exit prompt
                // appear.
                if (web.canGoBack()) web.goBack() else confirmExit()
            }
        })

        // After recreation the WebView history and page are restored instead of reloading
        // START_URL.
        if (savedInstanceState != null) web.restoreState(savedInstanceState) else web.loadUrl(START_URL)
    }

    private fun openChooser(p: WebChromeClient.FileChooserParams) {
        val cam = cameraIntent()
        // When the page asks for direct capture and the camera is usable, the camera opens without
        // the chooser.
        if (p.isCaptureEnabled && cam != null) {
            // If launching throws, the callback is answered with null at once so the page does not
            // wait forever.
            if (runCatching { pickFiles.launch(cam) }.isFailure) {
                fileCallback?.onReceiveValue(null); fileCallback = null
            }
            return
        }
        val gallery = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
            // Multiple selection is offered only when the page's input allows it.
            if (p.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        val chooser = Intent.createChooser(gallery, "\uD83D\uDCF7 / \uD83D\uDDBC")
        // Adds the camera as an extra entry beside the gallery apps in the chooser.
        if (cam != null) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(cam))
        if (runCatching { pickFiles.launch(chooser) }.isFailure) {
            fileCallback?.onReceiveValue(null); fileCallback = null
        }
    }

    private fun cameraIntent(): Intent? {
        // Without permission no camera option is built, and cameraUri keeps its previous value.
        if (!has(Manifest.permission.CAMERA)) return null
        val dir = File(cacheDir, "camera").apply { mkdirs() }
        // The old photo is deleted so that pickFiles sees a non-empty file only if the camera
        // writes a new one.
        val file = File(dir, "last.jpg").apply { delete() }
        val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
        cameraUri = uri
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // The camera app needs write access to store the photo at the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
    }

    private fun has(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    private fun online(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, counts as offline.
        val net = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return net.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun showOffline() {
        val html = runCatching {
            assets.open("offline.html").bufferedReader().readText()
        }.getOrDefault("<h3>No internet</h3>")
        // The asset base URL lets offline.html load its own assets from the app's asset folder.
        web.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null)
    }

    private fun confirmExit() {
        AlertDialog.Builder(this)
            .setMessage("ACME\n\nЗакрыть приложение?\nUždaryti programėlę?\nZamknąć aplikację?\nClose the app?")
            .setPositiveButton("✓") { _, _ -> finish() }
            .setNegativeButton("✕", null)
            .show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the WebView history so that onCreate can restore it.
        web.saveState(outState)
    }

    /**
     * JavaScript calls these methods off the main thread, so each one posts its work with
     * runOnUiThread before touching views or starting activities.
     */
    inner class Bridge {
        @JavascriptInterface
        fun share(text: String, dataUrl: String) {
            runOnUiThread {
                val send = Intent(Intent.ACTION_SEND).apply {
                    putExtra(Intent.EXTRA_TEXT, text)
                }
                var uri: Uri? = null
                // For a data URL such as data:image/jpeg;base64,<payload>, the comma index splits
                // the header from the payload decoded below.
                val i = dataUrl.indexOf(',')
                if (dataUrl.startsWith("data:image") && i > 0) {
                    uri = runCatching {
                        val bytes = Base64.decode(dataUrl.substring(i + 1), Base64.DEFAULT)
                        val dir = File(cacheDir, "share").apply { mkdirs() }
                        // Every image share overwrites the same file, so an earlier share still
                        // being read by another app sees the new content.
                        val f = File(dir, "tovar.jpg").apply { writeBytes(bytes) }
                        FileProvider.getUriForFile(this@MainActivity, "$packageName.files", f)
                    }.getOrNull()
                }
                // Any decode or file failure leaves uri null, and the share falls back to plain
                // text.
                if (uri != null) {
                    send.type = "image/jpeg"
                    send.putExtra(Intent.EXTRA_STREAM, uri)
                    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } else {
                    send.type = "text/plain"
                }
                runCatching { startActivity(Intent.createChooser(send, "\uD83D\uDCE4")) }
            }
        }

        /** Decode b64 into cacheDir/share/<name> and return its content:// URI. */
        private fun cacheFile(b64: String, name: String): Uri? = runCatching {
            val dir = File(cacheDir, "share").apply { mkdirs() }
            // Any character outside letters, digits, dot, underscore and dash becomes an
            // underscore, so "a/b c.pdf" becomes "a_b_c.pdf" and stays one file name inside the
            // share folder.
            val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_")
            val f = File(dir, safe).apply { writeBytes(Base64.decode(b64, Base64.DEFAULT)) }
            FileProvider.getUriForFile(this@MainActivity, "$packageName.files", f)
        }.getOrNull()

        @JavascriptInterface
        fun sharePdf(b64: String, name: String, text: String) = shareFile(b64, "application/pdf", name, text)

        @JavascriptInterface
        fun shareFile(b64: String, mime: String, name: String) = shareFile(b64, mime, name, "")

        private fun shareFile(b64: String, mime: String, name: String, text: String) {
            runOnUiThread {
                // A payload that fails to decode or write ends the share silently.
                val uri = cacheFile(b64, name) ?: return@runOnUiThread
                val send = Intent(Intent.ACTION_SEND).setType(mime)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // An empty text adds no EXTRA_TEXT, so the file-only overload sends only the
                // stream.
                if (text.isNotEmpty()) send.putExtra(Intent.EXTRA_TEXT, text)
                runCatching { startActivity(Intent.createChooser(send, "\uD83D\uDCE4")) }
            }
        }

        @JavascriptInterface
        fun emailPdf(to: String, subject: String, text: String, b64: String, name: String) {
            runOnUiThread {
                val uri = cacheFile(b64, name) ?: return@runOnUiThread
                val send = Intent(Intent.ACTION_SEND).setType("application/pdf")
                    .putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
                    .putExtra(Intent.EXTRA_SUBJECT, subject)
                    .putExtra(Intent.EXTRA_TEXT, text)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Prefer Gmail; otherwise fall back to the chooser.
                val gmail = Intent(send).setPackage("com.google.android.gm")
                // A specific mail package is tried directly when installed; otherwise the chooser
                // lets the user pick an app.
                if (gmail.resolveActivity(packageManager) != null) {
                    if (runCatching { startActivity(gmail) }.isFailure)
                        startActivity(Intent.createChooser(send, "✉"))
                } else {
                    runCatching { startActivity(Intent.createChooser(send, "✉")) }
                }
            }
        }

        /** Print the PDF through the system print dialog on A4. */
        @JavascriptInterface
        fun printPdf(b64: String, name: String) {
            runOnUiThread {
                // Invalid Base64 ends the call before any print job is created.
                val bytes = runCatching { Base64.decode(b64, Base64.DEFAULT) }.getOrNull()
                    ?: return@runOnUiThread
                val pm = getSystemService(Context.PRINT_SERVICE) as PrintManager
                pm.print(name, object : PrintDocumentAdapter() {
                    override fun onLayout(
                        old: PrintAttributes?, new: PrintAttributes?,
                        signal: CancellationSignal?, cb: LayoutResultCallback, extras: Bundle?
                    ) {
                        // Layout reports the document as changed on every pass and sets no page
                        // count.
                        if (signal?.isCanceled == true) { cb.onLayoutCancelled(); return }
                        cb.onLayoutFinished(
                            PrintDocumentInfo.Builder(name)
                                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true)
                    }
                    override fun onWrite(
                        pages: Array<out PageRange>?, dest: ParcelFileDescriptor,
                        signal: CancellationSignal?, cb: WriteResultCallback
                    ) {
                        runCatching {
                            // The whole PDF is written on each call, whatever page ranges were
                            // asked for, and all pages are reported as written.
                            ParcelFileDescriptor.AutoCloseOutputStream(dest).use { it.write(bytes) }
                        }.onSuccess { cb.onWriteFinished(arrayOf(PageRange.ALL_PAGES)) }
                         .onFailure { cb.onWriteFailed(it.message) }
                    }
                }, PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build())
            }
        }

        @JavascriptInterface
        fun reload() = runOnUiThread {
            // Forces network loading again, undoing the cache-first mode chosen at startup while
            // offline.
            web.settings.cacheMode = WebSettings.LOAD_DEFAULT
            web.loadUrl(START_URL)
        }
    }

    companion object {
        /**
         * START_URL's host and path must match HOST and the /shiny prefix, or the start page and
         * its links would be sent to the system.
         */
        const val START_URL = "https://webapp.example/shiny/"
        const val HOST = "webapp.example"
        private const val UA_SUFFIX = "WebAppShiny/1"
        /**
         * Relative to cacheDir; it must match the camera folder and file name used in
         * cameraIntent.
         */
        private const val CAMERA_FILE = "camera/last.jpg"
    }
}
