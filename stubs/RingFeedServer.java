/*
 * Stand-in for the content and order server of m.ringfeed.example, which cannot be had here.
 * The phone reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
 * Every answer is computed from the catalogue, read anew on each request. Billing is not rebuilt:
 * every priced entry is answered as unpaid, and free entries (price 0) succeed.
 *
 *   java stubs/RingFeedServer.java [port] [catalog]
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class RingFeedServer implements HttpHandler {

    /** Files are sent in blocks of this size, one every BLOCK_MILLIS: about 64 KB/s. */
    static final int BLOCK = 4096;
    static final int BLOCK_MILLIS = 62;

    /** One catalogue line: id|parent|kind|name|singer|price|flag|size. */
    static class Entry {
        String id, parent, kind, name, singer, price;
        int flag, size;
    }

    private final File catalog;
    private String version = "";
    private final List<Entry> entries = new ArrayList<Entry>();

    RingFeedServer(File catalog) {
        this.catalog = catalog;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File catalog = new File(args.length > 1 ? args[1] : "stubs/catalog.txt");
        HttpServer server = start(port, catalog);
        System.out.println("RingFeedServer on 127.0.0.1:" + server.getAddress().getPort() + " with " + catalog);
    }

    public static HttpServer start(int port, File catalog) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new RingFeedServer(catalog));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            synchronized (this) {
                this.read();
            }
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
            if (path.equals("/EntCenter/MusicRing.aspx") || path.equals("/EntCenter/Player/MsgRingList.aspx")) {
                String num = path.endsWith("MsgRingList.aspx") ? query.get("num") : null;
                send(exchange, this.list(host, path, query.get("targetid"), query.get("version"), num));
            } else if (path.equals("/EntCenter/Order.aspx")) {
                send(exchange, this.order(host, query.get("id"), query.get("mtype")));
            } else if (path.equals("/EntCenter/Confirm.aspx")) {
                send(exchange, this.confirm(query.get("id")));
            } else if (path.equals("/EntCenter/Price.aspx")) {
                send(exchange, this.price(host, query.get("id")));
            } else if (path.equals("/EntCenter/Down.aspx")) {
                this.file(exchange, query.get("id"));
            } else if (path.startsWith("/files/") && path.endsWith(".mp3")) {
                this.file(exchange, path.substring(7, path.length() - 4));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException e) {
            // the phone went away
        } finally {
            exchange.close();
        }
    }

    private void read() throws IOException {
        this.entries.clear();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(this.catalog), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] f = line.trim().split("\\|", -1);
                if (f.length < 2 || line.startsWith("#")) {
                    continue;
                } else if (f[0].equals("version")) {
                    this.version = f[1];
                } else {
                    Entry e = new Entry();
                    e.id = f[0];
                    e.parent = f[1];
                    e.kind = f[2];
                    e.name = f[3];
                    e.singer = f[4];
                    e.price = f[5];
                    e.flag = Integer.parseInt(f[6]);
                    e.size = Integer.parseInt(f[7]);
                    this.entries.add(e);
                }
            }
        } finally {
            reader.close();
        }
    }

    private Entry find(String id) {
        for (Entry e : this.entries) {
            if (e.id.equals(id)) {
                return e;
            }
        }
        return null;
    }

    /** The folder's list; status 1 when the phone has this version, 2 for no such folder. */
    private String list(String host, String path, String target, String phoneVersion, String num) {
        Entry folder = this.find(target);
        boolean root = "0".equals(target) || "111111111111111111".equals(target);
        if (!root && (folder == null || !folder.kind.equals("folder"))) {
            return "<list status=\"2\" id=\"" + attr(target) + "\" version=\"\" total=\"0\"/>";
        }
        if (this.version.equals(phoneVersion)) {
            return "<list status=\"1\" id=\"" + target + "\" version=\"" + attr(this.version) + "\" total=\"0\"/>";
        }
        List<Entry> children = new ArrayList<Entry>();
        for (Entry e : this.entries) {
            if (e.parent.equals(target)) {
                children.add(e);
            }
        }
        int limit = num == null || Integer.parseInt(num) <= 0 ? children.size() : Math.min(children.size(), Integer.parseInt(num));
        StringBuilder xml = new StringBuilder("<list status=\"0\" id=\"" + target + "\" version=\"" + attr(this.version)
                + "\" total=\"" + children.size() + "\">");
        for (int i = 0; i < limit; i++) {
            Entry e = children.get(i);
            // A folder opens on the page of its own tree.
            String url = host + (e.kind.equals("folder") ? path + "?"
                    : e.kind.equals("direct") ? "/EntCenter/Price.aspx?id=" + e.id
                    : e.kind.equals("mp3") ? "/files/" + e.id + ".mp3"
                    : "/EntCenter/Order.aspx?id=" + e.id);
            xml.append("<item id=\"").append(attr(e.id))
                    .append("\" name=\"").append(i + 1).append('\u3001').append(attr(e.name))
                    .append("\" url=\"").append(attr(url))
                    .append("\" folder=\"").append(e.kind.equals("folder") ? 1 : 0)
                    .append("\" direct=\"").append(e.kind.equals("direct") ? 1 : 0)
                    .append("\" flag=\"").append(e.flag).append("\"/>");
        }
        return xml.append("</list>").toString();
    }

    /** Order information of a ringtone (mType 1) or melody (mType 2) entry. */
    private String order(String host, String id, String mType) {
        Entry e = this.find(id);
        if (e == null) {
            return orderAnswer("900001", "\u8be5\u6b4c\u66f2\u5df2\u4e0b\u67b6", null);
        }
        if (!e.kind.equals("1".equals(mType) ? "ring" : "melody")) {
            return orderAnswer("900002", "\u8be5\u6b4c\u66f2\u4e0d\u652f\u6301\u6b64\u4e1a\u52a1", null);
        }
        return "<order code=\"000000\" message=\"\" song=\"" + attr(e.name) + "\" singer=\"" + attr(e.singer)
                + "\" price=\"" + attr(e.price) + "\" valid=\"2027-06-30\" ringtone=\"" + host
                + "/EntCenter/Confirm.aspx?id=" + attr(id) + "\" melody=\"" + host + "/EntCenter/Down.aspx?id=" + attr(id) + "\"/>";
    }

    /** The ringtone order itself: free entries succeed, priced ones are unpaid. */
    private String confirm(String id) {
        Entry e = this.find(id);
        if (e == null || !e.kind.equals("ring")) {
            return orderAnswer("900001", "\u8be5\u6b4c\u66f2\u5df2\u4e0b\u67b6", null);
        }
        if (!free(e)) {
            return orderAnswer("900003", "\u672a\u4ed8\u8d39\uff0c\u8ba2\u8d2d\u672a\u6210\u529f", e);
        }
        return orderAnswer("000000", "\u300c" + e.name + "\u300d\u8ba2\u8d2d\u6210\u529f", e);
    }

    private String price(String host, String id) {
        Entry e = this.find(id);
        if (e == null || !e.kind.equals("direct")) {
            return "<price status=\"1\" song=\"\" singer=\"\" price=\"0\" url=\"\"/>";
        }
        return "<price status=\"0\" song=\"" + attr(e.name) + "\" singer=\"" + attr(e.singer) + "\" price=\""
                + attr(e.price) + "\" url=\"" + host + "/files/" + attr(e.id) + ".mp3\"/>";
    }

    /** The entry's file, generated from its id and size; 402 when it is priced. */
    private void file(HttpExchange exchange, String id) throws IOException {
        Entry e = this.find(id);
        if (e == null || e.kind.equals("folder") || e.kind.equals("ring")) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        if (!free(e)) {
            exchange.sendResponseHeaders(402, -1);
            return;
        }
        byte[] data = bytes(e.id, e.size);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, data.length);
        OutputStream out = exchange.getResponseBody();
        for (int sent = 0; sent < data.length; sent += BLOCK) {
            out.write(data, sent, Math.min(BLOCK, data.length - sent));
            out.flush();
            try {
                Thread.sleep(BLOCK_MILLIS);
            } catch (InterruptedException ie) {
                return;
            }
        }
    }

    /** The same bytes for the same id and size, every time. */
    static byte[] bytes(String id, int size) {
        byte[] data = new byte[size];
        int seed = id.hashCode();
        for (int i = 0; i < size; i++) {
            seed = seed * 1103515245 + 12345;
            data[i] = (byte) (seed >>> 16);
        }
        return data;
    }

    private static boolean free(Entry e) {
        return Float.parseFloat(e.price) == 0f;
    }

    private static String orderAnswer(String code, String message, Entry e) {
        return "<order code=\"" + code + "\" message=\"" + attr(message) + "\" song=\"" + (e == null ? "" : attr(e.name))
                + "\" singer=\"" + (e == null ? "" : attr(e.singer)) + "\" price=\"" + (e == null ? "0" : attr(e.price))
                + "\" valid=\"\" ringtone=\"\" melody=\"\"/>";
    }

    private static void send(HttpExchange exchange, String xml) throws IOException {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Query parameters, names in lower case (the phone writes targetId and targetid). */
    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> result = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(pair.substring(0, eq).toLowerCase(), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return result;
    }

    private static String attr(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
