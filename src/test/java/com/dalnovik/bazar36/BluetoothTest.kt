/*
 * Drives the printer plugin over its channel as the Dart side would, with Bluetooth printers
 * paired through Robolectric's shadows and no built-in driver present. It checks how the saved
 * selection is listed, chosen and cleared, that print jobs reach the RFCOMM socket as ESC/POS
 * bytes, and how pixels are packed into raster bytes.
 */
package com.dalnovik.bazar36

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    /**
     * ESC @ resets the printer and ESC a 1 centres what follows; these 5 bytes open each job
     * checked here, so the raster header sits at bytes 5 to 12.
     */
    private val init = bytes(0x1B, 0x40, 0x1B, 0x61, 0x01)
    /**
     * ESC d 4 feeds four lines and GS V 1 cuts the paper; these 6 bytes close each job.
     */
    private val feed = bytes(0x1B, 0x64, 0x04, 0x1D, 0x56, 0x01)

    @Test
    fun pairedPrintersAreListedWithTheSelectedOneMarked() {
        pairPrinters("Counter" to "00:11:22:33:44:55", "Kitchen" to "66:77:88:99:AA:BB")
        val app = startApp()
        // The MAC is given in lower case yet Kitchen, listed in upper case, is marked, so matching
        // ignores case; the list is compared as a set because its order isn't fixed.
        app.call("setSelectedPrinter", mapOf("mac" to "66:77:88:99:aa:bb")).await()
        assertEquals(
            setOf(
                mapOf("name" to "Counter", "address" to "00:11:22:33:44:55", "isSelected" to false),
                mapOf("name" to "Kitchen", "address" to "66:77:88:99:AA:BB", "isSelected" to true)
            ),
            (app.call("getPairedPrinters").await().value as List<*>).toSet()
        )
    }

    @Test
    fun selectionIsSavedAndClearedByNullOrAnUnknownMac() {
        pairPrinters("Counter" to "00:11:22:33:44:55", "Kitchen" to "66:77:88:99:AA:BB")
        val app = startApp()
        fun status() = app.call("getPrinterStatus").await().value as Map<*, *>

        assertEquals(true, app.call("setSelectedPrinter", mapOf("mac" to "00:11:22:33:44:55")).await().value)
        assertEquals(
            mapOf(
                "isBuiltin" to false, "driver" to "Bluetooth (Counter)", "selectedBtName" to "Counter",
                "selectedBtMac" to "00:11:22:33:44:55", "hasBtPermission" to true
            ),
            status()
        )
        assertEquals(true, app.call("isAvailable").await().value)

        // A MAC that no paired device has clears the selection rather than keeping the old one.
        app.call("setSelectedPrinter", mapOf("mac" to "00:00:00:00:00:01")).await()
        assertEquals("none", status()["driver"])
        assertEquals("", status()["selectedBtMac"])

        app.call("setSelectedPrinter", mapOf("mac" to "00:11:22:33:44:55")).await()
        app.call("setSelectedPrinter", mapOf("mac" to null)).await()
        assertEquals("", status()["selectedBtName"])
        assertEquals(false, app.call("isAvailable").await().value)
    }

    @Test
    fun theOnlyPairedPrinterBecomesTheSelection() {
        // With one paired printer and no setSelectedPrinter call, that printer is already the
        // selection.
        pairPrinters("Counter" to "00:11:22:33:44:55")
        val app = startApp()
        assertEquals("Bluetooth (Counter)", app.call("driverName").await().value)
        assertEquals("00:11:22:33:44:55", (app.call("getPrinterStatus").await().value as Map<*, *>)["selectedBtMac"])
    }

    @Test
    fun withoutPermissionNoPrinterIsSeen() {
        // pairPrinters isn't called, so the Bluetooth permissions are never granted.
        val status = startApp().call("getPrinterStatus").await().value as Map<*, *>
        assertEquals(false, status["hasBtPermission"])
        assertEquals("none", status["driver"])
    }

    @Test
    fun printBitmapSendsTheScaledRasterOverTheSocket() {
        val printer = pairPrinters("Counter" to "00:11:22:33:44:55").single()
        val reply = startApp().call("printBitmap", mapOf("bytes" to png(500, 250)))
        // Scaled to 384 dots wide with the aspect ratio kept: 250 * 384 / 500 = 192 rows of 384 /
        // 8 = 48 bytes.
        val height = 250 * 384 / 500
        // Expects 5 + 8 + 48 * 192 + 6 = 9235 bytes; received polls the socket without running the
        // main looper, and await collects the reply afterwards.
        val sent = printer.received(init.size + 8 + 48 * height + feed.size)
        assertEquals("Bluetooth (Counter)", reply.await().value)
        assertArrayEquals(init + rasterHeader(48, height), sent.copyOfRange(0, 13))
        assertArrayEquals(feed, sent.copyOfRange(sent.size - feed.size, sent.size))
    }

    @Test
    fun printBitmapErrors() {
        pairPrinters("Counter" to "00:11:22:33:44:55")
        val app = startApp()
        assertEquals("ARG", app.call("printBitmap", mapOf("bytes" to null)).await().errorCode)
        // Missing bytes are an argument error, bytes that don't decode as an image a print error.
        assertEquals("PRINT_ERROR", app.call("printBitmap", mapOf("bytes" to bytes(1, 2, 3))).await().errorCode)
        app.call("setSelectedPrinter", mapOf("mac" to null)).await()
        // With the selection cleared and nothing paired, no driver is left to print with.
        pairPrinters()
        val noPrinter = app.call("printBitmap", mapOf("bytes" to png(10, 10))).await()
        assertEquals("PRINT_ERROR", noPrinter.errorCode)
        assertEquals("No POS or Bluetooth printer found", noPrinter.errorMessage)
    }

    @Test
    fun printTestReceiptSendsBluetoothsTestReceipt() {
        val printer = pairPrinters("Counter" to "00:11:22:33:44:55").single()
        val reply = startApp().call("printTestReceipt")
        // The Bluetooth test receipt is 270 rows at 48 bytes: 5 + 8 + 12960 + 6 = 12979 bytes.
        val sent = printer.received(init.size + 8 + 48 * 270 + feed.size)
        assertEquals("Bluetooth (Counter)", reply.await().value)
        assertArrayEquals(init + rasterHeader(48, 270), sent.copyOfRange(0, 13))
        assertArrayEquals(feed, sent.copyOfRange(sent.size - feed.size, sent.size))
    }

    @Test
    fun printTestReceiptWithNoPrinter() {
        // Unlike printBitmap, a test receipt with nothing to print on fails as NO_PRINTER.
        assertEquals("NO_PRINTER", startApp().call("printTestReceipt").await().errorCode)
    }

    @Test
    fun rasterSetsDarkPixelsMostSignificantBitFirstAndPadsTheRow() {
        // 10 pixels round up to 2 bytes per row; 2 rows give a 2 x 2 header and 4 data bytes.
        val bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        // Grey 181 must print as dark and grey 183 as blank, so the cutoff lies between them.
        bitmap.setPixel(0, 0, Color.rgb(181, 181, 181))
        bitmap.setPixel(1, 0, Color.rgb(183, 183, 183))
        // Pixel 0 is the top bit of byte 0 and pixel 7 its lowest, giving 0x80 + 0x01 = 0x81;
        // pixel 8 is the top bit of byte 1, 0x80; pixels 10 to 15 pad with zeros and the white
        // second row is 0x00 0x00.
        bitmap.setPixel(7, 0, Color.BLACK)
        bitmap.setPixel(8, 0, Color.BLACK)
        assertArrayEquals(
            rasterHeader(2, 2) + bytes(0x81, 0x80, 0x00, 0x00),
            BluetoothPrinterManager.bitmapToEscPosRaster(bitmap, 10)
        )
    }
}
