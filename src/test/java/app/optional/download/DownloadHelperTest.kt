/*
 * Checks DownloadHelper's two lookup tables in one assertion each: every key of the expected map
 * is run through the function, and the resulting map must equal the expected one.
 */
package app.optional.download

import com.ss.android.socialbase.downloader.exception.BaseException

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadHelperTest {

    @Test
    fun downloaderStatusesMapToTaskStatuses() {
        // 0 and -5 show that only positive statuses count as downloading and that an unlisted
        // negative gives 0.
        val statuses = mapOf(-3 to 2, -1 to 3, -2 to 4, -4 to 5, 1 to 1, 7 to 1, 0 to 0, -5 to 0)
        assertEquals(statuses, statuses.mapValues { DownloadHelper.convertStatus(it.key) })
    }

    @Test
    fun downloaderErrorsMapToTaskErrors() {
        val errors = mapOf(1001 to 1101, 1002 to 1101, 1004 to 1101, 1003 to 1102, 1005 to 1103, 1006 to 1199)
        assertEquals(errors, errors.mapValues { DownloadHelper.parseError(BaseException(it.key, "")).code })
        assertEquals("error_unknown", DownloadHelper.parseError(BaseException(1006, "")).message)
    }
}
