/*
 * Drives the capture screen, the document import and the summary's "view original" action under
 * Robolectric, against the ERP server that AppTest starts. Each test signs in, prepares the
 * resolver (a MediaStore output stream, or a content provider with input streams), opens screens
 * through start, and then polls with waitFor until the background work has settled. The open list
 * is shared by all tests so that closeScreens can destroy every activity afterwards. Assertions
 * compare the bytes stored in JobStore with the gallery copy and with the ERP uploads.
 */
package co.dravavik.causacion

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast

/** Issue 4: the capture screen's shutter and import, the banner, and "view original". */
class CaptureTest : AppTest() {
    /**
     * Every controller created by start is added here, so closeScreens can take down each activity
     * a test opened, including those it never closes itself.
     */
    private val open = mutableListOf<ActivityController<*>>()

    /**
     * Reversed order pauses, stops and destroys the summary screen before the capture screen that
     * launched it.
     */
    @After fun closeScreens() = open.reversed().forEach { it.pause().stop().destroy() }

    /**
     * setup() creates, starts and resumes the activity; the idle() afterwards runs whatever it
     * posted to the main looper before the test reads its views.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { open += it }.setup().get().also { idle() }

    private fun capture(): CaptureActivity {
        // Both permissions are granted before the screen is built, so it starts already holding
        // the camera and notification permissions.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        return start(CaptureActivity::class.java)
    }

    /** The phone's MediaStore: the n-th insert of the app's resolver gets <collection>/n; its bytes land here. */
    private fun galleryCopy(collection: Uri, n: Int) = ByteArrayOutputStream().also {
        // The registered URI must match the insert the app makes. For EXTERNAL_CONTENT_URI with n
        // = 1 it is ".../1", the URI of the first and only insert in the shot test.
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("$collection/$n"), it)
    }

    /**
     * A job counts as finished on REVIEW or ERROR, but on DONE only once attachPending is false.
     */
    private fun settled(j: Job) = j.state == State.REVIEW || j.state == State.ERROR || (j.state == State.DONE && !j.attachPending)
    /**
     * Checks the standard JPEG start-of-image bytes 0xFF 0xD8. The size > 2 guard rejects arrays
     * too short to hold them.
     */
    private fun jpeg(b: ByteArray) = b.size > 2 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte()

    @Test fun shotIsQueuedWithGalleryCopyAndItsBannerOpensTheSummary() {
        signIn()
        erp.queueDraft(draft())
        val copy = galleryCopy(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)
        val screen = capture()
        val banner = screen.findViewById<View>(R.id.banner)
        // No job has finished yet, so the banner starts hidden.
        assertEquals(View.GONE, banner.visibility)

        screen.findViewById<View>(R.id.shutter).performClick()
        waitFor("queued toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.queued_toast) }
        // single() fails unless the shutter queued exactly one job.
        val job = JobStore(app).all().single()
        val photo = JobStore(app).photo(job.id).readBytes()
        assertTrue(jpeg(photo))
        assertEquals("image/jpeg", job.mime)
        // The saved URI is the one galleryCopy registered, which is why the photo's bytes show up
        // in copy.
        assertEquals("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1", job.savedUri)
        // single() also asserts that the app made exactly one MediaStore insert.
        val insert = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("image/jpeg", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertArrayEquals(photo, copy.toByteArray())

        // The receipt finishes after the screen opened: the banner announces it.
        waitFor("receipt booked") { settled(JobStore(app).get(job.id)!!) && banner.visibility == View.VISIBLE }
        // The banner names the supplier that draft() queued in the ERP's reply.
        assertTrue((banner as TextView).text.contains("Papelería El Cid SAS"))
        banner.performClick()
        // nextStartedActivity removes the intent from the queue, so a later read would not see it
        // again.
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(SummaryActivity::class.java.name, next.component?.className)
        assertEquals(job.id, next.getStringExtra(SummaryActivity.EXTRA_JOB))
        assertEquals(View.GONE, banner.visibility)

        // "Ver original" opens the gallery copy.
        val summary = start(SummaryActivity::class.java, next)
        // summaryView is the "view original" control. With a saved URI it starts an ACTION_VIEW on
        // that URI.
        summary.findViewById<View>(R.id.summaryView).performClick()
        val view = shadowOf(summary).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse(job.savedUri), view.data)
    }

    @Test fun importQueuesThePdfAsIsAndTheImageAsJpeg() {
        signIn()
        val png = ByteArrayOutputStream().also {
            // A 300×200 white PNG, so the import has to convert a non-JPEG image.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val pdf = "%PDF-1.4\n1 0 obj<</Type/Catalog>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n".toByteArray()
        val image = Uri.parse("content://docs/recibo.png")
        val file = Uri.parse("content://docs/factura.pdf")
        // The "docs" authority is served by Types, which answers only getType. This lets the app
        // learn each picked file's MIME type.
        ShadowContentResolver.registerProviderInternal("docs", Types)
        shadowOf(app.contentResolver).registerInputStream(image, png.inputStream())
        shadowOf(app.contentResolver).registerInputStream(file, pdf.inputStream())
        val screen = capture()

        screen.findViewById<View>(R.id.gallery).performClick()
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // Builds a multi-select picker result: the image URI first, then the PDF.
        val picked = ClipData.newRawUri(null, image).apply { addItem(ClipData.Item(file)) }
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })

        // No draft queued: the reader answers "not a document" and both end in ERROR.
        waitFor("two receipts read") { JobStore(app).all().let { all -> all.size == 2 && all.all { it.state == State.ERROR } } }
        // Keying by MIME gives exactly two keys only if the PNG was stored as image/jpeg and the
        // PDF kept application/pdf.
        val jobs = JobStore(app).all().associateBy { it.mime }
        assertEquals(setOf("image/jpeg", "application/pdf"), jobs.keys)
        // The PDF is stored byte for byte as it was read.
        assertArrayEquals(pdf, JobStore(app).photo(jobs.getValue("application/pdf").id).readBytes())
        val stored = JobStore(app).photo(jobs.getValue("image/jpeg").id).readBytes()
        assertTrue(jpeg(stored))
        // What the ERP was sent is what was stored.
        val sent = erp.uploads().associateBy { it.mime }
        assertArrayEquals(pdf, sent.getValue("application/pdf").bytes)
        assertArrayEquals(stored, sent.getValue("image/jpeg").bytes)
        assertEquals(app.getString(R.string.queued_toast), ShadowToast.getTextOfLatestToast())
    }

    @Test fun viewOriginalWithoutGalleryCopySaysSo() {
        signIn()
        // A receipt whose gallery copy failed keeps no URI.
        val job = JobStore(app).create(byteArrayOf(1, 2, 3), "application/pdf").apply { state = State.REVIEW; savedUri = "" }
        JobStore(app).save(job)
        val summary = start(SummaryActivity::class.java, Intent(app, SummaryActivity::class.java).putExtra(SummaryActivity.EXTRA_JOB, job.id))
        summary.findViewById<View>(R.id.summaryView).performClick()
        // No viewer is started; the toast reports that there is no photo.
        assertEquals(null, shadowOf(summary).nextStartedActivity)
        assertEquals(app.getString(R.string.view_no_photo), ShadowToast.getTextOfLatestToast())
    }

    /** The document picker's provider: only the types of the picked files. */
    private object Types : ContentProvider() {
        /**
         * The provider needs no setup, so onCreate just reports success.
         */
        override fun onCreate() = true
        /**
         * The type is chosen by path suffix alone: "/factura.pdf" gives application/pdf and
         * anything else image/png. A URI with no path would throw at the !!.
         */
        override fun getType(uri: Uri) = if (uri.path!!.endsWith(".pdf")) "application/pdf" else "image/png"
        /**
         * Only getType is used here; query and insert return null, and delete and update report
         * zero rows.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }
}
