/*
 * Backs a ListView of charge records grouped under day-summary rows, with one extra footer row at
 * the end that shows a load-more indicator. Rows are day nodes (type 0), income or expense charges
 * (types 1 and 2) and the footer (view type 3); each charge row shows an icon, amount, memo, image
 * thumbnail and optional voice clip. Tapping your own charge selects it and swipes the row to show
 * edit and delete buttons; other users' charges open their detail screen. Deleting edits the
 * in-memory list first, then deletes in the database and posts a change event. Charges tied to an
 * installment are not deleted; a dialog points to the installment screen instead. Binding a row
 * near the end can ask the load-more checker for the next page.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.ChargeListItem;
import com.lormevio.accounting.data.DayTotalData;
import com.lormevio.accounting.data.EditRecordEvent;
import com.lormevio.accounting.data.InstallmentCharge;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.event.BillChangedEvent;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.jz.ChargeImageActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.fundAccount.ChargeInstallmentActivity;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.VoicePlayView;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.ImageTransforms;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.TitlePadding;
import com.lormevio.accounting.util.ToastUtil;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

public class AccountMainListAdapter extends ListBaseAdapter<ChargeListItem> {

    /**
     * Also used as the Picasso request tag for thumbnails, so image loads from this list share one
     * tag.
     */
    public static final String TAG = "AccountMainListAdapter";
    /**
     * Row index that plays the edit animation, or -1. The setters keep it and deletePosition
     * exclusive: setting one clears the other.
     */
    private int editPosition = -1;
    private int deletePosition = -1;

    /**
     * Marks a row for the edit animation and clears any pending delete animation; the redraw makes
     * applySwipeState play it once.
     */
    public void setEditPosition(int position) {
        editPosition = position;
        deletePosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Marks a row for the delete animation and clears any pending edit animation, mirroring
     * setEditPosition.
     */
    public void setDeletePosition(int position) {
        deletePosition = position;
        editPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Swipe targets set by selectPosition: the newly selected row swipes left and the previously
     * selected row swipes right. All of these positions use -1 for "none".
     */
    private int leftSwipePosition = -1;
    private int rightSwipePosition = -1;
    private int selectedPosition = -1;
    private int voiceDeletePosition = -1;
    /**
     * Callback asked for the next page when setLoadingMore(true) runs; its return value becomes
     * the loading flag.
     */
    private TitlePadding.TitlePaddingListener loadMoreChecker;
    private Logger logger = new Logger();
    private float textPadding;
    /**
     * Paging flags, marked volatile because they can be read and written from different callbacks.
     * getHasMore and getLoadingMore expose them.
     */
    private volatile boolean hasMore = false;
    private volatile boolean loadingMore = false;

    private Transformation roundTransform;

    @Override
    public ChargeListItem getItem(int position) {
        // Returns null for the footer index, because getListItem does.
        return getListItem(position);
    }

    public AccountMainListAdapter(Context context) {
        super(context);
        // Thumbnails get 3dp rounded corners through one shared transform. The 5dp text padding is
        // applied to each new voice player view.
        float radius = AppUtils.dpToPx(context, 3);
        roundTransform = new ImageTransforms.CornerTransform(radius);

        textPadding = AppUtils.dpToPx(context, 5);
    }

    /**
     * Drops an appended page unless it ends with a strictly older charge than the current list.
     * For example, if the current last charge is at time 100 and the incoming last is at 120 (or
     * also 100), nothing is added. Appending needs the current list to be non-empty, because its
     * last item is read. Replacing the list (append false) skips this check.
     */
    @Override
    public void addItems(List<ChargeListItem> charges, boolean append) {
        if (append && charges != null && charges.size() > 0) {
            List<ChargeListItem> temp = getItems();
            ChargeListItem item = temp.get(temp.size() - 1);
            ChargeItemData last = item.charge;
            item = charges.get(charges.size() - 1);
            ChargeItemData incomingLast = item.charge;
            if (last != null && incomingLast != null && last.getDate().getTime() <= incomingLast.getDate().getTime())
                //不能加入
                return;
        }
        super.addItems(charges, append);
    }

    /**
     * Entry point for the delete button. It refuses day nodes, checks that a day node lies above
     * the row, then asks the installment service whether the charge has an installment relation.
     * Related charges get the explanatory dialog; the rest go to removeChargeAt.
     */
    private void deleteCharge(final int position) {
        final List<ChargeListItem> temp = getItems();
        ChargeListItem item = temp.get(position);
        if (item.type == 0) {
            logger.d("deleteItem with invalidate position ! 删除日节点？？？");
            return;
        }

        // Walks upward until it hits a day node. It only checks that the charge sits under a day
        // header; the index found is not used further here.
        int i = position;
        for (; i >= 0; --i) {
            ChargeListItem listItem = temp.get(i);
            if (listItem.type == 0) {
                break;
            }
        }

        if (i < 0) {
            logger.d("deleteItem, dayNode not found !");
            return;
        }

        final ChargeItemData data = item.charge;

        DataManager dm = DataManager.getInstance();
        dm.getInstallmentChargeService().hasChargeRelation(getContext(), data.getChargeId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean exist) throws Exception {
                        if (exist) {
                            //分期消费，需要删除分期然后删除流水
                            showInstallmentDeleteDialog(data);
                        } else {
                            removeChargeAt(position);
                        }
                    }
                });
    }

    /**
     * Dialog on the current top activity saying the charge has an installment and must have that
     * removed first. The positive button opens the installment screen and dismisses; the negative
     * button only dismisses.
     */
    private void showInstallmentDeleteDialog(final ChargeItemData data) {
        new ConfirmDialog(BaseActivity.getTopActivity())
                .setMessage(String.format("“%s”已进行交易分期，不可删除，请先删除此分期再删除流水。", data.getTypeName()))
                .setPositiveButton("去删除分期", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openInstallmentDetail(data);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Builds the intent for the installment screen from the charge's stored detail and starts it.
     * The flatMap needs the charge, the credit extra for its fund account, and the repayment for
     * the charge. If any is absent it throws NoSuchElementException, so the error consumer only
     * logs and nothing opens.
     */
    private void openInstallmentDetail(final ChargeItemData data) {
        final DataManager dataManager = DataManager.getInstance();
        dataManager.getChargeRepository()
                .getChargeDetail(getContext(), data.getChargeId())
                .flatMap(new Function<Optional<UserCharge>, SingleSource<Intent>>() {
                    @Override
                    public SingleSource<Intent> apply(Optional<UserCharge> optional) throws Exception {
                        UserCharge charge = optional.orNull();
                        if (charge == null) {
                            throw new NoSuchElementException("No value present");
                        }
                        FundAccount fundAccount = charge.getFundAccount();
                        // blockingGet waits inside the flatMap for each lookup, so the extra,
                        // repayment and installment list are fetched one after another on the
                        // thread running this step.
                        Optional<CreditExtra> extraOpt = dataManager.getCreditExtraService().getCreditByFundId(getContext(), fundAccount.getFundId()).blockingGet();
                        CreditExtra extra = extraOpt.orNull();
                        Optional<CreditRepayment> repaymentOpt = dataManager.getCreditRepaymentService()
                                .getRepaymentByChargeId(getContext(), charge.getChargeId())
                                .blockingGet();
                        CreditRepayment repayment = repaymentOpt.orNull();
                        if (extra == null || repayment == null) {
                            throw new NoSuchElementException("No value present");
                        }

                        List<InstallmentCharge> installmentCharges = dataManager.getInstallmentChargeService()
                                .getInstallmentCharges(getContext(), JZApp.getCurrentUserId(), fundAccount.getFundId(), repayment.getRepaymentId())
                                .blockingGet();

                        // The repayment month is formatted with the shared month format and passed
                        // to the screen as text, together with the fund account, extra, repayment
                        // and installment list.
                        String repaymentMonth = DateUtils.getMonthFormat()
                                .format(repayment.getRepaymentMonth());
                        // The cast requires the installment service to return an ArrayList; any
                        // other List type throws ClassCastException, which reaches the error
                        // consumer.
                        Intent intent = ChargeInstallmentActivity.createIntent(getContext(), repaymentMonth, fundAccount, extra, repayment, (ArrayList<InstallmentCharge>) installmentCharges);
                        return Single.just(intent);
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Intent>() {
                    @Override
                    public void accept(Intent intent) throws Exception {
                        getContext().startActivity(intent);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("openInstallmentDetail failed!", throwable);
                    }
                });
    }

    /**
     * Removes a charge from the in-memory list, then deletes it in the database. Position 0 and
     * any index past the list are rejected, so the first row can never be removed here.
     */
    private void removeChargeAt(int position) {
        final List<ChargeListItem> temp = getItems();
        if (position <= 0 || position >= temp.size()) {
            logger.d("deleteItem with invalidate position !");
            return;
        }

        ChargeListItem item = temp.get(position);
        if (item.type == 0) {
            logger.d("deleteItem with invalidate position ! 删除日节点？？？");
            return;
        }

        int i = position;
        for (; i >= 0; --i) {
            ChargeListItem listItem = temp.get(i);
            if (listItem.type == 0) {
                break;
            }
        }

        if (i < 0) {
            logger.d("deleteItem, dayNode not found !");
            return;
        }

        final ChargeItemData data = item.charge;
        final DayTotalData dtd = temp.get(i).dayTotal;

        // The charge is the day's last record, so the day node goes too. Removing the higher index
        // (the charge) first keeps index i valid, because i is above it.
        if (dtd.getCount() == 1) {
            //只有一条记录会被删除，日汇总也需要删除
            temp.remove(position);
            temp.remove(i);
        } else {
            //只删除记录
            temp.remove(position);
            // The day total moves by the removed amount: charge type 0 is subtracted and any other
            // type is added. For example, a total of 50 with a type-0 charge of 20 becomes 30;
            // with a type-1 charge of 20 it becomes 70.
            double sum = dtd.getTotal();
            //刷新标题
            sum += data.getChargeType() == 0 ? -data.getMoney() : data.getMoney();
            dtd.setTotal(sum);
            //刷新日记录数
            dtd.setCount(dtd.getCount() - 1);
        }

        // Clears selection and swipe state and redraws, so the edited list shows before the
        // database call finishes. Positions stored earlier may now point at different rows.
        resetSelection();
        //删除记录
        DataManager.getInstance().getChargeRepository()
                .deleteChargeRecordById(getContext(), data.getChargeId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // Only a positive deleted-row count posts the bill-changed event and
                        // schedules a sync. A count of 0 does nothing and shows no message.
                        if (integer > 0) {
                            JZApp.getEBus().post(new BillChangedEvent(null, 2));
                            JZApp.doDelaySync();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("deleteChargeRecordById failed!", throwable);
                        ToastUtil.makeText(getContext().getApplicationContext(), "删除失败！", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Deletes only the voice clip of a charge and keeps the charge. It takes the row's view so
     * that view can be rebound right away instead of waiting for a full list refresh.
     */
    private void deleteVoiceCharge(final View convertView, final int position) {
        List<ChargeListItem> temp = getItems();
        if (position <= 0 || position >= temp.size()) {
            logger.d("deleteItem with invalidate position !");
            return;
        }

        resetSelection();
        final ChargeItemData data = temp.get(position).charge;
        DataManager.getInstance().getChargeRepository()
                .deleteVoiceItemCharge(context, data.getChargeId())
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            // Clearing the voice string makes the voice check in bindChargeView
                            // (length over 4) fail, so the rebind hides the voice player.
                            data.setVoice("");
                            bindChargeView(convertView, position);
                            ToastUtil.makeText(getContext().getApplicationContext(), "删除录音成功！", Toast.LENGTH_SHORT).show();
                            JZApp.doDelaySync();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("deleteVoiceItemCharge failed!", throwable);
                        ToastUtil.makeText(getContext().getApplicationContext(), "删除录音失败！", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * The edit button handler posts an EditRecordEvent with the row's charge. Day nodes and other
     * types post nothing.
     */
    private void postEditEvent(int position) {
        List<ChargeListItem> temp = getItems();
        ChargeListItem item = temp.get(position);
        if (item.type == 1
                || item.type == 2) {
            //编辑记录
            ChargeItemData data = item.charge;
            JZApp.getEBus().post(new EditRecordEvent(data));
        }
    }

    /**
     * Moves the selection to a new row. The old selected row is queued to swipe right and the new
     * one to swipe left. Returns true only when the selection changed. For example, with row 3
     * selected, selectPosition(5) sets right swipe to 3 and left swipe to 5 and returns true;
     * selectPosition(5) again returns false and does not redraw. Passing -1 clears the selection
     * and swipes the old row back.
     */
    public boolean selectPosition(int position) {
        boolean needSync = false;
        if (selectedPosition != position) {
            rightSwipePosition = selectedPosition;
            leftSwipePosition = position;

            selectedPosition = position;
            notifyDataSetChanged();
            needSync = true;
        }
        return needSync;
    }

    /**
     * Shows the "delete voice" prompt on one row (or none with -1). It redraws only when the value
     * changes.
     */
    public void setVoiceDeletePosition(int position) {
        if (voiceDeletePosition != position) {
            voiceDeletePosition = position;
            notifyDataSetChanged();
        }
    }

    /**
     * Clears selection, both swipe targets and the voice-delete prompt in one step, then redraws.
     * The edit and delete animation positions are not touched.
     */
    public void resetSelection() {
        rightSwipePosition = leftSwipePosition = selectedPosition = voiceDeletePosition = -1;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getCount() {
        //data count + foot view
        return getItems().size() + 1;
    }

    @Override
    public boolean isEmpty() {
        // Ignores the footer row, so the list counts as empty when it has no data rows.
        return getItems().size() == 0;
    }

    public ChargeListItem getListItem(int position) {
        // The footer position and anything past it map to null instead of throwing.
        if (position >= getItems().size()) {
            return null;
        }
        return getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getViewTypeCount() {
        // Four view types: day node 0, income 1, expense 2, footer 3. getItemViewType must stay
        // within 0..3, so item types outside 0..2 would break view recycling.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= getItems().size()) {
            return 3;
        }

        ChargeListItem item = getItems().get(position);
        return item.type;
    }

    /**
     * Inflates a layout for the view type only when there is no recycled view; the ListView
     * recycles by view type, so a reused view already has the right layout. Binding then fills the
     * view for the current position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int viewType = getItemViewType(position);
        if (convertView == null) {
            switch (viewType) {
                case 0://node
                    convertView = getInflater().inflate(R.layout.view_main_accounting_item_node, parent, false);
                    break;
                case 1: {//income in
                    convertView = getInflater().inflate(R.layout.view_main_accounting_item_in, parent, false);
                    ViewHolder holder = new ViewHolder(convertView);
                    holder.voicePlayView.setTextPadding(textPadding);
                    holder.voicePlayView.setMaxVoiceLen(0);
                    holder.voicePlayView.setArrowDirLeft(true);
                    // Income rows store their holder under the expense layout id as the tag key,
                    // the same key the expense branch and bindChargeView use. All charge rows must
                    // share this key or bindChargeView gets null.
                    convertView.setTag(R.layout.view_main_accounting_item_out, holder);
                    break;
                }
                case 2: {//expense out
                    convertView = getInflater().inflate(R.layout.view_main_accounting_item_out, parent, false);
                    ViewHolder holder = new ViewHolder(convertView);
                    holder.voicePlayView.setTextPadding(textPadding);
                    holder.voicePlayView.setMaxVoiceLen(0);
                    holder.voicePlayView.setArrowDirLeft(false);
                    convertView.setTag(R.layout.view_main_accounting_item_out, holder);
                    break;
                }
                case 3: {//footview
                    FrameLayout f = new FrameLayout(getContext());
                    convertView = f;
                    // The footer is a plain FrameLayout given AbsListView layout params, with the
                    // load-more layout inflated into it. bindFooterView later toggles that inner
                    // layout.
                    convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView
                            .LayoutParams.WRAP_CONTENT));
                    getInflater().inflate(R.layout.load_more_footer, f, true);
                    break;
                }
                default:
                    throw new RuntimeException("Unknown type!->" + viewType);
            }
        }

        switch (viewType) {
            case 0:
                bindNodeView(convertView, position);
                break;
            case 1:
            case 2:
                bindChargeView(convertView, position);
                break;
            case 3:
                bindFooterView(convertView, position);
                break;
        }

        // A new listener is set on every bind because position and viewType are captured. Charge
        // rows open their detail screen. Tapping any row other than the selected one clears the
        // selection, and every tap hides the voice-delete prompt.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewType == 2
                        || viewType == 1) {
                    ChargeItemData data = getItems().get(position).charge;
                    getContext().startActivity(ChargeDetailActivity.newIntent(getContext(), data.getChargeId()));
                }
                if (position != selectedPosition) {
                    selectPosition(-1);
                }
                setVoiceDeletePosition(-1);
            }
        });

        return convertView;
    }

    /**
     * Fills a day header. The first row is taller (65dp against 50dp) than headers further down.
     */
    private void bindNodeView(View convertView, int position) {
        DayTotalData dtd = getItems().get(position).dayTotal;

        String totalText = AppUtils.formatMoneySigned(dtd.getTotal(), true, false);
        View root = ViewFinder.find(convertView, R.id.root_node);
        // Which view gets the date and which gets the amount depends on the sign of the day total
        // below.
        TextView earnView = (TextView) ViewFinder.find(convertView, R.id.total_earn);
        TextView dateView = (TextView) ViewFinder.find(convertView, R.id.date);
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) root.getLayoutParams();
        if (position == 0) {
            lp.height = AppUtils.dpToPx(getContext(), 65);
        } else {
            lp.height = AppUtils.dpToPx(getContext(), 50);
        }
        root.setLayoutParams(lp);
        // When the day total is negative, the date text goes into the total_earn view and the
        // signed amount into the date view. Otherwise each goes into its named view.
        if (dtd.getTotal() < 0) {
            earnView.setText(dtd.getDateText());
            dateView.setText(totalText);
        } else {
            earnView.setText(totalText);
            dateView.setText(dtd.getDateText());
        }
    }

    /**
     * The inner footer layout is visible only while more pages are available, so the extra row
     * collapses once paging ends.
     */
    private void bindFooterView(View convertView, int position) {
        convertView = ViewFinder.find(convertView, R.id.load_more_footer);
        convertView.setVisibility(getHasMore() ? View.VISIBLE : View.GONE);
    }

    /**
     * Binds a charge row. Each listener and visibility is reset here because the view may have
     * shown another row before.
     */
    private void bindChargeView(final View convertView, final int position) {
        ViewHolder holder = (ViewHolder) convertView.getTag(R.layout.view_main_accounting_item_out);
        // Clears any swipe offset left on a recycled view before the current row's swipe state is
        // applied at the end.
        SwipeAnimator.reset(holder);

        final ChargeItemData data = getItems().get(position).charge;
        assert data != null;

        // The thumbnail opens the image viewer only when the charge has an image URL.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(data.getImageUrl())) {
                    getContext().startActivity(ChargeImageActivity.newIntentForChargeItem(getContext(), data));
                }
            }
        });

        View.OnClickListener itemClicker = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Charges owned by another user open their detail screen instead of being
                // selectable. Your own charges toggle selection: tapping the selected row clears
                // it.
                if (!JZApp.getCurrentUser().getUserId().equals(data.getUserId())) {
                    getContext().startActivity(ChargeDetailActivity.newIntent(getContext(), data.getChargeId()));
                } else {
                    if (selectedPosition == position) {
                        selectPosition(-1);
                    } else {
                        selectPosition(position);
                    }
                }
            }
        };

        holder.typeImage.setOnClickListener(itemClicker);
        holder.typeImage.setBackgroundResource(R.drawable.list_selector_round);

        SkinResources skin = SkinManager.getInstance().getSkinResources();

        // A fill color of -1 from the skin is replaced with opaque white.
        int fillColor = skin.getColor("skin_color_bt_fill");
        if (fillColor == -1) {
            fillColor = 0xFFFFFFFF;
        }
        int frameColor = 0xFF000000;
        // The type color string drives both the frame and the icon tint. A missing or unparseable
        // value leaves them opaque black, because the exception is swallowed.
        try {
            frameColor = Color.parseColor(data.getTypeColor());
        } catch (Exception e) {

        }
        holder.typeImage.setImageState(new JZImageView.ImageStateBuilder()
                .setIcon(data.getTypeIcon())
                .setFillColor(fillColor)
                .setFrameColor(frameColor)
                .setIconColor(frameColor)
        );

        holder.typeText.setText(data.getTypeName() + " " + AppUtils.formatMoneyGrouped(data.getMoney()));

        int primaryColor = skin.getColor("skin_color_text_primary");

        // Builds the memo line from up to three parts joined by " | ": a location icon (when a
        // location is set), the label (only for type 6, tinted with the primary text color) and
        // the memo text. For example, a location plus memo "lunch" shows the icon, " | ", then
        // "lunch". If no part is present the line is hidden.
        SpannableStringBuilder memoText = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(data.getLocation())) {
            Drawable locationIcon = getContext().getResources().getDrawable(R.drawable.ic_location);
            locationIcon.setBounds(0, 0, locationIcon.getIntrinsicWidth(), locationIcon.getIntrinsicHeight());
            locationIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            // A one-space string carries the ImageSpan so the location icon is drawn inline at its
            // intrinsic size.
            SpannableString imageSpan = new SpannableString(" ");
            imageSpan.setSpan(new ImageSpan(locationIcon), 0, 1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            memoText.append(imageSpan);
        }
        if (data.getType() == 6 && !TextUtils.isEmpty(data.getLabel())) {
            SpannableString spannableString = new SpannableString(data.getLabel());
            spannableString.setSpan(new ForegroundColorSpan(primaryColor), 0, spannableString.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (memoText.length() > 0) {
                memoText.append(" | ");
            }
            memoText.append(spannableString);
        }

        if (!TextUtils.isEmpty(data.getMemo())) {
            if (memoText.length() > 0) {
                memoText.append(" | ");
            }
            memoText.append(data.getMemo());
        }

        holder.memoText.setText(memoText);
        holder.memoText.setVisibility(memoText.length() > 0 ? View.VISIBLE : View.GONE);

        if (TextUtils.isEmpty(data.getImageUrl())) {
            // Cancels any pending Picasso load for this recycled ImageView so an earlier row's
            // image cannot arrive after the view is cleared.
            Picasso.with(getContext()).cancelRequest(holder.imageView);
            holder.imageView.setImageResource(0);
            holder.imageView.setVisibility(View.GONE);
            holder.imageCountText.setVisibility(View.GONE);
        } else {
            holder.imageView.setVisibility(View.VISIBLE);

            if (data.getImageCount() == 0) {
                holder.imageCountText.setVisibility(View.GONE);
            } else {
                holder.imageCountText.setVisibility(View.VISIBLE);
                // The badge shows the image count plus one. For example, a count of 2 shows "3",
                // and a count of 0 hides the badge.
                holder.imageCountText.setText(String.valueOf(data.getImageCount() + 1));
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.OVAL);
                shape.setColor(SkinManager.getInstance().getSkinResources().getColor("skin_color_text_second"));
                holder.imageCountText.setBackground(shape);
            }
            Uri uri = ImageUtils.getSyncImageUri(getContext(), data.getImageUrl());

            // The image is scaled down to the view size, given rounded corners and tagged with
            // TAG. On failure the view shows the secondary text color.
            Picasso.with(getContext())
                    .load(uri)
                    .fit()
                    .onlyScaleDown()
                    .transform(roundTransform)
                    .tag(TAG)
                    .noFade()
                    .error(R.color.skin_color_text_second)
                    .into(holder.imageView);
        }

        //set voice layout
        if (data.getVoice() != null && data.getVoice().length() > 4) {
            holder.voicePlayView.setVisibility(View.VISIBLE);

            // The first four characters of the voice string are parsed as the duration. For
            // example, "0012abc" gives 12. The check above needs more than four characters, and a
            // non-numeric prefix throws NumberFormatException here.
            int voiceDuration = Integer.valueOf(data.getVoice().substring(0, 4));

            DataManager dm = DataManager.getInstance();
            // blockingGet runs the cache lookup on the binding thread. A cached local file is
            // played directly; otherwise the voice string is appended to the configured remote
            // prefix.
            Optional<File> localFileOpt = dm.getImageSaver()
                    .findCachedImageFile(getContext(), data.getVoice()).blockingGet();

            File localFile = localFileOpt.orNull();
            if (localFile != null) {
                holder.voicePlayView.setAudioUri(Uri.fromFile(localFile));
            } else {
                holder.voicePlayView.setAudioUri(Uri.parse(AppConfig.VOICE_URL_PREFIX + data.getVoice()));
            }
            holder.voicePlayView.setVoiceDuration(voiceDuration);
            holder.voicePlayView.setOnDeleteClickListener(new VoicePlayView.OnDeleteClickListener() {
                @Override
                public void onDelete() {
                    // Only the owner can start deleting a clip; other users' clips show a toast
                    // and no prompt.
                    if (!JZApp.getCurrentUser().getUserId().equals(data.getUserId())) {
                        Toast.makeText(context, "共享账本不可删除他人语音哦！", Toast.LENGTH_SHORT).show();
                    } else {
                        setVoiceDeletePosition(position);
                    }
                }
            });
        } else {
            holder.voicePlayView.setVisibility(View.GONE);
        }

        //judge load more
        if (getHasMore() && !getLoadingMore()) {
            if (position >= getCount() - 2) {
                setLoadingMore(true);
            }
        }

        // The separator is hidden on the last data row only.
        if (position == getItems().size() - 1) {
            holder.bottomLine.setVisibility(View.INVISIBLE);
        } else {
            holder.bottomLine.setVisibility(View.VISIBLE);
        }

        // Edit and delete buttons appear and get listeners only on the selected row. Other rows
        // get null listeners, so a recycled view cannot act on an old position.
        if (selectedPosition == position) {
            holder.editButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    postEditEvent(position);
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteCharge(position);
                }
            });
        } else {
            holder.editButton.setVisibility(View.INVISIBLE);
            holder.deleteButton.setVisibility(View.INVISIBLE);
            holder.editButton.setOnClickListener(null);
            holder.deleteButton.setOnClickListener(null);
        }

        // The voice-delete prompt is shown and clickable only on the row set by
        // setVoiceDeletePosition.
        if (voiceDeletePosition == position) {
            holder.voiceDeleteText.setVisibility(View.VISIBLE);
            holder.voiceDeleteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteVoiceCharge(convertView, position);
                }
            });
        } else {
            holder.voiceDeleteText.setVisibility(View.INVISIBLE);
            holder.voiceDeleteText.setOnClickListener(null);
        }

        applySwipeState(holder, position);
    }

    /**
     * At most one animation plays per row, in this order: left swipe, right swipe, edit, delete.
     * Each completion callback clears its state so later rebinds do not play it again. Swipe
     * callbacks leave the edit/delete state, and edit/delete callbacks leave the swipe state.
     */
    private void applySwipeState(ViewHolder holder, final int position) {
        if (leftSwipePosition == position) {
            SwipeAnimator.swipeLeft(holder, new Runnable() {
                @Override
                public void run() {
                    clearSwipeState();
                }
            });
        } else if (rightSwipePosition == position) {
            SwipeAnimator.swipeRight(holder, new Runnable() {
                @Override
                public void run() {
                    clearSwipeState();
                }
            });
        } else if (editPosition == position) {
            SwipeAnimator.showEdit(holder, new Runnable() {
                @Override
                public void run() {
                    clearEditState();
                }
            });
        } else if (deletePosition == position) {
            SwipeAnimator.showDelete(holder, new Runnable() {
                @Override
                public void run() {
                    clearEditState();
                }
            });
        }
    }

    /**
     * Called when an edit or delete animation ends. It does not redraw.
     */
    private void clearEditState() {
        editPosition = -1;
        deletePosition = -1;
    }

    /**
     * Called when a swipe animation ends. The selected position is kept, so the buttons stay
     * shown.
     */
    private void clearSwipeState() {
        leftSwipePosition = rightSwipePosition = -1;
    }

    /**
     * Returns the date of the last item's charge, used as a paging cursor. It returns null unless
     * there are at least two items.
     */
    public Date getLastDate() {
        List<ChargeListItem> items = getItems();
        return items.size() > 1 ? items.get(items.size() - 1).charge.getDate() : null;
    }

    /**
     * Finds the list index of a charge by comparing charge ids with equals and skipping day nodes.
     * It returns -1 for null input or when no charge matches.
     */
    public int indexOfCharge(UserCharge item) {
        if (item == null) {
            return -1;
        }
        List<ChargeListItem> list = getItems();
        int size = list.size();
        for (int i = 0; i < size; ++i) {
            ChargeListItem t = list.get(i);
            if (t.type != 0 && t.charge.getChargeId().equals(item.getChargeId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The checker is consulted only when paging is requested and more data is available.
     */
    public void setLoadMoreChecker(TitlePadding.TitlePaddingListener checker) {
        loadMoreChecker = checker;
    }

    /**
     * 是否有更多
     */
    public void setHasMore(boolean v) {
        hasMore = v;
        notifyDataSetChanged();
    }

    public boolean getHasMore() {
        return hasMore;
    }

    /**
     * 设置是否正在加载更多
     */
    public void setLoadingMore(boolean v) {
        // With no more data the flag is forced to false whatever is passed. With more data and a
        // checker, a true request becomes whatever loadMoreCharges returns; for example, false if
        // it did not start a load. Otherwise the value is stored as given.
        if (!hasMore) {
            loadingMore = false;
        } else if (loadMoreChecker != null && v) {
            loadingMore = loadMoreChecker.loadMoreCharges();
        } else {
            loadingMore = v;
        }
    }

    public boolean getLoadingMore() {
        return loadingMore;
    }

    /**
     * Caches the child views of a charge row. Both the income and expense layouts must contain
     * every id looked up here, because one holder type serves both.
     */
    public static final class ViewHolder {
        final TextView memoText;
        final ImageView imageView;
        final TextView imageCountText;
        final JZImageView typeImage;
        final ImageView editButton;
        final ImageView deleteButton;
        final View itemView;
        final View bottomLine;
        final TextView typeText;
        final VoicePlayView voicePlayView;
        final TextView voiceDeleteText;

        ViewHolder(View itemView) {
            this.itemView = itemView;
            memoText = (TextView) itemView.findViewById(R.id.memo);
            imageView = (ImageView) itemView.findViewById(R.id.image);
            typeImage = (JZImageView) itemView.findViewById(R.id.type_image);
            editButton = (ImageView) itemView.findViewById(R.id.charge_edit);
            deleteButton = (ImageView) itemView.findViewById(R.id.charge_delete);
            bottomLine = itemView.findViewById(R.id.line_bottom);
            typeText = (TextView) itemView.findViewById(R.id.type);
            voicePlayView = (VoicePlayView) itemView.findViewById(R.id.voice_play);
            voiceDeleteText = (TextView) itemView.findViewById(R.id.tv_voice_delete);
            imageCountText = (TextView) itemView.findViewById(R.id.image_count);
        }
    }
}
