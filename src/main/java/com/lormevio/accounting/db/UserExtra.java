/*
 * Holds one user's settings as a row of the bk_user_extra table: the lock state, the current
 * account book, tree data, the selected fund accounts, level and points, and report-form settings.
 * The same state is passed between components in a Parcel. writeToParcel writes it and the Parcel
 * constructor rebuilds it in the same field order, so the two must change together. Several fields
 * pack more than one value: lockPwdState is a bit set, treeTime may end in a '+' marker, fundIds
 * is a comma list or "all", and the form fields hold Java-serialized lists as bytes. The nested
 * Raw class maps the same columns with plain strings for the foreign books.
 */
package com.lormevio.accounting.db;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.util.FingerprintHelper;
import com.lormevio.accounting.util.Version;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Raw below declares the same table name and DAO class, so both classes read and write the same
 * rows.
 */
@DatabaseTable(daoClass = JZDao.class, tableName = "bk_user_extra")
@Version(version = 1.8)
public class UserExtra implements Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel carries no field
     * names, so a field added, removed or moved on one side shifts every later value. The two
     * books come back through their own Parcelable creators, found via their class loaders.
     */
    protected UserExtra(Parcel in) {
        userId = in.readString();
        lockPwd = in.readString();
        lockPwdState = in.readInt();
        lockPwdShowPath = in.readInt();
        curBooksType = in.readParcelable(BooksType.class.getClassLoader());
        lastEmail = in.readString();
        offLineSyncVer = in.readLong();
        treeGifUrl = in.readString();
        treeUrl = in.readString();
        treeTime = in.readString();
        treeDays = in.readInt();
        latestReplyDate = in.readLong();
        shareBooks = in.readParcelable(ShareBooks.class.getClassLoader());
        currentIsShareBook = in.readInt();
        fundIds = in.readString();
        userLevel = in.readInt();
        totalDays = in.readInt();
        userBeans = in.readInt();
        // Booleans travel as ints: 1 reads back as true and any other value as false.
        fundEyeOpen = in.readInt() == 1;
        fundExpend = in.readInt();
        fundShow = in.readInt();

        // Each byte array is preceded by its length, and the array is allocated to that size
        // before readByteArray fills it. A null array that was written as length 0 comes back as
        // an empty array, not as null.
        formBooks = new byte[in.readInt()];
        in.readByteArray(formBooks);
        formMembers = new byte[in.readInt()];
        in.readByteArray(formMembers);
        formShowPieView = in.readInt() == 1;
    }

    /**
     * The Android framework uses this creator to rebuild instances from a Parcel and to size
     * arrays of them.
     */
    public static final Creator<UserExtra> CREATOR = new Creator<UserExtra>() {
        @Override
        public UserExtra createFromParcel(Parcel in) {
            return new UserExtra(in);
        }

        @Override
        public UserExtra[] newArray(int size) {
            return new UserExtra[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes defines the layout that the Parcel constructor reads back;
        // keep both lists in step.
        dest.writeString(userId);
        dest.writeString(lockPwd);
        dest.writeInt(lockPwdState);
        dest.writeInt(lockPwdShowPath);
        // Either book may be null here; writeParcelable records the null and readParcelable
        // returns null for it.
        dest.writeParcelable(curBooksType, flags);
        dest.writeString(lastEmail);
        dest.writeLong(offLineSyncVer);
        dest.writeString(treeGifUrl);
        dest.writeString(treeUrl);
        dest.writeString(treeTime);
        dest.writeInt(treeDays);
        dest.writeLong(latestReplyDate);
        dest.writeParcelable(shareBooks, flags);
        dest.writeInt(currentIsShareBook);
        dest.writeString(fundIds);
        dest.writeInt(userLevel);
        dest.writeInt(totalDays);
        dest.writeInt(userBeans);
        dest.writeInt(fundEyeOpen ? 1 : 0);
        dest.writeInt(fundExpend);
        dest.writeInt(fundShow);

        // a null array is written as an empty one so the length read back matches
        dest.writeInt(formBooks == null ? 0 : formBooks.length);
        dest.writeByteArray(formBooks == null ? new byte[0] : formBooks);
        dest.writeInt(formMembers == null ? 0 : formMembers.length);
        dest.writeByteArray(formMembers == null ? new byte[0] : formMembers);
        dest.writeInt(formShowPieView ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Primary key, so the table holds at most one row per user id.
     */
    @DatabaseField(columnName = C_USER_ID, id = true)
    private String userId;
    public static final String C_USER_ID = "cuserid";

    /**
     * ORMLite builds rows through a no-argument constructor. The field initializers below supply
     * the defaults until the column values are set.
     */
    private UserExtra() {
    }

    /**
     * Starts with a BooksType built from the user id as the current book, so getAccountBook has a
     * book before one is chosen. shareBooks stays null and the share flag stays 0.
     */
    public UserExtra(User user) {
        userId = user.getUserId();
        curBooksType = new BooksType(userId);//默认的账本
    }

    /**
     * Same starting state as the User constructor, but takes the id directly.
     */
    public UserExtra(String id) {
        userId = id;
        curBooksType = new BooksType(userId);//默认的账本
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    //是否有手势密码
    public boolean hasGesturePwd() {
        // Needs bit 0 of lockPwdState set and a non-empty pattern stored; the bit alone is not
        // enough, so state 1 with a null lockPwd gives false.
        return (lockPwdState & 0x1) == 1 && !TextUtils.isEmpty(lockPwd);
    }

    //是否有指纹密码
    public boolean hasFingerPwd(Context context) {
        // Bit 1 (value 2) marks fingerprint unlock. It counts only while FingerprintHelper reports
        // state 1, so a stored bit gives false whenever that state is anything else.
        return ((lockPwdState >> 1) & 0x1) == 1
                && FingerprintHelper.getFingerprintState(context) == 1;
    }

    /**
     * 设置手势密码
     */
    public void setGesturePwd(String pwd) {
        // Changes only bit 0 and leaves the fingerprint bit alone: clearing state 3 gives 2, and
        // setting state 2 gives 3.
        if (TextUtils.isEmpty(pwd)) {
            lockPwdState = lockPwdState & ~0x1;
            lockPwd = null;
        } else {
            lockPwdState = lockPwdState | 0x1;
            lockPwd = pwd;
        }
    }

    /**
     * 设置指纹密码
     */
    public void setHasFingerPwd(Context context, boolean isSet) {
        // Sets bit 1 only when the device state is 1 and isSet is true. Every other case clears
        // it, so asking to enable it while the state is not 1 turns it off.
        if ((FingerprintHelper.getFingerprintState(context) == 1)
                && isSet) {
            lockPwdState = lockPwdState | 0x2;
        } else {
            lockPwdState = lockPwdState & ~0x2;
        }
    }

    public String getGesturePwd() {
        return lockPwd;
    }

    /**
     * Returns the same field as getGesturePwd.
     */
    public String getLockPwd() {
        return lockPwd;
    }

    public int getLockPwdState() {
        return lockPwdState;
    }

    /**
     * Replaces the whole bit set, so both the gesture bit and the fingerprint bit change together.
     */
    public void setLockPwdState(int lockPwdState) {
        this.lockPwdState = lockPwdState;
    }

    /**
     * Chooses the setter by runtime type. A null book or an AccountBook of any other type leaves
     * the current selection unchanged.
     */
    public void setAccountBook(AccountBook book) {
        if (book instanceof BooksType) {
            setCurBooksType((BooksType) book);
        } else if (book instanceof ShareBooks) {
            setCurSharebook((ShareBooks) book);
        }
    }

    public AccountBook getAccountBook() {
        // currentIsShareBook chooses which reference is current. If that reference is null, a new
        // BooksType for this user becomes current and the flag goes back to 0, so this method does
        // not return null. shareBooks is left as it was in that case.
        AccountBook book = currentIsShareBook == 1 ? shareBooks : curBooksType;
        if (book == null) {
            curBooksType = new BooksType(userId);
            currentIsShareBook = 0;
            book = curBooksType;
        }
        return book;
    }

    public BooksType getCurBooksType() {
        return curBooksType;
    }

    public void setCurBooksType(BooksType booksType) {
        // The two book setters keep the pair exclusive: setting one clears the other and sets the
        // flag to match.
        curBooksType = booksType;
        shareBooks = null;
        currentIsShareBook = 0;
    }

    public void setCurSharebook(ShareBooks shareBooks) {
        this.shareBooks = shareBooks;
        curBooksType = null;
        currentIsShareBook = 1;
    }

    public ShareBooks getCurShareBooks() {
        return shareBooks;
    }

    public boolean isShareBook() {
        return currentIsShareBook == 1;
    }

    /**
     * 获取最后一次使用的邮箱
     */
    public String getLastEmail() {
        return lastEmail;
    }

    public void setLastEmail(String lastEmail) {
        this.lastEmail = lastEmail;
    }

    public long getOffLineSyncVer() {
        return offLineSyncVer;
    }

    public void setOffLineSyncVer(long offLineSyncVer) {
        this.offLineSyncVer = offLineSyncVer;
    }

    /**
     * 读取上次手势密码错误显示图形锁错误路径
     */
    public int getLockPwdShowPath() {
        return lockPwdShowPath;
    }

    public void setLockPwdShowPath(int path) {
        lockPwdShowPath = path;
    }

    public int getTreeDays() {
        return treeDays;
    }

    public void setTreeDays(int treeDays) {
        this.treeDays = treeDays;
    }

    /**
     * 上次浇水时间, 去掉表示今天已浇水的 "+" 后缀
     */
    public String getTreeTime() {
        // Null stays null; otherwise one trailing '+' is removed, so "x+" gives "x" and "x" stays
        // "x".
        if (treeTime == null) {
            return null;
        }
        return treeTime.endsWith("+") ? treeTime.substring(0, treeTime.length() - 1) : treeTime;
    }

    public boolean getTodayHasWater() {
        // True only when a time is stored and it ends with '+'.
        return treeTime != null && treeTime.endsWith("+");
    }

    public void setTodayHasWater(boolean hasWater) {
        // With no stored time nothing changes, so the marker can be added only after setTreeTime
        // has given a value. It acts only when the wanted state differs from the current suffix:
        // adding appends '+', and removing drops the last character.
        if (treeTime != null) {
            boolean endsWith = treeTime.endsWith("+");
            if (hasWater != endsWith) {
                if (hasWater) {
                    treeTime = treeTime + "+";
                } else if (endsWith) {
                    treeTime = treeTime.substring(0, treeTime.length() - 1);
                }
            }
        }
    }

    public void setTreeTime(String treeTime) {
        // Compares the new value with the time stripped of its marker. When only the marker
        // differs, the stored value is kept, so "x+" stays "x+" after setTreeTime("x"). Any other
        // value replaces it outright, and setTreeTime("y") drops the marker.
        if (!TextUtils.equals(getTreeTime(), treeTime)) {
            this.treeTime = treeTime;
        }
    }

    public String getTreeGifUrl() {
        return treeGifUrl;
    }

    public void setTreeGifUrl(String treeGifUrl) {
        this.treeGifUrl = treeGifUrl;
    }

    public String getTreeUrl() {
        return treeUrl;
    }

    public void setTreeUrl(String treeUrl) {
        this.treeUrl = treeUrl;
    }

    public long getLatestReplyDate() {
        return latestReplyDate;
    }

    public void setLatestReplyDate(long latestReplyDate) {
        this.latestReplyDate = latestReplyDate;
    }

    public String getFundIds() {
        return fundIds;
    }

    public void setFundIds(String fundIds) {
        this.fundIds = fundIds;
    }

    /**
     * 追加资金账户id, 已包含或为all时返回false
     */
    public boolean appendFundId(String fundId) {
        // Wraps both sides in commas so that only whole ids match. With fundIds "3,12", id "1" is
        // searched as ",1," in ",3,12,", is not found, and is appended to give "3,12,1", while
        // "12" is found and returns false. Empty fundIds becomes the id alone, and "all" already
        // covers every account, so nothing is added.
        boolean appended = true;
        if (TextUtils.isEmpty(fundIds)) {
            fundIds = fundId;
        } else if ("all".equals(fundIds)) {
            appended = false;
        } else if (!("," + fundIds + ",").contains("," + fundId + ",")) {
            fundIds = fundIds + "," + fundId;
        } else {
            appended = false;
        }
        return appended;
    }

    public int getUserLevel() {
        return userLevel;
    }

    public void setUserLevel(int userLevel) {
        this.userLevel = userLevel;
    }

    public int getTotalDays() {
        return totalDays;
    }

    public void setTotalDays(int totalDays) {
        this.totalDays = totalDays;
    }

    public int getUserBeans() {
        return userBeans;
    }

    public void setUserBeans(int userBeans) {
        this.userBeans = userBeans;
    }

    public boolean isFundEyeOpen() {
        return fundEyeOpen;
    }

    public void setFundEyeOpen(boolean fundEyeOpen) {
        this.fundEyeOpen = fundEyeOpen;
    }

    public int getFundExpend() {
        return fundExpend;
    }

    public void setFundExpend(int fundExpend) {
        this.fundExpend = fundExpend;
    }

    public int getFundShow() {
        return fundShow;
    }

    public void setFundShow(int fundShow) {
        this.fundShow = fundShow;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<AccountBook> getFormBooks() {
        ArrayList<AccountBook> list;
        try {
            // Null formBooks makes ByteArrayInputStream throw NullPointerException, and empty
            // bytes make ObjectInputStream hit the end of the stream. Both, like a class mismatch,
            // are caught and give null, so null means either no list or unreadable data. The cast
            // does not check element types.
            list = (ArrayList<AccountBook>) new ObjectInputStream(new ByteArrayInputStream(formBooks)).readObject();
        } catch (Exception e) {
            Log.e("---", "deSerialize formBooks failed!");
            list = null;
        }
        return list;
    }

    public void setFormBooks(ArrayList<AccountBook> list) {
        try {
            // A null or empty list is stored as zero bytes, which getFormBooks reads back as null,
            // not as an empty list. Elements must be Serializable; if writing throws, the catch
            // only logs and formBooks keeps its previous bytes.
            if (list != null && list.size() != 0) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                new ObjectOutputStream(stream).writeObject(list);
                formBooks = stream.toByteArray();
            } else {
                formBooks = new byte[0];
            }
        } catch (Exception e) {
            Log.e("---", "Serialize formBooks failed!");
        }
    }

    @SuppressWarnings("unchecked")
    public ArrayList<FormMember> getFormMembers() {
        ArrayList<FormMember> list;
        try {
            // Same null and failure rules as getFormBooks, applied to the member list.
            list = (ArrayList<FormMember>) new ObjectInputStream(new ByteArrayInputStream(formMembers)).readObject();
        } catch (Exception e) {
            Log.e("---", "deSerialize formMembers failed!");
            list = null;
        }
        return list;
    }

    public void setFormMembers(ArrayList<FormMember> list) {
        try {
            // Same storage rules as setFormBooks: an empty list becomes zero bytes, and a failed
            // write keeps the old bytes.
            if (list != null && list.size() != 0) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                new ObjectOutputStream(stream).writeObject(list);
                formMembers = stream.toByteArray();
            } else {
                formMembers = new byte[0];
            }
        } catch (Exception e) {
            Log.e("---", "Serialize formMembers failed!");
        }
    }

    public boolean isFormShowPieView() {
        return formShowPieView;
    }

    public void setFormShowPieView(boolean formShowPieView) {
        this.formShowPieView = formShowPieView;
    }

    /**
     * These constants are the column names used by the DatabaseField annotations; changing a value
     * renames the column that the field maps to.
     */
    public static final String C_LOCK_PWD = "cpwd";

    public static final String C_LOCK_PWD_STATE = "cpwdstate";

    public static final String C_LOCK_PWD_SHOW_PATH = "cpwdshowpath";

    /**
     * 手势密码
     */
    @DatabaseField(columnName = C_LOCK_PWD)
    private String lockPwd;
    /**
     * 0x1   手势密码
     * 0x2   指纹密码
     */
    @DatabaseField(columnName = C_LOCK_PWD_STATE, defaultValue = "0")
    private int lockPwdState = 0;
    /**
     * 上次手势密码错误后显示图形锁错误路径
     */
    @DatabaseField(columnName = C_LOCK_PWD_SHOW_PATH, defaultValue = "1")
    private int lockPwdShowPath = 1;

    //当前的账本
    @DatabaseField(columnName = C_BOOKS_TYPE, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private BooksType curBooksType;
    /**
     * curBooksType is stored in this column as the foreign row's id. foreignAutoRefresh with level
     * 1 loads that BooksType when this row is queried but goes no deeper.
     */
    public final static String C_BOOKS_TYPE = "cbookstype";

    @DatabaseField(columnName = C_LAST_EMAIL)
    private String lastEmail;     //最后一次使用的邮箱
    public final static String C_LAST_EMAIL = "clastemail";

    @DatabaseField(columnName = C_OFFLINE_SYNC_VER)
    private long offLineSyncVer;
    public final static String C_OFFLINE_SYNC_VER = "cofflinever";

    @DatabaseField(columnName = C_TREE_GIF_URL)
    private String treeGifUrl;    //树的成长图片链接地址
    @Version(version = 1.9)
    public static final String C_TREE_GIF_URL = "treegifurl";

    @DatabaseField(columnName = C_TREE_URL)
    private String treeUrl;
    @Version(version = 1.9)
    public static final String C_TREE_URL = "treeurl";

    @DatabaseField(columnName = C_TREE_TIME)
    private String treeTime;    //上次浇水时间
    @Version(version = 1.9)
    public static final String C_TREE_TIME = "treetime";

    @DatabaseField(columnName = C_TREE_DAYS, defaultValue = "0")
    private int treeDays;    //已记账的天数
    @Version(version = 1.9)
    public static final String C_TREE_DAYS = "treedays";

    @DatabaseField(columnName = C_SUGGEST_LATEST_REPLY_DATE, defaultValue = "0")
    private long latestReplyDate;
    @Version(version = 2.0)
    public static final String C_SUGGEST_LATEST_REPLY_DATE = "lastReplyDate";

    //共享账本
    @DatabaseField(columnName = C_SHARE_BOOK, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private ShareBooks shareBooks;
    /**
     * Uses the same one-level foreign loading as cbookstype; the setters leave at most one of the
     * two references non-null.
     */
    @Version(version = 2.5)
    public final static String C_SHARE_BOOK = "sharebook";

    //是否是共享账本
    @DatabaseField(columnName = C_CUR_IS_SHARE_BOOK, defaultValue = "0")
    private int currentIsShareBook = 0;
    /**
     * Holds 0 when curBooksType is current and 1 when shareBooks is current; getAccountBook tests
     * for exactly 1.
     */
    @Version(version = 2.5)
    public final static String C_CUR_IS_SHARE_BOOK = "curissharebook";

    /**
     * 选择资金账户, 如果是all则包含全部账户
     */
    @DatabaseField(columnName = C_SEL_FUND_IDS, defaultValue = "all")
    private String fundIds = "all";
    /**
     * The Java initializer and the column default are both "all", which appendFundId treats as
     * already covering every account.
     */
    @Version(version = 2.6)
    public static final String C_SEL_FUND_IDS = "selfundids";

    @DatabaseField(columnName = C_USER_LEVEL, defaultValue = "1")
    private int userLevel = 1;    //记账等级
    @Version(version = 2.9)
    public static final String C_USER_LEVEL = "ilevel";

    @DatabaseField(columnName = C_TOTAL_DAYS)
    private int totalDays;    //已记账总天数
    @Version(version = 2.9)
    public static final String C_TOTAL_DAYS = "integral";

    @DatabaseField(columnName = C_BEANS)
    private int userBeans;    //积分
    @Version(version = 2.9)
    public static final String C_BEANS = "igod";

    /**
     * 账户可见性
     */
    @DatabaseField(columnName = C_FUND_EYE_OPEN, defaultValue = "1")
    private boolean fundEyeOpen = true;
    /**
     * Stored as 1 by default so new rows start with fund accounts visible, matching the true
     * initializer.
     */
    @Version(version = 3.0)
    public static final String C_FUND_EYE_OPEN = "fundeyestate";

    @DatabaseField(columnName = C_FUND_EXPEND, defaultValue = "2")
    private int fundExpend = 2;
    /**
     * The Java default of 2 matches the column default, so rows built in code and rows filled by
     * the database agree.
     */
    @Version(version = 3.1)
    public static final String C_FUND_EXPEND = "cfundexpend";

    @DatabaseField(columnName = C_FUND_SHOW, defaultValue = "0")
    private int fundShow;
    @Version(version = 3.1)
    public static final String C_FUND_SHOW = "cfundshow";

    /**
     * 表格设置
     */
    @DatabaseField(columnName = C_FORM_BOOKS, dataType = DataType.BYTE_ARRAY)
    private byte[] formBooks;
    /**
     * Holds a Java-serialized ArrayList as a blob. Changes to AccountBook, FormMember or their
     * element classes that break serialization compatibility make the stored bytes unreadable, and
     * the getters then return null.
     */
    @Version(version = 3.2)
    public static final String C_FORM_BOOKS = "formBooks";

    @DatabaseField(columnName = C_FORM_MEMBERS, dataType = DataType.BYTE_ARRAY)
    private byte[] formMembers;
    @Version(version = 3.2)
    public static final String C_FORM_MEMBERS = "formMembers";

    /**
     * Defaults to true in both Java and the column.
     */
    @DatabaseField(columnName = C_FORM_ST_BILL, defaultValue = "1")
    private boolean formShowPieView = true;
    @Version(version = 3.2)
    public static final String C_FORM_ST_BILL = "formShowPie";

    /**
     * Maps the same row with every column as a plain field. The two books appear as string ids in
     * cbookstype and sharebook, with no foreign loading. Each JsonProperty name equals its column
     * name, so JSON keys and columns line up one for one.
     */
    @DatabaseTable(daoClass = JZDao.class, tableName = "bk_user_extra")
    public static class Raw {

        @DatabaseField(columnName = "cuserid", id = true)
        @JsonProperty("cuserid")
        public String userId;
        @DatabaseField(columnName = "cpwd")
        @JsonProperty("cpwd")
        public String lockPwd;
        @DatabaseField(columnName = "cpwdstate", defaultValue = "0")
        @JsonProperty("cpwdstate")
        public int      lockPwdState     = 0;
        @DatabaseField(columnName = "cpwdshowpath", defaultValue = "1")
        @JsonProperty("cpwdshowpath")
        public int      lockPwdShowPath  = 1;
        /**
         * Holds the foreign key text itself, not a loaded BooksType.
         */
        @DatabaseField(columnName = "cbookstype")
        @JsonProperty("cbookstype")
        public String curBooksType;

        @DatabaseField(columnName = "clastemail")
        @JsonProperty("clastemail")
        public String lastEmail;
        @DatabaseField(columnName = "cofflinever")
        @JsonProperty("cofflinever")
        public long offLineSyncVer;
        @DatabaseField(columnName = "treegifurl")
        @JsonProperty("treegifurl")
        public String treeGifUrl;    //树的成长图片链接地址
        @DatabaseField(columnName = "treeurl")
        @JsonProperty("treeurl")
        public String treeUrl;
        @DatabaseField(columnName = "treetime")
        @JsonProperty("treetime")
        public String treeTime;    //上次浇水时间
        @DatabaseField(columnName = "treedays", defaultValue = "0")
        @JsonProperty("treedays")
        public int      treeDays         = 0;    //已记账的天数
        @DatabaseField(columnName = "lastReplyDate", defaultValue = "0")
        @JsonProperty("lastReplyDate")
        public long     latestReplyDate  = 0;
        //共享账本
        @DatabaseField(columnName = "sharebook")
        @JsonProperty("sharebook")
        public String shareBooks;
        @DatabaseField(columnName = "curissharebook", defaultValue = "0")
        @JsonProperty("curissharebook")
        public int      currentIsShareBook = 0;
        @DatabaseField(columnName = "selfundids", defaultValue = "all")
        @JsonProperty("selfundids")
        public String fundIds = "all";
        @DatabaseField(columnName = "ilevel", defaultValue = "1")
        @JsonProperty("ilevel")
        public int userLevel = 1;    //记账等级
        @DatabaseField(columnName = "integral")
        @JsonProperty("integral")
        public int totalDays;    //已记账总天数
        @DatabaseField(columnName = "igod")
        @JsonProperty("igod")
        public int userBeans;    //积分
        @DatabaseField(columnName = "fundeyestate", defaultValue = "1")
        @JsonProperty("fundeyestate")
        public boolean fundEyeOpen = true;
        @DatabaseField(columnName = "cfundexpend", defaultValue = "2")
        @JsonProperty("cfundexpend")
        public int fundExpend = 2;
        @DatabaseField(columnName = "cfundshow", defaultValue = "0")
        @JsonProperty("cfundshow")
        public int fundShow = 0;
        /**
         * Keeps the serialized list bytes exactly as stored, without decoding them.
         */
        @DatabaseField(columnName = "formBooks", dataType = DataType.BYTE_ARRAY)
        @JsonProperty("formBooks")
        public byte[] formBooks;
        @DatabaseField(columnName = "formMembers", dataType = DataType.BYTE_ARRAY)
        @JsonProperty("formMembers")
        public byte[] formMembers;
        @DatabaseField(columnName = "formShowPie", defaultValue = "1")
        @JsonProperty("formShowPie")
        public boolean formShowPieView = true;
    }
}
