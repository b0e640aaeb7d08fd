/*
 * Guides the user from Bluetooth permission checks to choosing a paired printer and, optionally,
 * sending a test print. show first calls checkAndRequestPermissions. It then stops with a dialog
 * if there is no adapter, Bluetooth is off, or nothing is paired. Otherwise it lists the bonded
 * devices from BluetoothPrinterManager and marks the one whose address matches the saved MAC.
 * Picking an entry saves it through the manager and passes it to the optional callback, while the
 * test button hands off to the manager's background print and shows the outcome as a toast.
 */
package com.dalnovik.bazar36

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Android Bluetooth runtime permission handler & printer selector dialog.
 */
object BluetoothPrinterDialog {
    /**
     * Request code handed to requestPermissions, which lets the activity match the answer in its
     * onRequestPermissionsResult.
     */
    const val REQUEST_BT_PERMS = 2099

    /** Checks the Bluetooth runtime permissions (Android 12+ and older) and requests any that are missing. */
    fun checkAndRequestPermissions(activity: Activity): Boolean {
        // Returns true only when the needed grants already exist. A false return means a system
        // prompt was just launched and its answer arrives asynchronously, so callers stop and try
        // again after the user responds. From API 31, CONNECT and SCAN must both be granted, and
        // either one missing triggers a request for both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val connectOk = ContextCompat.checkSelfPermission(activity, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED
            val scanOk = ContextCompat.checkSelfPermission(activity, "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED
            if (!connectOk || !scanOk) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(
                        "android.permission.BLUETOOTH_CONNECT",
                        "android.permission.BLUETOOTH_SCAN"
                    ),
                    REQUEST_BT_PERMS
                )
                return false
            }
        } else {
            // Before API 31 only the legacy BLUETOOTH grant decides the result, though the request
            // also asks for BLUETOOTH_ADMIN and fine location.
            val bluetoothOk = ContextCompat.checkSelfPermission(activity, "android.permission.BLUETOOTH") == PackageManager.PERMISSION_GRANTED
            if (!bluetoothOk) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(
                        "android.permission.BLUETOOTH",
                        "android.permission.BLUETOOTH_ADMIN",
                        "android.permission.ACCESS_FINE_LOCATION"
                    ),
                    REQUEST_BT_PERMS
                )
                return false
            }
        }
        return true
    }

    /**
     * Show dialog to pick paired printer and run optional test print.
     */
    @SuppressLint("MissingPermission")
    fun show(activity: Activity, onSelected: ((BluetoothDevice?) -> Unit)? = null) {
        // When grants are missing the permission prompt is already showing, so the toast only
        // explains why no list appears; show has to be called again once the user has answered.
        if (!checkAndRequestPermissions(activity)) {
            Toast.makeText(activity, "कृपया ब्लूटूथ परमिशन मंजूर करा (Please grant Bluetooth permission)", Toast.LENGTH_LONG).show()
            return
        }

        // Null on hardware without Bluetooth, handled by the dialog below.
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) {
            AlertDialog.Builder(activity)
                .setTitle("Bluetooth Unavailable")
                .setMessage("या फोनमध्ये ब्लूटूथ उपलब्ध नाही.")
                .setPositiveButton("OK", null)
                .show()
            return
        }

        // A disabled adapter gets a shortcut to the system Bluetooth settings rather than being
        // switched on here; the user has to reopen this dialog afterwards.
        if (!adapter.isEnabled) {
            AlertDialog.Builder(activity)
                .setTitle("Bluetooth चालू करा (Enable Bluetooth)")
                .setMessage("प्रिंटर कनेक्ट करण्यासाठी कृपया फोनचे ब्लूटूथ चालू करा.")
                .setPositiveButton("Bluetooth Settings") { _, _ ->
                    val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                    activity.startActivity(intent)
                }
                .setNegativeButton("रद्द करा", null)
                .show()
            return
        }

        // The manager also returns an empty list when permission is missing or Bluetooth is off,
        // but both were ruled out above, so an empty list here means no bonded devices.
        val pairedDevices = BluetoothPrinterManager.getPairedPrinters(activity)
        // Null until a printer has been saved; then no row gets the selected marker, because
        // equals against null is false.
        val currentMac = BluetoothPrinterManager.getSelectedPrinterMac(activity)

        if (pairedDevices.isEmpty()) {
            AlertDialog.Builder(activity)
                .setTitle("कोणताही ब्लूटूथ प्रिंटर जोडलेला नाही")
                .setMessage("कृपया आधी तुमच्या फोनच्या Bluetooth Settings मध्ये जाऊन थर्मल प्रिंटर Pair (जोडा) करा.")
                .setPositiveButton("Bluetooth Settings उघडा") { _, _ ->
                    activity.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                }
                .setNegativeButton("रद्द करा", null)
                .show()
            return
        }

        // Each label is name, address and a marker for the saved printer, matched ignoring letter
        // case. Labels keep the order of pairedDevices, so the clicked index maps straight back to
        // the device.
        val deviceNames = pairedDevices.map { device ->
            val name = device.name ?: "Unknown Device"
            val isSelected = device.address.equals(currentMac, ignoreCase = true)
            val statusSuffix = if (isSelected) " [सध्या निवडलेला]" else ""
            "$name (${device.address})$statusSuffix"
        }.toTypedArray()

        // An item click saves the device and invokes the callback with a non-null device. The test
        // button prints to whichever printer the manager resolves from its stored MAC, not to a
        // highlighted row.
        val builder = AlertDialog.Builder(activity)
            .setTitle("🖨 ब्लूटूथ थर्मल प्रिंटर निवडा")
            .setItems(deviceNames) { _, index ->
                val device = pairedDevices[index]
                BluetoothPrinterManager.setSelectedPrinter(activity, device)
                Toast.makeText(
                    activity,
                    "प्रिंटर निवडला: ${device.name ?: device.address}",
                    Toast.LENGTH_SHORT
                ).show()
                onSelected?.invoke(device)
            }
            .setNeutralButton("🧪 टेस्ट प्रिंट (Test Print)") { dialog, _ ->
                Toast.makeText(activity, "टेस्ट प्रिंट पाठवत आहे...", Toast.LENGTH_SHORT).show()
                // The manager posts this callback to the main thread, so the toasts can be shown
                // directly from it.
                BluetoothPrinterManager.printTestReceipt(activity) { result ->
                    result.onSuccess { name ->
                        Toast.makeText(
                            activity,
                            "✓ टेस्ट प्रिंट यशस्वी ($name)",
                            Toast.LENGTH_LONG
                        ).show()
                    }.onFailure { error ->
                        Toast.makeText(
                            activity,
                            "त्रुटी: ${error.message}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
            .setNegativeButton("रद्द करा", null)

        builder.show()
    }
}
