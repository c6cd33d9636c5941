/*
 * Stand-in for the app's API server (the host behind JZApp.getJzNetApi(), net/ApiService).
 * It runs on the loopback (the JDK's built-in HTTP server) and answers the endpoints the login,
 * account, profile, sync and share-book jobs call, from what was sent to it (ServerStore keeps
 * it). SMS does not exist here: the codes it issues are read back with lastCode(phone).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;

public final class ApiServer {
    private static HttpServer server;
    private static ServerStore store;
    private static ApiDispatcher dispatcher;
    private static String url;

    private ApiServer() {
    }

    /** Starts the server once (later calls return the same URL) and points the app at it. */
    public static synchronized String start() {
        if (server == null) {
            try {
                store = new ServerStore();
                final ApiDispatcher d = new ApiDispatcher(store);
                dispatcher = d;
                HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                s.createContext("/", exchange -> handle(d, exchange));
                s.setExecutor(Executors.newCachedThreadPool());
                s.start();
                server = s;
                url = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
            } catch (IOException e) {
                throw new IllegalStateException("API server stand-in could not start", e);
            }
        }
        System.setProperty("jz.api.url", url);
        return url;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            store = null;
        }
    }

    /** The last verification code the server sent to this phone, or null. */
    public static synchronized String lastCode(String phone) {
        return store == null ? null : store.lastCode(phone);
    }

    /** The fields of the last data-export mail sent to this address, or null. */
    public static synchronized Map<String, String> lastMail(String email) {
        return store == null ? null : store.lastMail(email);
    }

    /** The product proposals (feedback) users sent, oldest first: the fields of each request. */
    public static synchronized List<Map<String, String>> proposals() {
        return store == null ? null : store.proposals();
    }

    /** The maker's contacts (service telephone, official account, QQ group) the about call tells of. */
    public static synchronized void setContacts(String telephone, String wechatAccount, String qqGroupKey) {
        dispatcher.community.contacts(telephone, wechatAccount, qqGroupKey);
    }

    /** Publishes a hot patch for the app build with this tinker id (the patch check answers its url). */
    public static synchronized void publishPatch(String tinkerId, String url) {
        dispatcher.community.publishPatch(tinkerId, url);
    }

    /** Publishes a release: the about call then tells of it and the version list shows it first. */
    public static synchronized void release(String versionName, String message, String url, boolean force,
                                            String date, String title) {
        dispatcher.community.release(versionName, message, url, force, date, title);
    }

    /** Opens a topic users can comment on. */
    public static synchronized void addTopic(String topicId, String title, String detail) {
        dispatcher.community.addTopic(topicId, title, detail);
    }

    /** A topic's comments and replies as the server holds them ("name: content", oldest first). */
    public static synchronized List<String> topicPosts(String topicId) {
        return dispatcher.community.posts(topicId);
    }

    /** Puts a VIP plan on sale (the price list the VIP screen loads). */
    public static synchronized void addVipPlan(String goodId, String name, String nowPrice, String price) {
        dispatcher.community.addVipPlan(goodId, name, nowPrice, price);
    }

    /** Marks an order paid, as the payment provider would; false if there is no such order. */
    public static synchronized boolean setOrderPaid(String tradeNo) {
        return dispatcher.community.setPaid(tradeNo);
    }

    /** The trade numbers of the orders opened so far. */
    public static synchronized List<String> orders() {
        List<String> list = new java.util.ArrayList<>();
        for (CommunityApi.Order o : dispatcher.community.orders()) {
            list.add(o.tradeNo);
        }
        return list;
    }

    /** Whether the server counts this user as VIP (one of the user's orders paid). */
    public static synchronized boolean isVip(String userId) {
        return dispatcher.community.isVip(userId);
    }

    /** Offers a skin whose file is at this url. */
    public static synchronized void publishSkin(int skinId, String name, String url) {
        dispatcher.social.publishSkin(skinId, name, url);
    }

    /** Offers an activity whose page is at this url. */
    public static synchronized void publishActivity(String title, String url) {
        dispatcher.social.publishActivity(title, url);
    }

    public static synchronized void setWalletBalance(String userId, double balance) {
        dispatcher.social.setWalletBalance(userId, balance);
    }

    /**
     * Tells a user of a praise (type 1) or comment (type 2, its content a reply filed under the post)
     * by the named someone on the user's post (a comment or reply, by its id); returns its id.
     */
    public static synchronized String notifyUser(String userId, int type, String nickname, String content,
                                                 String sourceContent, String postId) {
        String[] about = dispatcher.community.answered(postId, nickname, type == 2 ? content : null);
        return dispatcher.social.notifyUser(userId, type, nickname, content, sourceContent, about[0], about[1]);
    }

    /** Pushes a message to every user (the push history lists it); returns its id. */
    public static synchronized String pushMessage(String title, String jumpUrl) {
        return dispatcher.social.pushMessage(title, jumpUrl);
    }

    private static void handle(ApiDispatcher dispatcher, HttpExchange exchange) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        HttpUrl requestUrl = HttpUrl.get(url).resolve(exchange.getRequestURI().toString());
        ApiDispatcher.Reply reply = dispatcher.dispatch(new ApiDispatcher.Request(requestUrl, headers, body));
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println("API server stand-in at " + start());
        Thread.currentThread().join();
    }
}
