package app.garrevex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part under Robolectric (Android creating BiuBiuService and binding it), and a TCP
 * server on 127.0.0.1 for the engine to connect to.
 */
final class TestHost {
    private TestHost() {
    }

    /** Creates the service as Android would and hands its binder to the bind; returns the app. */
    static Application bindService() {
        Application app = RuntimeEnvironment.getApplication();
        BiuBiuService service = Robolectric.buildService(BiuBiuService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BiuBiuService.class), service.onBind(null));
        return app;
    }

    /** Runs the main looper until done is true or timeoutMs has passed; returns done's last answer. */
    static boolean pump(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= end) return false;
            Thread.sleep(20);
        }
    }

    /** Sends chunk bytes to each client every 200 ms, times times, and reads what it sends. */
    static final class Server implements Closeable {
        final ServerSocket socket;
        final List<Socket> clients = new CopyOnWriteArrayList<>();
        private final int chunk;
        private final int times;

        Server(int chunk, int times) throws IOException {
            this.chunk = chunk;
            this.times = times;
            socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
            new Thread(this::accept, "server").start();
        }

        String address() {
            return socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort();
        }

        private void accept() {
            try {
                while (true) {
                    Socket client = socket.accept();
                    clients.add(client);
                    new Thread(() -> feed(client), "server-out").start();
                    new Thread(() -> drain(client), "server-in").start();
                }
            } catch (IOException closed) {
                // the server is closed
            }
        }

        private void feed(Socket client) {
            try {
                OutputStream out = client.getOutputStream();
                for (int i = 0; i < times; i++) {
                    out.write(new byte[chunk]);
                    Thread.sleep(200);
                }
            } catch (Exception closed) {
                // the client is gone
            }
        }

        private void drain(Socket client) {
            try {
                InputStream in = client.getInputStream();
                byte[] buf = new byte[4096];
                while (in.read(buf) >= 0) {
                    // what the engine sends up
                }
            } catch (IOException closed) {
                // the client is gone
            }
        }

        /** Closes the connections the server holds, as a server that drops its clients. */
        void dropClients() throws IOException {
            for (Socket client : clients) client.close();
            clients.clear();
        }

        @Override
        public void close() throws IOException {
            socket.close();
            dropClients();
        }
    }
}
