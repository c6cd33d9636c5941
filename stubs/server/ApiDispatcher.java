/*
 * Stand-in for the app's API server: reads each request (form fields, query, headers, multipart
 * parts) and answers the endpoints of net/ApiService that the login, account, profile, sync,
 * share-book and voice jobs call. Answers are the app's envelope {"code":1,"desc":"","results":{...}};
 * an endpoint it does not serve answers code -1.
 */
package server;

import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;
import com.jsoniter.output.JsonStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import okhttp3.HttpUrl;

final class ApiDispatcher {
    private final ServerStore store;
    final CommunityApi community;
    final SocialApi social = new SocialApi();

    ApiDispatcher(ServerStore store) {
        this.store = store;
        social.nameOf = id -> {
            ServerStore.Account a = store.account(id);
            return a.realName != null ? a.realName : a.phone;
        };
        community = new CommunityApi(store);
    }

    /** A request as it came in. */
    static final class Request {
        final HttpUrl url;
        final Map<String, String> headers;
        final byte[] body;

        Request(HttpUrl url, Map<String, String> headers, byte[] body) {
            this.url = url;
            this.headers = headers;
            this.body = body;
        }

        String getHeader(String name) {
            return headers.get(name.toLowerCase(java.util.Locale.ROOT));
        }

        HttpUrl getRequestUrl() {
            return url;
        }
    }

    /** An answer: status, content type and body. */
    static final class Reply {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body = new byte[0];
    }

    /** One request: its parameters (query, form fields, multipart text parts) and file parts. */
    private static final class Call {
        final Request request;
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        Call(Request request) {
            this.request = request;
        }

        String p(String name) {
            String v = params.get(name);
            if (v == null) {
                v = request.getHeader(name);
            }
            return v;
        }

        /** Who asks: the user id sent as a field, else the one the app's client puts in a header. */
        String userId() {
            String id = params.get("cuserId");
            if (id == null) {
                id = params.get("cuserid");
            }
            if (id == null) {
                id = request.getHeader("cuserId");
            }
            return id;
        }
    }

    Reply dispatch(Request request) {
        try {
            Call c = read(request);
            String path = request.getRequestUrl().encodedPath();
            return answer(path, c);
        } catch (Exception e) {
            return json(-1, "服务异常: " + e, null);
        }
    }

    private Reply answer(String path, Call c) throws IOException {
        switch (path) {
            case "/chargebook/user/send_sms.go":
            case "/api/user/sendVerify":
                return sendCode(c);
            case "/chargebook/user/get_imgYzm.go":
                return json(-1, "无需图形验证码", null);
            case "/chargebook/user/check_cphoneExist.go":
                return store.byPhone(c.p("cmobileNo")) != null ? json(1, "账号已注册", null) : json(0, "账号未注册", null);
            case "/chargebook/user/check_sms.go":
                return store.checkCode(c.p("cmobileNo"), c.p("yzm")) ? ok(null) : json(-1, "验证码错误", null);
            case "/chargebook/user/mobile_register.go":
                return register(c);
            case "/user/login.go":
                return login(c);
            case "/oauth/oauthlogin.go":
                return oauthLogin(c);
            case "/chargebook/user/forget_pwd.go":
                return resetPwd(c);
            case "/chargebook/user/binding_cphone.go":
            case "/api/user/checkAndBindMobileNo":
                return bindPhone(c);
            case "/api/user/query_userInfoByMobileNo.go":
                return userByPhone(c);
            case "/api/user/query_isBind.go":
                return bindState(c);
            case "/api/user/bind_mergeAccount.go":
                return mergeAccount(c);
            case "/api/user/accountCheck":
                return checkPassword(c);
            case "/chargebook/config/push_userSignature.go":
                return profile(c);
            case "/api/lottery/uploadID":
                return identity(c);
            case "/user/uploadIcon.go":
                return uploadIcon(c);
            case "/sync/syncdata.go":
                return sync(c);
            case "/sync/syncimg.go":
            case "/sync/syncAudio":
            case "/api/account/upload_appLog":
                store.files.putAll(c.files);
                return ok(null);
            case "/api/account/cleanUserData":
                store.clearSync(c.userId());
                return ok(null);
            case "/chargebook/sharebook/add_shareBook.go":
                return addShareBook(c);
            case "/chargebook/sharebook/query_secretKey.go":
                return querySecretKey(c);
            case "/chargebook/sharebook/save_secretKey.go":
                return saveSecretKey(c);
            case "/chargebook/sharebook/join_book.go":
                return joinBook(c);
            case "/chargebook/sharebook/remove_member.go":
                return removeMember(c);
            case "/admin/productProposal.go":
                if (c.p("ccontent") == null || c.p("ccontent").trim().isEmpty()) {
                    return json(-1, "内容不能为空", null);
                }
                store.propose(c.params);
                return ok(null);
            case "/api/voice/forecast":
                return voiceForecast(c);
            case "/api/topic/getMine": {
                // the mine tab's invite entry: open (1) to a user with a phone on the server
                ServerStore.Account a = store.account(c.userId());
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("count", a != null && a.phone != null ? 1 : 0);
                return ok(r);
            }
            case "/user/sendChargeEmail.go":
                if (c.p("email") == null || c.p("email").isEmpty()) {
                    return json(-1, "邮箱不能为空", null);
                }
                store.mail(c.p("email"), c.params);
                return ok(null);
            default:
                Object[] answer = community.answer(path, c.params, c.files, c.userId(), c.request.getRequestUrl().resolve("/").toString());
                if (answer == null) {
                    answer = social.answer(path, c.params, c.userId());
                }
                if (answer != null) {
                    return answer[0].equals(1) ? ok(answer[1]) : json((Integer) answer[0], answer.length > 2 ? (String) answer[2] : "", answer[1]);
                }
                if (path.startsWith("/image/")) {
                    byte[] data = path.startsWith("/image/tree/") ? CommunityApi.treePicture() : store.files.get(path);
                    Reply r = new Reply();
                    if (data == null) {
                        r.status = 404;
                    } else {
                        r.contentType = "image/jpeg";
                        r.body = data;
                    }
                    return r;
                }
                return json(-1, "接口未提供: " + path, null);
        }
    }

