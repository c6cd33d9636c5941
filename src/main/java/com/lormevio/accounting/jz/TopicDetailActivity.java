/*
 * Shows one topic, chosen by the id in the launching Intent, with a header above a pager of two
 * comment lists, hot and newest. The header holds the cover image, title, linked description,
 * participant count and follow buttons. onCreate reads the id, styles the toolbar, builds the
 * views and pager, loads the topic from the network and subscribes to app-wide bus events, in that
 * order, because the list pages and every request use topicId. Scrolling the header fades the
 * toolbar in and moves the follow button from a floating button into the toolbar. Replies are
 * typed in a bottom bar that shows while the soft keyboard is up, and unsent text is kept per
 * comment id in drafts. Bus events from the lists drive reloads, reply targets and count changes,
 * while this screen posts page and reply events back.
 */
package com.lormevio.accounting.jz;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FragmentsPagerAdapter;
import com.lormevio.accounting.event.CommentAddedEvent;
import com.lormevio.accounting.event.CommentDeletedEvent;
import com.lormevio.accounting.event.CommentReplyEvent;
import com.lormevio.accounting.event.DraftEntry;
import com.lormevio.accounting.event.PageSelectedEvent;
import com.lormevio.accounting.data.CommentInfo;
import com.lormevio.accounting.data.TopicData;
import com.lormevio.accounting.data.ReplyItem;
import com.lormevio.accounting.data.StatusResult;
import com.lormevio.accounting.dialog.ShareDialog3;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.StatusBarUtils;
import com.lormevio.accounting.util.StringUtils;
import com.lormevio.accounting.util.ToastUtil;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.NoScrollViewPager;
import com.lormevio.accounting.ui.ScrollLayout.ScrollableLayout;
import com.lormevio.accounting.ui.SoftInputLinearLayout;
import com.lormevio.accounting.ui.SimpleTextWatcher;
import com.belnorex.yyad.utils.GlideCompat;
import com.belnorex.yysharelib.ShareHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * Serves as the click listener for the tab labels, both follow buttons, share, publish and send,
 * whose ids onCreate registers.
 */
