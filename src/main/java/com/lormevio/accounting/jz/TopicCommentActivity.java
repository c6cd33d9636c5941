/*
 * Shows one top-level comment as a list header, pages its replies underneath, and lets the user
 * send a reply either to that comment or to a reply picked elsewhere. onCreate reads the comment
 * id, builds the header and list, loads page 1 and subscribes to the event bus, whose DraftEntry
 * events pick a reply target through startReply. The reply target lives in the shared fields
 * replyCommentId, replyMode and replyPosition, and unsent text is kept per target in drafts. A
 * layout listener that watches the keyboard fills these fields when the keyboard opens and resets
 * them when it closes. sendComment reads them to choose whether a new reply is inserted at the top
 * or an existing row is refreshed.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.adapter.CommentAdapter;
import com.lormevio.accounting.data.CommentPage;
import com.lormevio.accounting.data.ReplyItem;
import com.lormevio.accounting.event.CommentPraiseEvent;
import com.lormevio.accounting.event.DraftEntry;
import com.lormevio.accounting.event.NamedItem;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.ui.NineGridlayout;
import com.lormevio.accounting.ui.SimpleTextWatcher;
import com.lormevio.accounting.ui.SoftInputLinearLayout;
import com.lormevio.accounting.ui.recyclerview.PagingRecyclerView;
import com.lormevio.accounting.ui.recyclerview.SpaceItemDecoration;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.CommentUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.ImageTransforms;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.StringUtils;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import io.reactivex.functions.Consumer;

/**
 * 评论回复详情（二级评论）
 */

