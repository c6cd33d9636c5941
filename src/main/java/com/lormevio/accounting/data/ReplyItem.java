package com.lormevio.accounting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A reply in a comment's thread: who wrote it, to whom, what and when. A reply row of a comment
 * carries the replies made under it ({@code replys}); the answer to a new reply carries the
 * comment's reply count after it.
 */
public class ReplyItem {
    private String replyId;
    private String userId;
    private String fromNickname;
    private String toNickname;
    private String headUrl;
    /**
     * Kept as text and not parsed here.
     */
    private String createTime;
    private String replyContext;
    /** 0 answers another reply ("from 回复 to"), 1 answers the comment itself. */
    private int replyComment;
    private int replyCount;
    /**
     * May be null until getReplys first runs, so read it through getReplys.
     */
    private List<ReplyItem> replys;

    public String getReplyId() {
        return replyId;
    }

    public String getUserId() {
        return userId;
    }

    public String getFromNickname() {
        return fromNickname;
    }

    public String getToNickname() {
        return toNickname;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getReplyContext() {
        return replyContext;
    }

    public int getReplyComment() {
        return replyComment;
    }

    public int getReplyCount() {
        return replyCount;
    }

    /** The replies under this one; an empty list when the answer had none, never null. */
    public List<ReplyItem> getReplys() {
        if (replys == null) {
            // Kept in the field, so replies added to the returned list stay with this item.
            replys = new ArrayList<>();
        }
        return replys;
    }
}
