/*
 * Stand-in for the app's API server, social part: the skins and activities on offer (what a
 * caller published: ApiServer.publishSkin, publishActivity), a user's wallet balance
 * (ApiServer.setWalletBalance), invitations (each user's invite code, handed out on first ask,
 * and the users who registered with it, INVITE_BEANS gold beans each, listed by phone and ranked by the month's beans), the notifications about
 * a user's posts (ApiServer.notifyUser; read and deleted by the user; the bell's count is of
 * the unread ones) and the messages pushed to every user (ApiServer.pushMessage; newest first).
 */
package server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SocialApi {
    static final int INVITE_BEANS = 50;

    private final List<Map<String, Object>> skins = new ArrayList<>();
    private final List<Map<String, Object>> activities = new ArrayList<>();
    private final Map<String, Double> wallets = new LinkedHashMap<>();
    /** Invite code by user id, and the users who registered with each code. */
    private final Map<String, String> codes = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> invited = new LinkedHashMap<>();
    /** Notifications by the user they are for. */
    private final Map<String, List<Map<String, Object>>> notes = new LinkedHashMap<>();
    private int nextNote = 1;
    /** Messages pushed to every user, newest first. */
    private final List<Map<String, Object>> pushes = new ArrayList<>();
    /** A user's display name as the server's accounts hold it. */
    java.util.function.Function<String, String> nameOf = id -> null;

    synchronized void publishSkin(int skinId, String name, String url) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("skinId", skinId);
        s.put("skinName", name);
        s.put("skinUrl", url);
        skins.add(s);
    }

    synchronized void publishActivity(String title, String url) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("title", title);
        a.put("url", url);
        activities.add(a);
    }

    synchronized void setWalletBalance(String userId, double balance) {
        wallets.put(userId, balance);
    }

    /**
     * A notification for a user: type 1 a praise, 2 a comment, by the named user on the user's post;
     * topicId is the comment thread to open, commentId the comment that answered the post.
     */
    synchronized String notifyUser(String userId, int type, String nickname, String content,
                                   String sourceContent, String topicId, String commentId) {
        Map<String, Object> n = new LinkedHashMap<>();
        String id = String.valueOf(nextNote++);
        n.put("messageId", id);
        n.put("type", type);
        n.put("nickname", nickname);
        n.put("content", content);
        n.put("sourceContent", sourceContent);
        n.put("sourceNickname", nameOf.apply(userId));
        n.put("time", java.time.LocalDate.now().toString());
        n.put("topicId", topicId);
        n.put("commentId", commentId);
        n.put("read", false);
        List<Map<String, Object>> list = notes.get(userId);
        if (list == null) {
            list = new ArrayList<>();
            notes.put(userId, list);
        }
        list.add(0, n);
        return id;
    }

    /** A message pushed to every user: its title and the page or app address it opens. */
    synchronized String pushMessage(String title, String jumpUrl) {
        Map<String, Object> m = new LinkedHashMap<>();
        String id = "p" + (pushes.size() + 1);
        m.put("id", id);
        m.put("title", title);
        m.put("date", java.time.LocalDate.now().toString());
        m.put("jumpUrl", jumpUrl);
        pushes.add(0, m);
        return id;
    }

    /** A new user registered with an invite code; a code nobody was given counts for nobody. */
    synchronized void registeredWithCode(String code, String userId, String phone) {
        if (code != null && codes.containsValue(code) && !userId.equals(ownerOf(code))) {
            Map<String, Object> friend = new LinkedHashMap<>();
            friend.put("phone", phone);
            friend.put("date", java.time.LocalDate.now().toString());
            friend.put("beanCount", INVITE_BEANS);
            invited.get(code).add(friend);
        }
    }

    private String ownerOf(String code) {
        for (Map.Entry<String, String> e : codes.entrySet()) {
            if (e.getValue().equals(code)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The answer's code and results, or null when the path is not one of these. */
    synchronized Object[] answer(String path, Map<String, String> params, String userId) {
        switch (path) {
            case "/api/config/get_themes": {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("skins", new ArrayList<>(skins));
                return new Object[]{1, r};
            }
            case "/api/activity/query_activityList":
                return new Object[]{1, page(activities, params)};
            case "/api/wallet/queryWalletMainPage": {
                if (userId == null || !wallets.containsKey(userId)) {
                    return new Object[]{-4001, null};
                }
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("balance", wallets.get(userId));
                return new Object[]{1, r};
            }
            case "/api/invitation/inviteFriends": {
                if (userId == null) {
                    return new Object[]{-1, null};
                }
                String code = codes.get(userId);
                if (code == null) {
                    code = String.valueOf(100001 + codes.size());
                    codes.put(userId, code);
                    invited.put(code, new ArrayList<Map<String, Object>>());
                }
                int count = invited.get(code).size();
                Map<String, Object> summary = new LinkedHashMap<>();
                summary.put("inviteCode", code);
                summary.put("userNum", count);
                summary.put("gainBean", count * INVITE_BEANS);
                List<Map<String, Object>> entries = new ArrayList<>();
                for (Map<String, Object> item : ranking()) {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("nickname", item.get("nickname"));
                    entry.put("beanCount", item.get("beans"));
                    entries.add(entry);
                }
                summary.put("entries", entries);
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("summary", summary);
                return new Object[]{1, r};
            }
            case "/api/invitation/getMonthRank": {
                java.time.LocalDate today = java.time.LocalDate.now();
                java.time.LocalDate end = today.withDayOfMonth(today.lengthOfMonth());
                String month = today.toString().substring(0, 7);
                List<Map<String, Object>> items = new ArrayList<>();
                if (params.get("month") == null || month.equals(params.get("month"))) {
                    items = ranking();
                }
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("items", items);
                r.put("monthKeys", java.util.Collections.singletonList(month));
                r.put("daysLeft", String.valueOf(end.toEpochDay() - today.toEpochDay()));
                r.put("resultDate", end.toString());
                return new Object[]{1, r};
            }
            case "/api/invitation/getInvitedFriends": {
                List<Map<String, Object>> friends = invited.get(codes.get(userId));
                return new Object[]{1, page(friends == null ? new ArrayList<Map<String, Object>>() : friends, params)};
            }
            case "/api/notification/getNotifications": {
                List<Map<String, Object>> list = notes.get(userId);
                return new Object[]{1, page(list == null ? new ArrayList<Map<String, Object>>() : list, params)};
            }
            case "/api/push/getHistoryPushMsg": {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("messages", new ArrayList<>(pushes));
                return new Object[]{1, r};
            }
            case "/api/notification/getNotificationCount": {
                int unread = 0;
                for (Map<String, Object> n : notes.containsKey(userId) ? notes.get(userId) : new ArrayList<Map<String, Object>>()) {
                    unread += Boolean.TRUE.equals(n.get("read")) ? 0 : 1;
                }
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("count", unread);
                return new Object[]{1, r};
            }
            case "/api/notification/read":
            case "/api/notification/delete": {
                List<Map<String, Object>> list = notes.get(userId);
                if (list != null) {
                    for (Iterator<Map<String, Object>> it = list.iterator(); it.hasNext(); ) {
                        Map<String, Object> n = it.next();
                        if (n.get("messageId").equals(params.get("notificationId"))) {
                            if (path.endsWith("delete")) {
                                it.remove();
                            } else {
                                n.put("read", true);
                            }
                            return new Object[]{1, null};
                        }
                    }
                }
                return new Object[]{-1, null};
            }
            default:
                return null;
        }
    }

    /** The month's ranking: each user whose code brought friends, by beans, most first, with the rank. */
    private List<Map<String, Object>> ranking() {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map.Entry<String, String> e : codes.entrySet()) {
            int count = invited.get(e.getValue()).size();
            if (count > 0) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("nickname", nameOf.apply(e.getKey()));
                item.put("beans", count * INVITE_BEANS);
                items.add(item);
            }
        }
        items.sort((a, b) -> (Integer) b.get("beans") - (Integer) a.get("beans"));
        for (int i = 0; i < items.size(); i++) {
            items.get(i).put("rank", i + 1);
        }
        return items;
    }

    /** One page of a list, as the app's paged lists read it: currentPage is the next page to ask for. */
    private static Map<String, Object> page(List<Map<String, Object>> all, Map<String, String> params) {
        int size = parse(params.get("pageSize"), 10);
        int current = parse(params.get("currentPage"), 1);
        int from = Math.min(all.size(), (current - 1) * size);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("list", new ArrayList<>(all.subList(from, Math.min(all.size(), from + size))));
        r.put("currentPage", current + 1);
        r.put("pageSize", size);
        r.put("totalPage", (all.size() + size - 1) / size);
        return r;
    }

    private static int parse(String value, int otherwise) {
        try {
            return value == null ? otherwise : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