public class TopicCommentActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Key that createIntent writes and onCreate reads to learn which top-level comment to show.
     */
    public static final String EXTRA_COMMENT_ID = "PARAM_COMMENT_ID";
    public static final String EXTRA_CHANGE_ITEM = "PARAM_CHANGE_ITEM";
    /**
     * The text watcher only warns at this length and does not trim input here; the character
     * counter starts showing at 20 below it, so from 80.
     */
    public static final int MAX_COMMENT_LENGTH = 100;

    //标题栏
    private Toolbar toolbar;

    //头部一级评论
    private LinearLayout headRootView;
    private ImageView headImage;
    private TextView nickNameView;
    private TextView timeView;
    private TextView praiseNumView;
    private ImageView praiseIcon;
    private TextView commentNumView;
    private ImageView commentIcon;
    private TextView contentView;
    private NineGridlayout nineImageGrid;

    private PagingRecyclerView commentRecyclerView;
    /**
     * Last computed keyboard state, compared with the new one on each layout pass so that only a
     * shown-to-hidden change saves a draft and resets the target.
     */
    private boolean keyboardShown;
    private CommentAdapter commentAdapter;
    private SoftInputLinearLayout rootLayout;
    private EditText inputEdit;
    private TextView sendView;
    private TextView sizeView;

    /**
     * Latest page response; supplies the header data and the fallback reply target when the
     * keyboard opens with no target chosen.
     */
    private CommentPage commentData;
    private String commentId;
    /**
     * Id of the comment the next send goes to. It is set by the comment icon, by startReply, or by
     * the keyboard-open fallback, and nulled when the keyboard closes.
     */
    private String replyCommentId;

    /**
     * Data index of the reply chosen through a DraftEntry event; sendComment adds one for the
     * header row.
     */
    private int replyPosition;

    private Handler handler = new Handler();

    /**
     * Unsent text keyed by reply target id. It is saved when the keyboard closes with text in it,
     * restored when the same target is chosen again, and removed after a successful send.
     */
    private HashMap<String, String> drafts = new HashMap<>();//草稿

    /**
     * True when the reply targets the top-level comment, so the new reply is inserted at the top
     * of the list; false when a listed reply was chosen, so that row is refreshed instead.
     */
    private boolean replyMode = false;


    @Override
    public boolean useImmersiveStatusBar() {
        // Immersive status bar is used only above KitKat, on top of whatever the base class
        // allows.
        return super.useImmersiveStatusBar() && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_topic_comment);

        // The id must be read before initViews, because the adapter is built with it, and
        // initViews must run before loadPage, whose callback writes into the views.
        Intent intent = getIntent();
        if (null != intent) {
            commentId = intent.getStringExtra(EXTRA_COMMENT_ID);
        }

        applyToolbarStyle();
        initViews();

        // Page 1 makes appendFlag false, so this first load replaces the adapter data rather than
        // appending.
        loadPage(1);//获取数据
        subscribeEvents();

    }


    /**
     * 应用Toolbar风格
     */
    private void applyToolbarStyle() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (useImmersiveStatusBar()) {
            // Pushes the toolbar content below the status bar, which the window draws under in
            // immersive mode.
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        setSupportActionBar(toolbar);
    }

    /**
     * 初始化头部、回复列表和输入框
     */
    private void initViews() {

        // The header is added to the adapter rather than the layout, so it scrolls with the
        // replies and occupies the first adapter position.
        View headView = LayoutInflater.from(this).inflate(R.layout.layout_reply_head, null);
        headRootView = (LinearLayout) headView.findViewById(R.id.head_rootView);
        headImage = (ImageView) headView.findViewById(R.id.iv_head);
        nickNameView = (TextView) headView.findViewById(R.id.tv_nickName);
        timeView = (TextView) headView.findViewById(R.id.tv_time);
        praiseNumView = (TextView) headView.findViewById(R.id.tv_item_praiseNum);
        praiseIcon = (ImageView) headView.findViewById(R.id.ctv_item_praise);
        commentNumView = (TextView) headView.findViewById(R.id.tv_item_commentNum);
        commentIcon = (ImageView) headView.findViewById(R.id.iv_item_comment);
        contentView = (TextView) headView.findViewById(R.id.tv_commentContent);
        nineImageGrid = (NineGridlayout) headView.findViewById(R.id.nine_image);

        commentRecyclerView = (PagingRecyclerView) findViewById(R.id.prv_topic_comment);
        commentRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        SpaceItemDecoration itemDecoration = new SpaceItemDecoration();
        itemDecoration.setDividerHeight(1);
        itemDecoration.setDividerMargin(AppUtils.dpToPx(this, 15.0F), 0, AppUtils.dpToPx(this, 15.0F), 0);
        itemDecoration.showSideBorder();
        itemDecoration.showBottomDivider();
        commentRecyclerView.addItemDecoration(itemDecoration);

        commentAdapter = new CommentAdapter(this, commentId);
        commentAdapter.setup();
        commentAdapter.addHeaderView(headView);
        commentRecyclerView.setAdapter(commentAdapter);
        // The paging view reports the next page number, and loadPage appends it because it is not
        // 1.
        commentRecyclerView.setOnLoadMoreListener(new PagingRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int page) {
                loadPage(page);
            }
        });
        // Closes the screen whenever the adapter reports its data changed to an empty list.
        commentAdapter.setOnDataEmptyListener(new BaseRecyclerAdapter.OnDataEmptyListener() {
            @Override
            public void onDataChanged(List list) {
                if (list.isEmpty()) {
                    finish();
                }
            }
        });


        rootLayout = (SoftInputLinearLayout) findViewById(R.id.rootView);
        inputEdit = (EditText) findViewById(R.id.et_topic_comment);
        sendView = (TextView) findViewById(R.id.tv_comment_send);
        sizeView = (TextView) findViewById(R.id.tv_comment_size);

        inputEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every change at or past the limit, so typing beyond 100 characters
                // repeats the toast.
                if (s.length() >= MAX_COMMENT_LENGTH) {
                    showToast("最多输入" + MAX_COMMENT_LENGTH + "个字哦");
                }
                // Send is enabled only for text that is non-empty after trimming; input of only
                // spaces keeps it disabled and greyed.
                if (s.toString().trim().length() > 0) {
                    sendView.setEnabled(true);
                    sendView.setTextColor(ContextCompat.getColor(activity, R.color.text_primary));
                } else {
                    sendView.setEnabled(false);
                    sendView.setTextColor(ContextCompat.getColor(activity, R.color.text_second));
                }
                // Shows the running length once it reaches 80; at 85 characters the counter reads
                // "85", and below 80 it is removed from the layout.
                if (s.length() >= MAX_COMMENT_LENGTH - 20) {
                    sizeView.setVisibility(View.VISIBLE);
                    sizeView.setText(String.valueOf(s.length()));
                } else {
                    sizeView.setVisibility(View.GONE);
                }
            }
        });

        //在布局加载完毕之后对键盘的状态监听
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Treats the keyboard as open when more than a third of the root height lies below
                // the visible frame. Example: root 1920, frame bottom 1100, difference 820 > 640,
                // so it counts as shown.
                Rect r = new Rect();
                rootLayout.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootLayout.getRootView().getHeight();
                int displayHeight = r.bottom;
                int heightDifference = screenHeight - displayHeight;
                boolean wasShown = keyboardShown;
                keyboardShown = heightDifference > screenHeight / 3;
                if (keyboardShown) {//显示
                    // Opening the keyboard with no target chosen, for example by tapping the
                    // input, falls back to replying to the top-level comment.
                    if (StringUtils.isEmpty(replyCommentId) && commentData != null) {
                        replyCommentId = commentData.getCommentId();
                        replyMode = true;
                    }
                } else if (wasShown) {//收回
                    if (StringUtils.isNotEmpty(inputEdit.getText().toString())) {
                        drafts.put(replyCommentId, inputEdit.getText().toString());
                    }
                    inputEdit.getText().clear();
                    inputEdit.setHint("说点什么呢？");
                    replyCommentId = null;
                }

            }
        });

        setClickListeners(new int[]{R.id.tv_comment_send});

    }

    /**
     * 加载评论回复详情
     */

    private void loadPage(int page) {
        // Offline requests return before the progress indicator is shown, so nothing is left to
        // dismiss.
        if (!AppUtils.isNetworkAvailable(this.asContext())) {
            showToastResource(R.string.network_not_connected);
            return;
        }
        // Any page other than 1 is appended to the existing replies.
        final boolean appendFlag = page != 1;

        showProgress();
        // Requests 10 replies per page for this comment id.
        addDisposable(JZApp.getJzNetApi().getCommentReplies(commentId, 10, page)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<CommentPage>>() {
                    @Override
                    public void accept(ApiResponse<CommentPage> replyCommentApiResponse) throws Exception {
                        dismissProgress();
                        if (replyCommentApiResponse.isSuccess()) {
                            // Each page response replaces commentData and rebinds the header, so
                            // its counts refresh with every page loaded.
                            commentData = replyCommentApiResponse.getResult();
                            bindHeader(commentData);
                            commentAdapter.setCommentData(commentData);
                            List<ReplyItem> replyChildItemList = commentData.getReplyList();
                            // A null reply list skips both the data update and the paging state.
                            if (replyChildItemList != null) {
                                commentAdapter.setData(replyChildItemList, appendFlag);

                                commentAdapter.setPageData(commentData.getPageState());

                            }
                        } else {
                            showToast(replyCommentApiResponse.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgress();
                        // Failures are only logged; the progress indicator is still dismissed.
                        new Logger(throwable.getMessage());
                    }
                }));
    }

    /**
     * 设置头部
     *
     * @param commentData 一级评论数据
     */
    private void bindHeader(final CommentPage commentData) {
        // Nothing is bound for a null page, and the header keeps its previous state.
        if (commentData == null) {
            return;
        }
        headRootView.setVisibility(View.VISIBLE);
        if (StringUtils.isNotEmpty(commentData.getHeadUrl())) {
            Picasso.with(this)
                    .load(commentData.getHeadUrl())
                    .placeholder(R.drawable.ic_touxiang)
                    .transform(new ImageTransforms.CircleTransform())
                    .into(headImage);
        }
        //头部设置
        nickNameView.setText(commentData.getUserName());
        timeView.setText(commentData.getCommentTime());
        // The raw time set above is replaced by a year.month.day form with dots whenever the time
        // string is non-empty.
        if (commentData.getCommentTime() != null && !commentData.getCommentTime().isEmpty()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA);
            Date date = DateUtils.parseDate(commentData.getCommentTime());
            timeView.setText(sdf.format(date));
        }

        // A zero praise count hides the number but keeps its space in the layout.
        praiseNumView.setVisibility(commentData.getPraiseCount() == 0 ? View.INVISIBLE : View.VISIBLE);
        praiseNumView.setText(String.valueOf(commentData.getPraiseCount()));

        // Praise status 1 shows the praised icon; any other value shows the unpraised one.
        praiseIcon.setImageResource(commentData.getPraiseStatus() == 1 ? R.drawable.ic_praise : R.drawable.ic_no_praise);

        if (commentData.getReplyCount() == 0) {
            commentNumView.setVisibility(View.INVISIBLE);
        } else {
            commentNumView.setText(String.valueOf(commentData.getReplyCount()));
        }

        contentView.setText(commentData.getCommentContent());
        // Title shows the reply count, for example 12 gives "12条回复".
        toolbar.setTitle(commentData.getReplyCount() + "条回复");

        // The image grid is made visible only when the comment has at least one image.
        if (commentData.getCommentImgs() != null && commentData.getCommentImgs().size() > 0) {
            nineImageGrid.setVisibility(View.VISIBLE);
            CommentUtils.showImages(this, nineImageGrid, commentData.getCommentImgs());
        }

        // Unregistered users are sent to login; otherwise togglePraise updates the icon and count,
        // and the callback posts the new state and count under the top-level comment id.
        praiseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!JZApp.getCurrentUser().isUserRegistered()) {
                    activity.startActivity(LoginsActivity.createIntentWithNormalJump(activity,0,false));
                } else {
                    CommentUtils.togglePraise(commentData, praiseIcon, praiseNumView, new CommentUtils.OnPraiseListener() {
                        @Override
                        public void onPraiseChanged(boolean b, int num) {
                            JZApp.getEBus().post(new CommentPraiseEvent(commentId, b, num));
                        }
                    });
                }
            }
        });

        // Tapping the count behaves exactly like tapping the praise icon.
        praiseNumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!JZApp.getCurrentUser().isUserRegistered()) {
                    activity.startActivity(LoginsActivity.createIntentWithNormalJump(activity,0,false));
                } else {
                    CommentUtils.togglePraise(commentData, praiseIcon, praiseNumView, new CommentUtils.OnPraiseListener() {
                        @Override
                        public void onPraiseChanged(boolean b, int num) {
                            JZApp.getEBus().post(new CommentPraiseEvent(commentId, b, num));
                        }
                    });
                }

            }
        });

        // Targets the top-level comment, restores its draft with the cursor at the end if one
        // exists, and marks the reply for insertion at the top.
        commentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!JZApp.getCurrentUser().isUserRegistered()) {
                    activity.startActivity(LoginsActivity.createIntentWithNormalJump(activity,0,false));
                } else {
                    AppUtils.showKeyboard(inputEdit);
                    inputEdit.requestFocus();
                    inputEdit.setFocusable(true);
                    replyCommentId = commentData.getCommentId();
                    if (StringUtils.isNotEmpty(drafts.get(replyCommentId))) {
                        inputEdit.setText(drafts.get(replyCommentId));
                        inputEdit.setSelection(drafts.get(replyCommentId).length());
                    } else {
                        inputEdit.setText("");
                    }
                    replyMode = true;
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only the send button is registered with this listener, through setClickListeners.
        switch (view.getId()) {
            case R.id.tv_comment_send:
                sendComment();
                break;
            default:
                break;
        }

    }

    /**
     * 发表评论
     */
    private void sendComment() {
        // Checks the network first, then the raw input text, before any request is made.
        if (!AppUtils.isNetworkAvailable(TopicCommentActivity.this)) {
            showToastResource(R.string.network_not_connected);
            return;
        } else if (StringUtils.isEmpty(inputEdit.getText().toString())) {
            showToast("输入内容不可以为空");
            return;
        }

        // The target is copied before hiding the keyboard, because the keyboard-close listener
        // nulls replyCommentId and stashes the text as a draft.
        final String replyId = replyCommentId;
        AppUtils.hideKeyboard(inputEdit);//隐藏输入法

        showProgress();
        addDisposable(JZApp.getJzNetApi().replyComment(replyId, inputEdit.getText().toString())
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<ReplyItem>>() {
                    @Override
                    public void accept(ApiResponse<ReplyItem> replyItemApiResponse) throws Exception {
                        dismissProgress();
                        if (replyItemApiResponse.isSuccess()) {
                            // The delayed clear runs after the keyboard-close listener has had its
                            // pass, so it removes the draft that listener saved for this target.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    inputEdit.getText().clear();
                                    drafts.remove(replyId);
                                }
                            }, 500);
                            showToast("回复成功");
                            ReplyItem replyItem = replyItemApiResponse.getResult();
                            // A reply to the top-level comment goes to the top and the list
                            // scrolls there. A reply to a listed reply refreshes that row instead,
                            // offset by one for the header.
                            if (replyMode) {//加在最前面
                                commentAdapter.addData(0, replyItem);
                                commentAdapter.notifyDataSetChanged();
                                commentRecyclerView.smoothScrollToPosition(0);
                                replyMode = false;
                            } else {
                                commentAdapter.notifyItemChanged(replyPosition + 1, replyItemApiResponse.getResult());
                            }

                            // Broadcasts the new reply with the top-level comment id for other
                            // subscribers on the bus.
                            JZApp.getEBus().post(new NamedItem(commentId,replyItemApiResponse.getResult()));
                        } else {
                            showToast(replyItemApiResponse.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgress();
                        new Logger(throwable.getMessage());
                    }
                }));
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    /**
     * Builds the intent that opens this screen for the given top-level comment id.
     */
    public static Intent createIntent(Context context, String commentId) {
        Intent intent = new Intent(context, TopicCommentActivity.class);
        intent.putExtra(EXTRA_COMMENT_ID, commentId);
        return intent;
    }


    private void subscribeEvents() {
        // Every bus event reaches this consumer, but only DraftEntry starts a reply, using its
        // user name, comment id and position.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object event) throws Exception {
                if (event instanceof DraftEntry) {
                    startReply(((DraftEntry) event).userName,((DraftEntry) event).commentId,((DraftEntry) event).position);
                }
            }
        }));
    }

    /**
     * 弹出输入法，回复指定的评论
     */
    private void startReply(String userName, String replyCommentId,int position) {
        // The target is set before the keyboard opens, so the keyboard-open fallback sees a
        // non-empty id and does not replace it with the top-level comment.
        this.replyCommentId = replyCommentId;
        this.replyPosition = position;
        AppUtils.showKeyboard(inputEdit);
        inputEdit.requestFocus();
        // Restores a saved draft for this target with the cursor at its end; otherwise clears the
        // input and shows "回复 name:" as the hint.
        if (drafts.containsKey(replyCommentId) && StringUtils.isNotEmpty(drafts.get(replyCommentId))) {
            inputEdit.setText(drafts.get(replyCommentId));
            inputEdit.setSelection(drafts.get(replyCommentId).length());
        } else {
            inputEdit.setText("");
            inputEdit.setHint("回复 " + userName + ":");
        }

        replyMode = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On a finger-down outside the focused input the keyboard is hidden, and the event is
        // still dispatched normally. Other actions go to the window first, then to onTouchEvent.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isTouchOutsideInput(v, event)) {
                AppUtils.hideKeyboard(v);
            }
            return super.dispatchTouchEvent(event);
        }

        if (getWindow().superDispatchTouchEvent(event)) {
            return true;
        }
        return onTouchEvent(event);
    }

    /**
     * The input's box runs from its window position to the screen's right edge and down by its
     * height plus vertical padding. Example: top 1500, height 120, padding 10 and 10 give bottom
     * 1640, so a touch at y 1600 is inside and returns false.
     */
    public boolean isTouchOutsideInput(View view, MotionEvent event) {
        if (view != null && (view instanceof EditText)) {
            int[] lts = {0, 0};
            view.getLocationInWindow(lts);
            int l = lts[0];
            int t = lts[1];
            int b = t + view.getHeight() + view.getPaddingTop() + view.getPaddingBottom();
            int w = AppUtils.getScreenWidth();
            return !(event.getX() > l && event.getX() < w && event.getY() > t && event.getY() < b);
        }

        // A null focus or a focused view that is not an EditText never counts as outside, so the
        // keyboard is left alone.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides the keyboard as the screen is destroyed so it does not stay open over the next
        // screen.
        AppUtils.hideKeyboard(inputEdit);
    }
}
