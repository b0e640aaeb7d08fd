// Stand-in for a Telpo terminal's USB thermal printer (the device is not here): it prints only between start and
// stop, and records each bitmap's size and each paper walk in log.
package com.telpo.tps550.api.printer;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsbThermalPrinter {
    public static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private boolean started;

    public UsbThermalPrinter(Context context) {
    }

    public void start() {
        started = true;
    }

    public void reset() {
    }

    public void printLogo(Bitmap bitmap, boolean isBuffer) {
        if (!started) throw new IllegalStateException("printer not started");
        log.add("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    public void walkPaper(int lines) {
        if (!started) throw new IllegalStateException("printer not started");
        log.add("feed " + lines);
    }

    public void stop() {
        started = false;
    }
}
