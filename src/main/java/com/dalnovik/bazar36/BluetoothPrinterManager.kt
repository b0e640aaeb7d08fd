/*
 * Finds bonded Bluetooth devices, remembers the chosen printer by MAC and name in private shared
 * preferences, and prints bitmaps to it as ESC/POS raster images. printBitmap resolves the device
 * from the stored MAC, or from the single bonded device, and opens an RFCOMM socket with a
 * reflective fallback. It then converts the bitmap to a 1-bit GS v 0 image and sends it between
 * init, center, feed and cut commands. The work runs on a new thread per call, and the result is
 * posted to the main looper through mainHandler on both success and failure. Permission and
 * adapter checks are repeated inside each query, so failures surface as empty lists, null devices
 * or a failed Result.
 */
package com.dalnovik.bazar36

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.content.ContextCompat

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Bluetooth Classic (SPP) printer manager for thermal receipt printers (58mm / 80mm).
 * Handles:
 * - Bluetooth & Permission checks (compatible with Android 12+ API 31+)
 * - Paired printer device discovery
 * - Preference storage for printer selection
 * - Bitmap-to-raster conversion for thermal printers
 * - Printing on a background thread
 */
object BluetoothPrinterManager {
    private const val TAG = "BluetoothPrinter"
    /**
     * Preference file and keys shared by the getters and setSelectedPrinter; renaming any of them
     * loses the saved selection.
     */
    private const val PREFS_NAME = "bt_printer_prefs"
    private const val KEY_PRINTER_MAC = "selected_printer_mac"
    private const val KEY_PRINTER_NAME = "selected_printer_name"

    /**
     * Bound to the main looper so onComplete runs on the UI thread even though printing happens on
     * a worker thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Serial Port Profile UUID used for the first, standard connection attempt.
     */
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Raster widths in dots: 384 gives 48 bytes per row and 576 gives 72.
     */
    const val DEFAULT_WIDTH_58MM = 384
    const val DEFAULT_WIDTH_80MM = 576

