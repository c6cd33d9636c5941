/*
 * Drives a hold-to-talk bookkeeping screen: pressing the ripple button starts a speech recognition
 * session, releasing it stops recording and waits for a result, and sliding up past the button's
 * height cancels the session. Recognition callbacks update the live transcript and the wave level
 * view. A final transcript is sent to a forecast endpoint together with four JSON lists: the
 * user's book names, category names, and expense and income type names. reloadParams loads those
 * lists asynchronously and reloads them on data-change events, and uploadForecast waits through
 * pendingForecast until all four exist. On a successful response the recorded PCM audio becomes a
 * renamed MP3, and a positive amount opens VoiceAnalyseResultActivity; any failure collapses the
 * wave and replays the entrance animation with an error hint.
 */
package com.lormevio.accounting.jz.voice;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.lormevio.accounting.R;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.data.VoiceForecastResult;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.event.AccountBookChangedEvent;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.event.BookActionEvent;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.event.UserState;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.BaseFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.SkinBgHelper;
import com.lormevio.accounting.jz.voice.asr.AsrEventListener;
import com.lormevio.accounting.jz.voice.asr.AsrListenerAdapter;
import com.lormevio.accounting.jz.voice.asr.AsrResult;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.ui.PcmWaveView2;
import com.lormevio.accounting.ui.VoiceRippleView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.CryptoUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.StatusBarUtils;
import com.lormevio.accounting.util.ToastUtil;
import com.lormevio.accounting.util.UserPrefs;
import com.skin.core.SkinManager;
import com.belnorex.lamemp3.PcmConverter;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener for the close, help and edit buttons wired in initViews.
 */
