// Stand-in for the serial line to a SYD reader (no UART can be had here): a pseudo-terminal pair, opened in raw
// mode by a small python3 helper (Java can't open one itself), whose slave is the device file the SDK's
// UartCominicat opens and whose master the helper relays to and from the reader stand-in (bench.SydReaderDevice).
package bench;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SydUartLink {
    private static final String RELAY = String.join("\n",
            "import os, pty, sys, threading, tty",
            "m, s = pty.openpty()",
            "tty.setraw(s)",
            "print(os.ttyname(s), flush=True)",
            "def up():",
            "    while True:",
            "        os.write(1, os.read(m, 4096))",
            "threading.Thread(target=up, daemon=True).start()",
            "while True:",
            "    d = os.read(0, 4096)",
            "    if not d: break",
            "    os.write(m, d)");

    /** Opens a pty joined to a new reader stand-in; the path of its device file. */
    public static String open() throws IOException {
        Process relay = new ProcessBuilder("python3", "-c", RELAY).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        InputStream in = relay.getInputStream();
        ByteArrayOutputStream path = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; path.write(b)) {
            if (b < 0) throw new IOException("no pty");
        }
        SydReaderDevice.serve(in, relay.getOutputStream(), relay::isAlive);
        return path.toString();
    }
}
