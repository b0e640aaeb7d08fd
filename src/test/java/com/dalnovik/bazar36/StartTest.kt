/*
 * Starts the app with no printer paired or built in, and checks that the channel reports no
 * driver, is not available, and answers unknown methods as not implemented.
 */
package com.dalnovik.bazar36

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun mainActivityAnswersTheChannelWithNoPrinter() {
        val app = startApp()
        assertEquals("com.dalnovik.bazar36", app.packageName)
        assertEquals("none", app.call("driverName").await().value)
        assertEquals(false, app.call("isAvailable").await().value)
        assertTrue(app.call("noSuchMethod").await().notImplemented)
    }
}