    // ---- account

    private Reply sendCode(Call c) {
        String phone = c.p("cmobileNo");
        if (phone == null || !phone.matches("1\\d{10}")) {
            return json(-1, "手机号码有误", null);
        }
        store.issueCode(phone);
        return ok(null);
    }

    private Reply register(Call c) {
        String phone = c.p("cmobileno");
        ServerStore.Account a = store.account(c.userId());
        if (a == null) {
            return json(-1, "缺少用户", null);
        }
        if (store.byPhone(phone) != null) {
            return json(-1, "该手机号已注册", null);
        }
        if (!store.useCode(phone, c.p("yzm"))) {
            return json(-1, "验证码错误", null);
        }
        store.bindPhone(a, phone, c.p("pwd"));
        social.registeredWithCode(c.p("inviteCode"), a.userId, phone);
        return ok(token(a));
    }

    private Reply login(Call c) {
        ServerStore.Account a = store.byPhone(c.p("mobileNo"));
        if (a == null) {
            return json(0, "账号未注册", null);
        }
        if (a.pwd == null || !a.pwd.equals(c.p("pwd"))) {
            return json(-1, "密码错误", null);
        }
        return ok(loginData(a));
    }

    private Reply oauthLogin(Call c) {
        String openId = c.p("auth_token") != null ? c.p("auth_token") : c.p("cunionid");
        if (openId == null) {
            return json(-1, "缺少授权", null);
        }
        ServerStore.Account a = store.account("oauth_" + openId);
        return ok(loginData(a));
    }

    private Reply resetPwd(Call c) {
        String phone = c.p("cmobileNo");
        ServerStore.Account a = store.byPhone(phone);
        if (a == null) {
            return json(0, "账号未注册", null);
        }
        if (!store.useCode(phone, c.p("yzm"))) {
            return json(-1, "验证码错误", null);
        }
        store.bindPhone(a, phone, c.p("newPwd"));
        return ok(null);
    }

    private Reply bindPhone(Call c) {
        String phone = c.p("cmobileNo");
        ServerStore.Account a = store.account(c.userId());
        if (a == null) {
            return json(-1, "缺少用户", null);
        }
        ServerStore.Account other = store.byPhone(phone);
        if (other != null && other != a) {
            return json(-1002, "该手机号已被其他账号绑定", null);
        }
        if (!store.useCode(phone, c.p("yzm"))) {
            return json(-1, "验证码错误", null);
        }
        store.bindPhone(a, phone, c.p("cpwd"));
        return ok(null);
    }

    private Reply userByPhone(Call c) {
        ServerStore.Account a = store.byPhone(c.p("cmobileNo"));
        if (a == null) {
            return json(2, "手机号未注册", null);
        }
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("account", a.phone);
        user.put("nickName", a.realName);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("user", user);
        return json(-1002, "该手机号已注册", r);
    }

    private Reply bindState(Call c) {
        ServerStore.Account a = store.account(c.userId());
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("phoneBound", a != null && a.phone != null);
        r.put("qqBound", false);
        r.put("weixinBound", false);
        r.put("inviteEnabled", false);
        return ok(r);
    }

