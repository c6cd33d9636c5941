/*
 * Stand-in for the app's API server (the host behind JZApp.getJzNetApi(), net/ApiService).
 * It runs on the loopback on okhttp's MockWebServer and answers the endpoints the login,
 * account, sync and share-book jobs call, from what was sent to it (ServerStore keeps it).
 * SMS does not exist here: the codes it issues are read back with lastCode(phone).
 */
package server;

import java.io.IOException;
import java.net.InetAddress;

import okhttp3.mockwebserver.MockWebServer;

public final class ApiServer {
    private static MockWebServer server;
    private static ServerStore store;

    private ApiServer() {
    }

    /** Starts the server once (later calls return the same URL) and points the app at it. */
    public static synchronized String start() {
        if (server == null) {
            try {
                store = new ServerStore();
                MockWebServer s = new MockWebServer();
                s.setDispatcher(new ApiDispatcher(store));
                s.start(InetAddress.getByName("127.0.0.1"), 0);
                server = s;
            } catch (IOException e) {
                throw new IllegalStateException("API server stand-in could not start", e);
            }
        }
        String url = "http://127.0.0.1:" + server.getPort() + "/";
        System.setProperty("jz.api.url", url);
        return url;
    }

    public static synchronized void stop() {
        if (server != null) {
            try {
                server.shutdown();
            } catch (IOException ignored) {
            }
            server = null;
            store = null;
        }
    }

    /** The last verification code the server sent to this phone, or null. */
    public static synchronized String lastCode(String phone) {
        return store == null ? null : store.lastCode(phone);
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println("API server stand-in at " + start());
        Thread.currentThread().join();
    }
}
