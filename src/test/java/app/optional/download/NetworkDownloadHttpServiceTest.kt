/*
 * Tests NetworkDownloadHttpService.downloadWithConnection on its own against a TestServer serving
 * 5,000 bytes. It covers urls that are turned away, a request that fails, and the headers, query
 * and body of a request that succeeds.
 */
package app.optional.download

import com.ss.android.socialbase.downloader.model.HttpHeader

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.io.IOException

import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class NetworkDownloadHttpServiceTest {

    private val body = Random(3).nextBytes(5_000)
    private val server = TestServer(body)

    @After
    fun stopServer() {
        server.close()
    }

    @Test
    fun invalidUrlsGiveNoConnection() {
        for (url in listOf(null, "", "ftp://127.0.0.1/file.bin", "file.bin")) {
            // Each url is one that UrlChecker.isInvalid rejects. The expected result is null
            // rather than an exception, and the url doubles as the assertion message.
            assertNull(url, NetworkDownloadHttpService().downloadWithConnection(0, url, null))
        }
    }

    @Test
    fun failedRequestThrowsItsCause() {
        val url = server.url("/file.bin")
        // Closing the server first makes the request fail. An IOException is expected to reach the
        // caller.
        server.close()
        assertThrows(IOException::class.java) { NetworkDownloadHttpService().downloadWithConnection(0, url, null) }
    }

    @Test
    fun requestCarriesHeadersAndQuery() {
        // AppInfo.getUserAgent reads this property. The agent is expected ahead of the caller's
        // own User-Agent value.
        System.setProperty("http.agent", "TestAgent/1.0")
        val headers = mutableListOf(HttpHeader("User-Agent", "caller"), HttpHeader("Accept-Encoding", "gzip"), HttpHeader("X-Extra", "x"))
        val connection = NetworkDownloadHttpService().downloadWithConnection(0, server.url("/file.bin?a=1&b=two%20words"), headers)!!
        assertEquals(200, connection.getResponseCode())
        // The mixed-case name checks that looking up a response header ignores case.
        assertEquals(body.size.toString(), connection.getResponseHeaderField("content-LENGTH"))
        assertArrayEquals(body, connection.getInputStream().readBytes())
        connection.end()

        val seen = server.lastHeaders!!
        assertEquals(listOf("TestAgent/1.0", "caller"), seen["User-Agent"])
        assertEquals(listOf("gzip", "identity"), seen["Accept-Encoding"])
        assertEquals(listOf("x"), seen["X-Extra"])
        // The query is decoded and sent again, so "two%20words" comes back as "two+words", the
        // form URLEncoder writes.
        assertEquals("a=1&b=two+words", server.lastQuery)
    }
}
