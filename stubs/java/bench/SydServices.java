// Starts the stand-ins the SYD ID read talks to (bench.SydDecodeServer, bench.SydPhotoService) on loopback and
// points the app's settings at them (the "CardReader" preferences that ShareReferenceUtils.getData reads), so that
// no read reaches the fixed addresses the code names.
package bench;

import android.content.Context;

import java.io.IOException;

public final class SydServices {
    private static SydDecodeServer server;
    private static SydPhotoService photo;

    public static synchronized void start(Context context) throws IOException {
        if (server == null) {
            server = new SydDecodeServer();
            photo = new SydPhotoService();
        }
        context.getSharedPreferences("CardReader", Context.MODE_PRIVATE).edit()
                .putString("SYD_PHOTO_URL", photo.url())
                .putString("SYD_SERVER_IP", "127.0.0.1")
                .putString("SYD_SERVER_PORT", String.valueOf(server.port()))
                .putString("SYD_SERVER_IP2", "127.0.0.1")
                .putString("SYD_SERVER_PORT2", String.valueOf(server.port()))
                .commit();
    }
}
