/*
 * Stand-in for the app's API server, community part: topics (ApiServer.addTopic) with the
 * comments, pictures, replies, praises, reports, follows and shares users send; the account
 * tree's daily sign-in (the
 * day's first sign-in, or watering, counts a day and earns beans; again that day answers code 2
 * with nothing added) and the tree picture it names (at any screen size the app asks for, the
 * placeholder stubs/server/tree.png: a green round crown on a brown trunk, drawn for this
 * stand-in), the released versions (about and update
 * introduction), hot patches published for a build, the VIP price list and orders. Plans are
 * what a caller put in (ApiServer.addVipPlan); an order opened here stays unpaid unless a test's
 * own call marks it paid (ApiServer.setOrderPaid), and only a paid order makes its user VIP.
 */
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CommunityApi {
    static final class Order {
        String tradeNo;
        String userId;
        String goodId;
        boolean paid;
    }

    private final ServerStore store;
    private final List<Map<String, Object>> vipPlans = new ArrayList<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private int nextOrder = 1;
    /** Gold beans a day's first sign-in (or watering) earns. */
    static final int SIGN_BEANS = 10;

    /** A user's account tree: days signed in, beans earned, and the day each kind was last done. */
    static final class Tree {
        int totalDays;
        int beans;
        final Map<String, String> lastDay = new LinkedHashMap<>();
    }

    private final Map<String, Tree> trees = new LinkedHashMap<>();
    /** The latest release the about call tells of (versionName, message, url, updateType), or none. */
    private Map<String, Object> release;
    /** Released versions, newest first, as the version introduction list shows them. */
    private final List<Map<String, Object>> versions = new ArrayList<>();

    /** Hot patches by the app build (tinker id) they apply to: the patch file's url. */
    private final Map<String, String> patches = new LinkedHashMap<>();

    /** The tree picture every tree url names (any level, any screen size suffix). */
    static byte[] treePicture() {
        try {
            return java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs", "server", "tree.png"));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    CommunityApi(ServerStore store) {
        this.store = store;
    }

    synchronized void publishPatch(String tinkerId, String url) {
        patches.put(tinkerId, url);
    }

    /** The maker's contacts the about call tells of. */
    private final Map<String, Object> contacts = new LinkedHashMap<>();

    synchronized void contacts(String telephone, String wechatAccount, String qqGroupKey) {
        contacts.put("telephone", telephone);
        contacts.put("wechatAccount", wechatAccount);
        contacts.put("qqGroupKey", qqGroupKey);
    }

    synchronized void release(String versionName, String message, String url, boolean force, String date, String title) {
        release = new LinkedHashMap<>();
        release.put("versionName", versionName);
        release.put("version", versionName);
        release.put("message", message);
        release.put("url", url);
        release.put("downloadUrl", url);
        release.put("apkUrl", url);
        release.put("updateType", force ? "1" : "0");
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("version", versionName);
        v.put("updateDate", date);
        v.put("title", title);
        v.put("detailUrl", url);
        versions.add(0, v);
    }

    synchronized void addVipPlan(String goodId, String name, String nowPrice, String price) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("goodId", goodId);
        p.put("comboName", name);
        p.put("desc", name);
        p.put("nowPrice", nowPrice);
        p.put("price", price);
        vipPlans.add(p);
    }

    synchronized boolean setPaid(String tradeNo) {
        Order o = orders.get(tradeNo);
        if (o == null) {
            return false;
        }
        o.paid = true;
        return true;
    }

    synchronized List<Order> orders() {
        return new ArrayList<>(orders.values());
    }

    /** True if one of this user's orders was paid. */
    synchronized boolean isVip(String userId) {
        for (Order o : orders.values()) {
            if (o.paid && o.userId != null && o.userId.equals(userId)) {
                return true;
            }
        }
        return false;
    }

    /** The app's code for the plan of the user's latest paid order (2 月卡, 3 季卡, 4 年卡, 5 连续包月), 0 for none. */
    synchronized int vipType(String userId) {
        int type = 0;
        for (Order o : orders.values()) {
            if (o.paid && o.userId != null && o.userId.equals(userId)) {
                type = java.util.Arrays.asList("", "", "月卡", "季卡", "年卡", "连续包月").indexOf(findPlan(o.goodId).get("comboName"));
            }
        }
        return Math.max(type, 0);
    }

    /**
     * The answer's code, results and (when it fails) the reason, or null when the path is not one
     * of these.
     */
    synchronized Object[] answer(String path, Map<String, String> params, Map<String, byte[]> files,
                                 String userId, String baseUrl) {
        switch (path) {
            case "/api/account/maintenanceByAndroid": {
                Map<String, Object> r = new LinkedHashMap<>();
                String url = patches.get(params.get("tinker_id"));
                if (url != null) {
                    r.put("patchUrl", url);
                }
                return new Object[]{1, r};
            }
            case "/api/config/about_us": {
                Map<String, Object> r = new LinkedHashMap<>(contacts);
                if (release != null) {
                    r.put("app", release);
                }
                return new Object[]{1, r};
            }
            case "/api/config/query_updateIntroductionList": {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("list", new ArrayList<>(versions));
                return new Object[]{1, r};
            }
            case "/api/useracct/user_sign": {
                if (userId == null || userId.isEmpty()) {
                    return new Object[]{-1, null};
                }
                Tree t = trees.get(userId);
                if (t == null) {
                    t = new Tree();
                    trees.put(userId, t);
                }
                String type = "1".equals(params.get("itype")) ? "1" : "0";
                String today = java.time.LocalDate.now().toString();
                int code = 2;
                if (!today.equals(t.lastDay.get(type))) {
                    if (!t.lastDay.containsValue(today)) {
                        t.totalDays++;
                    }
                    t.lastDay.put(type, today);
                    t.beans += SIGN_BEANS;
                    code = 1;
                }
                Map<String, Object> tree = new LinkedHashMap<>();
                tree.put("userId", userId);
                tree.put("treeDays", t.totalDays);
                // the day signed in; "+" on it once that day's watering was done
                tree.put("treeTime", today.equals(t.lastDay.get("1")) ? today + "+" : today);
                tree.put("treeUrl", "/image/tree/level" + (1 + t.totalDays / 30) + ".png");
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("totalDays", t.totalDays);
                r.put("userBeans", t.beans);
                r.put("userLevel", 1 + t.totalDays / 30);
                r.put("treeInfo", tree);
                return new Object[]{code, r};
            }
            case "/api/vip/config/getPriceConfig": {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("title", vipPlans.isEmpty() ? "" : "开通VIP");
                r.put("vipTypes", new ArrayList<>(vipPlans));
                return new Object[]{1, r};
            }
            case "/api/pay/unpay": {
                String goodId = params.get("comboId");
                if (findPlan(goodId) == null) {
                    return new Object[]{-1, null};
                }
                Order o = new Order();
                o.tradeNo = "T" + (nextOrder++);
                o.userId = userId;
                o.goodId = goodId;
                orders.put(o.tradeNo, o);
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("tradeNo", o.tradeNo);
                r.put("payUrl", baseUrl + "pay/page?tradeNo=" + o.tradeNo);
                return new Object[]{1, r};
            }
            case "/chargebook/pay/query_payResult.go": {
                Order o = orders.get(params.get("tradeNo"));
                if (o == null) {
                    return new Object[]{-1, null};
                }
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("tradeNo", o.tradeNo);
                r.put("tradeStatus", o.paid ? 1 : 0);
                return new Object[]{1, r};
            }
            case "/api/vip/queryBuyRecordList": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Order o : orders.values()) {
                    if (o.userId != null && o.userId.equals(userId)) {
                        Map<String, Object> plan = findPlan(o.goodId);
                        Map<String, Object> rec = new LinkedHashMap<>();
                        rec.put("buyType", plan.get("comboName"));
                        rec.put("payTime", o.tradeNo);
                        rec.put("payMoney", plan.get("nowPrice"));
                        rec.put("tradeStatus", o.paid ? 1 : -1);
                        list.add(rec);
                    }
                }
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("buyRecordList", list);
                return new Object[]{1, r};
            }
            default:
                return topicAnswer(path, params, files, userId, baseUrl);
        }
    }

    private Map<String, Object> findPlan(String goodId) {
        for (Map<String, Object> p : vipPlans) {
            if (p.get("goodId").equals(goodId)) {
                return p;
            }
        }
        return null;
    }

    // ---- topics: comments, replies, praise, reports, follows

    static final class Topic {
        String id;
        String title;
        String detail;
        final List<String> followers = new ArrayList<>();
        int shares;
    }

    /** A comment on a topic, or a reply: to a comment ({@code parentId} is the comment) or to a reply. */
    static final class Post {
        String id;
        String topicId;
        String commentId;
        String parentId;
        /** For a reply: the reply straight under the comment whose thread it joins (itself if it is one). */
        String rowId;
        String userId;
        String userName;
        String icon;
        String toName;
        String content;
        String time;
        final List<String> images = new ArrayList<>();
        final List<String> praisers = new ArrayList<>();
    }

    private final Map<String, Topic> topics = new LinkedHashMap<>();
    /** Comments and replies, oldest first. */
    private final List<Post> posts = new ArrayList<>();
    private final List<String> reports = new ArrayList<>();
    private int nextPost = 1;

    synchronized void addTopic(String topicId, String title, String detail) {
        Topic t = new Topic();
        t.id = topicId;
        t.title = title;
        t.detail = detail;
        topics.put(topicId, t);
    }

    /** A topic's comments and replies as the server holds them: "name: content" lines, oldest first. */
    synchronized List<String> posts(String topicId) {
        List<String> list = new ArrayList<>();
        for (Post p : posts) {
            if (p.topicId.equals(topicId)) {
                list.add(p.userName + ": " + p.content);
            }
        }
        return list;
    }

    private Object[] topicAnswer(String path, Map<String, String> params, Map<String, byte[]> files, String userId, String baseUrl) {
        boolean signedIn = userId != null && !userId.isEmpty();
        // -402: refused for what was sent (the screens show the reason)
        switch (path) {
            case "/api/topic/getTopicList": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Topic t : topics.values()) {
                    if (!"1".equals(params.get("onlyMine")) || t.followers.contains(userId)) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("topicId", t.id);
                        m.put("title", t.title);
                        m.put("content", t.detail);
                        m.put("commentCount", comments(t.id).size());
                        m.put("attentionCount", t.followers.size());
                        list.add(m);
                    }
                }
                return new Object[]{1, page(list, params.get("currentPage"), params.get("pageSize"))};
            }
            case "/api/topic/getTopicInfo": {
                Topic t = topics.get(params.get("topicId"));
                if (t == null) {
                    return new Object[]{-1, null, "话题不存在"};
                }
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("title", t.title);
                info.put("context", t.detail);
                info.put("detail", t.detail);
                info.put("detailUrl", baseUrl + "topic/" + t.id);
                info.put("commentCount", comments(t.id).size());
                info.put("status", t.followers.contains(userId));
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("topicInfo", info);
                return new Object[]{1, r};
            }
            case "/api/topic/getComments": {
                List<Post> list = comments(params.get("topicId"));
                java.util.Collections.reverse(list);
                if ("1".equals(params.get("orderType"))) {
                    list.sort((a, b) -> b.praisers.size() - a.praisers.size());
                }
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Post c : list) {
                    Map<String, Object> m = comment(c, userId, "praiseState");
                    List<Post> replies = replies(c.id, null);
                    List<Object> latest = new ArrayList<>();
                    for (Post r : replies.subList(Math.max(0, replies.size() - 2), replies.size())) {
                        latest.add(reply(r, false));
                    }
                    m.put("replies", latest);
                    rows.add(m);
                }
                return new Object[]{1, page(rows, params.get("currentPage"), params.get("pageSize"))};
            }
            case "/api/topic/comment": {
                Topic t = topics.get(params.get("topicId"));
                String content = params.get("content") == null ? "" : params.get("content").trim();
                if (!signedIn || t == null) {
                    return new Object[]{-402, null, signedIn ? "话题不存在" : "请先登录"};
                }
                if (content.isEmpty() && files.isEmpty()) {
                    return new Object[]{-402, null, "内容不能为空"};
                }
                Post c = post(userId, content);
                c.topicId = t.id;
                c.commentId = c.id;
                for (byte[] image : files.values()) {
                    String imagePath = "/image/topic/" + c.id + "_" + c.images.size() + ".jpg";
                    store.files.put(imagePath, image);
                    c.images.add(baseUrl + imagePath.substring(1));
                }
                return new Object[]{1, null};
            }
            case "/api/topic/queryBaseReply": {
                Post c = find(params.get("commentId"));
                if (c == null || !c.id.equals(c.commentId)) {
                    return new Object[]{-1, null, "评论已删除"};
                }
                List<Post> rows = replies(c.id, c.id);
                java.util.Collections.reverse(rows);
                List<Object> list = new ArrayList<>();
                for (Post row : rows) {
                    list.add(reply(row, true));
                }
                int size = number(params.get("replyCount"), 10);
                Map<String, Object> r = page(list, params.get("itype"), String.valueOf(size));
                r.putAll(comment(c, userId, "praiseStatus"));
                r.put("replies", r.remove("list"));
                return new Object[]{1, r};
            }
            case "/api/topic/reply": {
                Post to = find(params.get("id"));
                String content = params.get("content") == null ? "" : params.get("content").trim();
                if (!signedIn || to == null) {
                    return new Object[]{-1, null, signedIn ? "评论已删除" : "请先登录"};
                }
                if (content.isEmpty()) {
                    return new Object[]{-402, null, "回复内容不能为空"};
                }
                Post r = replyTo(to, post(userId, content));
                Map<String, Object> m = reply(r, false);
                m.put("replyCount", replies(r.commentId, null).size());
                return new Object[]{1, m};
            }
            case "/api/topic/changePraiseStatus": {
                Post c = find(params.get("commentIds"));
                if (!signedIn || c == null) {
                    return new Object[]{-1, null, signedIn ? "评论已删除" : "请先登录"};
                }
                boolean praised = !c.praisers.remove(userId);
                if (praised) {
                    c.praisers.add(userId);
                }
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("status", praised);
                r.put("praiseCount", c.praisers.size());
                return new Object[]{1, r};
            }
            case "/api/topic/deleteReply":
            case "/api/topic/deleteComment": {
                Post p = find(params.get(path.endsWith("Reply") ? "replyId" : "commentId"));
                Post c = p == null ? null : find(p.commentId);
                if (p == null || !signedIn || !(userId.equals(p.userId) || userId.equals(c.userId))) {
                    return new Object[]{-1, null, "无权删除"};
                }
                remove(p.id);
                return new Object[]{1, null};
            }
            case "/api/topic/report": {
                String key = userId + "/" + params.get("id");
                if (!signedIn || find(params.get("id")) == null) {
                    return new Object[]{-402, null, signedIn ? "内容已删除" : "请先登录"};
                }
                if (reports.contains(key)) {
                    return new Object[]{-406, null, "您已经举报过了"};
                }
                reports.add(key);
                return new Object[]{1, null};
            }
            case "/api/topic/changeFollowStatus": {
                Topic t = topics.get(params.get("topicIds"));
                if (!signedIn || t == null) {
                    return new Object[]{-1, null, signedIn ? "话题不存在" : "请先登录"};
                }
                boolean followed = !t.followers.remove(userId);
                if (followed) {
                    t.followers.add(userId);
                }
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("status", followed);
                return new Object[]{1, r};
            }
            case "/api/topic/share": {
                Topic t = topics.get(params.get("proId"));
                if (t == null) {
                    return new Object[]{-1, null, "话题不存在"};
                }
                t.shares++;
                return new Object[]{1, null};
            }
            default:
                return null;
        }
    }

    private Post post(String userId, String content) {
        ServerStore.Account a = store.account(userId);
        Post p = new Post();
        p.id = "P" + (nextPost++);
        p.userId = userId;
        p.userName = a.realName != null && !a.realName.isEmpty() ? a.realName : a.phone != null ? a.phone : userId;
        p.icon = a.icon;
        p.content = content;
        p.time = java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ');
        posts.add(p);
        return p;
    }

    /** Files the post as a reply to another (a comment or a reply), in that comment's thread. */
    private Post replyTo(Post to, Post r) {
        r.topicId = to.topicId;
        r.commentId = to.commentId;
        r.parentId = to.id;
        r.rowId = to.id.equals(to.commentId) ? r.id : to.rowId;
        r.toName = to.userName;
        return r;
    }

    /**
     * What a notification about a post tells of: the thread to open (the post's comment) and the
     * comment that answered the post, which someone named (with no account here) files as a reply
     * under it; with no content (a praise) the post itself.
     */
    synchronized String[] answered(String postId, String nickname, String content) {
        Post to = find(postId);
        if (content == null) {
            return new String[]{to.commentId, to.id};
        }
        Post r = new Post();
        r.id = "P" + (nextPost++);
        r.userName = nickname;
        r.content = content;
        r.time = java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ');
        posts.add(replyTo(to, r));
        return new String[]{to.commentId, r.id};
    }

    private Post find(String id) {
        for (Post p : posts) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** Removes the post and everything that answers it. */
    private void remove(String id) {
        List<Post> gone = new ArrayList<>();
        for (Post p : posts) {
            if (p.id.equals(id) || id.equals(p.parentId) || id.equals(p.commentId)) {
                gone.add(p);
            }
        }
        posts.removeAll(gone);
        for (Post p : gone) {
            if (!p.id.equals(id)) {
                remove(p.id);
            }
        }
    }

    private List<Post> comments(String topicId) {
        List<Post> list = new ArrayList<>();
        for (Post p : posts) {
            if (p.topicId.equals(topicId) && p.id.equals(p.commentId)) {
                list.add(p);
            }
        }
        return list;
    }

    /** The replies under a comment, oldest first: all of them, or only those in one thread (rowId). */
    private List<Post> replies(String commentId, String rowId) {
        List<Post> list = new ArrayList<>();
        for (Post p : posts) {
            if (commentId.equals(p.commentId) && !p.id.equals(p.commentId)
                    && (rowId == null || (rowId.equals(commentId) ? p.id.equals(p.rowId) : rowId.equals(p.rowId) && !p.id.equals(rowId)))) {
                list.add(p);
            }
        }
        return list;
    }

    private Map<String, Object> comment(Post c, String userId, String praiseKey) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("commentId", c.id);
        m.put("userId", c.userId);
        m.put("userName", c.userName);
        m.put("headUrl", c.icon);
        m.put("commentTime", c.time);
        m.put("commentContent", c.content);
        m.put("commentImgs", c.images);
        m.put("praiseCount", c.praisers.size());
        m.put(praiseKey, c.praisers.contains(userId) ? 1 : 2);
        m.put("replyCount", replies(c.id, null).size());
        return m;
    }

    /** A reply as the lists show it; a thread's first reply also carries the replies of its thread. */
    private Map<String, Object> reply(Post r, boolean withThread) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("replyId", r.id);
        m.put("userId", r.userId);
        m.put("fromNickname", r.userName);
        m.put("toNickname", r.toName);
        m.put("headUrl", r.icon);
        m.put("createTime", r.time);
        m.put("replyContext", r.content);
        m.put("replyComment", r.parentId.equals(r.commentId) ? 1 : 0);
        if (withThread) {
            List<Object> thread = new ArrayList<>();
            for (Post p : replies(r.commentId, r.id)) {
                thread.add(reply(p, false));
            }
            m.put("replys", thread);
        }
        return m;
    }

    /** One page of a list; currentPage in the answer is the next page to ask for. */
    private static Map<String, Object> page(List<?> all, String pageText, String sizeText) {
        int page = Math.max(1, number(pageText, 1));
        int size = Math.max(1, number(sizeText, 10));
        int from = Math.min(all.size(), (page - 1) * size);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("list", new ArrayList<>(all.subList(from, Math.min(all.size(), from + size))));
        r.put("currentPage", page + 1);
        r.put("pageSize", size);
        r.put("totalPage", (all.size() + size - 1) / size);
        return r;
    }

    private static int number(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
