package com.dalnovik.bazar36

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.ByteArrayOutputStream
import java.util.UUID

/** Starts the program as the Android host does: MainActivity, whose engine gets the plugin's channel. */
fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** The Dart side's part: a call on the plugin's channel; [Reply.await] waits for its answer. */
fun FlutterEngine.call(method: String, arguments: Map<String, Any?>? = null): Reply =
    Reply().also { dartExecutor.binaryMessenger.invokeMethod("dalnovik36bazar/pos_printer", method, arguments, it) }

fun MainActivity.call(method: String, arguments: Map<String, Any?>? = null): Reply =
    flutterEngine!!.call(method, arguments)

class Reply : MethodChannel.Result {
    @Volatile var done = false
    var value: Any? = null
    var errorCode: String? = null
    var errorMessage: String? = null
    var notImplemented = false

    override fun success(result: Any?) { value = result; done = true }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode; this.errorMessage = errorMessage; done = true
    }
    override fun notImplemented() { notImplemented = true; done = true }

    /** Runs the main looper, where the plugin posts its answers, until the answer is there. */
    fun await(): Reply = apply { idleMainUntil("an answer") { done } }
}

/** Runs the main looper, where the app posts its work and replies, until [condition] holds (15 s at most). */
fun idleMainUntil(what: String, condition: () -> Boolean) {
    val deadline = System.nanoTime() + 15_000_000_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("no $what in 15 s", System.nanoTime() < deadline)
        Thread.sleep(5)
    }
}

/** A PNG as the Dart side sends it: a dark block on a transparent ground. */
fun png(width: Int, height: Int): ByteArray {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).drawRect(0f, 0f, width / 2f, height.toFloat(), Paint().apply { color = Color.BLACK })
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
}

/** Turns Bluetooth on, pairs devices (name to MAC) with the phone and grants the app its Bluetooth permissions. */
fun pairPrinters(vararg printers: Pair<String, String>): List<BluetoothDevice> {
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    val devices = printers.map { (name, mac) -> ShadowBluetoothDevice.newInstance(mac).also { shadowOf(it).setName(name) } }
    shadowOf(BluetoothAdapter.getDefaultAdapter()).apply {
        setEnabled(true)
        setBondedDevices(LinkedHashSet(devices))
    }
    return devices
}

fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

/** The ESC/POS raster header GS v 0 for an image of [widthBytes] x [height]. */
fun rasterHeader(widthBytes: Int, height: Int) =
    bytes(0x1D, 0x76, 0x30, 0x00, widthBytes and 0xFF, widthBytes shr 8, height and 0xFF, height shr 8)

/** Reads [count] bytes that were sent to the printer over its RFCOMM socket, waiting for them as they come. */
fun BluetoothDevice.received(count: Int): ByteArray {
    val socket = createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
    val sink = shadowOf(socket).outputStreamSink
    val bytes = ByteArray(count)
    var read = 0
    val deadline = System.nanoTime() + 15_000_000_000
    while (read < count) {
        val available = sink.available()
        if (available > 0) {
            read += sink.read(bytes, read, minOf(available, count - read))
        } else {
            assertTrue("only $read of $count bytes arrived", System.nanoTime() < deadline)
            Thread.sleep(2)
        }
    }
    return bytes
}
