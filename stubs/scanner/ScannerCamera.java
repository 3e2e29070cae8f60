/*
 * Stand-in for the scanner's camera (a device, not here): it decodes no frames itself; a code held
 * in front of it comes in through scan(), which hands it to the scanner that has it open.
 */
package scanner;

public final class ScannerCamera {

    public interface Listener {
        void onDecoded(String text);
    }

    private static Listener listener;

    private ScannerCamera() {
    }

    public static void open(Listener listener) {
        ScannerCamera.listener = listener;
    }

    public static void close() {
        listener = null;
    }

    public static void scan(String text) {
        if (listener != null) {
            listener.onDecoded(text);
        }
    }
}
