package com.lormevio.accounting.db;

import com.lormevio.accounting.db.ormlite.JZDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

/**
 * Flat mapping of the same bk_user_extra table, with matching JSON names. Foreign books are plain
 * id strings here rather than loaded objects.
 */
@DatabaseTable(daoClass = JZDao.class, tableName = "bk_user_extra")
public final class UserExtra$Raw {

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
     * Holds only the BooksType key stored in the cbookstype column.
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
    /**
     * Same default "all" as UserExtra, so rows without a value select every account.
     */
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
     * Raw serialized bytes; only UserExtra.getFormBooks decodes them.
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
