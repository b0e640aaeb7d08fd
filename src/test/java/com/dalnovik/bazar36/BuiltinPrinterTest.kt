package com.dalnovik.bazar36

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The jobs of one built-in driver, run where only that driver's device is present. */
@RunWith(RobolectricTestRunner::class)
abstract class BuiltinPrinterTest {
    abstract val driver: String
    abstract val feed: String

    /** What the device recorded: "bitmap WxH" for each print, "feed N" for each paper feed. */
    abstract fun printed(): MutableList<String>

    @Before
    fun clearDevice() = printed().clear()

    @Test
    fun namesItselfAsTheBuiltinDriver() {
        val app = startApp()
        assertEquals(driver, app.call("driverName").await().value)
        assertEquals(true, app.call("isAvailable").await().value)
        val status = app.call("getPrinterStatus").await().value as Map<*, *>
        assertEquals(true, status["isBuiltin"])
        assertEquals(driver, status["driver"])
    }

    @Test
    fun printBitmapReachesTheDeviceAt384Wide() {
        val reply = startApp().call("printBitmap", mapOf("bytes" to png(200, 150))).await()
        assertEquals(driver, reply.value)
        assertEquals(listOf("bitmap 384x288", feed), printed())
    }

    @Test
    fun printTestReceiptPrintsTheBuiltinTestBitmap() {
        assertEquals(driver, startApp().call("printTestReceipt").await().value)
        assertEquals(listOf("bitmap 384x260", feed), printed())
    }
}

/** Reads the record of a device stand-in that is on this run's class path only. */
@Suppress("UNCHECKED_CAST")
fun deviceLog(className: String) = Class.forName(className).getField("log").get(null) as MutableList<String>

class CloudPosTest : BuiltinPrinterTest() {
    override val driver = "cloudpos"
    override val feed = "feed 4"
    override fun printed() = deviceLog("com.cloudpos.printer.Printer")
}

class UrovoTest : BuiltinPrinterTest() {
    override val driver = "urovo"
    override val feed = "feed 40"
    override fun printed() = deviceLog("android.device.PrinterManager")
}

class TelpoTest : BuiltinPrinterTest() {
    override val driver = "telpo"
    override val feed = "feed 30"
    override fun printed() = deviceLog("com.telpo.tps550.api.printer.UsbThermalPrinter")
}
