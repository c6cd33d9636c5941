/*
 * Stand-in for the app's API server, community part: the account tree's daily sign-in (the
 * day's first sign-in, or watering, counts a day and earns beans; again that day answers code 2
 * with nothing added), the released versions (about and update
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

    /** The answer's code and results, or null when the path is not one of these. */
    synchronized Object[] answer(String path, Map<String, String> params, String userId, String baseUrl) {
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
                tree.put("treeTime", today);
                tree.put("treeUrl", "image/tree/level" + (1 + t.totalDays / 30) + ".png");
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
                return null;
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
}
