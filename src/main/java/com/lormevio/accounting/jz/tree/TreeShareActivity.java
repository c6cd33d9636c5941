/*
 * Shows a summary of the user's bookkeeping tree and shares a snapshot of it to chat and social
 * apps. The summary holds the avatar, level, tree and medal images, server stats and a local
 * record count. The first share click captures the share area into a JPEG whose path is kept in
 * sharePath, and every channel builder reads that path. Two async requests fill the stats, and a
 * shared AtomicInteger counts their callbacks so the progress dialog closes only after both have
 * answered. Share results come back through onActivityResult, which toasts the outcome and closes
 * the activity.
 */
package com.lormevio.accounting.jz.tree;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.util.ImageTransforms;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ShareImageUtils;
import com.lormevio.accounting.util.ToastUtil;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.TreeInfo;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseRequest;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.squareup.picasso.Picasso;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.belnorex.yysharelib.ShareHelper;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class TreeShareActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Stays null until the first share click. The saved file path is then reused by every later
     * click, so the snapshot is taken once per activity instance.
     */
    private String sharePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tree_share);
        findViewById(R.id.share_weibo).setOnClickListener(this);
        findViewById(R.id.share_weixin).setOnClickListener(this);
        findViewById(R.id.share_pengyouquan).setOnClickListener(this);
        findViewById(R.id.share_qq).setOnClickListener(this);
        showTreeSummary();
    }

    /**
     * Fills the header, the tree images and two async counts; getUserExtra
     * is assumed non-null here.
     */
    private void showTreeSummary() {
        User user = JZApp.getCurrentUser();

        final TextView tvTitle = findViewById(R.id.title);
        tvTitle.setText(getResources().getString(R.string.app_name) + "·记账树");

        // An empty icon loads the default avatar drawable. Otherwise the web host is prepended to
        // the icon path, and a failed load falls back to the same drawable. The tag ties the
        // request to this class.
        String icon = user.getIcon();
        (TextUtils.isEmpty(icon)
                ? Picasso.with(this).load(R.drawable.ic_touxiang)
                : Picasso.with(this).load(AppUtils.prependWebHost(icon)))
                .error(R.drawable.ic_touxiang)
                .transform(new ImageTransforms.CircleTransform())
                .tag(getClass())
                .into((ImageView) findViewById(R.id.iv_user_image));


        final UserExtra extra = user.getUserExtra();
        TextView tvLevel = (TextView) findViewById(R.id.tv_level);
        // extra is read without a null check here and in updateTreeImages, so the current user
        // must carry a UserExtra before this screen opens.
        tvLevel.setText("V" + extra.getUserLevel());

        updateTreeImages(extra);
        showProgress();
        // Shared by all four callbacks of the two requests below.
        final AtomicInteger loadCount = new AtomicInteger(0);
        addDisposable(JZApp.getJzNetApi().getTreeInfo().compose(JZApp.<ApiResponse<TreeInfo>>workerSIOThreadChange()).subscribe(
                new Consumer<ApiResponse<TreeInfo>>() {
                    @Override
                    public void accept(ApiResponse<TreeInfo> treeInfoApiResponse) throws Exception {
                        // getAndIncrement returns 1 only for the second callback to run, whichever
                        // request it comes from, so progress stays up until both have answered.
                        if (loadCount.getAndIncrement() == 1) {
                            dismissProgress();
                        }
                        if (treeInfoApiResponse.isSuccess()) {
                            TextView days = (TextView) findViewById(R.id.text1);
                            TextView percent = (TextView) findViewById(R.id.text2);
                            TextView yzCount = (TextView) findViewById(R.id.tv_day);
                            TextView rankings = (TextView) findViewById(R.id.tv_rank);
                            TreeInfo info = treeInfoApiResponse.getResult();
                            // The texts list must hold at least two entries, for the two summary
                            // lines.
                            days.setText(info.getTexts().get(0));
                            percent.setText(info.getTexts().get(1));
                            yzCount.setText("" + info.getDays());
                            int value = info.getRankPercent();
                            // The shown rank is clamped to 1..69. For example, 0 shows 1%, 85
                            // shows 69%, and 42 stays 42%.
                            if (value < 1) value = 1;
                            else if (value > 69) value = 69;

                            rankings.setText(value + "%");
                        }
                    }
                },
                new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (loadCount.getAndIncrement() == 1) {
                            dismissProgress();
                        }
                    }
                }
        ));
        // Counts the user's records from local storage, separate from the server request, and
        // shows the number as plain text.
        addDisposable(DataManager.getInstance().getChargeRepository().getUserChargeCount(asContext(), JZApp.getCurrentUserId())
                .compose(JZApp.<Integer>workerSIOThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (loadCount.getAndIncrement() == 1) {
                            dismissProgress();
                        }
                        TextView tvAccountCount = (TextView) findViewById(R.id.tv_account_num);
                        tvAccountCount.setText("" + integer);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (loadCount.getAndIncrement() == 1) {
                            dismissProgress();
                        }
                    }
                }));
    }

    /**
     * 截取分享区域并保存为图片
     */
    private void saveShareImage() {


        View shareView = findViewById(R.id.share_content);


        // Rendering the view into its drawing cache produces the snapshot bitmap of the share
        // area.
        shareView.setDrawingCacheEnabled(true);
        shareView.buildDrawingCache();
        Bitmap originBitmap = shareView.getDrawingCache();
        // The copy is needed because disabling the drawing cache next releases the cached bitmap.
        // The copy outlives it and is recycled after saving.
        Bitmap bm = Bitmap.createBitmap(originBitmap);
        // 这才是我们真正想要的view的“快照”
        shareView.setDrawingCacheEnabled(false);

        // Saves at quality 100 and keeps the returned path for every share channel.
        sharePath = ShareImageUtils.saveBitmapToGallery(asContext(), "camera/tree_share.jpg", bm, 100);
        bm.recycle();
    }

    /**
     * 计算并设置树的图片和勋章
     *
     * @param extra UserExtra 用来计算勋章和树的数量
     */
    private void updateTreeImages(UserExtra extra) {
        //根据天数计算树——记多少天才算一颗树
        int trees = extra.getTotalDays() / 600;
        // trees counts full 600-day units of totalDays, so 1250 days gives 2. treeDays above 600
        // is reduced modulo 600, so 650 becomes 50, while exactly 600 is kept as is.
        int treeDays = extra.getTreeDays();
        if (treeDays > 600) {
            treeDays = treeDays % 600;
        }

        //计算勋章
        int mPicId;
        // Picks a medal by treeDays range. For example, 50 falls in 31..50 and gets the third
        // medal, while 600 or a negative value drops through to the last one.
        if (treeDays >= 0 && treeDays < 8) {
            mPicId = R.drawable.tree_medal_01;
        } else if (treeDays >= 8 && treeDays < 31) {
            mPicId = R.drawable.tree_medal_02;
        } else if (treeDays >= 31 && treeDays < 51) {
            mPicId = R.drawable.tree_medal_03;
        } else if (treeDays >= 51 && treeDays < 101) {
            mPicId = R.drawable.tree_medal_04;
        } else if (treeDays >= 101 && treeDays < 181) {
            mPicId = R.drawable.tree_medal_05;
        } else if (treeDays >= 181 && treeDays < 301) {
            mPicId = R.drawable.tree_medal_06;
        } else if (treeDays >= 301 && treeDays < 451) {
            mPicId = R.drawable.tree_medal_07;
        } else if (treeDays >= 451 && treeDays < 600) {
            mPicId = R.drawable.tree_medal_08;
        } else {
            mPicId = R.drawable.tree_medal_09;
        }

        ImageView tree1 = (ImageView) findViewById(R.id.tree1);
        ImageView tree2 = (ImageView) findViewById(R.id.tree2);
        ImageView tree3 = (ImageView) findViewById(R.id.tree3);

        // With no full tree the medal goes in the first slot and the others are hidden. With one
        // or more, the medal moves to the middle slot, tree1 is shown, and tree3 appears only from
        // two trees on.
        if (trees == 0) {//没有树
            tree1.setImageResource(mPicId);
            tree2.setVisibility(View.GONE);
            tree3.setVisibility(View.GONE);
        } else if (trees == 1) {//1颗树
            tree2.setImageResource(mPicId);
            tree1.setVisibility(View.VISIBLE);
            tree3.setVisibility(View.GONE);
        } else {//2颗树及以上
            tree2.setImageResource(mPicId);
            tree1.setVisibility(View.VISIBLE);
            tree3.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isStatusBarTintEnabled() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // The capture runs before the switch so every channel below can rely on sharePath.
        if (sharePath == null) {
            saveShareImage();
        }
        switch (v.getId()) {
            case R.id.share_weixin://微信分享图片
                // Chat sharing goes through an explicit intent to the WeChat app rather than
                // through ShareHelper.
                shareToWeChat(sharePath, false);
                break;
            case R.id.share_pengyouquan://朋友圈分享图片
                // Moments sharing goes through ShareHelper with the image path message and the
                // timeline flag set.
                ShareHelper.sendToWeixin(this, buildWeixinMessage(), true);
                break;
            case R.id.share_qq://qq分享图片
                ShareHelper.sendToQQ(this, buildQqBundle());
                break;
            case R.id.share_weibo://微博分享图片
                ShareHelper.sendToWeibo(this, buildWeiboRequest());
                break;
        }
    }

    private WXMediaMessage buildWeixinMessage() {
        WXImageObject imageObject = new WXImageObject();
        imageObject.setImagePath(sharePath);
        WXMediaMessage message = new WXMediaMessage();
        message.mediaObject = imageObject;
        return message;
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        // ShareHelper decodes the returned intent into a channel and result code and reports them
        // to this callback.
        ShareHelper.handleActivityResult(requestCode, responseCode, data, new ShareHelper.ShareCallback() {
            @Override
            public void onShareResult(int channel, int result) {
                if (result == ShareHelper.RESULT_SUCCESS) {//成功
                    ToastUtil.makeText(asContext(), "分享成功", Toast.LENGTH_SHORT).show();
                } else if (result == ShareHelper.RESULT_ERROR) {//失败
                    ToastUtil.makeText(asContext(), "分享出错", Toast.LENGTH_SHORT).show();
                } else if (result == ShareHelper.RESULT_CANCEL) {//取消
                    ToastUtil.makeText(asContext(), "分享取消", Toast.LENGTH_SHORT).show();
                } else {
                    logger.d("share", "???????");
                }
                // The activity closes after any reported result, whether success, error, cancel or
                // an unknown code.
                finish();
            }
        });
        super.onActivityResult(requestCode, responseCode, data);
    }

    /**
     * 分享图片到微信
     */
    private void shareToWeChat(String imagePath, boolean isTimeline) {
        IWXAPI wxapi = WXAPIFactory.createWXAPI(getApplicationContext(), "未配置", false);
        // Without the WeChat client nothing is shared and only a toast is shown.
        if (!wxapi.isWXAppInstalled()) {
            ToastUtil.makeText(this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
        } else {
            String authority = getString(R.string.provider_authority);
            Uri uri;
            if (Build.VERSION.SDK_INT > 23) {
                try {
                    uri = FileProvider.getUriForFile(this, authority, new File(imagePath));
                } catch (Throwable e) {
                    uri = Uri.fromFile(new File(imagePath));
                }
            } else {
                uri = Uri.fromFile(new File(imagePath));
            }
            Intent intent = new Intent();
            // Targets WeChat's timeline or chat image screen directly, chosen by isTimeline.
            ComponentName comp = isTimeline ?
                    new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI")
                    : new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
            intent.setComponent(comp);
            intent.setAction("android.intent.action.SEND");
            intent.putExtra("android.intent.extra.STREAM", uri);
            intent.setType("image/jpeg");
            // The chooser wraps the explicit intent, so the user still confirms the send.
            startActivity(Intent.createChooser(intent, "分享图片"));
        }

    }

    /**
     * 微博分享
     */
    private BaseRequest buildWeiboRequest() {
        IWeiboShareAPI mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(JZApp.getAppContext(), "未配置");
        mWeiboShareAPI.registerApp();
        BaseRequest request;
        // Newer Weibo clients get a multi-message request, and older ones get the single-message
        // form with the app name as description.
        if (mWeiboShareAPI.getWeiboAppSupportAPI() >= 10351) {
            WeiboMultiMessage multiMessage = new WeiboMultiMessage();
            ImageObject imageObject = new ImageObject();
            if (AppUtils.isMiuiRom(this) && Build.VERSION.SDK_INT >= 23) {
                Bitmap bitmap = BitmapFactory.decodeFile(sharePath);
                // Bitmaps over 10 MiB are scaled on both sides by the square root of the size
                // ratio, so their pixel area drops to about 10 MiB. For example, a 40 MiB bitmap
                // gives nu = 2, and width and height are halved.
                if (bitmap.getByteCount() > 10 * 1024 * 1024) {//10M
                    double nu = Math.sqrt(bitmap.getByteCount() * 1.0d / (10 * 1024 * 1024));
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / nu),
                            (int) (bitmap.getHeight() / nu), true);
                }
                imageObject.setImageObject(bitmap);
            } else {
                imageObject.imagePath = sharePath;
            }
            multiMessage.imageObject = imageObject;
            SendMultiMessageToWeiboRequest request1 = new SendMultiMessageToWeiboRequest();
            request1.multiMessage = multiMessage;
            // Uses a random UUID with hyphens removed as the request's transaction id.
            request1.transaction = UUID.randomUUID().toString().replace("-", "");
            request = request1;
        } else {
            ImageObject imageObject = new ImageObject();
            imageObject.imagePath = sharePath;
            imageObject.description = asContext().getResources().getString(R.string.app_name);
            WeiboMessage weiboMessage = new WeiboMessage();
            weiboMessage.mediaObject = imageObject;
            SendMessageToWeiboRequest request1 = new SendMessageToWeiboRequest();
            // The older request type uses the current time in milliseconds as its transaction id.
            request1.transaction = String.valueOf(System.currentTimeMillis());
            request1.message = weiboMessage;
            request = request1;
        }
        return request;
    }

    /**
     * Qq分享
     */
    private Bundle buildQqBundle() {
        // Passes the saved image path and the app name to ShareHelper.sendToQQ under the keys it
        // reads.
        Bundle params = new Bundle();
        params.putString("imageLocalUrl", sharePath);
        params.putInt("req_type", 5);
        params.putString("appName", asContext().getResources().getString(R.string.app_name));
        return params;
    }
}
