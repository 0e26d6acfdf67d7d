/*
 * Part of the engine stand-in (see Engine): the engine's local ports on 127.0.0.1. The first port
 * (getAdminPort, getProxyPort) answers the admin API and proxies; the port after it (where
 * ActProxySettings points the app's HTTP clients and WebViews) proxies. As a proxy it takes
 * absolute-form HTTP requests and CONNECT tunnels, refuses the ad-block hosts with 403 while ad
 * blocking is on, and counts each request as blocked or passed for its host.
 */
package stubs.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

final class LocalServer {

    final int port;
    private final ServerSocket admin;
    private final ServerSocket proxy;

    private LocalServer(ServerSocket admin, ServerSocket proxy) {
        this.admin = admin;
        this.proxy = proxy;
        this.port = admin.getLocalPort();
        accept(admin);
        accept(proxy);
    }

    /** Opens two free neighbouring ports. */
    static LocalServer start() {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        for (int attempt = 0; attempt < 20; attempt++) {
            ServerSocket first = null;
            try {
                first = new ServerSocket(0, 50, loopback);
                ServerSocket second = new ServerSocket(first.getLocalPort() + 1, 50, loopback);
                return new LocalServer(first, second);
            } catch (IOException e) {
                closeQuietly(first);
            }
        }
        throw new IllegalStateException("engine stand-in found no free local ports");
    }

    void close() {
        closeQuietly(admin);
        closeQuietly(proxy);
    }

    private void accept(final ServerSocket socket) {
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        final Socket client = socket.accept();
                        Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }, "engine-conn");
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "engine-port-" + socket.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String head = readHead(in);
            if (head == null) {
                return;
            }
            String[] requestLine = head.substring(0, head.indexOf("\r\n")).split(" ");
            String method = requestLine[0];
            String target = requestLine.length > 1 ? requestLine[1] : "/";
            if ("CONNECT".equals(method)) {
                tunnel(client, in, out, target);
            } else if (target.startsWith("http://")) {
                forward(client, in, out, method, target, head);
            } else {
                adminApi(out, target);
            }
        } catch (Exception e) {
            // the client went away
        } finally {
            closeQuietly(client);
        }
    }

    private void adminApi(OutputStream out, String target) throws IOException {
        URI uri = URI.create(target);
        if ("/api/register".equals(uri.getPath())) {
            String user = null;
            if (uri.getRawQuery() != null) {
                for (String pair : uri.getRawQuery().split("&")) {
                    if (pair.startsWith("user=")) {
                        user = URLDecoder.decode(pair.substring(5), "UTF-8");
                    }
                }
            }
            if (user != null && !user.isEmpty()) {
                synchronized (Engine.class) {
                    Engine.userName = user;
                    Engine.registered = true;
                }
                respond(out, "200 OK", "{\"status\":\"ok\"}");
                return;
            }
            respond(out, "400 Bad Request", "{\"status\":\"error\",\"reason\":\"no user\"}");
            return;
        }
        respond(out, "404 Not Found", "{\"status\":\"error\",\"reason\":\"unknown call\"}");
    }

    private void tunnel(Socket client, InputStream in, OutputStream out, String target) throws IOException {
        int colon = target.lastIndexOf(':');
        String host = colon > 0 ? target.substring(0, colon) : target;
        int port = colon > 0 ? Integer.parseInt(target.substring(colon + 1)) : 443;
        if (refused(out, host)) {
            return;
        }
        try (Socket upstream = new Socket(host, port)) {
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            pipe(client, in, out, upstream);
        }
    }

    private void forward(Socket client, InputStream in, OutputStream out, String method, String target,
                         String head) throws IOException {
        URI uri = URI.create(target);
        String host = uri.getHost();
        if (refused(out, host)) {
            return;
        }
        int port = uri.getPort() > 0 ? uri.getPort() : 80;
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            path += "?" + uri.getRawQuery();
        }
        StringBuilder request = new StringBuilder(method + " " + path + " HTTP/1.1\r\n");
        String[] headers = head.split("\r\n");
        for (int i = 1; i < headers.length; i++) {
            String header = headers[i];
            String lower = header.toLowerCase();
            if (header.isEmpty() || lower.startsWith("proxy-connection:")
                    || lower.startsWith("connection:") || lower.startsWith("keep-alive:")) {
                continue;
            }
            request.append(header).append("\r\n");
        }
        request.append("Connection: close\r\n\r\n");
        try (Socket upstream = new Socket(host, port)) {
            upstream.getOutputStream().write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
            pipe(client, in, out, upstream);
        }
    }

    /** Refuses a request to an ad-block host; counts the request either way. */
    private boolean refused(OutputStream out, String host) throws IOException {
        boolean blocked = Engine.isBlocked(host);
        Engine.count(host, blocked);
        if (blocked) {
            respond(out, "403 Forbidden", "{\"status\":\"blocked\"}");
        }
        return blocked;
    }

    private static void pipe(Socket client, final InputStream in, OutputStream out, final Socket upstream)
            throws IOException {
        final OutputStream toUpstream = upstream.getOutputStream();
        Thread upload = new Thread(new Runnable() {
            @Override
            public void run() {
                copy(in, toUpstream);
                try {
                    upstream.shutdownOutput();
                } catch (IOException ignored) {
                }
            }
        }, "engine-pipe");
        upload.setDaemon(true);
        upload.start();
        copy(upstream.getInputStream(), out);
        client.shutdownOutput();
    }

    private static void copy(InputStream from, OutputStream to) {
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = from.read(buffer)) >= 0) {
                to.write(buffer, 0, n);
                to.flush();
            }
        } catch (IOException ignored) {
        }
    }

    /** The request line and headers, up to the blank line, or null at end of stream. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        int b;
        while ((b = in.read()) >= 0) {
            head.write(b);
            matched = (b == "\r\n\r\n".charAt(matched)) ? matched + 1 : (b == '\r' ? 1 : 0);
            if (matched == 4) {
                return head.toString("ISO-8859-1");
            }
        }
        return null;
    }

    private static void respond(OutputStream out, String status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }
}