    /** Joins the asking user's sign-in to the account of the phone given, after its code. */
    private Reply mergeAccount(Call c) {
        String phone = c.p("cmobileNo");
        ServerStore.Account target = store.byPhone(phone);
        if (target == null) {
            return json(-1, "账号不存在", null);
        }
        if (!store.useCode(phone, c.p("yzm"))) {
            return json(-1, "验证码错误", null);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("userId", target.userId);
        r.put("mobileNo", target.phone);
        return ok(r);
    }

    private Reply checkPassword(Call c) {
        ServerStore.Account a = store.byPhone(c.p("oldPhone"));
        return a != null && a.pwd != null && a.pwd.equals(c.p("pwd")) ? ok(null) : json(-1, "密码错误", null);
    }

    private Reply profile(Call c) {
        ServerStore.Account a = store.account(c.userId());
        if (a == null) {
            return json(-1, "缺少用户", null);
        }
        a.realName = c.p("crealName");
        a.signature = c.p("cuserSignature");
        return ok(null);
    }

    private Reply identity(Call c) {
        ServerStore.Account a = store.account(c.userId());
        String name = c.p("IDName");
        String num = c.p("IDNum");
        if (a == null || name == null || num == null || !num.matches("\\d{17}[\\dXx]")) {
            return json(-1, "身份信息有误", null);
        }
        a.idName = name;
        a.idNum = num;
        return ok(null);
    }

    private Reply uploadIcon(Call c) {
        ServerStore.Account a = store.account(c.userId());
        byte[] image = c.files.isEmpty() ? null : c.files.values().iterator().next();
        if (a == null || image == null) {
            return json(-1, "上传失败", null);
        }
        String path = "/image/icon/" + a.userId + "_" + System.currentTimeMillis() + ".jpg";
        store.files.put(path, image);
        a.icon = c.request.getRequestUrl().newBuilder(path).build().toString();
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("iconUrl", a.icon);
        return ok(r);
    }

    private Map<String, Object> token(ServerStore.Account a) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("appId", "jz_" + a.userId);
        r.put("accessToken", store.newToken(a));
        return r;
    }

