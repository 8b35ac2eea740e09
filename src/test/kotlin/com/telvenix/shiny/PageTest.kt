/*
 * Exercises how MainActivity's WebView clients deal with the page: which links stay inside, the
 * offline page after a failed main-frame load, reload, file uploads through the chooser and
 * camera, the page's camera permission, back navigation and recreation. Small fakes of
 * FileChooserParams, ValueCallback and PermissionRequest play the page's side and record what the
 * app answered. Robolectric's shadows capture started activities, permission requests and WebView
 * loads. Permission answers go through answerCamera, which must follow the request it answers.
 */
package com.telvenix.shiny

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebSettings
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PageTest {
    private class Chooser(private val mode: Int, private val capture: Boolean = false) : FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    /** What the page's file input receives: Unit until it is answered. */
    private class Answer : ValueCallback<Array<Uri>> {
        /**
         * Starting at Unit separates "never answered" from an answer of null, which the app gives
         * on cancel or when a newer chooser replaces this one.
         */
        var value: Any? = Unit
        override fun onReceiveValue(v: Array<Uri>?) { value = v?.toList() }
    }

    private class Media(private val res: Array<String>) : PermissionRequest() {
        /**
         * granted lists the resources handed back and denied flips on deny; if both are untouched,
         * the request is still pending.
         */
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(MainActivity.START_URL)
        override fun getResources() = res
        override fun grant(r: Array<String>) { granted = r.toList() }
        override fun deny() { denied = true }
    }

    @Test
    fun linksOfTheWebAppStayAndOthersGoOut() {
        val (activity, web) = launch()
        val client = shadowOf(web).webViewClient
        val started = shadowOf(activity)
        // The app's host, its m. subdomain and plain http all count as the web app as long as the
        // path is under /shiny; returning false lets the WebView load them itself.
        for (url in listOf("https://webapp.example/shiny/orders", "http://m.webapp.example/shiny")) {
            assertFalse(url, client.shouldOverrideUrlLoading(web, request(url)))
        }
        assertNull(started.nextStartedActivity)
        // A non-http scheme, another host, and the right host with another path are each handed
        // out as an ACTION_VIEW intent carrying the same URL.
        for (url in listOf("tel:+37060000000", "https://other.example/shiny/", "https://webapp.example/other")) {
            assertTrue(url, client.shouldOverrideUrlLoading(web, request(url)))
            val out = started.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, out.action)
            assertEquals(url, out.dataString)
        }
        // checkActivities(true) makes startActivity throw when nothing resolves; mailto has no
        // handler here, yet the call still returns true and nothing is recorded, so the failure
        // never leaves the client.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:shop@webapp.example")))
        assertNull(started.nextStartedActivity)
    }

    @Test
    fun aFailedPageShowsTheOfflinePageWithItsRetry() {
        val (_, web) = launch()
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failed subresource, as opposed to a failed main frame, leaves the page as it is.
        shadowOf(web).webViewClient.onReceivedError(web, request("https://webapp.example/shiny/a.png", false), error)
        assertNull(shadowOf(web).lastLoadDataWithBaseURL)
        // A failed main frame replaces the page with the bundled offline.html, loaded against the
        // asset base URL so its relative references resolve from assets; its button calls the
        // bridge's reload.
        shadowOf(web).webViewClient.onReceivedError(web, request(MainActivity.START_URL), error)
        val page = shadowOf(web).lastLoadDataWithBaseURL
        assertEquals("file:///android_asset/", page.baseUrl)
        assertEquals(web.context.assets.open("offline.html").bufferedReader().readText(), page.data)
        assertTrue(page.data.contains("onclick=\"ShinyAndroid.reload()\""))
    }

    @Test
    fun reloadFetchesTheStartPageFromTheNetworkAgain() {
        val (_, web) = launch()
        // launch() is offline, so loads read the cache first; reload must switch to network-first
        // mode and go back to the start URL rather than the current page.
        web.loadUrl(MainActivity.START_URL + "cart")
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web.settings.cacheMode)
        bridgeOf(web).reload()
        assertEquals(WebSettings.LOAD_DEFAULT, web.settings.cacheMode)
        assertEquals(MainActivity.START_URL, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun fileUploadAsksForTheCameraThenOffersGalleryAndCamera() {
        val (activity, web) = launch()
        val chrome = shadowOf(web).webChromeClient
        val started = shadowOf(activity)

        // Without the permission it is asked first; granted, the chooser offers the camera beside the gallery.
        val several = Answer()
        // Returning true tells the WebView the app owns the callback; without the camera
        // permission, the first step is a permission request rather than a chooser.
        assertTrue(chrome.onShowFileChooser(web, several, Chooser(FileChooserParams.MODE_OPEN_MULTIPLE)))
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), started.lastRequestedPermission.requestedPermissions)
        answerCamera(activity, granted = true)
        // The chooser starts only once the permission is answered; the recorded start also keeps
        // the request code that receiveResult needs.
        val chooser = started.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val gallery = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", gallery.action to gallery.type)
        assertTrue(gallery.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // The camera intent is the chooser's only extra option, and its output URI belongs to the
        // app's FileProvider.
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content://com.telvenix.shiny.files", "${photo.scheme}://${photo.authority}")
        val a = Uri.parse("content://gallery/1")
        val b = Uri.parse("content://gallery/2")
        // Several picks arrive as ClipData, a first and then b, and the answer keeps that order.
        val picked = Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
        started.receiveResult(chooser, Activity.RESULT_OK, picked)
        assertEquals(listOf(a, b), several.value)

        // A capture input opens the camera alone; the photo it wrote is the answer.
        val taken = Answer()
        // The camera permission was granted above, so the capture intent starts at once with no
        // new request.
        chrome.onShowFileChooser(web, taken, Chooser(FileChooserParams.MODE_OPEN, capture = true))
        val capture = started.nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // Three bytes are written where the camera puts its photo, then an empty result is
        // delivered; the answer is the capture intent's output URI, not anything in the result
        // data.
        File(activity.cacheDir, "camera/last.jpg").writeBytes(byteArrayOf(1, 2, 3))
        started.receiveResult(capture, Activity.RESULT_OK, Intent())
        assertEquals(listOf(capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)), taken.value)

        // A second chooser before the first is answered gives the first null; a cancel gives null.
        val first = Answer()
        val second = Answer()
        chrome.onShowFileChooser(web, first, Chooser(FileChooserParams.MODE_OPEN))
        val open = started.nextStartedActivityForResult.intent
        // The second call answers the first callback with null at once and becomes the pending
        // one.
        chrome.onShowFileChooser(web, second, Chooser(FileChooserParams.MODE_OPEN))
        assertNull(first.value)
        // The cancel is delivered for the first chooser's intent but reaches the second callback,
        // the only one pending, which receives null.
        started.receiveResult(open, Activity.RESULT_CANCELED, null)
        assertNull(second.value)
    }

    @Test
    fun fileUploadRefusedTheCameraOffersTheGalleryAlone() {
        val (activity, web) = launch()
        val one = Answer()
        shadowOf(web).webChromeClient.onShowFileChooser(web, one, Chooser(FileChooserParams.MODE_OPEN))
        // Refusing the camera still opens the chooser, but without initial intents, and MODE_OPEN
        // leaves out ALLOW_MULTIPLE.
        answerCamera(activity, granted = false)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
        assertFalse(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE))
        val a = Uri.parse("content://gallery/1")
        // A single pick arrives as the result's data URI rather than as ClipData.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(a))
        assertEquals(listOf(a), one.value)
    }

    @Test
    fun thePageGetsTheCameraByThePermission() {
        val (activity, web) = launch()
        val chrome = shadowOf(web).webChromeClient
        val both = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)

        // Two requests arrive before any answer: the newer one replaces the older, which is denied
        // at once.
        val older = Media(both)
        val waiting = Media(both)
        chrome.onPermissionRequest(older)
        chrome.onPermissionRequest(waiting)
        assertTrue(older.denied)
        // After the grant, the waiting request gets video capture only; audio is dropped from what
        // was asked.
        answerCamera(activity, granted = true)
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), waiting.granted)

        val held = Media(both)
        // With the permission already held, the request is granted before the call returns, audio
        // included.
        chrome.onPermissionRequest(held)
        assertEquals(both.toList(), held.granted)

        // Revoking the permission in the shadow makes the next request ask again, and the refusal
        // denies the page's request without any grant.
        shadowOf(activity.application).denyPermissions(Manifest.permission.CAMERA)
        val refused = Media(both)
        chrome.onPermissionRequest(refused)
        answerCamera(activity, granted = false)
        assertTrue(refused.denied)
        assertNull(refused.granted)
    }

    @Test
    fun backWalksTheHistoryThenAsksBeforeClosing() {
        val (activity, web) = launch()
        shadowOf(web).pushEntryToHistory(MainActivity.START_URL)
        shadowOf(web).pushEntryToHistory(MainActivity.START_URL + "cart")
        // With two history entries, back moves the WebView back and shows no dialog.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertNull(ShadowDialog.getLatestDialog())

        // The next back press opens the closing prompt instead; its negative button keeps the
        // activity, and a later positive one finishes it.
        activity.onBackPressedDispatcher.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Idling the main looper runs any work the click posted before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreationRestoresTheHistoryInsteadOfAFreshLoad() {
        val controller = launchController()
        // The pushed entry gives the WebView a history, so recreation has state to save and
        // restore.
        shadowOf(webOf(controller.get())).pushEntryToHistory(MainActivity.START_URL + "cart")
        controller.recreate()
        val web = webOf(controller.get())
        // The new WebView's current item is the restored cart page, and the start URL was not
        // loaded over it.
        assertEquals(MainActivity.START_URL + "cart", web.copyBackForwardList().currentItem!!.url)
        assertNotEquals(MainActivity.START_URL, shadowOf(web).lastLoadedUrl)
    }
}
