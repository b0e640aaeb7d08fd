// Stand-in for a Urovo terminal's printer (the device is not here): a page is set up, drawn on and printed while
// the printer is open; it records each printed bitmap's size and each paper feed in log.
package android.device;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrinterManager {
    public static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private boolean open;
    private final List<String> page = new ArrayList<>();

    public void open() {
        open = true;
    }

    public void setupPage(int width, int height) {
        page.clear();
    }

    public void clearPage() {
        page.clear();
    }

    public void drawBitmap(Bitmap bitmap, int x, int y) {
        page.add("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    public int printPage(int rotate) {
        if (!open) throw new IllegalStateException("printer not open");
        log.addAll(page);
        page.clear();
        return 0;
    }

    public void paperFeed(int dots) {
        if (!open) throw new IllegalStateException("printer not open");
        log.add("feed " + dots);
    }

    public void close() {
        open = false;
    }
}
