// Stand-in for the SYD photo decode service (an outside HTTP SOAP service that can't be had here), on loopback.
// It answers the GetBmp request the SDK posts with the reply elements the SDK reads (Result, Desc, Data,
// Timestamp, ProcId, ContentSign, PhotoSign). It can't decode the card's compressed photo: its Data is the photo
// data it was sent, still encrypted under the caller's key, which the caller decrypts back to the photo's bytes.
// The signatures are MD5 digests of what was sent, with the time stamp.
package bench;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SydPhotoService {
    public static final String PATH = "/Inter-Real/photoDecode";
    private final HttpServer server;
    private final AtomicInteger procs = new AtomicInteger();

    public SydPhotoService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String photo = element(request, "Data");
        String info = element(request, "Data1");
        String reply;
        if (photo == null || info == null || photo.isEmpty()) {
            reply = reply("0001", "请求缺少数据", "", "", "", "", "");
        } else {
            String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            reply = reply("0000", "成功", photo, time, String.valueOf(procs.incrementAndGet()), md5(info + time),
                    md5(photo + time));
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String reply(String result, String desc, String data, String time, String procId,
            String contentSign, String photoSign) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Envelope><Body><GetBmpResponse><Result>" + result
                + "</Result><Desc>" + desc + "</Desc><Data>" + data + "</Data><Timestamp>" + time
                + "</Timestamp><ProcId>" + procId + "</ProcId><ContentSign>" + contentSign
                + "</ContentSign><PhotoSign>" + photoSign + "</PhotoSign></GetBmpResponse></Body></Envelope>";
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String md5(String text) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                s.append(String.format("%02X", b));
            }
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
