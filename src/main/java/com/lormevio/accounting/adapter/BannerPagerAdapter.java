/*
 * Feeds a ViewPager with banner ads. Each page is an ImageView whose bitmap is fetched in the
 * background and whose tap leads to a web page, an in-app screen or a login prompt. setBanners
 * replaces the list and reports its size to the BannerListener, which also hears of image load
 * failures. With more than one banner the page count is effectively unbounded and positions wrap
 * with a modulo, which allows endless swiping. The hosting Activity is used to inflate, load
 * images and start activities, and for one URL it must be a MainActivity.
 */
package com.lormevio.accounting.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.EndSummaryActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.WebActivity;
import com.lormevio.accounting.net.data.BannerData.BannerAdItem;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

public class BannerPagerAdapter extends PagerAdapter {

    private List<BannerAdItem> banners = new ArrayList<>();
    /**
     * Told of count changes and of each failed image load. It must not be null, because it is
     * called without a null check.
     */
    private final BannerListener listener;

    private Activity activity;

    private Logger logger = new Logger();

    public interface BannerListener{
        void onBannerCountChanged(int count);
        void onBannersFailed();
    }

    public BannerPagerAdapter(Activity activity, BannerListener listener){
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // 页数大于1时，设置为Integer.MAX_VALUE，可以伪无限轮播
        return banners.size() > 1 ? Integer.MAX_VALUE : banners.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so comparing identity is
        // enough.
        return view == object;
    }

    public void setBanners(List<BannerAdItem> items){
        banners.clear();
        if (items != null){
            banners.addAll(items);
        }
        // Reports the new count before notifying the pager, so an empty or null list reports 0.
        listener.onBannerCountChanged(banners.size());
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView bannerImage = (ImageView) LayoutInflater.from(activity).inflate(R.layout.list_banner_item, container, false);
        // Wraps the virtual page index onto the real list: with 3 banners, page 7 gives banner 1.
        // getCount returns 0 for an empty list.
        position = position % banners.size();

        final BannerAdItem banner = banners.get(position);
        loadBannerImage(bannerImage, banner);

        container.addView(bannerImage);
        bannerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventTracker.onEvent(JZApp.getAppContext(), "mine_banner_value", "点击广告", "url", banner.getUrl());
                onBannerClick(banner);
            }
        });
        return bannerImage;
    }

    private void onBannerClick(BannerAdItem banner) {
        // The yearly bill page needs a registered user. Guests get the login dialog, which
        // requires the host to be a MainActivity.
        if ("https://bill.example/app/bill/index.html".equals(banner.getUrl())){
            if (!JZApp.getCurrentUser().isUserRegistered()){
                ((MainActivity)activity).showLoginDialog("亲爱的用户，请登录后再查看2017年账单吧！");
            } else {
                activity.startActivity(EndSummaryActivity.newIntent(activity, "https://bill.example/app/bill/index.html", "2017年账单"));
            }
        } else {
            try{
                Uri uri;
                if (banner.isNativeUri()){//uri 类型
                    String actionUri = banner.getUrl();
                    if (!actionUri.startsWith("jz")){
                        actionUri = "jz://com.lormevio.accounting.savemoney" + actionUri;
                    }
                    uri = Uri.parse(actionUri);
                    if (!TextUtils.equals(uri.getHost(), "com.lormevio.accounting.savemoney")){
                        logger.d("open native uri invalidate host->%s  try force start activity", uri.toString());
                        uri = uri.buildUpon().authority("com.lormevio.accounting.savemoney").build();
                    }
                } else {
                    String activityUrl;
                    // Web banners accept relative paths, which are resolved against AppConfig's
                    // base URL. The page address and title go into a WebActivity URI, and a draw
                    // flag is added for URLs containing "anniversary".
                    if (!banner.getUrl().startsWith("http")){
                        activityUrl = AppConfig.getBaseUrl() + banner.getUrl();
                    } else {
                        activityUrl = banner.getUrl();
                    }
                    HashMap<String, String> values = new HashMap<>(2);
                    values.put("WEBPAGE_URL", activityUrl);
                    values.put("WEBPAGE_TITLE", banner.getTitle());
                    if (activityUrl.contains("anniversary")) {
                        values.put("WEBPAGE_DRAW", String.valueOf(true));
                    }
                    uri = AppUtils.buildActivityUri(WebActivity.class, values);
                }
                // Banners that need login send guests to LoginsActivity with the target URI kept
                // as pending; registered users go straight to it.
                if (banner.isNeedLogin() && !JZApp.getCurrentUser().isUserRegistered()){
                    activity.startActivity(LoginsActivity.createPendingUriIntent(activity, uri));
                } else {
                    activity.startActivity(AppUtils.parseJumpIntent(activity, uri));
                }
            }catch (Exception e){
                // Any failure while building or starting the intent is logged, and the tap does
                // nothing.
                logger.d("open native uri failed!->LoopBanner=" + banner, e);
            }
        }
    }

    private void loadBannerImage(final ImageView bannerImage, final BannerAdItem banner) {
        // A weak reference lets a destroyed page's view be collected while its load is still
        // running.
        final WeakReference<ImageView> reference = new WeakReference<>(bannerImage);
        Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> emitter) throws Exception {
                try{
                    // Picasso's get() blocks, so this runs on the thread set by JZApp's worker IO
                    // transformer. The image is scaled down to the screen width and 91 dp high,
                    // never enlarged.
                    int width = activity.getResources().getDisplayMetrics().widthPixels;
                    int height = AppUtils.dpToPx(activity, 91.0F);
                    RequestCreator creator = Picasso.with(activity).load(AppUtils.prependApiHost(banner.getImageUrl()));
                    Bitmap result = creator.resize(width, height)
                            .onlyScaleDown()
                            .get();
                    emitter.onNext(result);
                    emitter.onComplete();
                }catch (IOException e){
                    // Only IOException is caught here, but Observable.create routes other thrown
                    // exceptions to onError too. Those failures also reach onBannersFailed, once
                    // per failed page.
                    emitter.onError(e);
                }
            }
        }).compose(JZApp.workerIOThreadChange())
          .subscribe(new Consumer<Bitmap>() {
              @Override
              public void accept(Bitmap bitmap) throws Exception {
                  ImageView view = reference.get();
                  // Skips views that were already collected or removed from the pager by
                  // destroyItem.
                  if (view != null && view.getParent() != null){
                      view.setImageBitmap(bitmap);
                  }
              }
          }, new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) throws Exception {
                  listener.onBannersFailed();
              }
          });
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page view. Any image load still pending for it finds the view detached and
        // drops the bitmap.
        container.removeView((View) object);
    }
    
}
