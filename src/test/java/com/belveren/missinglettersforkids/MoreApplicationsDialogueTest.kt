/*
 * Tests the more-apps dialogue. An offline intent fills the grid with two bundled apps and local
 * images. OFFLINE false instead fetches the list and images over HTTP on background threads. For
 * the online cases, the JVM's HTTP proxy properties point every request at a local port. That port
 * is either a MoreAppsServer serving files from disk or a port nobody listens on, and the
 * properties are cleared after each test. Item taps, the exit and cancel buttons and the back key
 * are checked last.
 */
package com.belveren.missinglettersforkids

import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import java.net.ServerSocket
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import moreapps.MoreAppsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MoreApplicationsDialogueTest {

    /**
     * The given intent is retargeted at the dialogue, so callers only add extras.
     */
    private fun open(intent: Intent = Intent()): MoreApplicationsDialogue = Robolectric.buildActivity(
        MoreApplicationsDialogue::class.java,
        intent.setClass(RuntimeEnvironment.getApplication(), MoreApplicationsDialogue::class.java)
    ).setup().get()

    private fun grid(dialogue: MoreApplicationsDialogue) = dialogue.findViewById<GridView>(R.id.MoreAppsGV)

    /** The list and the images load on background threads and land on the main looper. */
    private fun waitFor(millis: Long, done: () -> Boolean) {
        // Polls against the wall clock, sleeping 20 ms and advancing the main looper 20 ms each
        // round. It returns when done holds or time runs out, and callers assert afterwards.
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        }
    }

    private fun cell(dialogue: MoreApplicationsDialogue, i: Int): View {
        // Cells exist only once the adapter has data and the grid has laid them out.
        waitFor(5000) { grid(dialogue).childCount > i }
        return grid(dialogue).getChildAt(i)
    }

    @After
    fun noProxy() {
        // Without this, a later test would still send its HTTP requests through the proxy set
        // here.
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
    }

    private fun proxyTo(port: Int) {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port.toString())
    }

    @Test
    fun offlineListsTheBundledAppsWithLocalImages() {
        // An intent without OFFLINE gives the bundled list, with the game's own launcher icon as
        // its first image.
        val dialogue = open()
        assertEquals("Missing Letters for Kids", cell(dialogue, 0).findViewById<TextView>(R.id.MoreAppName).text)
        assertEquals(R.drawable.ic_launcher,
            shadowOf(cell(dialogue, 0).findViewById<ImageView>(R.id.MoreAppScreen).drawable).createdFromResId)
        assertEquals("More Apps", cell(dialogue, 1).findViewById<TextView>(R.id.MoreAppName).text)
        assertEquals(2, grid(dialogue).adapter.count)
    }

    @Test
    fun onlineListsTheServersAppsWithTheirImages() {
        // Port 0 lets the server take a free port, which the proxy then points at.
        val server = MoreAppsServer.start(0, Paths.get("stubs/moreapps/files"))
        try {
            proxyTo(server.address.port)
            // Registers Picasso's provider, which gives Picasso the context it needs to load the
            // images.
            Robolectric.setupContentProvider(PicassoProvider::class.java)
            val dialogue = open(Intent().putExtra("OFFLINE", false))
            assertEquals("Colours for Kids", cell(dialogue, 0).findViewById<TextView>(R.id.MoreAppName).text)
            assertEquals("Numbers for Kids", cell(dialogue, 1).findViewById<TextView>(R.id.MoreAppName).text)
            val image = cell(dialogue, 1).findViewById<ImageView>(R.id.MoreAppScreen)
            waitFor(5000) { image.drawable != null }
            assertNotNull(image.drawable)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun onlineStaysEmptyWhenTheRequestFails() {
        // The socket is closed at once, so its free port refuses connections. After a second the
        // grid is still empty, with no fallback to the bundled list.
        proxyTo(ServerSocket(0).use { it.localPort })
        val dialogue = open(Intent().putExtra("OFFLINE", false))
        waitFor(1000) { false }
        assertEquals(0, grid(dialogue).adapter.count)
    }

    @Test
    fun tappingAnAppOpensItsLinkOnlineAndWarnsOffline() {
        // Whether a tap opens the link depends on the connection at tap time, not on the OFFLINE
        // extra. Online it opens the store page; offline it shows the No Internet alert.
        val dialogue = open(Intent().putExtra("OFFLINE", true))
        grid(dialogue).performItemClick(cell(dialogue, 0), 0, 0)
        shadowOf(dialogue).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://play.google.com/store/apps/details?id=com.belveren.missinglettersforkids", it.dataString)
        }

        shadowOf(dialogue.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        grid(dialogue).performItemClick(cell(dialogue, 1), 1, 1)
        val alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("No Internet!", alert.title)
        assertEquals(R.drawable.nointernet, alert.iconId)
    }

    @Test
    fun exitAndCancelSetTheirResultsAndBackDoesNothing() {
        var dialogue = open()
        // Back is ignored. Exit returns 555 and cancel 556, the codes the menu treats as quit and
        // stay.
        @Suppress("DEPRECATION")
        dialogue.onBackPressed()
        assertFalse(dialogue.isFinishing)
        dialogue.findViewById<View>(R.id.btnExit).performClick()
        assertTrue(dialogue.isFinishing)
        assertEquals(555, shadowOf(dialogue).resultCode)

        dialogue = open()
        dialogue.findViewById<View>(R.id.btnCancel).performClick()
        assertTrue(dialogue.isFinishing)
        assertEquals(556, shadowOf(dialogue).resultCode)
    }
}
