// Stand-in for a CloudPOS terminal's printer (the device is not here): it prints only while open, and records
// each bitmap's size and each paper feed in log.
package com.cloudpos.printer;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Printer {
    public static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private boolean open;

    public void open() {
        open = true;
    }

    public void printBitmap(Bitmap bitmap) {
        if (!open) throw new IllegalStateException("printer not open");
        log.add("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    public void feedLine(int lines) {
        if (!open) throw new IllegalStateException("printer not open");
        log.add("feed " + lines);
    }

    public void close() {
        open = false;
    }
}
