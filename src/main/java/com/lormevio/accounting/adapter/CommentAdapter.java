/*
 * Shows a topic's comments as rows, each with its own nested replies, and opens a bottom menu when
 * the user taps a comment or a reply. The tap handlers store the tapped target in shared fields
 * (targetId, commentId, nickname, position, actionType, selectedComment). The menu dialogs are
 * built lazily, and they, the delete and report calls and the delayed DraftEntry post all read
 * those fields later, so every action applies to the most recent tap. A successful delete either
 * removes the comment row or refetches the parent comment's replies, then posts a
 * TopicRefreshEvent. A report maps the chosen reason label to a numeric type.
 */
package com.lormevio.accounting.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.CommentPage;
import com.lormevio.accounting.data.ReplyItem;
import com.lormevio.accounting.dialog.BaseBottomDialog;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.event.DraftEntry;
import com.lormevio.accounting.event.TopicRefreshEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.ui.CommentsView;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.ui.recyclerview.SpaceItemDecoration;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.ImageTransforms;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.StringUtils;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import io.reactivex.functions.Consumer;

/**
 * Rows are ReplyItem comments; each comment's getReplys() list feeds the CommentsView nested
 * inside its row.
 */
public class CommentAdapter extends BaseRecyclerAdapter<ReplyItem> {

    /**
     * Each menu dialog is created on first use and reused afterwards, so its click listeners are
     * bound once and must read the shared fields at click time rather than capture values.
     */
    private BaseBottomDialog commentMenuDialog;
    private BaseBottomDialog replyMenuDialog;
    private BaseBottomDialog deleteMenuDialog;
    /**
     * Set only by a tap on comment text; deleteComment passes it to removeItem when actionType is
     * the comment key.
     */
    private ReplyItem selectedComment;
    /**
     * Adapter-level copy of the tapped row's position, shared by DraftEntry, deleteComment and
     * refreshReplies; bindItem's parameter of the same name shadows it.
     */
    private int position;
    /**
     * Holds commentParamKey or replyParamKey and decides whether a successful delete removes a
     * whole row or only refreshes that row's replies.
     */
    private String actionType;
    private static final String commentParamKey = "PARAM_COMMENT";
    private static final String replyParamKey = "PARAM_REPLY";
    /**
     * Id of the tapped comment or reply; it is the id that gets deleted or reported and the one
     * sent in DraftEntry.
     */
    private String targetId;
    /**
     * Parent comment of a tapped reply, set only on reply taps, so refreshReplies knows whose
     * replies to refetch.
     */
    private String commentId;
    private String nickname;
    private BaseBottomDialog reportMenuDialog;
    private BaseBottomDialog reportReasonDialog;
    /**
     * Filled once, when the reason dialog is first built, so repeated reports do not duplicate the
     * labels.
     */
    private List<String> reportReasons = new ArrayList<>();
    private String topicOwnerId;
    /**
     * A no-argument Handler is bound to the looper of the thread that builds the adapter; the
     * delayed DraftEntry posts run there.
     */
    private Handler handler = new Handler();
    /**
     * Read once at construction, so a later change of logged-in user is not seen by the menu
     * checks.
     */
    private String currentUserId;
    private String topicId;

    public CommentAdapter(Context context, String topicId) {
        super(context);
        this.topicId = topicId;
        currentUserId = JZApp.getCurrentUser().getUserId();
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_topic_comment;
    }

