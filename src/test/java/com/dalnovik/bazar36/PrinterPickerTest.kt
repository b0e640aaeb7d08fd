/*
 * Checks the printer picker that showPrinterPicker opens: what it shows when Bluetooth permissions
 * are missing, Bluetooth is unsupported or off, or nothing is paired, how picking a device saves
 * it and answers the Dart side, and what its test print button sends. Dialogs and toasts are read
 * back through Robolectric's shadows.
 */
package com.dalnovik.bazar36

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PrinterPickerTest {
    /** Calls showPrinterPicker and runs the main looper, where the plugin shows the dialog. */
    private fun MainActivity.showPicker(): Reply =
        call("showPrinterPicker").also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Robolectric keeps the most recently shown AlertDialog; each test reads the one it just
     * opened.
     */
    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** Clicks a button of the latest dialog; the dialog hands the click on through the main looper. */
    private fun clickButton(which: Int) {
        latestDialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun missingPermissionsAreRequested() {
        // pairPrinters isn't called, so neither permission is granted and the picker requests both
        // under REQUEST_BT_PERMS.
        val app = startApp()
        app.showPicker()
        val request = shadowOf(app).lastRequestedPermission
        assertEquals(BluetoothPrinterDialog.REQUEST_BT_PERMS, request.requestCode)
        assertArrayEquals(
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN), request.requestedPermissions
        )
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Please grant Bluetooth permission"))
    }

    @Test
    fun noAdapterSaysBluetoothIsUnavailable() {
        // pairPrinters with no devices only grants the permissions and turns the adapter on,
        // leaving support itself as the failing check.
        pairPrinters()
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        startApp().showPicker()
        assertEquals("Bluetooth Unavailable", shadowOf(latestDialog()).title)
        assertEquals("OK", latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).text)
    }

    @Test
    fun bluetoothOffOffersItsSettings() {
        pairPrinters()
        // Permissions are granted and Bluetooth is supported, but the adapter is off; the positive
        // button opens the system's Bluetooth settings.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val app = startApp()
        app.showPicker()
        assertEquals("Bluetooth चालू करा (Enable Bluetooth)", shadowOf(latestDialog()).title)
        clickButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun nothingPairedSaysSo() {
        // Permissions, support and adapter are all in place, but the bonded list is empty.
        pairPrinters()
        startApp().showPicker()
        assertEquals("कोणताही ब्लूटूथ प्रिंटर जोडलेला नाही", shadowOf(latestDialog()).title)
    }

    @Test
    fun pickingAPrinterSavesItAndAnswersItsName() {
        pairPrinters("Counter" to "00:11:22:33:44:55", "Kitchen" to "66:77:88:99:AA:BB")
        val app = startApp()
        // Counter is saved first so its entry carries the selected marker; entries read as name
        // (MAC) and are compared as a set since their order isn't fixed.
        app.call("setSelectedPrinter", mapOf("mac" to "00:11:22:33:44:55")).await()
        val reply = app.showPicker()
        val items = shadowOf(latestDialog()).items.map { it.toString() }
        assertEquals(
            setOf("Counter (00:11:22:33:44:55) [सध्या निवडलेला]", "Kitchen (66:77:88:99:AA:BB)"), items.toSet()
        )
        // Clicking Kitchen answers the pending showPrinterPicker call with its name and saves it
        // as the new selection.
        shadowOf(latestDialog()).clickOnItem(items.indexOfFirst { it.startsWith("Kitchen") })
        assertEquals("Kitchen", reply.await().value)
        assertEquals("Kitchen", (app.call("getPrinterStatus").await().value as Map<*, *>)["selectedBtName"])
    }

    @Test
    fun testPrintButtonPrintsBluetoothsTestReceipt() {
        val printer = pairPrinters("Counter" to "00:11:22:33:44:55").single()
        val app = startApp()
        app.call("setSelectedPrinter", mapOf("mac" to "00:11:22:33:44:55")).await()
        app.showPicker()
        clickButton(DialogInterface.BUTTON_NEUTRAL)
        // 5 bytes of reset and centring, 8 of header, 48 * 270 of rows and 6 of feed and cut; the
        // header is at bytes 5 to 12.
        val sent = printer.received(5 + 8 + 48 * 270 + 6)
        assertArrayEquals(rasterHeader(48, 270), sent.copyOfRange(5, 13))
        // The result toast comes after the print, so the main looper runs until a toast starting
        // with the check mark appears.
        idleMainUntil("toast of the result") { ShadowToast.getTextOfLatestToast().startsWith("✓") }
        assertEquals("✓ टेस्ट प्रिंट यशस्वी (Counter)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutAnActivityThereIsNoPicker() {
        // An engine registered with only the application context has no activity to show a dialog
        // on.
        val engine = FlutterEngine()
        PosPrinterPlugin.register(engine, RuntimeEnvironment.getApplication())
        assertEquals("NO_ACTIVITY", engine.call("showPrinterPicker").await().errorCode)
    }
}