    private Map<String, Object> loginData(ServerStore.Account a) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("userId", a.userId);
        user.put("mobileNo", a.phone);
        user.put("nickName", a.phone);
        user.put("realName", a.realName);
        user.put("icon", a.icon);
        user.put("userSignature", a.signature);
        user.put("userVip", community.isVip(a.userId) ? 1 : 0);
        user.put("vipType", community.vipType(a.userId));
        Map<String, Object> r = token(a);
        r.put("user", user);
        return r;
    }

    // ---- sync

    /**
     * Keeps the uploaded sync file and answers, zipped, all rows this user may see; the users'
     * rows carry the VIP state of their paid orders.
     */
    private Reply sync(Call c) throws IOException {
        String userId = c.p("cuserid");
        ServerStore.Account a = store.account(userId);
        byte[] zip = c.files.get("file");
        if (a == null || zip == null) {
            return json(-1, "同步参数错误", null);
        }
        byte[] json = null;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                if (e.getName().endsWith(".json")) {
                    json = readAll(in);
                    break;
                }
            }
        }
        if (json == null) {
            return json(-1, "同步文件为空", null);
        }
        long version = store.putSync(userId, ServerStore.parse(json));
        StringBuilder out = new StringBuilder("{\"code\":1,\"desc\":\"\",\"endVersion\":").append(version);
        for (Map.Entry<String, List<String>> t : store.rowsFor(userId).entrySet()) {
            out.append(',').append(JsonStream.serialize(t.getKey())).append(":[")
                    .append(String.join(",", "users".equals(t.getKey()) ? withVip(t.getValue()) : t.getValue())).append(']');
        }
        out.append('}');
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zout = new ZipOutputStream(bytes)) {
            zout.putNextEntry(new ZipEntry("sync_server.json"));
            zout.write(out.toString().getBytes(StandardCharsets.UTF_8));
            zout.closeEntry();
        }
        Reply r = new Reply();
        r.contentType = "application/zip";
        r.body = bytes.toByteArray();
        return r;
    }

    /** The users' rows as kept, each with the VIP state of the user's paid orders (iuservip, iviptype). */
    private List<String> withVip(List<String> users) {
        List<String> rows = new ArrayList<>();
        for (String raw : users) {
            Map<String, Object> row = new LinkedHashMap<>(JsonIterator.deserialize(raw).asMap());
            String id = row.get("cuserid").toString();
            row.put("iuservip", community.isVip(id) ? 1 : 0);
            row.put("iviptype", community.vipType(id));
            rows.add(JsonStream.serialize(row));
        }
        return rows;
    }

    // ---- share books

    private Reply addShareBook(Call c) {
        String userId = c.userId();
        if (store.account(userId) == null) {
            return json(-1, "缺少用户", null);
        }
        ServerStore.ShareBook b = store.addBook(userId, c.p("cbookName"), c.p("cbookColor"), c.p("iparentType"));
        store.putBookRows(b, null);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("booksId", b.booksId);
        r.put("secretKey", b.secretKey);
        return ok(r);
    }

    private Reply querySecretKey(Call c) {
        ServerStore.ShareBook b = store.book(c.p("cbooksId"));
        if (b == null || !b.members.contains(c.userId())) {
            return json(-1, "账本不存在", null);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("secretKey", b.secretKey);
        return ok(r);
    }

    private Reply saveSecretKey(Call c) {
        ServerStore.ShareBook b = store.book(c.p("cbooksId"));
        String key = c.p("secretKey");
        if (b == null || !c.userId().equals(b.adminId)) {
            return json(-1, "只有创建者可以修改暗号", null);
        }
        ServerStore.ShareBook other = store.bookByKey(key);
        if (key == null || key.isEmpty() || (other != null && other != b)) {
            return json(-1, "暗号已被使用", null);
        }
        b.secretKey = key;
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("secretKey", key);
        return ok(r);
    }

    private Reply joinBook(Call c) {
        String userId = c.userId();
        ServerStore.ShareBook b = store.bookByKey(c.p("secretKey"));
        if (b == null) {
            return json(-1, "暗号不正确", null);
        }
        if (store.account(userId) == null) {
            return json(-1, "缺少用户", null);
        }
        synchronized (store) {
            if (!b.members.contains(userId)) {
                b.members.add(userId);
            }
        }
        store.putBookRows(b, null);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("booksId", b.booksId);
        r.put("booksName", b.name);
        return ok(r);
    }

    private Reply removeMember(Call c) {
        ServerStore.ShareBook b = store.book(c.p("cbooksId"));
        if (b == null) {
            return json(-1, "账本不存在", null);
        }
        String memberId = c.p("cmemberId");
        String userId = c.userId();
        if (userId == null || !(userId.equals(b.adminId) || userId.equals(memberId)) || b.adminId.equals(memberId)) {
            return json(-1, "无权移除该成员", null);
        }
        synchronized (store) {
            b.members.remove(memberId);
        }
        store.putBookRows(b, memberId);
        return ok(null);
    }

    // ---- voice

    /**
     * Reads a spoken sentence: its first number is the amount, and the longest category name in
     * it (expense names in billTypesOut first, then income names in billTypesIn) the category.
     */
    private Reply voiceForecast(Call c) {
        String sentence = c.p("sentence") == null ? "" : c.p("sentence");
        Matcher number = Pattern.compile("\\d+(\\.\\d+)?").matcher(sentence);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("money", number.find() ? Double.parseDouble(number.group()) : 0);
        String type = namedIn(sentence, c.p("billTypesOut"));
        if (type != null) {
            result.put("billTypeName", "out:" + type);
        } else if ((type = namedIn(sentence, c.p("billTypesIn"))) != null) {
            result.put("billTypeName", "in:" + type);
        }
        return ok(result);
    }

    private static String namedIn(String sentence, String namesJson) {
        String found = null;
        if (namesJson != null) {
            for (Any name : JsonIterator.deserialize(namesJson).asList()) {
                String n = name.toString();
                if (!n.isEmpty() && sentence.contains(n) && (found == null || n.length() > found.length())) {
                    found = n;
                }
            }
        }
        return found;
    }

    // ---- reading and writing

    private static Reply ok(Object results) {
        return json(1, "", results);
    }

    private static Reply json(int code, String desc, Object results) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("desc", desc);
        if (results != null) {
            m.put("results", results);
        }
        Reply r = new Reply();
        r.body = JsonStream.serialize(m).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static Call read(Request request) throws IOException {
        Call c = new Call(request);
        HttpUrl url = request.getRequestUrl();
        for (String name : url.queryParameterNames()) {
            c.params.put(name, url.queryParameter(name));
        }
        byte[] body = request.body;
        String type = request.getHeader("Content-Type");
        if (type == null || body.length == 0) {
            return c;
        }
        if (type.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    c.params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        } else if (type.startsWith("multipart/")) {
            readParts(c, body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        }
        return c;
    }

    /** Splits a multipart body: parts with a file name go to files, the others to params. */
    private static void readParts(Call c, byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0 || start >= body.length) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = attribute(headers, "name");
            if (name != null) {
                if (attribute(headers, "filename") != null) {
                    c.files.put(c.files.containsKey(name) ? name + "#" + c.files.size() : name, content);
                } else {
                    c.params.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(ZipInputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
