/*
 * Helpers shared by every Robolectric test. launchController and launch start MainActivity from
 * the manifest's launcher intent, and webOf and bridgeOf dig out the WebView and its JavaScript
 * bridge. answerCamera answers the last permission request, and request builds a minimal
 * WebResourceRequest. Because every test launches through these helpers, the FileProvider reset
 * and the network setup always happen before the activity exists.
 */
package com.telvenix.shiny

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.FileProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Robolectric launches the manifest's launcher entry, online or (its default network) offline. */
fun launchController(online: Boolean = false): ActivityController<MainActivity> {
    // FileProvider caches its roots statically, under the cache dir of an earlier test's app.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .let { (it.get(null) as MutableMap<*, *>).clear() }
    // The reset runs before the activity is built, so the first content URI of this test rebuilds
    // the roots from this app's cache dir.
    val app = RuntimeEnvironment.getApplication()
    // Online means the active network reports the INTERNET capability; offline leaves the default
    // network untouched.
    if (online) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
    // Resolving the launcher intent through the package manager relies on the manifest declaring
    // it; setup() then takes the activity through create, start and resume.
    val start = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, start).setup()
}

fun launch(online: Boolean = false): Pair<MainActivity, WebView> =
    launchController(online).get().let { it to webOf(it) }

/**
 * Expects the WebView to be the content view's first child; the cast throws otherwise.
 */
fun webOf(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

fun bridgeOf(web: WebView) = shadowOf(web).getJavascriptInterface("ShinyAndroid") as MainActivity.Bridge

/** Answers the app's last permission request as the system's dialog would. */
fun answerCamera(activity: MainActivity, granted: Boolean) {
    // Must follow a request: lastRequestedPermission is the app's latest permission request, whose
    // names and request code are echoed back.
    val asked = shadowOf(activity).lastRequestedPermission
    val app = shadowOf(activity.application)
    // Granting or denying in the shadow application keeps later permission checks consistent with
    // this answer.
    if (granted) app.grantPermissions(Manifest.permission.CAMERA) else app.denyPermissions(Manifest.permission.CAMERA)
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // Every requested name gets the same result, in a results array the same size as the names
    // array.
    val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.requestedPermissions.size) { result })
    // Dispatching under this key delivers the data as a permission result rather than an ordinary
    // activity result.
    shadowOf(activity).internalCallDispatchActivityResult(
        "@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, data
    )
}

/**
 * Only the URL and the main-frame flag vary; everything else is fixed as a plain user-initiated
 * GET with no headers.
 */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
