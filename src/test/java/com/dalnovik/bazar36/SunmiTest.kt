package com.dalnovik.bazar36

import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.IntentFilter
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import woyou.aidlservice.jiuiv5.SunmiPrintService

class SunmiTest : BuiltinPrinterTest() {
    private val service = SunmiPrintService()
    private val app = RuntimeEnvironment.getApplication()
    private val component = ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.WoyouService")

    override val driver = "sunmi"
    override val feed = "feed 4"
    override fun printed() = service.log

    @Before
    fun installService() {
        shadowOf(app.packageManager).addServiceIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForService(component, IntentFilter(SunmiPrintService.DESCRIPTOR))
        shadowOf(app).setComponentNameAndServiceForBindService(component, service)
    }

    @Test
    fun builtinDriverWinsOverASelectedBluetoothPrinter() {
        pairPrinters("Counter" to "00:11:22:33:44:55")
        val main = startApp()
        main.call("setSelectedPrinter", mapOf("mac" to "00:11:22:33:44:55")).await()
        assertEquals("sunmi", main.call("driverName").await().value)
        // A 384 x 100 image is already 384 dots wide, so it reaches the service unscaled.
        assertEquals("sunmi", main.call("printBitmap", mapOf("bytes" to png(384, 100))).await().value)
        assertEquals(listOf("bitmap 384x100", feed), printed())
    }

    @Test
    fun serviceThatNeverConnectsEndsInPrintError() {
        // Binding now yields no Binder, so the plugin's wait for the connection runs out.
        shadowOf(app).setComponentNameAndServiceForBindService(component, null)
        val reply = startApp().call("printBitmap", mapOf("bytes" to png(384, 100))).await()
        assertEquals("PRINT_ERROR", reply.errorCode)
        assertEquals("Sunmi service bind timeout", reply.errorMessage)
    }
}
