package com.tornelin.tv;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

/**
 * The TV's own LAN server for the games: phones load their page from it and POST their JSON
 * commands to it. Plain HTTP/1.1 over {@link ServerSocket}, one request per connection.
 */
public final class BingoServer {
    private static final String TAG = "TorneLin";
    /** Tried first so the join address stays the same between runs; any free port otherwise. */
    private static final int PORT = 8080;

    /** Answers one phone command. */
    public interface Api {
        /** The JSON reply to {@code body}, the request's raw JSON text. */
        String handle(String body);
    }

    private final Context context;
    private final Api api;
    private ServerSocket server;
    private String url;

    public BingoServer(Context context, Api api) {
        this.context = context;
        this.api = api;
    }

    /**
     * Starts listening on the LAN address, or does nothing when already up. Returns the join URL
     * ({@code http://<lan-ipv4>:<port>/}), or {@code null} when the device has no LAN address.
     */
    public synchronized String start() throws IOException {
        if (server != null) return url;
        String ip = lanIp();
        if (ip == null) return null;
        // Bound to the LAN address it shows, where the phones are.
        InetAddress at = InetAddress.getByName(ip);
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        try {
            ss.bind(new InetSocketAddress(at, PORT));
        } catch (IOException busy) {
            ss.close();
            ss = new ServerSocket();
            try {
                ss.bind(new InetSocketAddress(at, 0));
            } catch (IOException e) {
                ss.close();
                throw new IOException("no free port (" + e.getMessage() + ")", e);
            }
        }
        server = ss;
        url = "http://" + ip + ":" + ss.getLocalPort() + "/";
        ServerSocket mine = ss;
        Thread t = new Thread(() -> accept(mine), "games-lan");
        t.setDaemon(true);
        t.start();
        Log.i(TAG, "games: LAN server at " + url);
        return url;
    }

    /** Closes the listening socket; requests already being served finish on their own. */
    public synchronized void stop() {
        if (server == null) return;
        try {
            server.close();
        } catch (IOException ignored) {
            // Closing is all that is wanted; nothing to do if it complains.
        }
        server = null;
        url = null;
    }

    /** Hands each connection to its own thread, since a command can wait 4 s for the UI thread. */
    private void accept(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                Socket s = ss.accept();
                Thread t = new Thread(() -> serve(s), "games-lan-req");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // accept() throws once stop() closes the socket, which ends the loop.
                if (!ss.isClosed()) Log.w(TAG, "games: LAN accept failed", e);
            }
        }
    }

    private void serve(Socket s) {
        try (Socket sock = s) {
            sock.setSoTimeout(15000);
            InputStream in = sock.getInputStream();
            String[] req = line(in).split(" ");
            int length = 0;
            for (String h = line(in); !h.isEmpty(); h = line(in)) {
                int colon = h.indexOf(':');
                if (colon > 0 && h.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    length = Integer.parseInt(h.substring(colon + 1).trim());
                }
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n = 0; n < length; ) {
                int r = in.read(chunk, 0, Math.min(chunk.length, length - n));
                if (r < 0) throw new IOException("body cut short");
                buf.write(chunk, 0, r);
                n += r;
            }
            byte[] body = buf.toByteArray();
            String method = req[0];
            String path = req.length > 1 ? req[1].replaceFirst("\\?.*", "") : "/";
            OutputStream out = sock.getOutputStream();
            if (method.equals("POST")) {
                String reply = api.handle(new String(body, StandardCharsets.UTF_8));
                send(out, "200 OK", "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET")
                    && (path.equals("/") || path.equals("/cards") || path.startsWith("/play/"))) {
                byte[] page = page();
                if (page != null) send(out, "200 OK", "text/html; charset=utf-8", page);
                else notFound(out);
            } else {
                notFound(out);
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "games: LAN request failed", e);
        }
    }

    /** The phone page, one file for every game (it routes by path), or null when it is missing. */
    private byte[] page() {
        try (InputStream in = context.getAssets().open("phone.html")) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int r; (r = in.read(chunk)) > 0; ) buf.write(chunk, 0, r);
            return buf.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    private static void notFound(OutputStream out) throws IOException {
        send(out, "404 Not Found", "text/plain; charset=utf-8", "NOT FOUND".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(OutputStream out, String status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** One CRLF- or LF-ended header line, without the ending; "" at end of stream. */
    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) {
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    /**
     * The device's LAN IPv4: Wi-Fi's own address first, else the first site-local IPv4 of any
     * interface (Ethernet boxes, and Wi-Fi reporting 0).
     */
    private String lanIp() {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The address comes as an int in network (little-endian) byte order.
            int ip = wifi == null || wifi.getConnectionInfo() == null ? 0 : wifi.getConnectionInfo().getIpAddress();
            if (ip != 0) {
                return String.format(Locale.US, "%d.%d.%d.%d",
                        ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >>> 24));
            }
        } catch (RuntimeException e) {
            // Without ACCESS_WIFI_STATE the call throws; the interface list still answers.
            Log.w(TAG, "games: no Wi-Fi address", e);
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && !a.isLoopbackAddress() && a.isSiteLocalAddress()) {
                        return a.getHostAddress();
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "games: no network interfaces", e);
        }
        return null;
    }
}
