/*
 * Exposes silent receipt printing to Flutter over one MethodChannel, choosing at call time between
 * four built-in terminal drivers (found by reflection or a service query) and a Bluetooth printer
 * managed by BluetoothPrinterManager. register must run first, because it sets the application
 * context that detection and every driver use. Print jobs are posted to one background
 * HandlerThread, so they run one at a time and may block, and each reply is posted back to the
 * main looper. Incoming image bytes are decoded, flattened onto white and scaled to PAGE_WIDTH
 * before being handed to whichever driver findDriver returns.
 */
package com.dalnovik.bazar36

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.util.Log

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Silent POS printer — supports:
 *   * AIDL service (Sunmi)
 *   * Urovo (android.device.PrinterManager)
 *   * Telpo (UsbThermalPrinter)
 *   * Classic Bluetooth with multi-printer support
 *   * CloudPOS (com.cloudpos.POSTerminal)
 *
 * Built-in drivers are detected at runtime (reflection / service query),
 * so no vendor SDK is needed at compile time.
 */
object PosPrinterPlugin {

    private const val TAG         = "PosPrinterPlugin"
    private const val CHANNEL     = "dalnovik36bazar/pos_printer"
    private const val PAGE_WIDTH  = 384   // 58 mm thermal head @ 203 DPI

    /**
     * A single dedicated worker thread, started when the object is first touched and never quit,
     * so queued print jobs run strictly in order and blocking driver waits never stall the UI.
     */
    private val handler     = Handler(HandlerThread("PosPrinter").apply { start() }.looper)
    /**
     * Flutter requires MethodChannel results on the platform thread, so every reply from the
     * worker thread is re-posted through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set only by register; any channel call or driver use before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context
    /**
     * Captured once at registration and only read by showPrinterPicker; a later Activity change is
     * not tracked here.
     */
    private var currentActivity: Activity? = null

