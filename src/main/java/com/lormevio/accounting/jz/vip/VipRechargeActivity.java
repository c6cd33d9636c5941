/*
 * Shows a VIP recharge screen: a header with the user's avatar, name and VIP state, above a list
 * of plans fetched from the network. onCreate wires the views and then starts two independent
 * asynchronous loads. The user lookup fills the header, while the plan request fills the adapter
 * and reveals the buy button, checkbox and rule link. selectedIndex is shared by the item click
 * handler, bindCombos and createOrder, and clicks move the highlight with cancel/choose payloads
 * rather than full rebinds. Tapping the open button creates an order for the selected plan and
 * opens its payment URL in WebActivity.
 */
package com.lormevio.accounting.jz.vip;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.adapter.BaseViewHolder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.data.PayInfo;
import com.lormevio.accounting.data.VipInfo;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.WebActivity;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.recyclerview.SpaceItemDecoration;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.ImageTransforms;
import com.lormevio.accounting.util.StringUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class VipRechargeActivity extends BaseActivity implements View.OnClickListener{

    private JZImageView userImage;
    private TextView tvRealName;
    private TextView tvState;
    private TextView tvVipTip;
    private TextView btnOpenVip;
    private CheckBox checkBox;
    private TextView tvVipRule;

    private RechargeComboAdapter adapter;

    /**
     * Position of the highlighted plan in the adapter data. It starts at 0, so bindCombos
     * preselects the first plan, and createOrder reads it to pick the goodId.
     */
    private int selectedIndex = 0;
    /**
     * Payload markers passed to notifyItemChanged. bindItemWithPayloads compares the first payload
     * against them, so a selection change only restyles the row instead of rebinding all of it.
     */
    private static final String PARAM_CHOOSE = "PARAM_CHOOSE";
    private static final String PARAM_CANCEL = "PARAM_CANCEL";

    /**
     * Sent as the first argument of every createVipOrder request.
     */
    private static final String PAY_TYPE = "1";

    /**
     * Rule page address taken from the plan response. It stays null until bindCombos runs, and
     * onClick ignores the rule link while it is null.
     */
    private String webUrl;

    public static Intent newIntent(Context context){
        return new Intent(context,VipRechargeActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_recharge);
        initViews();
        loadUser();
        loadPlans();
        // Set again, together with the rule link, in initViews.
        setOnClickListeners(new int[]{R.id.tv_open_vip});
    }

    @Override
    public boolean useImmersiveStatusBar() {
        return false;
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        userImage = findViewById(R.id.user_image);
        tvRealName = findViewById(R.id.tv_real_name);
        tvState = findViewById(R.id.tv_state);
        tvVipTip = findViewById(R.id.tv_vip_tip);
        btnOpenVip = findViewById(R.id.tv_open_vip);

        checkBox = findViewById(R.id.check_box);
        // The box cannot be toggled by tapping it directly.
        checkBox.setClickable(false);
        tvVipRule = findViewById(R.id.tv_vip_rule);

        RecyclerView recyclerView = findViewById(R.id.rv_vip_fee);
        // Leaves a transparent 15dp gap between plan cards, with no gap after the last card.
        SpaceItemDecoration decoration = new SpaceItemDecoration(1, getResources().getColor(R.color.transparent));
        decoration.setDividerSize(AppUtils.dpToPx(this, 15.0F));
        decoration.hideLastDivider();
        recyclerView.addItemDecoration(decoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RechargeComboAdapter(this);
        recyclerView.setAdapter(adapter);
        // Tapping the row that is already selected does nothing. Any other tap clears the old
        // highlight, sets the new one and logs a tracking event for positions 0, 1 and 2 (month,
        // season, year); other positions only move the highlight.
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<VipInfo.VipType>() {
            @Override
            public void onItemClick(VipInfo.VipType vipType, int position) {
                if (position != selectedIndex) {
                    // The old row must be notified before selectedIndex is overwritten, otherwise
                    // the previous highlight would never be cleared.
                    adapter.notifyItemChanged(selectedIndex, PARAM_CANCEL);
                    selectedIndex = position;
                    adapter.notifyItemChanged(selectedIndex,PARAM_CHOOSE);
                    switch (position){
                        case 0:
                            EventTracker.onEvent(activity,"vip_pay_month","会员充值-月卡");
                            break;
                        case 1:
                            EventTracker.onEvent(activity,"vip_pay_season","会员充值-季卡");
                            break;
                        case 2:
                            EventTracker.onEvent(activity,"vip_pay_year","会员充值-年卡");
                            break;
                    }
                }
            }
        });
        setOnClickListeners(new int[]{R.id.tv_open_vip, R.id.tv_vip_rule});
    }

    private void loadUser() {
        // 根据ID查询用户
        addDisposable(DataManager.getInstance().getUserService().getUserById(this, JZApp.getCurrentUserId())
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<User>() {
                    @Override
                    public void accept(User user) throws Exception {
                        bindUser(user);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // The header keeps its default content when the user cannot be loaded.
                    }
                })
        );
    }

    /**
     * A relative icon path gets the base URL prepended, so "/img/a.png" becomes
     * AppConfig.getBaseUrl() + "/img/a.png". A value starting with "http", which includes "https",
     * is used as is. The name falls back to the masked mobile number, and if both are empty the
     * name view keeps its current text.
     */
    private void bindUser(User user) {
        String url = user.getIcon();
        if (StringUtils.isNotEmpty(url)) {
            String imgURL;
            if (!url.startsWith("http")) {
                imgURL = AppConfig.getBaseUrl() + url;
            } else
                imgURL = url;
            Picasso.with(activity).load(Uri.parse(imgURL)).transform(new ImageTransforms.CircleTransform()).into(userImage);
        }
        if (StringUtils.isNotEmpty(user.getRealName())) {
            tvRealName.setText(user.getRealName());
        }else if (StringUtils.isNotEmpty(user.getMobileNo())) {
            tvRealName.setText(AppUtils.maskPhoneNumber(user.getMobileNo()));
        }
        // When user_vip is 1, vipType values 2 to 5 choose the state text and any other value
        // leaves tvState unchanged. Every user_vip value other than 1 shows "not opened".
        if (user.getUser_vip()==1){
            switch (user.getVipType()) {
                case 2:
                    tvState.setText("当前已开通月卡");
                    break;
                case 3:
                    tvState.setText("当前已开通季卡");
                    break;
                case 4:
                    tvState.setText("当前已开通年卡");
                    break;
                case 5:
                    tvState.setText("当前已开通连续包月");
                    break;
            }
        }else {
            tvState.setText("当前未开通VIP");
        }
    }

    /**
     * Without a network it only shows a toast and returns, before any progress is shown. Both
     * callbacks dismiss the progress. A response that is not successful binds nothing and shows no
     * message, leaving the list empty.
     */
    private void loadPlans() {
        if (!AppUtils.isNetworkAvailable(this)) {
            showToastResource(R.string.network_not_connected);
            return;
        }
        showProgress();
        addDisposable(JZApp.getJzNetApi().getVipInfo()
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<VipInfo>>() {
                    @Override
                    public void accept(ApiResponse<VipInfo> response) throws Exception {
                        dismissProgress();
                        if (response.isSuccess()) {
                            VipInfo vipInfo = response.getResult();
                            bindCombos(vipInfo);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgress();
                        showToast("获取会员充值信息失败！");
                    }
                })
        );
    }

    /**
     * The plan at selectedIndex is marked selected before the list reaches the adapter, so the
     * first full bind already draws it highlighted. The loop only marks it when selectedIndex is
     * below the list size; with 3 plans and index 0, the first plan is marked. The buy controls
     * become visible only at this point.
     */
    private void bindCombos(VipInfo vipInfo) {
        webUrl=vipInfo.getRuleUrl();
        for (int i = 0; i < vipInfo.getVipTypes().size(); i++) {
            if (selectedIndex == i) {
                vipInfo.getVipTypes().get(selectedIndex).setSelect(true);
            }
        }
        tvVipTip.setText(vipInfo.getTitle());
        btnOpenVip.setVisibility(View.VISIBLE);
        checkBox.setVisibility(View.VISIBLE);
        tvVipRule.setVisibility(View.VISIBLE);
        adapter.setData(vipInfo.getVipTypes());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tv_open_vip:
                createOrder();
                break;
            case R.id.tv_vip_rule:
                if (webUrl!=null){
                // 进入会员规则页，显示为webview
                Intent intent = new Intent(activity,WebActivity.class);
                intent.putExtra("WEBPAGE_URL",webUrl);
                startActivity(intent);
                }
                break;
        }
    }

    /**
     * Uses the goodId of the selected plan. An empty goodId shows the maintenance toast and sends
     * no request. A successful response with a non-empty payUrl opens it in WebActivity, and a
     * successful response without one does nothing. An unsuccessful response and a request error
     * each show their own toast.
     */
    private void createOrder() {
        String goodId=adapter.getData().get(selectedIndex).getGoodId();
        if (StringUtils.isNotEmpty(goodId)) {
            addDisposable(JZApp.getJzNetApi().createVipOrder(PAY_TYPE, goodId)
                    .compose(JZApp.workerSIOThreadChange())
                    .subscribe(new Consumer<ApiResponse<PayInfo>>() {
                               @Override
                               public void accept(ApiResponse<PayInfo> response) throws Exception {
                                   if (response.isSuccess()) {
                                       PayInfo payInfo = response.getResult();
                                       String url = payInfo.getPayUrl();
                                       if (StringUtils.isNotEmpty(url)) {
                                           Intent intent = new Intent(activity, WebActivity.class);
                                           intent.putExtra("WEBPAGE_URL", url);
                                           startActivity(intent);
                                       }
                                   } else {
                                       showToast("此订单异常！");
                                   }
                               }
                           }, new Consumer<Throwable>() {
                               @Override
                               public void accept(Throwable throwable) throws Exception {
                                   showToast("此订单失败!");
                               }
                           }
                    ));
        }else {
            showToast("此订单暂时无法生成，系统维护中....");
        }
    }

    /**
     * One row per plan. Full binds draw prices, text and selection, while payload binds only
     * restyle the selection.
     */
    public static class RechargeComboAdapter extends BaseRecyclerAdapter<VipInfo.VipType> {

        RechargeComboAdapter(Context context) {
            super(context);
        }

        @Override
        public int getLayoutId(int viewType) {
            return R.layout.layout_item_vip_recharge;
        }

        @Override
        public void bindItem(BaseViewHolder holder, VipInfo.VipType data, int position) {
            TextView tvComboName = (TextView) holder.findView(R.id.tv_comboName);

            TextView tvNowPrice = (TextView) holder.findView(R.id.tv_now_price);

            TextView tvPrice = (TextView) holder.findView(R.id.tv_price);
            // setFlags replaces every paint flag, so anti-aliasing is set again next to the
            // strike-through on the original price.
            tvPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
            bindSelectState(holder, data);

            tvComboName.setText(data.getComboName());
            holder.setText(R.id.tv_desc, data.getDesc());
            tvNowPrice.setText(String.format("¥%s", data.getNowPrice()));
            tvPrice.setText(String.format("¥%s", data.getPrice()));
            if (data.getNowPrice()==data.getPrice()){
                tvPrice.setVisibility(View.GONE);
            }
        }

        /**
         * Only the first payload is inspected, and unknown payloads change nothing. The select
         * flag is written into the data item, so later full binds through bindItem draw the same
         * state.
         */
        @Override
        public void bindItemWithPayloads(BaseViewHolder holder, VipInfo.VipType data, int position, List<Object> payloads) {
            // 更新状态
            if (payloads.get(0).equals(PARAM_CANCEL)) {
                data.setSelect(false);
                bindSelectState(holder, data);
            } else if (payloads.get(0).equals(PARAM_CHOOSE)) {
                data.setSelect(true);
                bindSelectState(holder, data);
            }
        }

        /**
         * Each branch sets the background, both text colors and the check icon. This way a
         * recycled row never keeps the look of its previous plan: the selected style is yellow
         * with the icon shown, and the other is gray with primary text and the icon gone.
         */
        private void bindSelectState(BaseViewHolder holder, VipInfo.VipType data) {
            ConstraintLayout itemContainer = (ConstraintLayout) holder.findView(R.id.item_container);
            TextView tvComboName = (TextView) holder.findView(R.id.tv_comboName);
            TextView tvNowPrice = (TextView) holder.findView(R.id.tv_now_price);
            ImageView ivIconChooose=(ImageView)holder.findView(R.id.iv_icon_choose);
            if (data.isSelect()) {
                itemContainer.setBackgroundResource(R.drawable.bg_vip_item_yellow);
                tvComboName.setTextColor(ContextCompat.getColor(context, R.color.yellow_d49b3a));
                tvNowPrice.setTextColor(ContextCompat.getColor(context, R.color.yellow_d49b3a));
                ivIconChooose.setVisibility(View.VISIBLE);
            } else {
                itemContainer.setBackgroundResource(R.drawable.bg_vip_item_gray);
                tvComboName.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
                tvNowPrice.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
                ivIconChooose.setVisibility(View.GONE);
            }
        }
    }
}
