/*
 * Hosts the Flutter engine and, after the base class sets it up, registers the printer plugin's
 * channel on it.
 */
package com.dalnovik.bazar36

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        PosPrinterPlugin.register(flutterEngine, this, this)
    }
}
