/*
 * Stand-in for tor-android's TorService. The served AAR carries only Android-native tor binaries,
 * which cannot load on the JVM under Robolectric, and there is no Tor network here. Started, it
 * opens a local SOCKS proxy (SOCKS4, SOCKS4a and SOCKS5, CONNECT only, no authentication) on
 * 127.0.0.1 at the port the browser uses for Tor, 9050 (the system property "tor.socks.port"
 * overrides it), and forwards each connection directly to its destination. It broadcasts
 * ACTION_STATUS with EXTRA_STATUS "ON" once listening and "OFF" when stopped.
 */
package org.torproject.jni;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Status broadcasts go only to this app's own package and carry only ON or OFF, never the STARTING
 * or STOPPING values the library also sends around startup and shutdown.
 */
public class TorService extends Service {

    public static final String ACTION_STATUS = "org.torproject.jni.TorService.ACTION_STATUS";
    public static final String EXTRA_STATUS = "org.torproject.jni.TorService.EXTRA_STATUS";

    private static final String TAG = "TorService";
    private static final String STATUS_ON = "ON";
    private static final String STATUS_OFF = "OFF";
    private static final int CONNECT_TIMEOUT_MS = 30000;

    private final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<Socket>());
    private volatile ServerSocket server;

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        if (server == null) {
            try {
                ServerSocket s = new ServerSocket();
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
                        Integer.getInteger("tor.socks.port", 9050)));
                server = s;
                Thread accept = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        acceptLoop();
                    }
                }, TAG);
                accept.setDaemon(true);
                accept.start();
                sendStatus(STATUS_ON);
            } catch (IOException e) {
                Log.e(TAG, "SOCKS proxy failed to start: " + e);
                sendStatus(STATUS_OFF);
                stopSelf(startId);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        ServerSocket s = server;
        server = null;
        closeQuietly(s);
        Socket[] open;
        synchronized (sockets) {
            open = sockets.toArray(new Socket[0]);
        }
        for (Socket socket : open)
            closeQuietly(socket);
        sendStatus(STATUS_OFF);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding here gives null, so a client cannot reach the running service through a binder.
        // The library's onBind instead returns a local binder that hands back the service.
        return null;
    }

    private void sendStatus(String status) {
        Intent intent = new Intent(ACTION_STATUS);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_STATUS, status);
        sendBroadcast(intent);
    }

    private void acceptLoop() {
        ServerSocket s;
        while ((s = server) != null) {
            try {
                final Socket client = s.accept();
                sockets.add(client);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }, TAG + "-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (server != null)
                    Log.d(TAG, "accept failed: " + e);
            }
        }
    }

    /** Reads one SOCKS request, connects to its destination and relays the two streams. */
    private void serve(Socket client) {
        Socket remote = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            int version = in.readUnsignedByte();
            if (version == 5)
                remote = connectSocks5(in, out);
            else if (version == 4)
                remote = connectSocks4(in, out);
            if (remote != null)
                relay(client, remote);
        } catch (IOException e) {
            Log.d(TAG, "connection ended: " + e);
        } finally {
            closeQuietly(remote);
            closeQuietly(client);
        }
    }

    private Socket connectSocks5(DataInputStream in, OutputStream out) throws IOException {
        byte[] methods = new byte[in.readUnsignedByte()];
        in.readFully(methods);
        boolean noAuth = false;
        for (byte m : methods)
            noAuth |= m == 0;
        out.write(new byte[]{5, (byte) (noAuth ? 0 : 0xFF)});
        out.flush();
        if (!noAuth)
            return null;

        in.readUnsignedByte(); // version
        int command = in.readUnsignedByte();
        in.readUnsignedByte(); // reserved
        int type = in.readUnsignedByte();
        String host;
        if (type == 1) {
            byte[] a = new byte[4];
            in.readFully(a);
            host = InetAddress.getByAddress(a).getHostAddress();
        } else if (type == 3) {
            byte[] name = new byte[in.readUnsignedByte()];
            in.readFully(name);
            host = new String(name, "US-ASCII");
        } else if (type == 4) {
            byte[] a = new byte[16];
            in.readFully(a);
            host = InetAddress.getByAddress(a).getHostAddress();
        } else {
            replySocks5(out, 8);
            return null;
        }
        int port = in.readUnsignedShort();
        if (command != 1) {
            replySocks5(out, 7);
            return null;
        }
        Socket remote = connect(host, port);
        replySocks5(out, remote != null ? 0 : 5);
        return remote;
    }

    private void replySocks5(OutputStream out, int code) throws IOException {
        out.write(new byte[]{5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    private Socket connectSocks4(DataInputStream in, OutputStream out) throws IOException {
        int command = in.readUnsignedByte();
        int port = in.readUnsignedShort();
        byte[] a = new byte[4];
        in.readFully(a);
        readNulTerminated(in); // user id
        String host;
        if (a[0] == 0 && a[1] == 0 && a[2] == 0 && a[3] != 0)
            host = readNulTerminated(in); // SOCKS4a: the name follows
        else
            host = InetAddress.getByAddress(a).getHostAddress();
        Socket remote = command == 1 ? connect(host, port) : null;
        out.write(new byte[]{0, (byte) (remote != null ? 0x5A : 0x5B), 0, 0, 0, 0, 0, 0});
        out.flush();
        return remote;
    }

    private String readNulTerminated(DataInputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.readUnsignedByte()) != 0)
            sb.append((char) c);
        return sb.toString();
    }

    private Socket connect(String host, int port) {
        Socket remote = new Socket();
        try {
            remote.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            sockets.add(remote);
            return remote;
        } catch (IOException e) {
            Log.d(TAG, "connect to " + host + ":" + port + " failed: " + e);
            closeQuietly(remote);
            return null;
        }
    }

    /** Copies each way until both ends have finished sending. */
    private void relay(final Socket client, final Socket remote) {
        Thread up = new Thread(new Runnable() {
            @Override
            public void run() {
                pump(client, remote);
            }
        }, TAG + "-up");
        up.setDaemon(true);
        up.start();
        pump(remote, client);
        try {
            up.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void pump(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private void closeQuietly(java.io.Closeable c) {
        if (c == null)
            return;
        if (c instanceof Socket)
            sockets.remove(c);
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
