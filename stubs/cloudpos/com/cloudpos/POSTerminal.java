// Stand-in for a CloudPOS terminal's device manager (the terminal is not here): it hands out its printer.
package com.cloudpos;

import android.content.Context;

import com.cloudpos.printer.Printer;

public class POSTerminal {
    private static POSTerminal instance;
    private final Printer printer = new Printer();

    public static synchronized POSTerminal getInstance(Context context) {
        if (instance == null) instance = new POSTerminal();
        return instance;
    }

    public Object getDevice(String name) {
        return "cloudpos.device.printer".equals(name) ? printer : null;
    }
}