    // ─── Bitmap helpers ────────────────────────────────────────────────
    private fun removeTransparency(bitmap: Bitmap): Bitmap {
        // Opaque images are returned untouched, so no copy is made in the common case.
        if (!bitmap.hasAlpha()) return bitmap
        // RGB_565 has no alpha channel, so drawing the source over a white fill turns transparent
        // pixels white rather than black on the thermal head.
        val newBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.RGB_565)
        val canvas = Canvas(newBitmap)
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        // The input is recycled, so callers must not use the bitmap they passed in after this
        // returns.
        bitmap.recycle()
        return newBitmap
    }

    /**
     * Decodes, flattens and resizes to exactly PAGE_WIDTH while keeping the aspect ratio, for
     * example 576x800 gives scale 0.667 and a 384x533 result; it throws IllegalArgumentException
     * when the bytes are not a decodable image.
     */
    private fun scaleBitmap(bytes: ByteArray): Bitmap {
        val raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalArgumentException("Could not decode bitmap")
        val src   = removeTransparency(raw)
        // Images narrower than PAGE_WIDTH are scaled up as well as wide ones scaled down; only an
        // exact width match skips scaling.
        if (src.width == PAGE_WIDTH) return src
        val scale = PAGE_WIDTH.toFloat() / src.width
        val dst   = Bitmap.createScaledBitmap(
            src, PAGE_WIDTH, (src.height * scale).toInt().coerceAtLeast(1), true
        )
        // createScaledBitmap can hand back the same object when nothing changes, so src is
        // recycled only when a new bitmap was made.
        if (dst !== src) src.recycle()
        return dst
    }

    // ─── Built-in test receipt bitmap ──────────────────────────────────
    private fun createBuiltinTestBitmap(): Bitmap {
        val width = PAGE_WIDTH
        // The 260-dot height leaves room below the last baseline, which ends at y = 226 after the
        // steps below.
        val height = 260
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 28f
            isFakeBoldText = true
            textAlign = Paint.Align.CENTER
        }
        val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 19f
            textAlign = Paint.Align.CENTER
        }
        val linePaint = Paint().apply {
            color = Color.BLACK
            strokeWidth = 2f
        }

        // y is a running text baseline: 40 and 70 for the titles, a rule at 88, then 120, 148 and
        // 176, a second rule at 194 and the last line at 226.
        var y = 40f
        canvas.drawText("DALNOVIK 36 BAZAR", width / 2f, y, paint)
        y += 30f
        canvas.drawText("BUILT-IN PRINTER TEST", width / 2f, y, subPaint)
        y += 18f
        canvas.drawLine(10f, y, width - 10f, y, linePaint)
        y += 32f
        // The timestamp uses the device's default locale and a 12-hour clock with an AM/PM marker.
        canvas.drawText("Date: ${SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.getDefault()).format(Date())}", width / 2f, y, subPaint)
        y += 28f
        canvas.drawText("Status: Hardware Ready OK", width / 2f, y, subPaint)
        y += 28f
        canvas.drawText("Thermal Print: 58mm / 203 DPI", width / 2f, y, subPaint)
        y += 18f
        canvas.drawLine(10f, y, width - 10f, y, linePaint)
        y += 32f
        canvas.drawText("Ready for Betting Receipts!", width / 2f, y, subPaint)

        return bitmap
    }

    // ─── Pick the first detected driver ────────────────────────────────
    private fun findDriver(): Pair<String, (Bitmap) -> Unit>? = when {
        // Order sets priority: the first detected built-in driver wins, so a terminal that also
        // has a paired Bluetooth printer always prints internally.
        isCloudPos() -> "cloudpos" to ::printCloudPos
        isUrovo()   -> "urovo"    to ::printUrovo
        isTelpo()   -> "telpo"    to ::printTelpo
        isSunmi()   -> "sunmi"    to ::printSunmi
        // A saved Bluetooth selection is used next; its label is built as "Bluetooth (name)",
        // which printTestReceipt later recognises by the substring "Bluetooth".
        BluetoothPrinterManager.isConfigured(appContext) -> {
            val name = BluetoothPrinterManager.getSelectedPrinterName(appContext) ?: "Bluetooth Printer"
            "Bluetooth ($name)" to { b -> printBluetooth(
                appContext,
                b
            ) }
        }
        else -> {
            // With no saved selection, a printer is chosen only when exactly one is paired; zero
            // or several paired devices yield null, meaning no printer.
            val paired = BluetoothPrinterManager.getPairedPrinters(appContext)
            if (paired.size == 1) {
                val device = paired.single()
                // This persists the selection as a side effect, so even an availability or status
                // query can save the sole paired device as the chosen printer.
                BluetoothPrinterManager.setSelectedPrinter(appContext, device)
                // Reading the device name can throw when Bluetooth permission is missing, so a
                // failure falls back to the generic label.
                val name = runCatching { device.name }.getOrNull() ?: "Bluetooth Printer"
                "Bluetooth ($name)" to { b -> printBluetooth(
                    appContext,
                    b
                ) }
            } else null
        }
    }

    // ─── Detection ─────────────────────────────────────────────────────
    private fun isCloudPos() = runCatching {
        // Class.forName throws when the class is absent, and runCatching turns that into false, so
        // a missing driver never crashes detection.
        Class.forName("com.cloudpos.POSTerminal"); true
    }.getOrDefault(false)

    /**
     * True when some installed package resolves the bound service that printSunmi later binds to;
     * the same package and action must be kept in both places.
     */
    private fun isSunmi() = appContext.packageManager
        .queryIntentServices(
            Intent().apply {
                setPackage("woyou.aidlservice.jiuiv5")
                action = "woyou.aidlservice.jiuiv5.IWoyouService"
            }, 0
        ).isNotEmpty()

    private fun isTelpo() = runCatching {
        Class.forName("com.telpo.tps550.api.printer.UsbThermalPrinter"); true
    }.getOrDefault(false)

    private fun isUrovo() = runCatching {
        Class.forName("android.device.PrinterManager"); true
    }.getOrDefault(false)

    // ─── Print drivers ─────────────────────────────────────────────────

    /**
     * Prints via classic Bluetooth, waiting on a lock (up to 10 s) so the
     * MethodChannel callback fires after the print job has reported back.
     */
    private fun printBluetooth(context: Context, bitmap: Bitmap) {
        // done and error are written by the callback thread and read here, so both are only
        // touched inside synchronized(lock).
        val lock = Object()
        var done = false
        var error: Throwable? = null

        BluetoothPrinterManager.printBitmap(context, bitmap) { result ->
            synchronized(lock) {
                done = true
                error = result.exceptionOrNull()
                lock.notifyAll()
            }
        }

        // Waiting in 200 ms slices against a fixed deadline means a missed notify or a spurious
        // wakeup still ends the wait within about 10 seconds.
        synchronized(lock) {
            val deadline = System.currentTimeMillis() + 10_000L
            while (!done && System.currentTimeMillis() < deadline) {
                lock.wait(200)
            }
        }

        // A failure reported by the callback is rethrown before the timeout check, so the real
        // cause reaches Dart rather than a generic timeout.
        error?.let { throw it }
        if (!done) throw IllegalStateException("Bluetooth print timeout")
    }

    /**
     * Drives the reflected printer device in the order open, optional init, print, then feed,
     * flush and close.
     */
    fun printCloudPos(bitmap: Bitmap) {
        val terminalClass = Class.forName("com.cloudpos.POSTerminal")
        val deviceClass   = Class.forName("com.cloudpos.printer.Printer")

        // getInstance is static, hence the null receiver; a null device throws before anything is
        // opened.
        val manager = terminalClass.getMethod("getInstance", Context::class.java)
            .invoke(null, appContext)
        val printer = terminalClass.getMethod("getDevice", String::class.java)
            .invoke(manager, "cloudpos.device.printer")
            ?: throw IllegalStateException("CloudPOS: printer device null")

        // Only open and printBitmap failures fail the job; the device is closed first and the
        // original exception is rethrown.
        try {
            deviceClass.getMethod("open").invoke(printer)
            // init is attempted but its absence or failure is ignored.
            runCatching { deviceClass.getMethod("init").invoke(printer) }
            deviceClass.getMethod("printBitmap", Bitmap::class.java).invoke(printer, bitmap)
        } catch (e: Throwable) {
            runCatching { deviceClass.getMethod("close").invoke(printer) }
            throw e
        }
        // Feed, flush and close are all best-effort, so a receipt that already printed is never
        // reported to Dart as a failure.
        runCatching { deviceClass.getMethod("feedLine", Int::class.javaPrimitiveType).invoke(printer, 4) }
        runCatching { deviceClass.getMethod("flush").invoke(printer) }
        runCatching { deviceClass.getMethod("close").invoke(printer) }
    }

    /**
     * Binds to the printer service and waits up to 5 seconds for the binder, then sends two raw
     * Binder transactions and unbinds; it must run off the main thread, since onServiceConnected
     * is delivered on the main looper and waiting there would always time out.
     */
    fun printSunmi(bitmap: Bitmap) {
        val intent = Intent().apply {
            setPackage("woyou.aidlservice.jiuiv5")
            action = "woyou.aidlservice.jiuiv5.IWoyouService"
        }
        val lock = Object()
        var service: IBinder? = null
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, b: IBinder?) {
                synchronized(lock) { service = b; lock.notifyAll() }
            }
            override fun onServiceDisconnected(name: ComponentName?) {}
        }
        // bindService returns false when binding fails; the result is not checked, so that case
        // surfaces as the bind-timeout exception below.
        appContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)
        try {
            synchronized(lock) {
                val deadline = System.currentTimeMillis() + 5_000L
                while (service == null && System.currentTimeMillis() < deadline) lock.wait(300)
            }
            val binder = service ?: throw IllegalStateException("Sunmi service bind timeout")
            // The binder's own descriptor is preferred for the interface token, with the expected
            // interface name as a fallback when it reports null.
            val desc = binder.interfaceDescriptor ?: "woyou.aidlservice.jiuiv5.IWoyouService"
            val data = Parcel.obtain(); val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken(desc)
                // An int 1 followed by the object's fields is how AIDL marshals a non-null
                // Parcelable argument; the trailing null binder fills a callback slot.
                data.writeInt(1); bitmap.writeToParcel(data, 0)
                data.writeStrongBinder(null)
                // readException rethrows any exception the remote side reported, so a service-side
                // failure stops before the second transaction.
                binder.transact(12, data, reply, 0); reply.readException()
            } finally { data.recycle(); reply.recycle() }

            // The second transaction runs only after the first succeeded, and its Parcels are
            // recycled even when it throws.
            val data2 = Parcel.obtain(); val reply2 = Parcel.obtain()
            try {
                data2.writeInterfaceToken(desc)
                data2.writeInt(4)
                data2.writeStrongBinder(null)
                binder.transact(13, data2, reply2, 0); reply2.readException()
            } finally { data2.recycle(); reply2.recycle() }
        } finally {
            // Unbinding runs on every path, so a failed bind or print does not leave the connection
            // bound; it can throw if the connection is already gone, which is ignored so a finished
            // print still succeeds.
            runCatching { appContext.unbindService(conn) }
        }
    }

    /**
     * Constructs the reflected printer with the application context, then runs start, reset, print
     * and paper feed, with stop attempted on every path.
     */
    fun printTelpo(bitmap: Bitmap) {
        val cls  = Class.forName("com.telpo.tps550.api.printer.UsbThermalPrinter")
        val ctor = cls.getConstructor(Context::class.java)
        val pr   = ctor.newInstance(appContext)
        try {
            cls.getMethod("start").invoke(pr)
            cls.getMethod("reset").invoke(pr)
            cls.getMethod("printLogo", Bitmap::class.java, Boolean::class.javaPrimitiveType)
                .invoke(pr, bitmap, false)
            // The feed distance is passed as is; stop in the finally block runs whether or not
            // printing succeeded, and its own failure is swallowed.
            cls.getMethod("walkPaper", Int::class.javaPrimitiveType).invoke(pr, 30)
        } finally {
            runCatching { cls.getMethod("stop").invoke(pr) }
        }
    }

    /**
     * The page is sized to the full head width and 80 dots taller than the image, for example 533
     * high gives a 613-dot page, then cleared, drawn at the origin, printed and fed.
     */
    fun printUrovo(bitmap: Bitmap) {
        val cls = Class.forName("android.device.PrinterManager")
        val pr  = cls.getDeclaredConstructor().newInstance()
        try {
            cls.getMethod("open").invoke(pr)
            cls.getMethod("setupPage", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                .invoke(pr, PAGE_WIDTH, bitmap.height + 80)
            cls.getMethod("clearPage").invoke(pr)
            cls.getMethod("drawBitmap", Bitmap::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                .invoke(pr, bitmap, 0, 0)
            cls.getMethod("printPage", Int::class.javaPrimitiveType).invoke(pr, 0)
            cls.getMethod("paperFeed", Int::class.javaPrimitiveType).invoke(pr, 40)
        } finally {
            // close runs on every path and its failure is ignored, so an earlier print error is
            // the one that propagates.
            runCatching { cls.getMethod("close").invoke(pr) }
        }
    }

    // ─── Channel registration ──────────────────────────────────────────
    fun register(engine: FlutterEngine, ctx: Context, activity: Activity? = null) {
        // The application context is stored rather than the passed context, so drivers do not hold
        // onto an Activity.
        appContext = ctx.applicationContext
        currentActivity = activity
        // Calling register again installs a new handler on the same channel name, replacing the
        // earlier one for this engine.
        MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {

                    /**
                     * isAvailable
                     * Returns true if ANY printer path is present:
                     *   • Built-in POS hardware (CloudPOS / Urovo / Telpo / Sunmi)
                     *   • OR a configured (or single paired) Bluetooth printer
                     * Logs the active path so it's obvious in logcat.
                     */
                    "isAvailable" -> {
                        // Detection runs synchronously on the main thread here and can save a sole
                        // paired Bluetooth device as a side effect.
                        val driver = findDriver()?.first ?: "none"
                        Log.i(TAG, "Printer availability check: $driver")
                        result.success(driver != "none")
                    }

                    /**
                     * driverName
                     * Returns the name of the active print path and logs it.
                     * Possible values: "cloudpos", "urovo", "telpo", "sunmi",
                     *   "Bluetooth (DeviceName)", or "none".
                     */
                    "driverName" -> {
                        val driver = findDriver()?.first ?: "none"
                        Log.i(TAG, "Printer driver check: $driver")
                        result.success(driver)
                    }

                    /**
                     * printBitmap
                     * Prints a receipt bitmap using the best available method:
                     *   CloudPOS → Urovo → Telpo → Sunmi → Bluetooth
                     * Returns the driver name on success, reports PRINT_ERROR on failure.
                     */
                    "printBitmap" -> {
                        // Missing bytes are rejected at once on the main thread, before any work
                        // is queued.
                        val bytes = call.argument<ByteArray>("bytes")
                            ?: return@setMethodCallHandler result.error("ARG", "bytes is null", null)
                        // Detection, decoding and printing run on the worker thread; findDriver is
                        // called again here, so the driver used can differ from an earlier
                        // isAvailable answer.
                        handler.post {
                            try {
                                val (driver, run) = findDriver()
                                    ?: throw IllegalStateException("No POS or Bluetooth printer found")
                                // Decoding happens after a driver is found, so with no printer the
                                // error is the missing-printer message, not a decode error.
                                val bitmap = scaleBitmap(bytes)
                                Log.i(TAG, "Printing via $driver (${bitmap.width}x${bitmap.height})")
                                run.invoke(bitmap)
                                bitmap.recycle()
                                // The worker thread never calls result directly; both the success
                                // and the error reply hop to the main looper.
                                mainHandler.post { result.success(driver) }
                            } catch (e: Throwable) {
                                Log.e(TAG, "printBitmap error", e)
                                mainHandler.post { result.error("PRINT_ERROR", e.message, null) }
                            }
                        }
                    }

                    /**
                     * getPairedPrinters
                     * Returns a List of all paired Bluetooth devices as maps:
                     *   { "name": String, "address": String, "isSelected": Boolean }
                     */
                    "getPairedPrinters" -> {
                        val devices = BluetoothPrinterManager.getPairedPrinters(appContext)
                        val selectedMac = BluetoothPrinterManager.getSelectedPrinterMac(appContext)
                        // isSelected compares MAC addresses case-insensitively, and a null saved
                        // MAC marks no device as selected.
                        val list = devices.map { device ->
                            mapOf(
                                "name"       to (device.name ?: "Unknown Device"),
                                "address"    to device.address,
                                "isSelected" to (device.address.equals(selectedMac, ignoreCase = true))
                            )
                        }
                        result.success(list)
                    }

                    /**
                     * setSelectedPrinter
                     * Saves the paired Bluetooth device with the given MAC address as the active printer.
                     * Pass null (or an unknown MAC) to clear the selection.
                     * Returns: true
                     */
                    "setSelectedPrinter" -> {
                        val mac = call.argument<String>("mac")
                        // A MAC not found among paired devices makes device null, so it clears the
                        // selection just as a null argument does.
                        if (mac != null) {
                            val device = BluetoothPrinterManager.getPairedPrinters(appContext)
                                .firstOrNull { it.address.equals(mac, ignoreCase = true) }
                            BluetoothPrinterManager.setSelectedPrinter(appContext, device)
                        } else {
                            BluetoothPrinterManager.setSelectedPrinter(appContext, null)
                        }
                        result.success(true)
                    }

                    /**
                     * getPrinterStatus
                     * Returns a detailed status map so Dart can decide what UI to show:
                     *   {
                     *     "isBuiltin":          Boolean,
                     *     "driver":             String,   // active driver name
                     *     "selectedBtName":     String,   // device name or ""
                     *     "selectedBtMac":      String,   // device MAC or ""
                     *     "hasBtPermission":    Boolean
                     *   }
                     */
                    "getPrinterStatus" -> {
                        // isBuiltin ignores Bluetooth entirely, while driver still reports the
                        // full priority choice, so both can be true and differ.
                        val builtin  = isCloudPos() || isUrovo() || isTelpo() || isSunmi()
                        val driver   = findDriver()?.first ?: "none"
                        val btName   = BluetoothPrinterManager.getSelectedPrinterName(appContext)
                        val btMac    = BluetoothPrinterManager.getSelectedPrinterMac(appContext)
                        val hasPerm  = BluetoothPrinterManager.hasBluetoothPermission(appContext)
                        result.success(mapOf(
                            "isBuiltin"       to builtin,
                            "driver"          to driver,
                            "selectedBtName"  to (btName ?: ""),
                            "selectedBtMac"   to (btMac  ?: ""),
                            "hasBtPermission" to hasPerm
                        ))
                    }

                    /**
                     * printTestReceipt
                     * Built-in printers get a small test bitmap (no external assets needed);
                     * Bluetooth printers use BluetoothPrinterManager's own test receipt.
                     */
                    "printTestReceipt" -> {
                        // With no driver the pair falls back to "none" and a null executor, which
                        // leads to the NO_PRINTER branch.
                        val (driver, executor) = findDriver() ?: ("none" to null)
                        // Bluetooth paths skip the local test bitmap and delegate to the manager's
                        // own test receipt, whose success value is wrapped into the "Bluetooth
                        // (...)" reply.
                        if (driver.contains("Bluetooth")) {
                            BluetoothPrinterManager.printTestReceipt(appContext) { res ->
                                res.onSuccess { mainHandler.post { result.success("Bluetooth (${it})") } }
                                   .onFailure { mainHandler.post { result.error("TEST_PRINT_FAIL", it.message, null) } }
                            }
                        } else if (executor != null) {
                            // Built-in drivers get the generated test bitmap on the worker thread,
                            // sharing the same queue as normal print jobs.
                            handler.post {
                                try {
                                    val testBmp = createBuiltinTestBitmap()
                                    executor.invoke(testBmp)
                                    testBmp.recycle()
                                    mainHandler.post { result.success(driver) }
                                } catch (e: Throwable) {
                                    mainHandler.post { result.error("TEST_PRINT_FAIL", e.message, null) }
                                }
                            }
                        } else {
                            result.error("NO_PRINTER", "No printer available", null)
                        }
                    }

                    /**
                     * showPrinterPicker
                     * Opens the BluetoothPrinterDialog if an Activity is available.
                     * Returns the selected device name (or address), or null on cancel.
                     */
                    "showPrinterPicker" -> {
                        // The Activity stored at registration is used; without one the call fails
                        // immediately instead of showing the dialog.
                        val activity = currentActivity
                        if (activity != null) {
                            // The dialog is shown from a posted task on the main looper, and its
                            // callback replies with the device name, the address when the name is
                            // null, or null when no device was chosen.
                            mainHandler.post {
                                BluetoothPrinterDialog.show(activity) { device ->
                                    result.success(device?.let { it.name ?: it.address })
                                }
                            }
                        } else {
                            result.error("NO_ACTIVITY", "Activity is null", null)
                        }
                    }

                    else -> result.notImplemented()
                }
            }
    }
}