public class TopicDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used both as the request code when opening the publish screen and as the result code that
     * screen must return for onActivityResult to switch to the newest list.
     */
    public static final int REQUEST_PUBLISH_COMMENT = 1000;

    /**
     * Reaching this length only shows a toast in the text watcher; nothing in this class cuts the
     * text.
     */
    public static final int MAX_COMMENT_LENGTH = 100;

    private static final String EXTRA_TOPIC_ID = "topicId";

    /**
     * Pager indexes; the list type given to each page and carried by PageSelectedEvent is the
     * index plus one, so hot is 1 and newest is 2.
     */
    private static final int TAB_HOT = 0;

    private static final int TAB_NEW = 1;

    private Toolbar toolbar;

    /**
     * The tinted back arrow, kept so the scroll listener can recolor this same drawable between
     * white and the grey text color.
     */
    private Drawable backIcon;

    private LinearLayout titleContainer;

    private TextView hotTab;

    private TextView newTab;

    private SwipeRefreshLayout refreshLayout;

    private ImageView topicBg;

    private TextView topicTitle;

    private TextView topicDetail;

    private TextView partNumView;

    private NoScrollViewPager viewPager;

    private ScrollableLayout scrollableLayout;

    private JZImageView shareButton;

    private FloatingActionButton attentionFab;

    private ImageView attentionButton;

    /**
     * Runs the delayed input clear after a successful reply; onDestroy drops anything still
     * pending.
     */
    private Handler handler = new Handler();

    // 评论控件
    private TextView publishButton;

    private SoftInputLinearLayout inputLayout;

    private EditText commentInput;

    private TextView sendButton;

    private TextView commentSizeView;

    /**
     * Index 0 is the hot list and index 1 the newest list, matching TAB_HOT and TAB_NEW.
     */
    private List<TopicListFragment> fragments = new ArrayList<>();

    /**
     * Starts as an empty CommentInfo so id lookups made before any DraftEntry arrives still have
     * an object to call; setReplyTarget replaces it.
     */
    private CommentInfo replyTarget = new CommentInfo();

    /**
     * List position of the target comment, echoed back in CommentReplyEvent after a successful
     * send.
     */
    private int replyPosition;

    /**
     * Recomputed on every global layout pass from how much of the root view the visible frame
     * leaves uncovered.
     */
    private boolean keyboardShown;

    private RelativeLayout commentArea;

    private String topicId;

    private TextView titleView;

    private TopicData.TopicInfo topic;

    private ShareDialog3 shareDialog;

    /**
     * Unsent reply text keyed by target comment id: written when the keyboard is found hidden with
     * text in the box, read by setReplyTarget, removed after a successful send.
     */
    private HashMap<String, String> drafts = new HashMap<>();

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The toolbar has a measured height only after layout, so the height is handed to the
        // scrollable layout when the window gains focus, and again on each later focus gain.
        if (hasFocus) {
            int toolbarHeight = toolbar.getMeasuredHeight();
            scrollableLayout.setChildHeadHeight(toolbarHeight);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_detail);
        // Must run before initViews, since createFragments passes topicId to both list pages and
        // loadTopic requests it.
        parseIntent(getIntent());
        applyToolbarStyle();
        initViews();
        loadTopic();
        subscribeEvents();
        // Each of these ids has a matching case in onClick.
        setClickListeners(new int[]{R.id.tv_hot, R.id.tv_new, R.id.fab, R.id.iv_topic_attention,
                R.id.iv_topic_share, R.id.tv_publish, R.id.tv_comment_send});
    }

    private void parseIntent(Intent intent) {
        if (intent != null) {
            // A missing extra leaves topicId null, which then reaches the list pages and network
            // calls unchanged.
            topicId = intent.getStringExtra(EXTRA_TOPIC_ID);
        }
    }

    /**
     * 工具条样式
     */
    private void applyToolbarStyle() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // When useImmersiveStatusBar is true, top padding equal to the status bar height pushes
        // the toolbar contents below the bar.
        if (useImmersiveStatusBar()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        // 修改返回icon的颜色为白色
        tintBackIcon(toolbar);
    }

    /**
     * 更改toolbar上返回icon的颜色
     */
    private void tintBackIcon(Toolbar toolbar) {
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_toolbar_back_arrow);
        int color = ContextCompat.getColor(this, R.color.white);
        // Stored so the scroll listener can later recolor and reattach this same drawable.
        backIcon = drawable;
        if (drawable != null) {
            // mutate gives this drawable its own state, so the color filter does not spread to
            // other drawables loaded from the same resource.
            drawable.mutate();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            toolbar.setNavigationIcon(drawable);
        }
    }

    private void initViews() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_topic);
        // The spinner shows from the start and loadTopic stops it on every outcome, including the
        // offline early return.
        refreshLayout.setRefreshing(true);
        // 设置刷新色
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(activity, R.color.colorAccent));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh reloads the header and posts the current page's list type (index
                // plus one) so that list reloads too.
                loadTopic();
                // 刷新列表
                JZApp.getEBus().post(new PageSelectedEvent(viewPager.getCurrentItem() + 1));
            }
        });
        titleContainer = (LinearLayout) findViewById(R.id.ll_container_titles);
        titleView = (TextView) findViewById(R.id.tv_title);
        hotTab = (TextView) findViewById(R.id.tv_hot);
        newTab = (TextView) findViewById(R.id.tv_new);
        topicBg = (ImageView) findViewById(R.id.gif_topic_bg);
        topicTitle = (TextView) findViewById(R.id.tv_topic_title);
        topicDetail = (TextView) findViewById(R.id.tv_topic_detail);
        partNumView = (TextView) findViewById(R.id.tv_part_num);
        attentionFab = (FloatingActionButton) findViewById(R.id.fab);
        shareButton = (JZImageView) findViewById(R.id.iv_topic_share);
        attentionButton = (ImageView) findViewById(R.id.iv_topic_attention);
        publishButton = (TextView) findViewById(R.id.tv_publish);

        scrollableLayout = (ScrollableLayout) findViewById(R.id.scrollableLayout);
        viewPager = (NoScrollViewPager) findViewById(R.id.viewpager);

        // Runs after parseIntent, so both pages receive the topic id.
        fragments = createFragments();

        FragmentsPagerAdapter adapter = new FragmentsPagerAdapter<>(getSupportFragmentManager(), fragments);
        // The scroll helper starts bound to the hot list, matching the first page selected just
        // below.
        scrollableLayout.getHelper().bindChild(fragments.get(0));
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Also reached when a tab label is tapped, since selectTab's setCurrentItem fires
                // this listener when the page changes; the nested selectTab call then finds the
                // pager already on that page.
                selectTab(position);
                // 发送刷新列表消息，刷新当前列表的显示
                JZApp.getEBus().post(new PageSelectedEvent(position + 1));
            }
        });
        scrollableLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
            @Override
            public void onScroll(int currentY, int maxY) {
                // Swipe refresh works only while the header is fully expanded, so a downward drag
                // inside a scrolled list is not taken as a refresh.
                if (currentY > 0) {
                    refreshLayout.setEnabled(false);
                } else {
                    refreshLayout.setEnabled(true);
                }

                // pt is the scroll distance in dp at which icons turn grey and the follow button
                // moves into the toolbar: 150 minus the status bar height minus half the toolbar
                // height. With a 24 dp status bar and a 56 dp toolbar, pt is 150 - 24 - 28 = 98.
                int pt = 150 - AppUtils.pxtodp(asContext(), StatusBarUtils.getStatusBarHeight(asContext()))
                        - AppUtils.pxtodp(asContext(), toolbar.getHeight() / 2);
                // Under 150 dp of scroll the toolbar background alpha and title alpha grow
                // linearly; at 75 dp the background alpha is 75 * 255 / 150 = 127 and the title
                // alpha is 0.5.
                if (Math.abs(currentY) >= 0 && AppUtils.pxtodp(asContext(), Math.abs(currentY)) < 150) {
                    // 设置toolbar背景色，以及标题的透明度
                    toolbar.getBackground().setAlpha(AppUtils.pxtodp(asContext(), Math.abs(currentY)) * 255 / 150);
                    titleView.setAlpha(AppUtils.pxtodp(asContext(), Math.abs(currentY)) / 150f);
                    // 关注动画
                    attentionFab.setTranslationY(-currentY);
                    // The floating button moves up by the scroll amount and left by currentY * 45
                    // / pt in integer math; with currentY 98 and pt 98 it shifts by -98 and -45.
                    attentionFab.setTranslationX(-currentY * 45 / pt);
                } else if (AppUtils.pxtodp(asContext(), Math.abs(currentY)) > 150) {
                    // Beyond 150 dp the toolbar is fully opaque and white and the title fully
                    // shown; at exactly 150 dp neither branch runs, so the last values stay.
                    toolbar.getBackground().setAlpha(255);
                    titleView.setAlpha(1);
                    // 设置toolbar为白色
                    toolbar.setBackgroundColor(Color.WHITE);
                }

                // From pt onward the header counts as collapsed: share and back icons take the
                // third text color and the toolbar follow button replaces the floating one. Below
                // pt the white icons and floating button return. This runs on every scroll
                // callback.
                if (AppUtils.pxtodp(asContext(), Math.abs(currentY)) >= pt) {
                    shareButton.setImageColor(ContextCompat.getColor(asContext(), R.color.text_third));
                    backIcon.setColorFilter(getResources().getColor(R.color.text_third), PorterDuff.Mode.SRC_IN);
                    toolbar.setNavigationIcon(backIcon);
                    // 显示顶部关注按钮
                    attentionButton.setVisibility(View.VISIBLE);
                    attentionFab.setVisibility(View.GONE);
                } else {
                    shareButton.setImageColor(ContextCompat.getColor(asContext(), R.color.white));
                    backIcon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                    toolbar.setNavigationIcon(backIcon);
                    // 显示悬浮关注按钮
                    attentionButton.setVisibility(View.GONE);
                    attentionFab.setVisibility(View.VISIBLE);
                }
            }
        });

        // 评论区
        inputLayout = (SoftInputLinearLayout) findViewById(R.id.rootView);
        commentInput = (EditText) findViewById(R.id.et_topic_comment);
        sendButton = (TextView) findViewById(R.id.tv_comment_send);
        commentSizeView = (TextView) findViewById(R.id.tv_comment_size);
        commentInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // At 100 characters or more a toast appears on every further change.
                if (s.length() >= MAX_COMMENT_LENGTH) {
                    showToast("最多输入100个字哦");
                }
                // Send is enabled only when the text has non-whitespace content, so a box of
                // spaces cannot be sent.
                if (s.toString().trim().length() > 0) {
                    sendButton.setEnabled(true);
                    sendButton.setTextColor(ContextCompat.getColor(
                            activity, R.color.text_primary));
                } else {
                    sendButton.setEnabled(false);
                    sendButton.setTextColor(ContextCompat.getColor(
                            activity, R.color.text_second));
                }
                // The counter appears from 80 characters and shows the raw length, e.g. 85 for an
                // 85-character entry.
                if (s.length() >= 80) {
                    commentSizeView.setVisibility(View.VISIBLE);
                    commentSizeView.setText(String.valueOf(s.length()));
                } else {
                    commentSizeView.setVisibility(View.GONE);
                }
            }
        });
        commentArea = (RelativeLayout) findViewById(R.id.rl_comment_area);
        inputLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The visible display frame ends where the keyboard starts, so root height minus
                // its bottom approximates the keyboard height.
                Rect r = new Rect();
                inputLayout.getWindowVisibleDisplayFrame(r);
                int heightDiff = inputLayout.getRootView().getHeight() - r.bottom;
                // More than a third of the root height counts as a keyboard: with a 1920 px root
                // and a frame bottom at 1100, the difference 820 exceeds 640.
                keyboardShown = heightDiff > inputLayout.getRootView().getHeight() / 3;
                if (keyboardShown) {
                    commentArea.setVisibility(View.VISIBLE);
                    publishButton.setVisibility(View.GONE);
                } else {
                    // INVISIBLE rather than GONE keeps the comment bar's space in the layout while
                    // the publish button shows.
                    commentArea.setVisibility(View.INVISIBLE);
                    publishButton.setVisibility(View.VISIBLE);
                    // Saved under the current target's id so setReplyTarget can restore it when
                    // the same comment is picked again; empty text leaves any earlier draft in
                    // place.
                    if (StringUtils.isNotEmpty(commentInput.getText().toString())) {
                        // 缓存回复草稿
                        drafts.put(replyTarget.getCommentId(), commentInput.getText().toString());
                    }
                }
            }
        });
    }

    /**
     * 重新创建热门和最新两个列表页面
     */
    private List<TopicListFragment> createFragments() {
        // Clears and refills the existing list instead of building a new one, so the field keeps
        // the same list object; type 1 is hot and type 2 newest.
        if (fragments != null) {
            fragments.clear();
        }
        fragments.add(TopicListFragment.newInstance(1, topicId));
        fragments.add(TopicListFragment.newInstance(2, topicId));
        return fragments;
    }

    /**
     * 加载话题
     */
    private void loadTopic() {
        // Offline, the refresh spinner is stopped and no request is made; the progress dialog is
        // not shown in this case.
        if (!AppUtils.isNetworkAvailable(asContext())) {
            showToastResource(R.string.network_not_connected);
            refreshLayout.setRefreshing(false);
            return;
        }

        showProgress();
        // Both handlers stop the spinner and progress first; a non-success response leaves the
        // previous topic and header as they were.
        addDisposable(JZApp.getJzNetApi()
                .getTopicDetail(topicId)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<TopicData>>() {
                    @Override
                    public void accept(ApiResponse<TopicData> response) throws Exception {
                        refreshLayout.setRefreshing(false);
                        dismissProgress();
                        if (response.isSuccess()) {
                            // Kept for the deletion counter and the share dialog, which both need
                            // a loaded topic.
                            topic = response.getData().getTopicInfo();
                            showTopic(topic);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        refreshLayout.setRefreshing(false);
                        dismissProgress();
                    }
                }));
    }

    /**
     * 显示标题以及参与人数
     */
    @SuppressLint("DefaultLocale")
    private void showTopic(TopicData.TopicInfo topic) {
        // The title row appears only once a topic has loaded.
        titleContainer.setVisibility(View.VISIBLE);
        // 显示头部背景图片
        if (StringUtils.isNotEmpty(topic.getCoverUrl()) && GlideCompat.canDoRequest(this)) {
            // Reached only for a non-empty cover URL when GlideCompat allows a request for this
            // activity.
            Glide.with(this).load(topic.getCoverUrl())
                    .into(topicBg);
        }
        titleView.setText(topic.getTitle());
        topicTitle.setText(topic.getTitle());
        partNumView.setVisibility(View.VISIBLE);
        // The comment count is shown as the participant count, e.g. 12 gives 12人参与.
        partNumView.setText(String.format("%d人参与", topic.getCommentCount()));
        // isStatus true means the user already follows the topic, so both buttons show the
        // unfollow image; toggleAttention uses the same mapping.
        if (topic.isStatus()) {
            attentionButton.setImageResource(R.drawable.btn_no_attention);
            attentionFab.setImageResource(R.drawable.ic_no_attention);
        } else {
            attentionButton.setImageResource(R.drawable.btn_attention);
            attentionFab.setImageResource(R.drawable.ic_attention);
        }
        // Each hyperlink mark turns the character range from start to end of the detail text into
        // a clickable span; highlightSpan returns the builder that the next mark and setText then
        // use.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(topic.getDetail());
        final List<TopicData.TopicLinkMark> links = topic.getHyperlinkMark();
        if (links.size() > 0) {
            for (int i = 0; i < links.size(); i++) {
                int start = links.get(i).getStart(); // 链接开始位置
                int end = links.get(i).getEnd();     // 链接结束位置
                int finalI = i; // 内部类引用需要声明final常量

                // A transparent highlight keeps a colored background from showing when a link is
                // tapped.
                topicDetail.setHighlightColor(getResources().getColor(android.R.color.transparent));
                // 设置点击事件
                spannableStringBuilder = StringUtils.highlightSpan(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each span captures its own index, so a tap opens the Android link of
                        // that mark, parsed into a jump Intent.
                        Intent intent = AppUtils.parseJumpIntent(getBaseActivity(), Uri.parse(links.get(finalI).getLinkAndroid()));
                        startActivity(intent);
                    }
                }, spannableStringBuilder, start, end, R.color.blue_5b9ee2, getBaseActivity(), false);
            }
        }
        topicDetail.setText(spannableStringBuilder);
        // LinkMovementMethod lets the clickable spans receive taps.
        topicDetail.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Colors the chosen label, moves the pager and rebinds the scroll helper to that page's
     * fragment; positions other than 0 and 1 skip the coloring but still index into fragments.
     */
    private void selectTab(int position) {
        switch (position) {
            case TAB_HOT:
                hotTab.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
                newTab.setTextColor(ContextCompat.getColor(this, R.color.text_second));
                break;
            case TAB_NEW:
                newTab.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
                hotTab.setTextColor(ContextCompat.getColor(this, R.color.text_second));
                break;
            default:
                break;
        }
        viewPager.setCurrentItem(position);
        scrollableLayout.getHelper().bindChild(fragments.get(position));
    }

    /**
     * 创建查看指定话题的intent
     */
    public static Intent createIntent(Context context, String topicId) {
        // Callers build the launch Intent here so the extra key matches the one parseIntent reads.
        Intent intent = new Intent(context, TopicDetailActivity.class);
        intent.putExtra(EXTRA_TOPIC_ID, topicId);
        return intent;
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @SuppressLint("DefaultLocale")
    private void subscribeEvents() {
        // 评论
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                // An added comment reloads the whole topic, a DraftEntry picks the reply target,
                // and a deletion lowers the shown count by one without a reload; other bus events
                // are ignored.
                if (o instanceof CommentAddedEvent) {
                    loadTopic();
                } else if (o instanceof DraftEntry) {
                    // 设置回复目标
                    setReplyTarget(((DraftEntry) o).comment, ((DraftEntry) o).position);
                } else if (o instanceof CommentDeletedEvent) {
                    // Before the topic loads there is no count to adjust, so deletions are
                    // skipped.
                    if (topic != null) {
                        int count = topic.getCommentCount();
                        topic.setCommentCount(count - 1);
                        partNumView.setText(String.format("%d人参与", topic.getCommentCount()));
                    }
                }
            }
        }));
    }

    /**
     * 设置回复目标
     */
    private void setReplyTarget(CommentInfo comment, int position) {
        // A null comment leaves the current target and the input untouched.
        if (comment != null) {
            replyTarget = comment;
            replyPosition = position;
            // Opening the keyboard makes the global layout listener show the comment bar.
            AppUtils.showKeyboard(commentInput);
            commentInput.requestFocus();
            // 有草稿
            if (drafts.containsKey(replyTarget.getCommentId()) && StringUtils.isNotEmpty(drafts.get(replyTarget.getCommentId()))) {
                // A non-empty saved draft for this comment is restored with the cursor at its end;
                // otherwise the box is cleared and the hint names the user being answered.
                commentInput.setText(drafts.get(replyTarget.getCommentId()));
                commentInput.setSelection(drafts.get(replyTarget.getCommentId()).length());
            } else {
                commentInput.setText("");
                commentInput.setHint("回复 " + comment.getUserName() + ":");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Share results go through ShareHelper first; codes 0, 1 and 2 map to success, cancel and
        // error toasts, and the dialog is closed for any code.
        ShareHelper.handleActivityResult(requestCode, resultCode, intent, new ShareHelper.ShareCallback() {
            @Override
            public void onShareResult(int shareType, int resultCode) {
                if (resultCode == 0) {
                    ToastUtil.makeText(asContext(), "分享成功",
                            Toast.LENGTH_SHORT).show();
                } else if (resultCode == 2) {
                    ToastUtil.makeText(asContext(), "分享出错",
                            Toast.LENGTH_SHORT).show();
                } else if (resultCode == 1) {
                    ToastUtil.makeText(asContext(), "分享取消",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Log.e("share", "???????");
                }
                shareDialog.dismiss();
            }
        });

        // 回复页
        if (requestCode == REQUEST_PUBLISH_COMMENT
                && resultCode == REQUEST_PUBLISH_COMMENT) {
            // Only a result code equal to REQUEST_PUBLISH_COMMENT from the publish screen switches
            // the pager to the newest list.
            viewPager.setCurrentItem(TAB_NEW);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Reports the share to the server and opens the share dialog independently; the report's
     * outcome is only logged, and the dialog needs a loaded topic.
     */
    private void share() {
        // 上报分享
        addDisposable(JZApp.getJzNetApi()
                .shareTopic(topicId)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse>() {
                    @Override
                    public void accept(ApiResponse response) throws Exception {
                        if (response.isSuccess()) {
                            Log.i("TopicDetailActivity", response.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.w("TopicDetailActivity", "share report request failed", throwable);
                    }
                }));
        if (topic != null) {
            // Kept in a field so the share result callback in onActivityResult can close it.
            shareDialog = new ShareDialog3(this,
                    topic.getTitle(),
                    topic.getContext(),
                    topic.getDetailUrl(), null);
            shareDialog.initWebShare();
            shareDialog.setCallback(this);
            shareDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_hot:
                selectTab(TAB_HOT);
                break;
            case R.id.tv_new:
                selectTab(TAB_NEW);
                break;
            case R.id.fab:
                // Following needs a registered user; otherwise checkLogin opens the login screen
                // and nothing else happens.
                if (checkLogin()) {
                    toggleAttention();
                }
                break;
            case R.id.iv_topic_attention:
                if (checkLogin()) {
                    toggleAttention();
                }
                break;
            case R.id.iv_topic_share:
                share();
                break;
            case R.id.tv_comment_send:
                // Reached only while the send label is enabled, which the text watcher allows just
                // for non-blank text.
                sendComment();
                break;
            case R.id.tv_publish:
                if (checkLogin()) {
                    // The publish screen's result comes back to onActivityResult under
                    // REQUEST_PUBLISH_COMMENT.
                    startActivityForResult(PublishCommentActivity.createIntent(this, topicId),
                            REQUEST_PUBLISH_COMMENT);

                }
                break;
            default:
                break;
        }
    }

    private boolean checkLogin() {
        boolean flag = true;
        // Opens the login screen as a side effect when the current user is not registered.
        if (!JZApp.getCurrentUser().isUserRegistered()) {
            // 跳转登录界面
            startActivity(LoginsActivity.createIntentWithNormalJump(this, 0, false));
            flag = false;
        }
        return flag;
    }

    /**
     * 关注/取消关注
     */
    private void toggleAttention() {
        // Both follow buttons stop taking clicks while the request runs, so repeated taps cannot
        // send overlapping toggles; success and error both make them clickable again.
        attentionButton.setClickable(false);
        attentionFab.setClickable(false);
        // The returned status, not the current icon, decides the new icons and the toast.
        JZApp.getJzNetApi().toggleTopicAttention(topicId)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new SingleObserver<ApiResponse<StatusResult>>() {
                    @Override
                    public void onSuccess(ApiResponse<StatusResult> response) {
                        attentionButton.setClickable(true);
                        attentionFab.setClickable(true);
                        if (response.isSuccess()) {
                            if (response.getData().isStatus()) {
                                attentionButton.setImageResource(R.drawable.btn_no_attention);
                                attentionFab.setImageResource(R.drawable.ic_no_attention);
                                showToast("关注成功");
                            } else {
                                attentionButton.setImageResource(R.drawable.btn_attention);
                                attentionFab.setImageResource(R.drawable.ic_attention);
                                showToast("取消关注");
                            }
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        attentionButton.setClickable(true);
                        attentionFab.setClickable(true);
                    }
                });
    }

    /**
     * 发布评论
     */
    private void sendComment() {
        // Hiding the keyboard first lets the layout listener save the typed text as a draft for
        // this target, so a failed send still keeps it.
        AppUtils.hideKeyboard(commentInput);
        showProgress();
        // Sends the input text as a reply to the current target comment's id.
        addDisposable(JZApp.getJzNetApi()
                .replyComment(replyTarget.getCommentId(), commentInput.getText().toString())
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<ReplyItem>>() {
                    @Override
                    public void accept(ApiResponse<ReplyItem> response) throws Exception {
                        dismissProgress();
                        // On success the reply and its list position go out as a CommentReplyEvent
                        // for the lists.
                        if (response.isSuccess()) {
                            // 延迟500ms清空输入
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Clearing waits 500 ms, and the draft is removed at the same
                                    // moment so a later restore does not bring back text already
                                    // sent.
                                    commentInput.getText().clear();
                                    // 删除已发送的草稿
                                    drafts.remove(replyTarget.getCommentId());
                                }
                            }, 500);
                            // 发送回复消息
                            JZApp.getEBus().post(new CommentReplyEvent(response.getData(), replyPosition));
                            showToast("回复成功");
                        } else {
                            // On a non-success response the server message is shown and the text
                            // stays in the box.
                            showToast(response.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgress();
                        // Failures only stop the progress indicator and hand the message to
                        // Logger; the input is kept.
                        new Logger(throwable.getMessage());
                    }
                }));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 点击输入框外区域，隐藏键盘
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            // A touch down outside a focused EditText hides the keyboard and consumes the event,
            // so that tap does not reach any view beneath it.
            if (isTouchOutside(v, ev)) {
                AppUtils.hideKeyboard(commentInput);
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public boolean isTouchOutside(View view, MotionEvent event) {
        // Only a focused EditText can be touched outside; any other focus, or none, returns false.
        if ((view != null) && (view instanceof EditText)) {
            int[] location = {0, 0};
            view.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            // The box runs from the view's window location to the right screen edge, and its
            // height is extended by both vertical paddings.
            int bottom = top + view.getHeight() + view.getPaddingTop() + view.getPaddingBottom();
            int right = AppUtils.getScreenWidth();
            // Edges are exclusive, so a touch exactly on a border counts as outside.
            return !((event.getX() > left) && (event.getX() < right)
                    && (event.getY() > top) && (event.getY() < bottom));
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending delayed clear so it cannot run after the screen is destroyed.
        handler.removeCallbacksAndMessages(null);
        AppUtils.hideKeyboard(commentInput);
    }
}