    /**
     * Binds a full row: avatar, nickname, time, text, the nested reply list, and the two tap
     * handlers that pick a menu.
     */
    @Override
    public void bindItem(BaseViewHolder holder, final ReplyItem item, final int position) {
        ImageView imageView = (ImageView) holder.findView(R.id.iv_icon);
        // The icon shows only on the first row; deleteComment depends on this and rebinds
        // everything when row 0 is removed.
        if (position == 0) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.INVISIBLE);
        }
        final ImageView headView = (ImageView) holder.findView(R.id.iv_item_head);
        holder.setText(R.id.tv_item_nickname, item.getFromNickname());
        // With no head URL no image is loaded, and the view keeps whatever it already shows.
        if (StringUtils.isNotEmpty(item.getHeadUrl())) {
            Picasso.with(context).load(item.getHeadUrl()).placeholder(R.drawable.ic_touxiang)
                    .transform(new ImageTransforms.CircleTransform()).into(headView);
        }
        TextView timeText = (TextView) holder.findView(R.id.tv_item_time);
        // The stored time is parsed with DateUtils' format and shown as "yyyy.MM.dd HH:mm"; on a
        // parse failure the stack trace is printed and the text view is left unchanged.
        if (StringUtils.isNotEmpty(item.getCreateTime())) {
            try {
                Date date = DateUtils.getDateFormat().parse(item.getCreateTime());
                timeText.setText(DateUtils.format(date, "yyyy.MM.dd HH:mm"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        holder.setText(R.id.tv_replyContext, item.getReplyContext());
        final CommentsView commentsView = (CommentsView) holder.findView(R.id.item_container);
        // Replaces the nested view's list with this comment's replies and redraws it, so a
        // recycled row never shows another comment's replies.
        commentsView.setList(item.getReplys());
        commentsView.refresh(true);
        // The listener captures this bind's item and position; item is the parent comment and
        // replyItem is the tapped reply.
        commentsView.setOnItemClickListener(new CommentsView.OnItemClickListener() {
            @Override
            public void onItemClick(int index, ReplyItem replyItem) {
                commentId = item.getReplyId();
                targetId = replyItem.getReplyId();
                nickname = replyItem.getFromNickname();
                // Qualified with CommentAdapter.this because the captured parameter shadows the
                // field.
                CommentAdapter.this.position = position;
                actionType = replyParamKey;
                // The menu depends on whether the current user wrote the reply, owns the topic or wrote the comment
                if (!currentUserId.equals(replyItem.getUserId()) && currentUserId.equals(topicOwnerId)) {
                    showCommentMenu();
                } else if (currentUserId.equals(replyItem.getUserId())) {
                    showDeleteMenu();
                } else if (!currentUserId.equals(topicOwnerId) && !currentUserId.equals(item.getUserId())) {
                    showReportMenu();
                } else if (topicOwnerId.equals(replyItem.getUserId()) &&
                        !currentUserId.equals(topicOwnerId) && currentUserId.equals(item.getUserId())) {
                    showOwnerMenu();
                }
            }
        });
        // Tap on the comment text: the comment itself becomes the target, and selectedComment is
        // kept so deleteComment can pass it to removeItem.
        holder.findView(R.id.tv_replyContext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                targetId = item.getReplyId();
                selectedComment = item;
                CommentAdapter.this.position = position;
                actionType = commentParamKey;
                nickname = item.getFromNickname();
                if (!currentUserId.equals(item.getUserId()) && currentUserId.equals(topicOwnerId)) {
                    showCommentMenu();
                } else if (currentUserId.equals(item.getUserId())) {
                    showDeleteMenu();
                } else if (!currentUserId.equals(topicOwnerId) && !currentUserId.equals(item.getUserId())) {
                    showReportMenu();
                } else if (currentUserId.equals(item.getUserId()) &&
                        !currentUserId.equals(topicOwnerId) && currentUserId.equals(item.getUserId())) {
                    showOwnerMenu();
                }
            }
        });
    }

    @Override
    public void bindItem(BaseViewHolder holder, ReplyItem item, int position, List<Object> payloads) {
        CommentsView commentsView = (CommentsView) holder.findView(R.id.item_container);
        if (payloads.get(0).equals("PARAM_CHANGE_ITEM")) {
            View icon = holder.findView(R.id.iv_icon);
            icon.setVisibility(View.INVISIBLE);
        } else {
            ReplyItem replyItem = (ReplyItem) payloads.get(0);
            if (replyItem != null) {
                commentsView.addComment(replyItem, true);
            }
        }
    }


    /**
     * Menu for a comment writer tapping the owner's reply: the layout's delete entry is hidden,
     * leaving reply, report and cancel.
     */
    private void showOwnerMenu() {
        if (replyMenuDialog == null) {
            BaseBottomDialog bottomDialog = new BaseBottomDialog(context);
            bottomDialog.setContentView(R.layout.bottom_reply_dialog);
            bottomDialog.findViewById(R.id.tv_reply_delete).setVisibility(View.GONE);
            bottomDialog.findViewById(R.id.tv_reply_comment).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Users who are not registered are sent to login instead of replying; the menu
                    // still closes below.
                    if (!JZApp.getCurrentUser().isUserRegistered()) {
                        context.startActivity(LoginsActivity.createIntentWithNormalJump(context, 0, false));
                    } else {
                        // The DraftEntry is posted 500 ms later, after the dialog has closed.
                        // Because the fields are read when the runnable runs, a tap made within
                        // that delay changes what is sent.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                JZApp.getEBus().post(new DraftEntry(nickname, targetId, position));
                            }
                        }, 500);
                    }
                    replyMenuDialog.dismiss();
                }
            });
            // Report does not close this menu itself; showReportReasons dismisses any open menu
            // once the reason list is shown.
            bottomDialog.findViewById(R.id.tv_reply_report).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!JZApp.getCurrentUser().isUserRegistered()) {
                        context.startActivity(LoginsActivity.createIntentWithNormalJump(context, 0, false));
                    } else {
                        showReportReasons();
                    }
                }
            });
            bottomDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    replyMenuDialog.dismiss();
                }
            });
            replyMenuDialog = bottomDialog;
        }
        // Guards against calling show on a dialog that is already visible.
        if (!replyMenuDialog.isShowing()) {
            replyMenuDialog.show();
        }
    }

    /**
     * Full menu for the topic owner acting on another user's comment or reply: reply, delete,
     * report and cancel.
     */
    private void showCommentMenu() {
        if (commentMenuDialog == null) {
            BaseBottomDialog bottomDialog = new BaseBottomDialog(context);
            bottomDialog.setContentView(R.layout.bottom_reply_dialog);
            bottomDialog.findViewById(R.id.tv_reply_comment).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!JZApp.getCurrentUser().isUserRegistered()) {
                        context.startActivity(LoginsActivity.createIntentWithNormalJump(context, 0, false));
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                JZApp.getEBus().post(new DraftEntry(nickname, targetId, position));
                            }
                        }, 500);
                    }
                    commentMenuDialog.dismiss();
                }
            });
            // The menu is dismissed before the confirmation opens, whether or not the user is
            // registered.
            bottomDialog.findViewById(R.id.tv_reply_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!JZApp.getCurrentUser().isUserRegistered()) {
                        commentMenuDialog.dismiss();
                        context.startActivity(LoginsActivity.createIntentWithNormalJump(context, 0, false));
                    } else {
                        commentMenuDialog.dismiss();
                        confirmDeleteComment();
                    }
                }
            });
            bottomDialog.findViewById(R.id.tv_reply_report).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!JZApp.getCurrentUser().isUserRegistered()) {
                        context.startActivity(LoginsActivity.createIntentWithNormalJump(context, 0, false));
                    } else {
                        showReportReasons();
                    }
                }
            });
            bottomDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commentMenuDialog.dismiss();
                }
            });
            commentMenuDialog = bottomDialog;
        }
        if (!commentMenuDialog.isShowing()) {
            commentMenuDialog.show();
        }
    }

   /**
    * Menu for the user's own comment or reply, with its own layout holding reply, delete and
    * cancel.
    */
   private void showDeleteMenu() {
        if (deleteMenuDialog == null) {
            BaseBottomDialog bottomDialog = new BaseBottomDialog(context);
            bottomDialog.setContentView(R.layout.dialog_reply_delete);
            bottomDialog.findViewById(R.id.tv_reply_comment).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!JZApp.getCurrentUser().isUserRegistered()) {
                        context.startActivity(LoginsActivity.createIntentWithNormalJump(context, 0, false));
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                JZApp.getEBus().post(new DraftEntry(nickname, targetId, position));
                            }
                        }, 500);
                    }
                    deleteMenuDialog.dismiss();
                }
            });
            bottomDialog.findViewById(R.id.tv_reply_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!JZApp.getCurrentUser().isUserRegistered()) {
                        deleteMenuDialog.dismiss();
                        context.startActivity(LoginsActivity.createIntentWithNormalJump(context, 0, false));
                    } else {
                        deleteMenuDialog.dismiss();
                        confirmDeleteComment();
                    }
                }
            });
            bottomDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteMenuDialog.dismiss();
                }
            });
            deleteMenuDialog = bottomDialog;
        }
        if (!deleteMenuDialog.isShowing()) {
            deleteMenuDialog.show();
        }
    }

    /**
     * Only the positive button goes on to deleteComment; the negative listener is empty.
     */
    private void confirmDeleteComment() {
        new ConfirmDialog(context)
                .setMessage("您确定删除该条评论吗？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteComment();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    /**
     * Deletes targetId on the server and then updates the list according to actionType.
     */
    private void deleteComment() {
        JZApp.getJzNetApi()
                .deleteReply(targetId)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse>() {
                    @Override
                    public void accept(ApiResponse response) throws Exception {
                        if (response.isSuccess()) {
                            if (actionType.equals(commentParamKey)) {
                                // Removing the first row leaves a new first row whose icon was
                                // bound invisible, so the whole list is redrawn to rebind it at
                                // position 0.
                                CommentAdapter.this.removeItem(selectedComment, true);
                                if (position == 0) {
                                    notifyDataSetChanged();
                                }
                            } else if (actionType.equals(replyParamKey)) {
                                // A deleted reply is not removed locally; the parent comment's
                                // replies are fetched again instead.
                                refreshReplies(position);
                            }
                            // Sent after either kind of delete so other screens holding this topic
                            // can refresh.
                            JZApp.getEBus().post(new TopicRefreshEvent(topicId));
                        } else {
                            // A failed response shows the server's message; a thrown error is only
                            // passed to Logger.
                            Toast.makeText(context, response.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        new Logger(throwable.getMessage());
                    }
                });
    }

    /**
     * Fetches page 1 of commentId's replies and replaces the nested list of the row at index with
     * them.
     */
    private void refreshReplies(final int index) {
        JZApp.getJzNetApi().getCommentReplies(commentId, 1)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<CommentPage>>() {
                    @Override
                    public void accept(ApiResponse<CommentPage> response) throws Exception {
                        if (response.isSuccess()) {
                            List<ReplyItem> replyItems = response.getData().getReplies();
                            List<ReplyItem> originalItems = getItems();
                            originalItems.get(index).getReplys().clear();
                            // A null reply list leaves the row's nested list empty after the clear
                            // above.
                            if (replyItems != null)
                                originalItems.get(index).getReplys().addAll(replyItems);
                            // Network errors are ignored below, and the row keeps its old replies.
                            notifyItemChanged(index + 1);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }

   /**
    * Menu for users who neither own the topic nor wrote the comment: report and cancel only.
    */
   private void showReportMenu() {
        if (reportMenuDialog == null) {
            BaseBottomDialog bottomDialog = new BaseBottomDialog(context);
            bottomDialog.setContentView(R.layout.dialog_reply_report);
            bottomDialog.findViewById(R.id.tv_reply_report).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!JZApp.getCurrentUser().isUserRegistered()) {
                        context.startActivity(LoginsActivity.createIntentWithNormalJump(context, 0, false));
                    } else {
                        showReportReasons();
                    }
                }
            });
            bottomDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reportMenuDialog.dismiss();
                }
            });
            reportMenuDialog = bottomDialog;
        }
        if (!reportMenuDialog.isShowing()) {
            reportMenuDialog.show();
        }
    }

   /**
    * Builds the reason picker once; tapping a reason starts reportComment with that label.
    */
   private void showReportReasons() {
        if (reportReasonDialog == null) {
            reportReasons.addAll(Arrays.asList("广告推销", "色情裸露", "不友善行为", "其他"));
            BaseBottomDialog bottomDialog = new BaseBottomDialog(context);
            bottomDialog.setContentView(R.layout.bottom_dialog_report);
            RecyclerView reasonList = (RecyclerView) bottomDialog.findViewById(R.id.rv_report);
            SpaceItemDecoration decoration = new SpaceItemDecoration();
            decoration.setSpacing(1);
            decoration.setIncludeEdges();
            assert reasonList != null;
            reasonList.addItemDecoration(decoration);
            reasonList.setLayoutManager(new LinearLayoutManager(context));
            ReportReasonAdapter reportAdapter = new ReportReasonAdapter(context);
            reasonList.setAdapter(reportAdapter);
            reportAdapter.setReasons(reportReasons);
            reportAdapter.setOnItemClickListener(new BaseListAdapter.OnItemClickListener<String>() {
                @Override
                public void onItemClick(String item, int position) {
                    reportComment(item);
                }
            });
            bottomDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reportReasonDialog.dismiss();
                }
            });
            reportReasonDialog = bottomDialog;
        }
        // Once the picker is up, whichever menu opened it is closed, so only one bottom dialog
        // stays visible.
        if (!reportReasonDialog.isShowing()) {
            reportReasonDialog.show();
            if (reportMenuDialog != null && reportMenuDialog.isShowing()) {
                reportMenuDialog.dismiss();
            }
            if (commentMenuDialog != null && commentMenuDialog.isShowing()) {
                commentMenuDialog.dismiss();
            }
            if (replyMenuDialog != null && replyMenuDialog.isShowing()) {
                replyMenuDialog.dismiss();
            }
        }
    }

    @SuppressLint("CheckResult")
    private void reportComment(String item) {
        int reasonType = 0;
        // The first three labels map to 1, 2 and 3; any other label, including the fourth, keeps
        // 0.
        switch (item) {
            case "广告推销":
                reasonType = 1;
                break;
            case "色情裸露":
                reasonType = 2;
                break;
            case "不友善行为":
                reasonType = 3;
                break;
        }
        JZApp.getJzNetApi().reportComment(targetId, reasonType)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse>() {
                    @Override
                    public void accept(ApiResponse response) throws Exception {
                        // The reason dialog closes only on success. Codes -402 and -406 show the
                        // server's message, and any other failure shows nothing.
                        if (response.isSuccess()) {
                            reportReasonDialog.dismiss();
                            Toast.makeText(context, "举报成功", Toast.LENGTH_SHORT).show();
                        } else if (response.getCode() == -402) {
                            Toast.makeText(context, response.getMessage(), Toast.LENGTH_SHORT).show();
                        } else if (response.getCode() == -406){
                            Toast.makeText(context, response.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        new Logger(throwable.getMessage());
                    }
                });

    }

    /**
     * Should be set before rows are tapped, because every menu check compares against it.
     */
    public void setTopicOwnerId(String topicOwnerId) {
        this.topicOwnerId = topicOwnerId;
    }

    /** The comment whose replies these are: its writer owns the thread for the menu checks. */
    public void setCommentData(CommentPage comment) {
        setTopicOwnerId(comment.getUserId());
    }
}
