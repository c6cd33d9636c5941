/*
 * Supplies the rows of the profile menu list. The constructor builds a fixed set of entries, each
 * pairing an icon, a title and a click action, and getView binds one entry into a recycled row.
 * Later calls reshape that list in place. setHeaderItems swaps the entries whose icon resource is
 * 0 at the top, while refreshWalletItem and refreshInviteItem remove their own entry and reinsert
 * it after the entries counted ahead of it. Entries are found by icon resource id, not by
 * position. setSkinVersion stores the value the skin entry saves on click, and useSkinColor
 * decides whether getView tints the icons.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.AccountStats;
import com.lormevio.accounting.data.BannerItem;
import com.lormevio.accounting.jz.ActivityAndTopicActivity;
import com.lormevio.accounting.jz.HelpAndFeedbackActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.jz.LovePraiseActivity;
import com.lormevio.accounting.jz.WalletActivity;
import com.lormevio.accounting.jz.autoAccount.AutoAccountConfigActivity;
import com.lormevio.accounting.jz.invite.InviteUserActivity;
import com.lormevio.accounting.jz.setup.BindInputPhoneActivity;
import com.lormevio.accounting.jz.skin.SkinListActivity;
import com.lormevio.accounting.jz.vip.VipCenterActivity;
import com.lormevio.accounting.jz.wish.WishRecordActivity;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.StringUtils;
import com.lormevio.accounting.util.ToastUtil;
import com.lormevio.accounting.util.UserPrefs;
import com.squareup.picasso.Picasso;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MineMenuAdapter extends ListBaseAdapter<BannerItem> {


    public static final String TAG = "MineMenuAdapter";
    public final static String MEMBER_CENTER_TITLE = "会员中心";
    public static final String MY_WALLET_TITLE = "我的钱包";
    public static final String SHARE_APP_TITLE = "分享APP赢iPhone XS Max";
    public static final String ACTIVITY_TOPIC_TITLE = "活动与话题";
    public static final String WISH_SAVING_TITLE = "心愿存钱";
    public static final String PERIODIC_ACCOUNT_TITLE = "周期记账";
    public static final String THEME_SKIN_TITLE = "主题皮肤";
    public static final String HELP_FEEDBACK_TITLE = "帮助与反馈";
    public static final String LOVE_PRAISE_TITLE = "爱的鼓励";

    /**
     * When true, getView tints each icon with the skin's secondary text color; the setter rebinds
     * all rows so the change shows at once.
     */
    private boolean useSkinColor;

    public MineMenuAdapter(Context context, boolean useSkinColor) {
        super(context);
        this.useSkinColor = useSkinColor;
        // The menu is built only after super has stored the context, because buildMenuItems and
        // getIconUri read it through getContext.
        addItems(buildMenuItems(context), false);
    }

    public void setUseSkinColor(boolean use) {
        useSkinColor = use;
        notifyDataSetChanged();
    }

    private List<BannerItem> buildMenuItems(Context context) {
        List<BannerItem> items = new LinkedList<>();
        items.add(new BannerItem(R.drawable.ic_vip, false, getIconUri(
                R.drawable.ic_vip), false, MEMBER_CENTER_TITLE, null,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventTracker.onEvent(getContext(), "my_vip_center", "我的-会员中心");
                        getContext().startActivity(VipCenterActivity.newIntent(getContext()));
                    }
                }));
        items.add(new BannerItem(R.drawable.ic_wallet, true, getIconUri(
                R.drawable.ic_wallet), false, MY_WALLET_TITLE, null,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This first wallet entry only reports state. Unregistered users get a
                        // one-second login prompt and then the login screen; everyone else gets a
                        // network or loading message. refreshWalletItem replaces this entry with
                        // one that can open the wallet.
                        if (!JZApp.getCurrentUser().isUserRegistered()) {
                            Toast toast = Toast.makeText(getContext(), "请先登录", Toast.LENGTH_LONG);
                            ToastUtil.showForDuration(toast, 1000);
                            // The login screen opens after the same 1000 ms the toast is shown
                            // for, so the prompt can be read first.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getContext().startActivity(LoginsActivity.createIntentWithNormalJump(
                                            getContext(), 0, false));
                                }
                            }, 1000);
                        } else if (!AppUtils.isNetworkConnected(context)) {
                            Toast.makeText(context, R.string.network_not_connected, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, "数据请求中...", Toast.LENGTH_LONG).show();
                        }
                    }
                }));

        items.add(new BannerItem(R.drawable.ic_topic, true,
                getIconUri(R.drawable.ic_topic), false, ACTIVITY_TOPIC_TITLE,
                null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!JZApp.getCurrentUser().isUserRegistered()) {
                    startIntent(LoginsActivity.createIntentWithNormalJump(
                            getContext(), 0, false));
                } else {
                    startIntent(new Intent(getContext(), ActivityAndTopicActivity.class));
                }
            }
        }));

        items.add(new BannerItem(R.drawable.ic_pifu_def, false, getIconUri(
                R.drawable.ic_pifu_def), true, THEME_SKIN_TITLE, null,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // skinVersion stays 0 until setSkinVersion is given a positive value; only
                        // then is it saved as a string before the skin list opens.
                        if (skinVersion > 0) {
                            UserPrefs.putString(getContext(), "SP_SKIN_VERSION", skinVersion + "");
                        }
                        startIntent(new Intent(getContext(), SkinListActivity.class));
                    }
                }));

        items.add(new BannerItem(R.drawable.ic_wish_def, true,
                getIconUri(R.drawable.ic_wish_def), false, WISH_SAVING_TITLE,
                null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                startIntent(new Intent(getContext(), WishRecordActivity.class));
                EventTracker.onEvent(JZApp.getAppContext(), "mine_wish", "心愿");
            }
        }));

        items.add(new BannerItem(R.drawable.ic_zhouqi_mine, true, getIconUri(
                R.drawable.ic_zhouqi_mine), false, PERIODIC_ACCOUNT_TITLE,
                null, new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Periodic accounting is refused for shared books. The check reads the current
                // user's extra data on every click, so a change of book takes effect without a
                // rebuild.
                if (JZApp.getCurrentUser().getUserExtra().isShareBook()) {
                    ToastUtil.makeText(getContext().getApplicationContext(), "共享账本暂无法设置周期记账", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    startIntent(new Intent(getContext(), AutoAccountConfigActivity.class));
                }

            }
        }));

        items.add(new BannerItem(R.drawable.ic_fankui_def, false, getIconUri(
                R.drawable.ic_fankui_def), false, HELP_FEEDBACK_TITLE, null,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startIntent(new Intent(getContext(), HelpAndFeedbackActivity.class));
                    }
                }));

        // The entry is built with no listener and given one afterward because the listener must
        // refer to loveItem itself to clear its dot. The dot shows until the stored flag is first
        // set to false.
        final BannerItem loveItem = new BannerItem(R.drawable.ic_haoping_def,
                true, getIconUri(R.drawable.ic_haoping_def), UserPrefs.getBoolean(getContext(), "SP_LOVE_PRISE_DOT", true), LOVE_PRAISE_TITLE, null, null);
        loveItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                EventTracker.onEvent(getContext(), "love_praise_click", LOVE_PRAISE_TITLE);
                startIntent(new Intent(getContext(), LovePraiseActivity.class));
                // Both the stored flag and the in-memory flag are cleared, which keeps the dot
                // hidden now and when the menu is rebuilt.
                UserPrefs.putBoolean(getContext(), "SP_LOVE_PRISE_DOT", false);
                loveItem.setShowDot(false);
                notifyDataSetChanged();
            }
        });
        items.add(loveItem);
        return items;
    }

    private Uri getIconUri(@DrawableRes int iconRes) {
        // Builds an android.resource URI from the package name and the resource's entry name, e.g.
        // the ic_vip drawable becomes the package, then /drawable/ic_vip.
        return Uri.parse("android.resource://"
                + getContext().getPackageName()
                + "/drawable/" + getContext().getResources().getResourceEntryName(iconRes));
    }

    private void startIntent(Intent intent) {
        getContext().startActivity(intent);
    }

    public void setSkinDotVisible(boolean visible) {
        // search for skin menu item.
        for (int i = 0, n = getItems().size(); i < n; i++) {
            // Only the first entry with the skin icon is changed, and the list is redrawn only
            // when its dot actually changes.
            BannerItem item = getItems().get(i);
            if (item.getIconRes() == R.drawable.ic_pifu_def) {
                if (item.isShowDot() != visible) {
                    item.setShowDot(visible);
                    notifyDataSetChanged();
                }
                break;
            }
        }
    }


    /**
     * Read by the skin entry's click listener; it stays 0 until setSkinVersion is called.
     */
    private int skinVersion;

    public void setSkinVersion(int version) {
        skinVersion = version;
    }

    public void setHeaderItems(List<BannerItem> additionTops) {
        // Entries with icon resource 0 count as header entries: all of them are removed, then the
        // new ones go to the front in the given order. Passing null or an empty list just clears
        // the old headers.
        Iterator<BannerItem> items = getItems().iterator();
        while (items.hasNext()) {
            BannerItem item = items.next();
            if (item.getIconRes() == 0) {
                items.remove();
            }
        }
        if (null != additionTops && additionTops.size() > 0) {
            getItems().addAll(0, additionTops);
        }
        notifyDataSetChanged();
    }

    public void refreshWalletItem(final ApiResponse<AccountStats> stats) {
        int index = 0;
        // index counts header entries (icon 0) and the VIP entry, so the new wallet entry lands
        // right after them; with two header entries and the VIP entry it is 3. The same pass
        // removes every existing wallet entry, so repeated calls leave exactly one.
        Iterator<BannerItem> items = getItems().iterator();
        while (items.hasNext()) {
            BannerItem item = items.next();
            if (item.getIconRes() == 0 || item.getIconRes() == R.drawable.ic_vip) {
                index++;
            }
            if (item.getIconRes() == R.drawable.ic_wallet) {
                items.remove();
            }
        }

        // A null response gives an entry whose click only shows a maintenance message.
        if (null == stats) {
            getItems().add(index, new BannerItem(R.drawable.ic_wallet, true, getIconUri(R.drawable.ic_wallet), false, MY_WALLET_TITLE, null,
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Toast.makeText(getContext(), "系统维护中...", Toast.LENGTH_LONG).show();
                        }
                    }));
        } else if (stats.isSuccess()) {
            // On success the entry carries the formatted balance as its param, which getView shows
            // with the currency suffix when it is numeric.
            String total = AppUtils.formatMoney(stats.getResult().getBalance());
            getItems().add(index, new BannerItem(R.drawable.ic_wallet,
                    true, MY_WALLET_TITLE, total, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startIntent(WalletActivity.newIntent(getContext()));
                    EventTracker.onEvent(JZApp.getAppContext(), "mine_wallet", "点“我的钱包”");
                }
            }));
            notifyDataSetChanged();
        } else {
            getItems().add(index, new BannerItem(R.drawable.ic_wallet, true, getIconUri(R.drawable.ic_wallet), false, MY_WALLET_TITLE, null,
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!JZApp.getCurrentUser().isUserRegistered()) {
                                Toast toast = Toast.makeText(getContext(), "请先登录", Toast.LENGTH_LONG);
                                ToastUtil.showForDuration(toast, 1000);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getContext().startActivity(LoginsActivity.createIntentWithNormalJump(
                                                getContext(), 0, false));
                                    }
                                }, 1000);
                                return;
                            }
                            // These two response codes send the user to phone binding; any other
                            // failure still opens the wallet.
                            if (stats.getCode() == -4001 || stats.getCode() == -4014) {
                                Toast.makeText(getContext(), "请绑定手机后查看", Toast.LENGTH_LONG).show();
                                Intent intent = BindInputPhoneActivity.createIntent(getContext(), 4);
                                getContext().startActivity(intent);
                            } else {
                                startIntent(WalletActivity.newIntent(getContext()));
                                EventTracker.onEvent(JZApp.getAppContext(), "mine_wallet", "点“我的钱包”");
                            }
                        }
                    }));
            notifyDataSetChanged();
        }
    }

    public void refreshInviteItem(int state) {
        int index = 0;
        // index counts header, wallet and VIP entries, so the invite entry goes right after the
        // wallet; one header plus VIP and wallet gives 3. Existing invite entries are always
        // removed, and a new one is added only when state is 1.
        Iterator<BannerItem> items = getItems().iterator();
        while (items.hasNext()) {
            BannerItem item = items.next();
            if (item.getIconRes() == 0 || item.getIconRes() == R.drawable.ic_wallet || item.getIconRes() == R.drawable.ic_vip) {
                index++;
            }
            if (item.getIconRes() == R.drawable.ic_mine_invite) {
                items.remove();
            }
        }
        if (state == 1) {
            // SP_PHONE_STATE is -1 only before it was ever stored. The first time the entry
            // appears it is set to 1, which makes getView shake the phone icon. A click stores 2,
            // which from the next refresh on keeps the icon visible but still.
            int phoneState = UserPrefs.getInt(getContext(), "SP_PHONE_STATE", -1);
            if (phoneState == -1) {
                UserPrefs.putInt(getContext(), "SP_PHONE_STATE", 1);
            }
            BannerItem item = new BannerItem(R.drawable.ic_mine_invite,
                    false, getIconUri(R.drawable.ic_mine_invite), false, SHARE_APP_TITLE, null,
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startIntent(new Intent(getContext(), InviteUserActivity.class));
                            UserPrefs.putInt(getContext(), "SP_PHONE_STATE", 2);
                        }
                    });
            item.setPhoneState(UserPrefs.getInt(getContext(), "SP_PHONE_STATE", 0));
            getItems().add(index, item);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so each view is set on every bind. The dot and param are cleared
        // first so values from another entry do not carry over.
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.list_mine_item, parent,
                    false);
        }

        TextView nameView = (TextView) ViewFinder.find(convertView,
                R.id.mine_menu_name);
        TextView subTitleView = (TextView) ViewFinder.find(convertView,
                R.id.mine_menu_sub_title);
        JZImageView iconView = (JZImageView) ViewFinder.find(convertView,
                R.id.mine_menu_icon);
        View dotView = ViewFinder.find(convertView, R.id.new_message_dot);
        TextView paramView = (TextView) ViewFinder.find(convertView, R.id.tv_param);
        View divItem = ViewFinder.find(convertView, R.id.item_div);
        View divPlace = ViewFinder.find(convertView, R.id.item_gap);
        View divTop = ViewFinder.find(convertView, R.id.div_top);
        View divBottom = ViewFinder.find(convertView, R.id.div_bottom);
        View phone = ViewFinder.find(convertView, R.id.phone);
        dotView.setVisibility(View.GONE);
        paramView.setVisibility(View.GONE);
        paramView.setText(null);

        BannerItem item = getItems().get(position);
        subTitleView.setVisibility(TextUtils.isEmpty(item.getSubTitle()) ? View.GONE : View.VISIBLE);
        subTitleView.setText(item.getSubTitle());

        dotView.setVisibility(item.isShowDot() ? View.VISIBLE : View.GONE);
        nameView.setText(item.getTitle());
        // The param shows only for registered users. An empty param hides it, while a non-numeric
        // one leaves it visible with the empty text set above.
        if (item.getIconRes() == R.drawable.ic_wallet) {
            if (!JZApp.getCurrentUser().isUserRegistered()) {
                paramView.setVisibility(View.GONE);
            } else {
                paramView.setVisibility(TextUtils.isEmpty(item.getParam()) ? View.GONE : View.VISIBLE);
                // The yuan suffix is added only when the param is numeric. Otherwise the text
                // stays empty.
                if (StringUtils.isNumeric(item.getParam())) {
                    paramView.setText(String.format("%s元", item.getParam()));
                }
            }
        }
        // For the VIP entry the param shows the current user's membership state instead of a
        // stored value.
        if (item.getIconRes() == R.drawable.ic_vip) {
            if (!JZApp.getCurrentUser().isUserRegistered()) {
                paramView.setVisibility(View.GONE);
            } else {
                paramView.setVisibility(View.VISIBLE);
                if (JZApp.getCurrentUser().isVipUser()) {
                    paramView.setText("已开通");
                } else {
                    paramView.setText("暂未开通");
                }
            }

        }

        // Positive resource ids are drawn directly. Any pending Picasso load for this recycled
        // view is cancelled first, so a slower URI load cannot overwrite the icon. Header entries
        // with id 0 load their icon URI instead, tagged with TAG.
        if (item.getIconRes() > 0) {
            Picasso.with(getContext()).cancelRequest(iconView);
            iconView.setImageResource(item.getIconRes());
        } else {
            Picasso.with(getContext()).load(item.getIconUri()).tag(TAG).into(iconView);
        }

        if (useSkinColor) {
            int textColor = com.skin.core.SkinManager.getInstance().getSkinResources().getColor("skin_color_text_second");
            // -1 is taken as no color from the skin, and the icon then keeps its normal state.
            if (textColor != -1) {
                iconView.setImageState(new JZImageView.ImageStateBuilder().setColor(textColor));
            } else {
                iconView.resetImageState();
            }
        } else {
            iconView.resetImageState();
        }

        // Phone state 0 hides the phone icon, 1 restarts it from 0° and shakes it, and 2 stops any
        // running shake and shows it still. Any other value leaves the icon as the recycled view
        // had it.
        if (item.getPhoneState() == 0) {
            phone.setVisibility(View.GONE);
        } else if (item.getPhoneState() == 1) {
            phone.setVisibility(View.VISIBLE);
            phone.setRotation(0f);
            // With ShakeInterpolator the rotation swings between -15° and 15° three times over 800
            // ms and ends back at 0°.
            android.support.v4.view.ViewCompat.animate(phone).rotation(15f).setInterpolator(new ShakeInterpolator())
                    .setStartDelay(100).setDuration(800).start();
        } else if (item.getPhoneState() == 2) {
            phone.animate().cancel();
            phone.setVisibility(View.VISIBLE);
        }

        convertView.setOnClickListener(item.getOnClickListener());


        // Grouped entries after the first show only the item divider. The first row shows the top
        // and bottom lines, and every other row shows all of them plus the gap view.
        if (item.isInGroup() && position > 0) {
            divPlace.setVisibility(View.GONE);
            divItem.setVisibility(View.VISIBLE);
            divTop.setVisibility(View.GONE);
            divBottom.setVisibility(View.GONE);
        } else if (position == 0) {
            divPlace.setVisibility(View.GONE);
            divItem.setVisibility(View.GONE);
            divTop.setVisibility(View.VISIBLE);
            divBottom.setVisibility(View.VISIBLE);
        } else {
            divPlace.setVisibility(View.VISIBLE);
            divItem.setVisibility(View.VISIBLE);
            divTop.setVisibility(View.VISIBLE);
            divBottom.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private static class ShakeInterpolator implements Interpolator {

        @Override
        public float getInterpolation(float input) {
            // Returns -sin(6πx), which is three full sine waves over the animation. At x = 1/12 it
            // gives -1, so a 15° target sits at -15°, and at x = 1 it returns to 0.
            return (float) -Math.sin(6.0f * input * Math.PI);
        }
    }
}
