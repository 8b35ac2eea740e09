/*
 * Drives the JavaScript bridge object directly from Kotlin and checks what leaves the app. Each
 * share ends in a chooser wrapping an ACTION_SEND, whose stream is read back through the app's
 * FileProvider. Email goes straight to a compose activity when one resolves. Printing is caught by
 * a proxy print service. One small byte payload and its base64 form feed every call, so any bytes
 * read back can be compared with the original.
 */
package com.telvenix.shiny

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.IPrintManager
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import java.io.File
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * Only these bytes are compared, never their content; the same payload is also sent below as
     * image, CSV and PDF data.
     */
    private val pdf = "%PDF-1.4 test".toByteArray()
    /**
     * NO_WRAP leaves out line breaks, so the string can sit whole after a data URL's comma.
     */
    private val b64 = Base64.encodeToString(pdf, Base64.NO_WRAP)

    /** The ACTION_SEND inside the chooser that the app started. */
    private fun shared(activity: MainActivity): Intent {
        // nextStartedActivity removes the intent from Robolectric's recorded queue, so each call
        // checks the next start; it is null, and this line throws, when nothing was started.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the send intent itself as EXTRA_INTENT, and callers check that
        // intent's type and extras.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    private fun bytes(activity: MainActivity, send: Intent): ByteArray {
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The authority ties the URI to the app's FileProvider, and the read-grant flag lets the
        // chosen app open it; reading through the content resolver shows that the URI resolves to
        // a written file.
        assertEquals("com.telvenix.shiny.files", uri.authority)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        return activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    @Test
    fun shareSendsAnImageAsJpegWithTheTextOrElseTheTextAlone() {
        val (activity, web) = launch()
        // A data URL with an image MIME type and decodable base64 is sent as a JPEG stream, and
        // the bytes read back equal the decoded payload.
        bridgeOf(web).share("Look", "data:image/png;base64,$b64")
        val image = shared(activity)
        assertEquals("image/jpeg" to "Look", image.type to image.getStringExtra(Intent.EXTRA_TEXT))
        assertArrayEquals(pdf, bytes(activity, image))
        // Both fall back to a text share: the first is not an image type, and the second's single
        // base64 character does not decode.
        for (url in listOf("data:text/plain;base64,$b64", "data:image/png;base64,A")) {
            bridgeOf(web).share("Look", url)
            val text = shared(activity)
            assertEquals("text/plain" to "Look", text.type to text.getStringExtra(Intent.EXTRA_TEXT))
            assertFalse(text.hasExtra(Intent.EXTRA_STREAM))
        }
    }

    @Test
    fun shareFileAndSharePdfSendTheFileUnderASafeName() {
        val (activity, web) = launch()
        // The space and both slashes each become '_' while the dots stay, so "my file/../a.pdf" is
        // stored directly under cache/share as my_file_.._a.pdf.
        bridgeOf(web).shareFile(b64, "text/csv", "my file/../a.pdf")
        val file = shared(activity)
        assertEquals("text/csv", file.type)
        assertFalse(file.hasExtra(Intent.EXTRA_TEXT))
        assertArrayEquals(pdf, bytes(activity, file))
        assertArrayEquals(pdf, File(activity.cacheDir, "share/my_file_.._a.pdf").readBytes())

        bridgeOf(web).sharePdf(b64, "invoice.pdf", "Your invoice")
        val invoice = shared(activity)
        assertEquals("application/pdf" to "Your invoice", invoice.type to invoice.getStringExtra(Intent.EXTRA_TEXT))
        assertArrayEquals(pdf, bytes(activity, invoice))

        // A single base64 character cannot decode, so nothing at all is started, not even a text
        // share.
        bridgeOf(web).shareFile("A", "text/csv", "a.csv")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun emailPdfGoesToGmailWhereItIsInstalledElseThroughAChooser() {
        val (activity, web) = launch()
        // No activity here handles the mail send yet, so the call ends in the ordinary chooser
        // carrying the PDF.
        bridgeOf(web).emailPdf("a@b.example", "Invoice", "Attached", b64, "invoice.pdf")
        assertEquals("application/pdf", shared(activity).type)

        val gmail = ComponentName("com.google.android.gm", "com.google.android.gm.Compose")
        // Registering a compose activity that accepts ACTION_SEND of application/pdf makes that
        // package resolve, and the next send is then addressed to it by package instead of going
        // through a chooser.
        shadowOf(activity.packageManager).addActivityIfNotPresent(gmail)
        shadowOf(activity.packageManager).addIntentFilterForActivity(gmail, IntentFilter(Intent.ACTION_SEND).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataType("application/pdf")
        })
        bridgeOf(web).emailPdf("a@b.example", "Invoice", "Attached", b64, "invoice.pdf")
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(gmail.packageName, mail.`package`)
        assertArrayEquals(arrayOf("a@b.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Invoice" to "Attached", mail.getStringExtra(Intent.EXTRA_SUBJECT) to mail.getStringExtra(Intent.EXTRA_TEXT))
        assertArrayEquals(pdf, bytes(activity, mail))
    }

    @Test
    fun printPdfWritesTheWholePdfOnA4() {
        val (activity, web) = launch()
        val jobs = mutableListOf<Array<Any?>>()
        // A dynamic proxy implements the print service interface; it records the argument array of
        // every print call and returns null for every method.
        val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IPrintManager::class.java)) { _, m, args ->
            if (m.name == "print") jobs += args
            null
        } as IPrintManager
        // Registering the PrintManager on the activity's base context makes the app's
        // getSystemService lookup return it, so print jobs reach the proxy.
        Shadow.extract<ShadowContextImpl>(activity.baseContext)
            .setSystemService(Context.PRINT_SERVICE, PrintManager(activity, service, 0, 0))

        // Undecodable base64 must not create a print job.
        bridgeOf(web).printPdf("A", "bad.pdf")
        assertTrue(jobs.isEmpty())
        bridgeOf(web).printPdf(b64, "invoice.pdf")
        // The first three print arguments are the job name, the adapter's delegate and the print
        // attributes; destructuring the Array takes them by index.
        val (name, delegate, attributes) = jobs.single()
        assertEquals("invoice.pdf", name)
        assertEquals(PrintAttributes.MediaSize.ISO_A4, (attributes as PrintAttributes).mediaSize)
        // The delegate keeps the app's PrintDocumentAdapter in a private field, read here by
        // reflection so the test can drive layout and write itself.
        val adapter = delegate!!.javaClass.getDeclaredField("mDocumentAdapter")
            .apply { isAccessible = true }.get(delegate) as PrintDocumentAdapter

        var laidOut: PrintDocumentInfo? = null
        // Null old attributes make this a first layout; the callback keeps the info only when the
        // layout reports a change.
        adapter.onLayout(null, attributes, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) { laidOut = info.takeIf { changed } }
        }, Bundle())
        assertEquals("invoice.pdf", laidOut!!.name)
        val out = File(activity.cacheDir, "printed.pdf")
        val dest = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_WRITE_ONLY)
        var written: Array<out PageRange>? = null
        // Asking for the first page alone still yields ALL_PAGES and the full payload in the file,
        // so the adapter writes the whole document whatever range is requested.
        adapter.onWrite(arrayOf(PageRange(0, 0)), dest, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
            override fun onWriteFinished(pages: Array<out PageRange>) { written = pages }
        })
        assertArrayEquals(arrayOf(PageRange.ALL_PAGES), written)
        assertArrayEquals(pdf, out.readBytes())
    }
}
