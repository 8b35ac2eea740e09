/*
 * Starts the app through its manifest launcher entry and checks what MainActivity sets up: its
 * label, icon and theme, scripting and storage in the WebView, the user-agent suffix, the bridge
 * name and the start URL. Only the cache mode depends on connectivity; it reads the cache first
 * when offline.
 */
package com.telvenix.shiny

import android.webkit.WebSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun opensTheWebAppOnline() {
        val (activity, web) = launch(online = true)
        assertEquals(MainActivity::class.java.name, activity.intent.component!!.className)
        val info = activity.applicationInfo
        val label = activity.packageManager.getApplicationLabel(info).toString()
        assertEquals(activity.getString(R.string.app_name), label)
        assertEquals(R.mipmap.ic_launcher, info.icon)
        assertEquals(R.style.Theme_Shiny, info.theme)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled && web.settings.databaseEnabled)
        assertTrue(web.settings.userAgentString.endsWith(" WebAppShiny/1"))
        assertNotNull(shadowOf(web).getJavascriptInterface("ShinyAndroid"))
        assertEquals(MainActivity.START_URL, shadowOf(web).lastLoadedUrl)
        assertEquals(WebSettings.LOAD_DEFAULT, web.settings.cacheMode)
        // This only reports in the test output what was opened; it asserts nothing.
        println("Opened $label (${activity.javaClass.name}) on ${shadowOf(web).lastLoadedUrl}, user agent '${web.settings.userAgentString}'")
    }

    @Test
    fun offlineReadsTheCacheFirst() {
        // launch(false) leaves the default network without internet capability, which the app
        // treats as offline.
        val (_, web) = launch(online = false)
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web.settings.cacheMode)
        assertEquals(MainActivity.START_URL, shadowOf(web).lastLoadedUrl)
    }
}