public class VoiceFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Cache-dir file that the recognizer writes raw audio to (the "outfile" parameter).
     * uploadForecast reads it back to build the MP3.
     */
    private File pcmFile;

    /**
     * The five views that showEntranceAnimation slides up and fades in, staggered in this order.
     */
    View textView1;
    View textView2;
    View textView3;
    View textView4;
    View textView5;

    /**
     * Recognizer created in initAsr. Every start/stop/cancel method is a no-op while it or
     * rootView is null.
     */
    private EventManager asrManager;
    /**
     * JSON parameter string built once in initAsr and passed with each "asr.start". It stays null
     * if building the JSON throws.
     */
    private String asrParams;

    private Logger logger = new Logger();

    private TextView hintView;
    private TextView voiceContentView;

    private VoiceRippleView rippleView;
    private PcmWaveView2 waveView;
    private View waveContainer;
    private TextView errorHintView;

    private View rootView;

    /**
     * Vertical distance from the ripple button's center to the wave container's center, measured
     * once after layout. The container is translated by this amount while collapsed, so it appears
     * to grow out of the button. Zero means not measured yet.
     */
    private int rippleOffset = 0;

    /**
     * Time of the last finger release, used to ignore a new press that arrives within 200 ms of
     * it.
     */
    private long lastReleaseTime;

    /**
     * Holds the three subscriptions of the current reloadParams call, so a reload or onDestroyView
     * can drop callbacks still in flight.
     */
    private CompositeDisposable paramLoads;

    /**
     * Set by the reloadParams loaders and cleared at the start of each reload. uploadForecast
     * treats null or empty as not loaded yet. An empty list still serializes as "[]", so it counts
     * as loaded.
     */
    private String bookNamesJson;
    private String categoryNamesJson;
    private String expenseTypesJson;
    private String incomeTypesJson;
    /**
     * Set when a final result arrives before all four lists are ready. Each loader callback then
     * retries uploadForecast, and the retry that finds all four lists present clears the flag and
     * sends the request.
     */
    private boolean pendingForecast;

    /**
     * Kept so onStop can check the session status. The recognizer receives it through an
     * AsrListenerAdapter wrapper.
     */
    private AsrEventListener asrListener;

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Tab selection is turned off only while the layout is inflated and turned back on right
        // after.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setTabSelectable(false);
        }
        rootView = inflater.inflate(R.layout.fragment_voice, container, false);
        if (activity != null) {
            activity.setTabSelectable(true);
        }
        // Views must be bound before onLazyLoad sets the background and before the recognizer
        // callbacks touch them.
        initViews(rootView);
        onLazyLoad();
        //初始化语音识别
        initAsr();
        reloadParams();
        //订阅一些数据改变事件
        subscribeEvents();

        return rootView;
    }

    /**
     * Sets the screen background. If no skin is applied the background is plain white. Otherwise
     * the first non-null of these is used: the skin drawable, the user's custom background URI,
     * the bundled default. A bitmap background is blurred and then washed with translucent white.
     */
    @Override
    protected void onLazyLoad() {
        //延迟加载背景
        if (rootView != null && getContext() != null) {
            if (SkinManager.getInstance().isSkinApplied()) {
                Drawable drawable = SkinManager.getInstance().getResourceManager().getDrawable("skin_bg_activity");
                String uriStr = UserPrefs.getString(getContext(), "SP_CUSTOM_BG_URI");
                if (drawable == null && !TextUtils.isEmpty(uriStr)) {
                    drawable = SkinBgHelper.loadDrawable(getContext(), Uri.parse(uriStr));
                }
                if (drawable == null) {
                    drawable = ContextCompat.getDrawable(getContext(), R.drawable.skin_bg_activity);
                }
                if (drawable != null) {
                    if (drawable instanceof BitmapDrawable) {
                        float factor = 0.25f;
                        Bitmap oldMap = ((BitmapDrawable) drawable).getBitmap();
                        Bitmap newMap = AppUtils.blurBitmap(getContext(), oldMap, factor, 5);
                        Canvas canvas = new Canvas(newMap);
                        // ARGB 0xCC alpha is 204/255, about 80% white drawn over the blurred
                        // bitmap, which keeps the text readable on any image.
                        int mask = 0xCCFFFFFF;
                        canvas.drawColor(mask);
                        drawable = new BitmapDrawable(getResources(), newMap);
                    }
                    rootView.setBackgroundDrawable(drawable);
                }
            } else {
                rootView.setBackgroundColor(Color.WHITE);
            }
        }
    }

    /**
     * Drops the list loads so their callbacks cannot touch the views after they are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (paramLoads != null && !paramLoads.isDisposed()) {
            paramLoads.dispose();
        }
    }

    //订阅一些数据改变事件
    private void subscribeEvents() {
        // Any of these events can change the book, category or type lists, so each relevant one
        // triggers a full reload. Other event types are ignored.
        addDisposable(JZApp.getEBus().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        if (o instanceof DataChangedEvent2) {
                            reloadParams();
                        } else if (o instanceof BookActionEvent) {
                            // Only BookActionEvent action value 2 causes a reload.
                            if (((BookActionEvent) o).action == 2) {
                                reloadParams();
                            }
                        } else if (o instanceof UserState) {
                            // A UserState event reloads only when isEnabled() reports true.
                            if (((UserState) o).isEnabled()) {
                                reloadParams();
                            }
                        } else if (o instanceof AccountChangedEvent) {
                            reloadParams();
                        } else if (o instanceof AccountBookChangedEvent) {
                            reloadParams();
                        }
                    }
                }));
    }

    /**
     * Starts three independent loads for the current user and the user's current book: category
     * names, book names, and ordered bill types split by type. Each load stores its JSON string
     * and calls uploadForecast if a forecast is waiting. Any load error shows a toast and leaves
     * the screen through onBackPressed.
     */
    private void reloadParams() {
        // Clearing first makes uploadForecast wait for the fresh lists instead of sending a mix of
        // old and new ones.
        bookNamesJson = null;
        categoryNamesJson = null;
        expenseTypesJson = null;
        incomeTypesJson = null;
        // Disposing the previous loads keeps their late callbacks from overwriting the new values.
        if (paramLoads != null && !paramLoads.isDisposed()) {
            paramLoads.dispose();
        }
        paramLoads = new CompositeDisposable();
        User user = JZApp.getCurrentUser();
        String booksId = user.getUserExtra().getAccountBook().getBooksId();
        Consumer<Throwable> onErrorListener = new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.d("rePrepareParams failed!", throwable);
                ToastUtil.makeText(getContext(), "读取数据失败！", Toast.LENGTH_SHORT).show();
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        };
        paramLoads.add(DataManager.getInstance().getUserBillTypeService()
                .getCategoryNames(getContext(), user.getUserId())
                .compose(JZApp.<String[]>workerSThreadChange())
                .subscribe(new Consumer<String[]>() {
                    @Override
                    public void accept(String[] categories) throws Exception {
                        JSONArray categoryJsonArray = new JSONArray();
                        for (String category : categories) {
                            categoryJsonArray.put(category);
                        }
                        categoryNamesJson = categoryJsonArray.toString();
                        if (pendingForecast) {
                            uploadForecast();
                        }
                    }
                }, onErrorListener));
        paramLoads.add(DataManager.getInstance().getBooksTypeService()
                .getBookNames(getContext(), user.getUserId())
                .compose(JZApp.<String[]>workerSThreadChange())
                .subscribe(new Consumer<String[]>() {
                    @Override
                    public void accept(String[] bookNames) throws Exception {
                        JSONArray booksJsonArray = new JSONArray();
                        for (String booksName : bookNames) {
                            booksJsonArray.put(booksName);
                        }
                        bookNamesJson = booksJsonArray.toString();
                        if (pendingForecast) {
                            uploadForecast();
                        }
                    }
                }, onErrorListener));
        //获取收支分类
        paramLoads.add(DataManager.getInstance().getUserBillTypeService()
                .queryBillTypesOrdered(getContext(), user.getUserId(), booksId)
                .compose(JZApp.<List<UserBillType>>workerSThreadChange())
                .subscribe(new Consumer<List<UserBillType>>() {
                    @Override
                    public void accept(List<UserBillType> userBillTypes) throws Exception {
                        JSONArray expenseTypeJsonArray = new JSONArray();
                        JSONArray incomeTypeJsonArray = new JSONArray();
                        for (UserBillType userBillType : userBillTypes) {
                            // Type 0 goes to the expense list. Every other type value goes to the
                            // income list.
                            if (userBillType.getType() == 0) {
                                expenseTypeJsonArray.put(userBillType.getName());
                            } else {
                                incomeTypeJsonArray.put(userBillType.getName());
                            }
                        }
                        expenseTypesJson = expenseTypeJsonArray.toString();
                        incomeTypesJson = incomeTypeJsonArray.toString();
                        if (pendingForecast) {
                            uploadForecast();
                        }
                    }
                }, onErrorListener));
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews(View rootView) {
        hintView = (TextView) rootView.findViewById(R.id.hint_tip);
        errorHintView = (TextView) rootView.findViewById(R.id.text_error_hint);
        voiceContentView = (TextView) rootView.findViewById(R.id.voice_content);
        waveView = (PcmWaveView2) rootView.findViewById(R.id.wave_view);
        waveContainer = rootView.findViewById(R.id.wave_view_container);
        rippleView = (VoiceRippleView) rootView.findViewById(R.id.iv_voice);
        rootView.findViewById(R.id.close).setOnClickListener(this);
        rootView.findViewById(R.id.take_account).setOnClickListener(this);
        rootView.findViewById(R.id.info).setOnClickListener(this);

        // When the wave view reports a time-out, recording stops the same way as a normal release.
        waveView.setTimeOutCallback(new PcmWaveView2.TimeOutCallback() {
            @Override
            public void onTimeOut() {
                stopAsr();
            }
        });

        // With an immersive status bar, top padding equal to the bar height keeps the content
        // below it.
        if (getActivity() != null && ((BaseActivity) getActivity()).useImmersiveStatusBar()) {
            rootView.setPadding(0, StatusBarUtils.getStatusBarHeight(getActivity()), 0, 0);
        }

        // Press, slide and release handling for the talk button. startY and slidUp hold one
        // gesture's state between events. A disabled button ignores all touches: onAsrEnd disables
        // it while a result is pending, and the reset paths enable it again.
        rippleView.setOnTouchListener(new View.OnTouchListener() {

            float startY;
            boolean slidUp;

            @SuppressWarnings("all")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.isEnabled()) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            EventTracker.trackEvent(context, "voice_jz_longpress", "语音记账-长按语音");
                            //激活
                            long dTime = System.currentTimeMillis() - lastReleaseTime;
                            // Debounce: a press within 200 ms of the last release is not consumed,
                            // so no new session starts.
                            if (dTime < 200) {
                                return false;
                            }
                            startY = event.getY();
                            slidUp = false;
                            v.setPressed(true);
                            //展示开始录音的布局
                            showStartVoiceLayout();
                            //开始波纹动画
                            rippleView.startAnimation();
                            //开始识别
                            startAsr();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // event.getY() is relative to the button, so it becomes negative above
                            // it. Example: height 200, press at y=100, move to y=-150.
                            // 100-(-150)=250 > 200, so the gesture counts as slid up.
                            boolean nSlideUp = (startY - event.getY()) > v.getHeight();
                            // Hints and selected/pressed states change only when the gesture
                            // crosses the threshold, not on every move event.
                            if (slidUp != nSlideUp) {
                                if (nSlideUp) {
                                    showReleaseHint();
                                } else {
                                    showSlideHint();
                                }
                                v.setSelected(nSlideUp);
                                v.setPressed(!nSlideUp);
                                slidUp = nSlideUp;
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            //结束
                            v.setSelected(false);
                            v.setPressed(false);
                            //上滑超过按钮高度则取消，否则停止录音并识别
                            if ((startY - event.getY()) > v.getHeight()) {
                                cancelAsr();
                            } else {
                                stopAsr();
                            }
                            // Recorded here and read by the ACTION_DOWN debounce.
                            lastReleaseTime = System.currentTimeMillis();
                            return true;
                    }
                }
                return false;
            }
        });
        textView1 = rootView.findViewById(R.id.text_1);
        textView2 = rootView.findViewById(R.id.text_2);
        textView3 = rootView.findViewById(R.id.text_3);
        textView4 = rootView.findViewById(R.id.text_4);
        textView5 = rootView.findViewById(R.id.text_5);
    }

    //从外界调用，显示进入识别界面
    public void showEntranceAnimation(boolean fromCancel) {
        // fromCancel also hides the ripple button and error hint and brings the button back in.
        // The error and cancel paths pass false, so the button stays where it is.
        if (rootView != null) {
            //显示准备识别的布局
            showPrepareVoiceLayout();
            // Posting waits until layout has run, so the positions and measured heights are real.
            // Example: ripple center at y=1500 and wave center at y=900 give an offset of 600, so
            // the collapsed container sits 600 px lower.
            if (rippleOffset == 0) {
                rippleView.post(new Runnable() {
                    @Override
                    public void run() {
                        int[] rippleLocation = new int[2];
                        rippleView.getLocationOnScreen(rippleLocation);
                        rippleLocation[1] += rippleView.getMeasuredHeight() / 2;

                        int[] waveLocation = new int[2];
                        waveContainer.getLocationOnScreen(waveLocation);
                        waveLocation[1] += waveContainer.getMeasuredHeight() / 2;
                        rippleOffset = rippleLocation[1] - waveLocation[1];

                        waveContainer.clearAnimation();
                        waveContainer.setScaleX(0);
                        waveContainer.setScaleY(0);
                        waveContainer.setTranslationY(rippleOffset);
                    }
                });
            }

            // Each text view animates for 800 ms. Start delays of 100 to 500 ms stagger them, so
            // the last one finishes at 1300 ms.
            int duration = 800;
            final View[] views = new View[]{textView1, textView2, textView3, textView4, textView5};
            int[] delays = new int[]{100, 200, 300, 400, 500};
            hideViews(views, fromCancel);
            animateViews(views, delays, duration, fromCancel);
        }
    }

    /**
     * Sets the starting state for animateViews: transparent and 600 px below the final position.
     */
    private void hideViews(View[] views, boolean fromCancel) {
        for (View view : views) {
            view.setAlpha(0);
            view.setTranslationY(600.0f);
        }
        if (fromCancel) {
            rippleView.setAlpha(0);
            rippleView.setTranslationY(100);
            errorHintView.setVisibility(View.GONE);
        }
    }

    /**
     * views and delays are parallel arrays, so delays needs at least as many entries as views.
     */
    private void animateViews(View[] views, int[] delays, int duration, boolean fromCancel) {
        DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
        for (int i = 0; i < views.length; i++) {
            View view = views[i];
            view.clearAnimation();
            view.animate().alpha(1.0f)
                    .translationY(0.0f)
                    .setDuration(duration)
                    .setInterpolator(decelerateInterpolator)
                    .setStartDelay(delays[i])
                    .start();
        }

        if (fromCancel) {
            rippleView.animate().alpha(1.0f)
                    .translationY(0.0f)
                    .setInterpolator(decelerateInterpolator)
                    .setDuration(duration)
                    .start();
        }
    }

    /**
     * Re-enables the button as well as stopping the animation, which undoes the disable done in
     * onAsrEnd.
     */
    public void stopRipple() {
        rippleView.stopAnimation();
        rippleView.setEnabled(true);
    }

    private void showStartVoiceLayout() {
        if (rootView != null) {
            rootView.findViewById(R.id.prepare_voice_layout).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.start_voice_layout).setVisibility(View.VISIBLE);
            // Grows the wave container from its collapsed state (scale 0, shifted by rippleOffset)
            // to full size in 500 ms.
            waveContainer.animate().scaleX(1).scaleY(1)
                    .translationY(0)
                    .setDuration(500).start();
        }
    }

    //显示准备语音识别的布局
    private void showPrepareVoiceLayout() {
        if (rootView != null) {
            rootView.findViewById(R.id.prepare_voice_layout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.start_voice_layout).setVisibility(View.INVISIBLE);
        }
    }

    // 开始识别
    public void startAsr() {
        if (rootView != null && asrManager != null) {
            asrManager.send("asr.start", asrParams, null, 0, 0);
        }
    }

    // 停止录音，等待识别结果
    public void stopAsr() {
        if (rootView != null && asrManager != null) {
            asrManager.send("asr.stop", null, null, 0, 0);
        }
    }

    // 取消本次识别，取消后将立即停止不会返回识别结果。
    public void cancelAsr() {
        // Besides cancelling, collapses the wave back toward the button. The 500 ms delay matches
        // the collapse animation, so the entrance replay starts once it ends. The error hint then
        // fades in over 200 ms after a further 1 s delay.
        if (rootView != null && asrManager != null) {
            asrManager.send("asr.cancel", null, null, 0, 0);
            resetHint();
            waveContainer.animate()
                    .scaleX(0).scaleY(0).translationY(rippleOffset)
                    .setDuration(500)
                    .start();
            rippleView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showEntranceAnimation(false);
                    errorHintView.setVisibility(View.VISIBLE);
                    errorHintView.setText("小鱼听不清您说什么哦");
                    errorHintView.clearAnimation();
                    errorHintView.setAlpha(0);
                    errorHintView.animate().alpha(1).setDuration(200).setStartDelay(1000).start();
                }
            }, 500);
        }
    }

    //松开取消录入
    public void showReleaseHint() {
        // Skipped until the recognizer exists.
        if (hintView != null && asrManager != null) {
            hintView.setText("【松开取消录入】");
        }
    }

    //向上滑动，取消输入
    public void showSlideHint() {
        if (hintView != null && asrManager != null) {

            hintView.setText("【向上滑动，取消输入】");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only while the fragment is visible on API 23+: if microphone permission is denied, the
        // screen is left, since recording cannot work.
        if (getContext() != null){
            if (isVisible()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_DENIED) {
                        Activity activity = getActivity();
                        if (activity != null){
                            activity.onBackPressed();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        resetHint();
        // Sends a cancel when leaving the screen unless the listener reports the session finished.
        // This keeps a recording from continuing while the fragment is stopped.
        if (asrListener.getStatus() != AsrEventListener.STATUS_FINISHED) {
            asrManager.send("asr.cancel", null, null, 0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                // The activity is cast to BaseActivity here, and the null check covers a detached
                // fragment.
                BaseActivity activity = (BaseActivity) getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
                break;
            case R.id.info:
                AppUtils.openWebPage(v.getContext(), "语音帮助与说明", "https://voice-help.example/app/voiceRule/index.html");
                // The ripple is stopped and re-enabled when the help page opens.
                stopRipple();
                break;
            case R.id.take_account:
                EventTracker.trackEvent(context, "voice_jz_edit", "语音记账-编辑");
                // Opens manual entry with no charge id, then leaves this screen so back navigation
                // does not return to it.
                startActivity(AddRecordActivity.createWithChargeId(v.getContext(), (String) null));
                BaseActivity activity1 = (BaseActivity) getActivity();
                if (activity1 != null) {
                    activity1.onBackPressed();
                }
                break;
        }
    }

    /**
     * Needs an attached context, because both the cache file and the recognizer are created from
     * it. Builds the start parameters, then registers a listener that maps recognizer events onto
     * this fragment's views.
     */
    private void initAsr() {
        pcmFile = new File(getContext().getCacheDir(), "audio.pcm");
        //设置识别参数
        JSONObject params = new JSONObject();
        //去标点
        try {
            params.put("disable-punctuation", true);
            params.put("accept-audio-volume", true);
            // Sent unchanged as the "pid" parameter.
            params.put("pid", 1536);
            params.put("accept-audio-data", true);
            // The recognizer saves the captured audio to pcmFile. uploadForecast later converts
            // that file.
            params.put("outfile", pcmFile.getAbsolutePath());
            //由按住/松开控制录音的开始和结束
            params.put("vad", "touch");

            asrParams = params.toString();
        } catch (JSONException e) {
            logger.d("init asr param failed!", e);
        }

        // 初始化EventManager对象
        asrManager = EventManagerFactory.create(getContext(), "asr");

        // 注册输出事件
        asrListener = new AsrEventListener() {
            @Override
            public void onAsrReady() {
                super.onAsrReady();
                // Once the recognizer is ready, the wave animation starts and the hint is brought
                // in.
                showPartialAnimation();
            }

            @Override
            public void onAsrPartialResult(String[] results, AsrResult aResult) {
                super.onAsrPartialResult(results, aResult);
                if (results != null && results.length > 0) {
                    voiceContentView.setText(results[0]);
                }
            }

            @Override
            public void onAsrEnd() {
                super.onAsrEnd();
                // Recording is over, but the final result may still be pending. The button is
                // disabled so a new press cannot start a session before then.
                waveView.pause();
                if (rippleView != null) {
                    rippleView.setEnabled(false);
                    rippleView.stopAnimation();
                }
            }

            @Override
            public void onAsrFinalResult(String[] results, AsrResult aResult) {
                super.onAsrFinalResult(results, aResult);
                // A non-empty final result triggers the forecast. A missing or empty result array
                // is treated as an error.
                if (results != null && results.length > 0) {
                    voiceContentView.setText(results[0]);
                    waveView.pause();
                    uploadForecast();
                } else {
                    // 识别错误
                    showRecognizeError();
                }
            }

            @Override
            public void onAsrFinishError(int errCode, int subErrorCode, String descMessage, AsrResult aResult) {
                super.onAsrFinishError(errCode, subErrorCode, descMessage, aResult);
                logger.d("onAsrFinishError->errCode=%d, subErrorCode=%d, descMessage=%s, recogResult=%s"
                        , errCode, subErrorCode, descMessage
                        , aResult);
                // 识别错误
                showRecognizeError();
            }

            @Override
            public void onAsrVolume(int level, int subLevel) {
                // Each volume level reported drives the wave view's amplitude.
                waveView.setLevel(level);
            }

            @Override
            public void onAsrExit() {
                super.onAsrExit();
            }
        };
        // 调用 EventManager.registerListener 让EventListener开始监听输出事件，SDK收集的输出事件会用这个listener反馈。
        asrManager.registerListener(new AsrListenerAdapter(asrListener));
    }

    /**
     * The hint starts transparent and 100 px low, then after 100 ms it rises into place over 50
     * ms.
     */
    private void showPartialAnimation() {
        hintView.setAlpha(0);
        hintView.setTranslationY(100);
        waveView.start();
        hintView.postDelayed(new Runnable() {
            @Override
            public void run() {
                hintView.animate()
                        .alpha(1)
                        .translationY(0)
                        .setDuration(50)
                        .start();
            }
        }, 100);
    }

    /**
     * Used when recognition fails. Clears the transcript, marks the wave as failed, collapses it
     * toward the button and re-enables the button. After 500 ms, the time the collapse takes, it
     * replays the entrance with the can't-hear hint.
     */
    private void showRecognizeError() {
        voiceContentView.setText("");
        waveView.fail();
        hintView.setText("【向上滑动，取消输入】");
        waveContainer.animate()
                .scaleX(0).scaleY(0).translationY(rippleOffset)
                .setDuration(500)
                .start();
        rippleView.setEnabled(true);
        rippleView.stopAnimation();
        rippleView.postDelayed(new Runnable() {
            @Override
            public void run() {
                showEntranceAnimation(false);
                errorHintView.setVisibility(View.VISIBLE);
                errorHintView.setText("小鱼听不清您说什么哦");
                errorHintView.clearAnimation();
                errorHintView.setAlpha(0);
                errorHintView.animate().alpha(1).setDuration(200).setStartDelay(1000).start();
            }
        }, 500);
    }

    /**
     * Same sequence as showRecognizeError. The difference is the hint text, which says the speech
     * was heard but not understood. Used when the forecast fails or returns no positive amount.
     */
    private void showNotUnderstood() {
        voiceContentView.setText("");
        waveView.fail();
        hintView.setText("【向上滑动，取消输入】");
        waveContainer.animate()
                .scaleX(0).scaleY(0).translationY(rippleOffset)
                .setDuration(500)
                .start();
        rippleView.setEnabled(true);
        rippleView.stopAnimation();
        rippleView.postDelayed(new Runnable() {
            @Override
            public void run() {
                showEntranceAnimation(false);
                errorHintView.setVisibility(View.VISIBLE);
                errorHintView.setText("小鱼听不懂您说什么哦");
                errorHintView.clearAnimation();
                errorHintView.setAlpha(0);
                errorHintView.animate().alpha(1).setDuration(200).setStartDelay(1000).start();
            }
        }, 500);
    }

    /**
     * Returns the transcript, hint, wave and button to their idle state without changing layout
     * visibility.
     */
    private void resetHint() {
        voiceContentView.setText("");
        hintView.setText("【向上滑动，取消输入】");
        //重置录音动画
        waveView.stop();
        //重置激浪动画
        rippleView.setEnabled(true);
        rippleView.stopAnimation();
    }

    /**
     * If any list is missing or the fragment is detached, only sets pendingForecast, and a later
     * loader callback retries. Otherwise signs the request with an MD5 of category names, then
     * book names, then a salt, in that order. The call is sent with the transcript and the user's
     * book type short name.
     */
    private void uploadForecast() {
        if (getContext() == null
                || TextUtils.isEmpty(bookNamesJson)
                || TextUtils.isEmpty(categoryNamesJson)
                || TextUtils.isEmpty(expenseTypesJson)
                || TextUtils.isEmpty(incomeTypesJson)) {
            pendingForecast = true;
            return;
        }
        pendingForecast = false;

        // The transcript is read from the view, so it is the text the final result callback just
        // set.
        final String voiceContent = voiceContentView.getText().toString();

        String sig = categoryNamesJson + bookNamesJson + "YOUR_SIGN_SALT";
        String md5 = AppUtils.md5(sig, false);
        String booksType = getBookTypeShortName(JZApp.getCurrentUser().getBooksType());
        // Passes the converted MP3 from the conversion step to the subscriber that starts the
        // result activity.
        final AtomicReference<File> mp3FileRef = new AtomicReference<>();
        addDisposable(JZApp.getJzNetApi()
                .voiceForecast(voiceContent, JZApp.getCurrentUserId(),
                        booksType, bookNamesJson, categoryNamesJson, expenseTypesJson, incomeTypesJson, md5)
                .doOnSuccess(new Consumer<ApiResponse<VoiceForecastResult>>() {
                    @Override
                    public void accept(ApiResponse<VoiceForecastResult> response) throws Exception {
                        try {
                            // A fixed temporary name in the same cache directory, deleted first so
                            // the conversion starts from an empty file.
                            File mp3FileNew = new File(pcmFile.getParentFile(), "tmp.mp3");
                            if (mp3FileNew.exists()) {
                                mp3FileNew.delete();
                            }
                            PcmConverter.convert(pcmFile, mp3FileNew, 16000, 16, 2);

                            MediaPlayer mediaPlayer = MediaPlayer.create(getContext(), Uri.fromFile(mp3FileNew));
                            // The duration in ms is rounded to whole seconds. Example: 2600 ms →
                            // 2.6 + 0.5 = 3.1 → 3, giving a name like "0003" followed by a random
                            // UUID and ".mp3".
                            float duration = mediaPlayer.getDuration() / 1000.0f;
                            int durationInt = (int) (duration + 0.5f);
                            mediaPlayer.release();
                            File namedMp3File = new File(getContext().getCacheDir(),
                                    String.format(Locale.getDefault(), "%04d%s.mp3", durationInt, UUID.randomUUID().toString()));

                            // On failure the throw below reaches the error consumer, which shows
                            // the not-understood hint.
                            if (mp3FileNew.renameTo(namedMp3File)) {
                                mp3FileNew.delete();
                            } else {
                                throw new RuntimeException("copy failed!");
                            }

                            mp3FileRef.set(namedMp3File);
                        } catch (Exception e) {
                            logger.d("pcm->mp3失败!", e);
                            // Rethrowing sends a conversion failure down the error path instead of
                            // a result without audio.
                            throw e;
                        }
                    }
                })
                .compose(JZApp.<ApiResponse<VoiceForecastResult>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<VoiceForecastResult>>() {
                    @Override
                    public void accept(ApiResponse<VoiceForecastResult> response) throws Exception {
                        // A response that is not a success, or that lacks a result, shows a toast
                        // with its code and description and then the not-understood hint.
                        if (getContext() != null && response.isSuccess() && response.getResult() != null) {
                            VoiceForecastResult result = response.getResult();
                            // Zero or negative money is treated as not understood. Any positive
                            // amount goes on to the result screen.
                            if (result.getMoney() <= 0) {
                                showNotUnderstood();
                            } else {
                                Intent intent = VoiceAnalyseResultActivity.getStartIntent(getContext(), result,
                                        mp3FileRef.get().getAbsolutePath(), voiceContent);
                                // Request code 273 is used for the result screen. The button is
                                // re-enabled so the user can record again afterwards.
                                startActivityForResult(intent, 273);
                                if (rippleView != null) {
                                    rippleView.setEnabled(true);
                                }
                            }
                        } else {
                            ToastUtil.makeText(getContext(), "出错了：code=" + response.getCode() + "; desc=" + response.getDesc(), Toast.LENGTH_SHORT).show();
                            showNotUnderstood();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("voiceForecast failed!", throwable);
                        ToastUtil.makeText(getContext(), "出错了：" + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                        showNotUnderstood();
                    }
                }));
    }

    /**
     * res arrays booksTypeName_short and booksTypeName_short_parentType are read as parallel
     * arrays. Returns the name at the first index whose parent type equals the book's. Example:
     * parent type 3 at index 2 returns the third name. With no match, the first name is returned.
     */
    private String getBookTypeShortName(AccountBook accountBook) {
        String[] arrayType = getResources().getStringArray(R.array.booksTypeName_short);
        int[] arrayParentType = getResources().getIntArray(R.array.booksTypeName_short_parentType);
        int booksType = accountBook.getParentType();
        for (int i = 0; i < arrayParentType.length; i++) {
            if (arrayParentType[i] == booksType) {
                return arrayType[i];
            }
        }
        return arrayType[0];
    }
}
