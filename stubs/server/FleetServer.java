/*
 * Stand-in for the fleet server that the app and the library talk to (the address FirmwareUtil
 * names, paths under /web/receiver/) and for the Parse server's REST save. The real ones command
 * other machines and are not rebuilt here: this one answers each path the code calls, keeps what
 * arrives, prints it, and lists it at GET /recorded.
 *
 *   java stubs/server/FleetServer.java [port] [firmware folder]     (defaults: 8765, firmware)
 *
 * The firmware folder holds .apk files named by build number (yyyyMMdd_HHmmss.apk); the newest
 * name is the one offered. Uploaded log zips are kept in the folder "uploads".
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class FleetServer {
    private static final String SUCCESS = "{\"success\":{\"message\":\"ok\"}}";
    private static final List<String> recorded = new ArrayList<>();
    private static File firmware;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        firmware = new File(args.length > 1 ? args[1] : "firmware");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", FleetServer::handle);
        server.start();
        System.out.println("Fleet server stand-in on http://localhost:" + port + " firmware: " + firmware.getAbsolutePath());
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        try {
            if (path.equals("/web/receiver/add.token") || path.equals("/web/receiver/add.log")) {
                record(path + " " + new String(body, StandardCharsets.UTF_8).replace('&', ' '), true);
                send(ex, 200, SUCCESS);
            } else if (path.equals("/web/receiver/upload.log")) {
                record(path + " " + multipart(ex, body), false);
                send(ex, 200, SUCCESS);
            } else if (path.equals("/web/receiver/check.g4s.fw")) {
                send(ex, 200, checkFirmware());
            } else if (path.startsWith("/web/fw/") && new File(firmware, path.substring(8)).isFile()) {
                byte[] apk = Files.readAllBytes(new File(firmware, path.substring(8)).toPath());
                record(path + " served " + apk.length + " bytes", false);
                ex.sendResponseHeaders(200, apk.length);
                ex.getResponseBody().write(apk);
                ex.close();
            } else if (path.startsWith("/parse/classes/") && ex.getRequestMethod().equals("POST")) {
                record(path + " " + new String(body, StandardCharsets.UTF_8), false);
                send(ex, 201, "{\"objectId\":\"" + UUID.randomUUID().toString().substring(0, 10)
                        + "\",\"createdAt\":\"" + Instant.now() + "\"}");
            } else if (path.equals("/recorded")) {
                synchronized (recorded) {
                    send(ex, 200, String.join("\n", recorded) + "\n");
                }
            } else {
                send(ex, 404, "{\"error\":{\"message\":\"unknown path\"}}");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "{\"error\":{\"message\":\"" + e + "\"}}");
        }
    }

    /** Form values are decoded, so a run can read them. */
    private static void record(String line, boolean form) {
        String text = form ? URLDecoder.decode(line, StandardCharsets.UTF_8) : line;
        System.out.println(text);
        synchronized (recorded) {
            recorded.add(text);
        }
    }

    private static String checkFirmware() {
        String[] apks = firmware.list((dir, name) -> name.endsWith(".apk"));
        if (apks == null || apks.length == 0) {
            return "{\"success\":{\"message\":\"no firmware\"},\"result\":[]}";
        }
        Arrays.sort(apks);
        String newest = apks[apks.length - 1];
        String build = newest.substring(0, newest.length() - 4);
        return "{\"success\":{\"message\":\"ok\"},\"result\":[{\"build_no\":\"" + build
                + "\",\"fw_path\":\"web/fw/" + newest + "\"}]}";
    }

    /** Keeps the uploaded file in "uploads" and returns the text parts with the file's name and size. */
    private static String multipart(HttpExchange ex, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String all = new String(body, StandardCharsets.ISO_8859_1);
        StringBuilder out = new StringBuilder();
        for (String part : all.split(boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            String name = field(head, "name");
            String fileName = field(head, "filename");
            if (fileName != null) {
                File uploads = new File("uploads");
                uploads.mkdirs();
                Files.write(new File(uploads, new File(fileName).getName()).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
                out.append(name).append("=").append(fileName).append(" (").append(content.length()).append(" bytes) ");
            } else {
                out.append(name).append("=").append(content).append(" ");
            }
        }
        return out.toString().trim();
    }

    private static String field(String head, String key) {
        int at = head.indexOf(" " + key + "=\"");
        if (at < 0) {
            return null;
        }
        int start = at + key.length() + 3;
        return head.substring(start, head.indexOf('"', start));
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
