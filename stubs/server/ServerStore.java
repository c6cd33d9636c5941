/*
 * Stand-in for the app's API server: the state it keeps (accounts, issued verification codes,
 * synced rows per user, share books with members and join codes). In memory only.
 */
package server;

import com.jsoniter.JsonIterator;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class ServerStore {
    static final class Account {
        String userId;
        String phone;
        String pwd;
        String realName;
        String signature;
        String icon;
        String token;
        String idName;
        String idNum;
    }

    static final class ShareBook {
        String booksId;
        String name;
        String color;
        String parentType;
        String adminId;
        String secretKey;
        final List<String> members = new ArrayList<>();
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> userByPhone = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, ShareBook> books = new LinkedHashMap<>();
    /** Synced rows: bucket ("user:id" or "book:id") -> table -> row key -> raw JSON row. */
    private final Map<String, Map<String, LinkedHashMap<String, String>>> rows = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    /** Data-export mails by address: the request's fields. */
    private final Map<String, Map<String, String>> mails = new HashMap<>();
    /** Product proposals users sent, oldest first. */
    private final List<Map<String, String>> proposals = new ArrayList<>();
    private long version;

    synchronized String issueCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        return code;
    }

    synchronized void mail(String email, Map<String, String> fields) {
        mails.put(email, new HashMap<>(fields));
    }

    synchronized Map<String, String> lastMail(String email) {
        return mails.get(email);
    }

    /** Keeps a product proposal (feedback) as sent: the request's fields. */
    synchronized void propose(Map<String, String> fields) {
        proposals.add(new HashMap<>(fields));
    }

    synchronized List<Map<String, String>> proposals() {
        return new ArrayList<>(proposals);
    }

    synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    synchronized boolean checkCode(String phone, String code) {
        return phone != null && code != null && code.equals(codes.get(phone));
    }

    /** Accepts an issued code once; the check that accepts it uses it up. */
    synchronized boolean useCode(String phone, String code) {
        if (!checkCode(phone, code)) {
            return false;
        }
        codes.remove(phone);
        return true;
    }

    synchronized Account byPhone(String phone) {
        String id = phone == null ? null : userByPhone.get(phone);
        return id == null ? null : accounts.get(id);
    }

    /** The account of this user id, made on first use. */
    synchronized Account account(String userId) {
        if (userId == null || userId.isEmpty()) {
            return null;
        }
        Account a = accounts.get(userId);
        if (a == null) {
            a = new Account();
            a.userId = userId;
            accounts.put(userId, a);
        }
        return a;
    }

    synchronized void bindPhone(Account account, String phone, String pwd) {
        if (account.phone != null) {
            userByPhone.remove(account.phone);
        }
        account.phone = phone;
        if (pwd != null && !pwd.isEmpty()) {
            account.pwd = pwd;
        }
        userByPhone.put(phone, account.userId);
    }

    synchronized String newToken(Account account) {
        account.token = UUID.randomUUID().toString().replace("-", "");
        return account.token;
    }

    // ---- share books

    synchronized ShareBook addBook(String adminId, String name, String color, String parentType) {
        ShareBook b = new ShareBook();
        b.booksId = UUID.randomUUID().toString();
        b.name = name;
        b.color = color;
        b.parentType = parentType;
        b.adminId = adminId;
        b.secretKey = newSecretKey();
        b.members.add(adminId);
        books.put(b.booksId, b);
        return b;
    }

    synchronized ShareBook book(String booksId) {
        return booksId == null ? null : books.get(booksId);
    }

    private String newSecretKey() {
        while (true) {
            String key = String.format("%06d", random.nextInt(1000000));
            if (bookByKey(key) == null) {
                return key;
            }
        }
    }

    synchronized ShareBook bookByKey(String key) {
        for (ShareBook b : books.values()) {
            if (b.secretKey != null && b.secretKey.equals(key)) {
                return b;
            }
        }
        return null;
    }

    /**
     * Puts the book's own rows (bk_share_books, and bk_share_books_member with istate 0 for a
     * member, 1 for one taken out) with the book, so every member's next sync brings them.
     */
    synchronized void putBookRows(ShareBook b, String removedMember) {
        version++;
        Map<String, Object> book = new LinkedHashMap<>();
        book.put("cbooksid", b.booksId);
        book.put("cbooksname", b.name);
        book.put("cadminid", b.adminId);
        book.put("ccolor", b.color);
        book.put("iparenttype", b.parentType == null ? 0 : Integer.parseInt(b.parentType));
        book.put("iversion", version);
        book.put("operatortype", 0);
        putRow("book:" + b.booksId, "bk_share_books", com.jsoniter.output.JsonStream.serialize(book));
        List<String> ids = new ArrayList<>(b.members);
        if (removedMember != null) {
            ids.add(removedMember);
        }
        for (String id : ids) {
            Map<String, Object> member = new LinkedHashMap<>();
            member.put("cmemberid", id);
            member.put("cbooksid", b.booksId);
            member.put("istate", id.equals(removedMember) ? 1 : 0);
            Account account = accounts.get(id);
            member.put("cnickname", account == null ? null : (account.realName != null ? account.realName : account.phone));
            member.put("cicon", account == null ? null : account.icon);
            member.put("iversion", version);
            member.put("operatortype", 0);
            putRow("book:" + b.booksId, "bk_share_books_member", com.jsoniter.output.JsonStream.serialize(member));
        }
    }

    private void putRow(String bucket, String table, String raw) {
        Map<String, LinkedHashMap<String, String>> tables = rows.get(bucket);
        if (tables == null) {
            tables = new HashMap<>();
            rows.put(bucket, tables);
        }
        LinkedHashMap<String, String> t = tables.get(table);
        if (t == null) {
            t = new LinkedHashMap<>();
            tables.put(table, t);
        }
        String key = rowKey(table, raw);
        t.remove(key);
        t.put(key, raw);
    }

    // ---- sync

    /**
     * Keeps the rows of an uploaded sync file (each array of objects is a table; a row is known
     * by its first property, its id) and returns the new server version. Rows of a share book
     * (a "cbooksid" of a known share book) are kept with the book, for all its members.
     */
    synchronized long putSync(String userId, Any file) {
        version++;
        for (Map.Entry<String, Any> table : file.asMap().entrySet()) {
            if (table.getValue().valueType() != ValueType.ARRAY) {
                continue;
            }
            for (Any row : table.getValue().asList()) {
                if (row.valueType() != ValueType.OBJECT) {
                    continue;
                }
                String bucket = "user:" + userId;
                Any booksId = row.get("cbooksid");
                if (booksId.valueType() == ValueType.STRING && books.containsKey(booksId.toString())) {
                    bucket = "book:" + booksId;
                }
                putRow(bucket, table.getKey(), row.toString());
            }
        }
        return version;
    }

    /**
     * The columns that tell a table's rows apart (its id, or what stands for it where the app's
     * id is a local row number); JSON property order is not fixed, so the row's own order says
     * nothing.
     */
    private static final Map<String, String[]> KEYS = new HashMap<>();

    static {
        String[][] keys = {
                {"bk_user", "cuserid"}, {"bk_user_extra", "cuserid"}, {"bk_privilege_config", "cuserid"},
                {"bk_user_charge", "ichargeid"}, {"bk_member_charge", "ichargeid", "cmemberid"},
                {"bk_user_bill_type", "cuserid", "cbooksid", "cbillid"}, {"bk_books_type", "cbooksid"},
                {"bk_share_books", "cbooksid"}, {"bk_share_books_member", "cbooksid", "cmemberid"},
                {"bk_fund_info", "cfundid"}, {"bk_member", "cmemberid"}, {"bk_remind", "cremindid"},
                {"bk_charge_period_config", "iconfigid"}, {"bk_credit", "cfundid"}, {"bk_credit_repayment", "crepaymentid"},
                {"bk_loan", "loanid"}, {"bk_house_loan", "cfundid"}, {"bk_house_loan_repayment", "houseloanid", "repaymentnumber"},
                {"bk_fixed_finance_product", "cproductid"}, {"bk_fixed_finance_product_extra", "extraid"},
                {"bk_expense_charge", "ecid"}, {"bk_expense_project", "epid"}, {"bk_fund_bill_type", "cfbid"},
                {"bk_bill_relation", "cid"}, {"bk_budget", "ibid"}, {"bk_parent_category", "categoryid"},
                {"bk_recycle_bin", "rid"}, {"bk_transfer_cycle", "icycleid"}, {"bk_user_charge_relation", "relationid"},
                {"bk_user_images", "imageid"}, {"bk_wish", "wishid"}, {"bk_wish_charge", "chargeid"},
                {"bk_ant_cash_now_loan", "cloanid"},
        };
        for (String[] k : keys) {
            KEYS.put(k[0], java.util.Arrays.copyOfRange(k, 1, k.length));
        }
    }

    private static String rowKey(String table, String raw) {
        String[] columns = KEYS.get(table);
        if (columns == null) {
            return raw;
        }
        Any row = JsonIterator.deserialize(raw);
        StringBuilder key = new StringBuilder();
        for (String column : columns) {
            key.append(row.get(column).toString()).append('|');
        }
        return key.toString();
    }

    /** The user's rows and those of the share books the user is a member of, by table. */
    synchronized Map<String, List<String>> rowsFor(String userId) {
        List<String> buckets = new ArrayList<>();
        buckets.add("user:" + userId);
        for (ShareBook b : books.values()) {
            if (b.members.contains(userId)) {
                buckets.add("book:" + b.booksId);
            }
        }
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (String bucket : buckets) {
            Map<String, LinkedHashMap<String, String>> tables = rows.get(bucket);
            if (tables == null) {
                continue;
            }
            for (Map.Entry<String, LinkedHashMap<String, String>> t : tables.entrySet()) {
                List<String> list = out.get(t.getKey());
                if (list == null) {
                    list = new ArrayList<>();
                    out.put(t.getKey(), list);
                }
                list.addAll(t.getValue().values());
            }
        }
        return out;
    }

    synchronized void clearSync(String userId) {
        rows.remove("user:" + userId);
    }

    static Any parse(byte[] json) {
        return JsonIterator.deserialize(json);
    }
}