    /** Check if user has granted Bluetooth runtime permissions (Android 12+ and older). */
    fun hasBluetoothPermission(context: Context): Boolean {
        // On API 31+ only BLUETOOTH_CONNECT is checked, which is the grant that bonded-device
        // queries and connections need.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
        }
    }

    /** Check if Bluetooth is enabled and an adapter is available. */
    fun isBluetoothEnabled(): Boolean {
        // False both when the device has no adapter and when the adapter is off.
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return false
        return adapter.isEnabled
    }

    /** Retrieve list of paired Bluetooth devices. Requires BLUETOOTH_CONNECT permission on Android 12+. */
    @SuppressLint("MissingPermission")
    fun getPairedPrinters(context: Context): List<BluetoothDevice> {
        // Each guard returns an empty list instead of throwing, so callers cannot tell missing
        // permission, missing adapter, disabled Bluetooth or no bonds apart. Every bonded device
        // is returned, not only printers.
        if (!hasBluetoothPermission(context)) return emptyList()
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return emptyList()
        if (!adapter.isEnabled) return emptyList()
        val paired = adapter.bondedDevices ?: return emptyList()
        return paired.toList()
    }

    /**
     * Null until setSelectedPrinter has stored a device, and again after it is called with null.
     */
    fun getSelectedPrinterMac(context: Context): String? {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_PRINTER_MAC, null)
    }

    fun getSelectedPrinterName(context: Context): String? {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_PRINTER_NAME, null)
    }

    /**
     * True as soon as a MAC is stored, even if that device is no longer bonded; in that case
     * getSelectedPrinter still returns null.
     */
    fun isConfigured(context: Context): Boolean {
        return getSelectedPrinterMac(context) != null
    }

    @SuppressLint("MissingPermission")
    fun setSelectedPrinter(context: Context, device: BluetoothDevice?) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A null device clears both keys together, so the MAC and name never disagree.
        if (device == null) {
            prefs.edit().remove(KEY_PRINTER_MAC).remove(KEY_PRINTER_NAME).apply()
            return
        }
        // Reading device.name can throw SecurityException without the connect permission, so a
        // throw gets the same fallback label as a null name.
        val name = try { device.name ?: "Bluetooth Printer" } catch (e: Throwable) { "Bluetooth Printer" }
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so an
        // immediate getSelectedPrinterMac sees the new value.
        prefs.edit()
            .putString(KEY_PRINTER_MAC, device.address)
            .putString(KEY_PRINTER_NAME, name)
            .apply()
    }

    @SuppressLint("MissingPermission")
    fun getSelectedPrinter(context: Context): BluetoothDevice? {
        val mac = getSelectedPrinterMac(context) ?: return null
        // Looks up the stored MAC among the current bonds, ignoring case. An unpaired printer, or
        // any failed check inside getPairedPrinters, yields null.
        val paired = getPairedPrinters(context)
        return paired.find { it.address.equals(mac, ignoreCase = true) }
    }

    @SuppressLint("MissingPermission")
    private fun connectSocket(device: BluetoothDevice): BluetoothSocket {
        // Cancel any ongoing discovery
        try {
            // Any discovery in progress is stopped, because discovery slows down or disrupts
            // RFCOMM connections. A failure here is ignored so it cannot block printing.
            BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery()
        } catch (e: Throwable) {
            // Ignore
        }

        // A socket whose connection fails is closed before the fallback or the error.
        var socket: BluetoothSocket? = null
        // Try standard SPP connection first
        try {
            // connect blocks until it succeeds or fails, so this runs only on printBitmap's worker
            // thread.
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            socket.connect()
            return socket
        } catch (e: Throwable) {
            runCatching { socket?.close() }
            Log.w(TAG, "Standard SPP connection failed, attempting fallback reflection socket...", e)
        }

        // Fallback: RFCOMM socket on channel 1 created via reflection
        try {
            // The fallback invokes the hidden createRfcommSocket(int) on channel 1, which connects
            // without looking up the UUID's service record.
            val method = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
            socket = method.invoke(device, 1) as BluetoothSocket
            socket.connect()
            return socket
        } catch (e: Throwable) {
            runCatching { socket?.close() }
            // Only the fallback's cause goes into this message; the first attempt's exception
            // appears only in the warning log above.
            throw IllegalStateException(
                "Failed to connect to ${device.name ?: device.address}. Please check if the printer is ON and paired: ${e.localizedMessage}"
            )
        }
    }

    /** Generate a test receipt bitmap (384px width for 58mm thermal printer). */
    private fun createTestBitmap(): Bitmap {
        val width = DEFAULT_WIDTH_58MM
        val height = 270
        // RGB_565 has no alpha channel, which is enough for black text on the white fill drawn
        // next.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 28f
            isFakeBoldText = true
            textAlign = Paint.Align.CENTER
        }
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 19f
            textAlign = Paint.Align.CENTER
        }
        val linePaint = Paint().apply {
            color = Color.BLACK
            strokeWidth = 2f
        }

        var y = 40f
        canvas.drawText("DALNOVIK 36 BAZAR", width / 2f, y, titlePaint)
        y += 30f
        canvas.drawText("BLUETOOTH PRINTER TEST", width / 2f, y, textPaint)
        y += 18f
        canvas.drawLine(10f, y, width - 10f, y, linePaint)
        y += 32f

        val dateStr = SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.getDefault()).format(Date())
        canvas.drawText("Date: $dateStr", width / 2f, y, textPaint)
        y += 28f
        canvas.drawText("Status: Bluetooth Connected OK", width / 2f, y, textPaint)
        y += 28f
        canvas.drawText("Thermal Print: 58mm / 203 DPI", width / 2f, y, textPaint)
        y += 18f
        canvas.drawLine(10f, y, width - 10f, y, linePaint)
        y += 32f
        canvas.drawText("Ready for Betting Receipts!", width / 2f, y, textPaint)

        return bitmap
    }

    /**
     * Converts a [Bitmap] to 1-bit thermal printer raster bytes, scaled to [targetWidth].
     * Each byte holds 8 horizontal pixels, most significant bit first; dark pixels are set.
     */
    fun bitmapToEscPosRaster(src: Bitmap, targetWidth: Int = DEFAULT_WIDTH_58MM): ByteArray {
        // Scaling keeps the aspect ratio. For example, a 576x900 source with targetWidth 384 gives
        // a ratio of 0.667 and a height of 600. The height is kept at least 1, so a very flat
        // image still yields one row.
        val scaledBitmap = if (src.width != targetWidth) {
            val ratio = targetWidth.toFloat() / src.width.toFloat()
            val newHeight = (src.height * ratio).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(src, targetWidth, newHeight, true)
        } else {
            src
        }

        val w = scaledBitmap.width
        val h = scaledBitmap.height
        // Rounds up to whole bytes: w=384 gives 48, and w=100 gives 13, with the last 4 bits of
        // each row's final byte left zero.
        val widthBytes = (w + 7) / 8

        val out = ByteArrayOutputStream()
        // GS v 0, normal mode, then the width in bytes and the height in dots, each low byte first
        val header = byteArrayOf(
            0x1D, 0x76, 0x30, 0x00,
            (widthBytes and 0xFF).toByte(), ((widthBytes shr 8) and 0xFF).toByte(),
            (h and 0xFF).toByte(), ((h shr 8) and 0xFF).toByte()
        )
        // For the 384x270 test image the header is 1D 76 30 00 30 00 0E 01, meaning 48 width bytes
        // followed by 270 = 0x010E dots.
        out.write(header)

        // Fetch pixel buffer for grayscale calculation
        val pixels = IntArray(w * h)
        // The pixels are packed ARGB ints, row by row with stride w, which is why a pixel is read
        // at y*w+px.
        scaledBitmap.getPixels(pixels, 0, w, 0, 0, w, h)

        for (y in 0 until h) {
            for (xByte in 0 until widthBytes) {
                var byteVal = 0
                for (bit in 0 until 8) {
                    // Bit 0 is the leftmost pixel of the group, so it lands in the 0x80 position.
                    val px = xByte * 8 + bit
                    if (px < w) {
                        val color = pixels[y * w + px]
                        // Alpha is ignored, so a fully transparent pixel whose RGB is black counts
                        // as dark.
                        val r = (color shr 16) and 0xFF
                        val g = (color shr 8) and 0xFF
                        val b = color and 0xFF
                        // Calculate perceived brightness luminance
                        val brightness = 0.299 * r + 0.587 * g + 0.114 * b
                        // Pixels darker than the threshold of 182 are printed
                        if (brightness < 182) {
                            // White (255,255,255) gives 255 and stays blank, pure red gives about
                            // 76 and prints, mid grey 128 prints, and light grey 200 does not.
                            byteVal = byteVal or (1 shl (7 - bit))
                        }
                    }
                }
                // Rows are written back to back, so the output is the 8-byte header plus
                // widthBytes*h data bytes.
                out.write(byteVal)
            }
        }
        // Only the scaled copy made above is recycled; the caller's bitmap is left usable.
        if (scaledBitmap !== src) {
            scaledBitmap.recycle()
        }
        return out.toByteArray()
    }

    /**
     * Connect to printer and stream bitmap raster data sequentially on background thread.
     */
    fun printBitmap(
        context: Context,
        bitmap: Bitmap,
        targetWidth: Int = DEFAULT_WIDTH_58MM,
        onComplete: (Result<String>) -> Unit
    ) {
        // Each call starts its own thread and opens its own socket.
        Thread {
            try {
                // The permission is checked first so the callback receives a SecurityException
                // rather than a misleading "no printer" error from the empty device list.
                if (!hasBluetoothPermission(context)) {
                    throw SecurityException("Bluetooth permission not granted. Please allow Bluetooth permission in App Settings.")
                }

                // Resolve printer device
                var device = getSelectedPrinter(context)
                // The device is null when nothing is stored or the stored printer is not currently
                // bonded. Then exactly one bonded device is adopted and saved, while zero or
                // several bonded devices fail with a message.
                if (device == null) {
                    val paired = getPairedPrinters(context)
                    if (paired.size == 1) {
                        // Fallback to auto select the single paired printer
                        device = paired.first()
                        setSelectedPrinter(context, device)
                    } else if (paired.isEmpty()) {
                        throw IllegalStateException("No paired Bluetooth printer found. Please pair your Bluetooth printer in Phone Settings first.")
                    } else {
                        throw IllegalStateException("Multiple Bluetooth printers found. Please select your printer in Bluetooth Settings.")
                    }
                }

                // The name read is guarded as in setSelectedPrinter; it becomes the success value
                // passed to onComplete.
                val deviceName = try { device.name ?: device.address } catch (e: Throwable) { device.address }
                Log.d(TAG, "Connecting to Bluetooth printer: $deviceName (${device.address})")

                // connectSocket throws on failure, which skips the finally block below and goes
                // straight to the outer catch, since no socket is open yet.
                val socket = connectSocket(device)
                val outStream = socket.outputStream
                try {
                    outStream.write(byteArrayOf(0x1B, 0x40))       // ESC @: initialize
                    outStream.write(byteArrayOf(0x1B, 0x61, 0x01)) // ESC a 1: center
                    // Write graphic raster bytes
                    val rasterBytes = bitmapToEscPosRaster(bitmap, targetWidth)
                    outStream.write(rasterBytes)
                    outStream.write(byteArrayOf(0x1B, 0x64, 0x04)) // ESC d 4: feed 4 lines
                    outStream.write(byteArrayOf(0x1D, 0x56, 0x01)) // GS V 1: partial cut
                    // The flush pushes every command to the socket before the pause and close.
                    outStream.flush()

                    // Short delay before closing the socket
                    Thread.sleep(300)
                } finally {
                    try {
                        socket.close()
                    } catch (e: Throwable) {
                        // Ignore close error
                    }
                }

                // Success is reported only after the socket has been closed.
                mainHandler.post {
                    onComplete(Result.success(deviceName))
                }
            } catch (e: Throwable) {
                // Catching Throwable routes any failure, including raster conversion errors, to
                // onComplete on the main thread.
                Log.e(TAG, "Bluetooth print failed", e)
                mainHandler.post {
                    onComplete(Result.failure(e))
                }
            }
        }.start()
    }

    /** Connect and run a test print. */
    fun printTestReceipt(context: Context, onComplete: (Result<String>) -> Unit) {
        // The receipt is rendered on the calling thread at 384 px, so printBitmap's conversion
        // needs no scaling.
        val testBitmap = createTestBitmap()
        printBitmap(context, testBitmap, DEFAULT_WIDTH_58MM, onComplete)
    }
}
