/*
 * Checks that TranscodeJob.bitrateFor steps the bitrate by short side: 480 gives 1.5 Mb/s, 481 and
 * 720 give 3 Mb/s, and 1080 gives 6 Mb/s.
 */
package app.elbelio.castlab.transcode

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TranscodeJobTest {

    @Test
    fun bitrateSteppedByShortSide() {
        assertEquals(
            listOf(1_500_000, 3_000_000, 3_000_000, 6_000_000),
            listOf(480, 481, 720, 1080).map { TranscodeJob.bitrateFor(it) }
        )
    }
}
