/*
 * Binds recycle-bin entries to list rows and lets the user restore or permanently delete them.
 * Each row's icon and text are chosen by the entry's type: 0 uses the charge, 1 the fund account,
 * 2 the books type and 3 the wish. The rows work in two modes. In selection mode a tap toggles the
 * entry's rid in selectedRids and posts a RecycleSelectionEvent. Otherwise a tap expands a single
 * row, whose restore and delete buttons call the recycle-bin service and drop the item from the
 * list on success. Consecutive items with the same date share one date header.
 */
package com.lormevio.accounting.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.RecycleBinDetail;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.dialog.DeleteConfirmDialog;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.event.RecycleSelectionEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.SupportUsActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.StringUtils;
import com.lormevio.accounting.util.ToastUtil;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import io.reactivex.functions.Consumer;

public class RecycleBinAdapter extends ListBaseAdapter<RecycleBinDetail> {

    /**
     * Padding applied around charge icons only; the other types reset padding to zero because row
     * views are reused.
     */
    private final int imagePadding;

    /**
     * Position of the single expanded row, or -1 when none is open; it is a position, not an item,
     * so every removal resets it.
     */
    private int expandedPosition = -1;
    /**
     * Rids of entries ticked in selection mode; cleared whenever data is added, so rids from an
     * earlier load are not carried into a new one.
     */
    private Set<String> selectedRids = new HashSet<>();
    private boolean selectionMode;
    private Logger logger = new Logger();
    /**
     * Maps a books parent type to its short name with a suffix appended, used as the first segment
     * of a books-type subtitle.
     */
    private SparseArray<String> parentTypeNames = new SparseArray<>();
    /**
     * Today's date in yyyy-MM-dd form, fixed at construction and compared by string equality with
     * each item's date.
     */
    private String today;

    public RecycleBinAdapter(Context context) {
        super(context);
        this.today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        imagePadding = context.getResources().getDimensionPixelOffset(R.dimen.bt_image_padding);
        int[] parentTypes = context.getResources().getIntArray(R.array.booksTypeName_short_parentType);
        String[] parentTypeNames = context.getResources().getStringArray(R.array.booksTypeName_short);
        // The two resource arrays are paired by index, so the name array must be at least as long
        // as the type array.
        for (int i = 0; i < parentTypes.length; i++) {
            this.parentTypeNames.put(parentTypes[i], parentTypeNames[i] + "账本");
        }
    }

    @Override
    public void addItems(List<RecycleBinDetail> data, boolean refresh) {
        // Selection is dropped before the base class adds the data, for a refresh and an append
        // alike.
        selectedRids.clear();
        super.addItems(data, refresh);
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        // A full redraw is needed because every visible row switches between check mark and arrow.
        notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public Collection<String> getSelectedRids() {
        // Read-only view over the live set, so callers see later toggles but cannot change the set
        // through it.
        return Collections.unmodifiableCollection(selectedRids);
    }

    public void clearSelection() {
        // Outside selection mode there is nothing to clear, so no redraw is triggered.
        if (selectionMode) {
            selectedRids.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = getInflater().inflate(R.layout.list_recycle_item, parent, false);
        }

        JZImageView icon = (JZImageView) ViewFinder.find(view, R.id.recycle_icon);
        TextView title = (TextView) ViewFinder.find(view, R.id.recycle_title);
        TextView subtitle = (TextView) ViewFinder.find(view, R.id.recycle_memo);
        View arrowIcon = ViewFinder.find(view, R.id.recycle_arrow);
        View checkIcon = ViewFinder.find(view, R.id.recycle_check);
        View extraBtn = ViewFinder.find(view, R.id.recycle_extra_btn);
        View restore = ViewFinder.find(view, R.id.recycle_restore);
        View delete = ViewFinder.find(view, R.id.recycle_delete);
        final RecycleBinDetail item = getItems().get(position);
        // Header, icon and text are bound in both modes; only the trailing controls and click
        // handling differ below.
        bindDateHeader(position, view);
        bindIcon(item, icon);
        bindText(item, title, subtitle);
        if (selectionMode) {
            arrowIcon.setVisibility(View.GONE);
            checkIcon.setVisibility(View.VISIBLE);
            extraBtn.setVisibility(View.GONE);
            // Selection is looked up by rid rather than position, so it follows the entry when
            // rows shift.
            final boolean selected = selectedRids.contains(item.getRecycleBin().getRid());
            GradientDrawable bg = new GradientDrawable();
            SkinResources skin = SkinManager.getInstance().getSkinResources();
            // The check mark is an oval filled with the skin's third text color when selected and
            // its second text color otherwise; it is rebuilt on each bind so a recycled view shows
            // this row's state.
            bg.setColor(selected ? skin.getColor("skin_color_text_third") : skin.getColor("skin_color_text_second"));
            bg.setShape(GradientDrawable.OVAL);
            checkIcon.setBackgroundDrawable(bg);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String rid = item.getRecycleBin().getRid();
                    if (selectedRids.contains(rid)) {
                        selectedRids.remove(rid);
                    } else {
                        selectedRids.add(rid);
                    }
                    // The event is posted after the set changes, so a subscriber calling
                    // getSelectedRids sees the new selection.
                    JZApp.getEBus().post(new RecycleSelectionEvent());
                    notifyDataSetChanged();
                }
            });
        } else {
            arrowIcon.setVisibility(View.VISIBLE);
            checkIcon.setVisibility(View.GONE);
            // Only the row at expandedPosition shows the restore and delete buttons, with its
            // arrow turned upside down.
            final boolean expanded = expandedPosition == position;
            extraBtn.setVisibility(expanded ? View.VISIBLE : View.GONE);
            if (expanded) {
                arrowIcon.setRotation(180);
                // These listeners are set only on the expanded row; on other rows the button
                // container is hidden, so leftovers from a recycled view cannot be reached.
                restore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventTracker.onEvent(getContext(), "Recycle_restore_click", "回收站-点击还原");
                        restoreItem(item);
                    }
                });
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDeleteItem(item);
                    }
                });
            } else {
                arrowIcon.setRotation(0);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the open row closes it and tapping another moves the expansion
                    // there, so at most one row is open. Example: with row 2 open, a tap on row 5
                    // sets expandedPosition to 5 and row 2 redraws closed.
                    if (expandedPosition == position) {
                        expandedPosition = -1;
                    } else {
                        expandedPosition = position;
                    }
                    notifyDataSetChanged();
                }
            });
        }
        return view;
    }

    /**
     * Restores the entry by rid through the recycle-bin service. On success the entry leaves this
     * list, a delayed sync is requested, a DataChangedEvent2 for the current user is posted and
     * the one-time dialog may appear; on failure the error is logged and a toast is shown.
     */
    private void restoreItem(final RecycleBinDetail item) {
        DataManager.getInstance().getRecycleBinService()
                .restoreRecycleBin(getContext(), item.getRecycleBin().getRid())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        EventTracker.onEvent(getContext(), "Recycle_restore_success", "回收站-还原成功");
                        ToastUtil.makeText(getContext().getApplicationContext(), "恢复成功", Toast.LENGTH_SHORT).show();
                        // The item is removed by identity, not position. The open row is closed,
                        // so the row that slides into that slot shows closed.
                        getItems().remove(item);
                        expandedPosition = -1;
                        notifyDataSetChanged();
                        JZApp.doDelaySync();
                        JZApp.getEBus().post(new DataChangedEvent2(JZApp.getCurrentUser()));
                        showRestoredDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("restore recycleBin item failed!", throwable);
                        ToastUtil.makeText(getContext().getApplicationContext(), "恢复出错", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Nothing is deleted here; the delete runs only from the dialog's action listener.
     */
    private void confirmDeleteItem(final RecycleBinDetail item) {
        EventTracker.onEvent(getContext(), "recycle_shfit_del", "回收站-点击彻底删除");
        new DeleteConfirmDialog(getContext())
                .setDeleteAction(null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventTracker.onEvent(getContext(), "recycle_dialog_delete", "回收站-点击验证码中删除");
                        deleteRecycleBinRecord(item);
                    }
                }).show();
    }

    /**
     * Deletes the entry for the current user by passing a one-element rid array to the batch
     * delete call, then removes it from the list and closes the expanded row; a failure only logs
     * and toasts, leaving the row in place.
     */
    private void deleteRecycleBinRecord(final RecycleBinDetail item) {
        DataManager.getInstance().getRecycleBinService()
                .deleteRecycleBins(getContext(), JZApp.getCurrentUserId(), new String[]{item.getRecycleBin().getRid()})
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        EventTracker.onEvent(getContext(), "recycle_delete_success", "回收站-删除成功");
                        getItems().remove(item);
                        expandedPosition = -1;
                        notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("deleteRecycleBinRecord item failed!", throwable);
                        ToastUtil.makeText(getContext().getApplicationContext(), "删除出错", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Shows the date header on the first row and on any row whose date differs from the row above;
     * rows that continue the same date get a plain divider instead. Example: dates A, A, B give
     * header, divider, header.
     */
    private void bindDateHeader(int position, View view) {
        RecycleBinDetail item = getItems().get(position);
        View divider = ViewFinder.find(view, R.id.recycle_divider);
        View dividerPlaceholder = ViewFinder.find(view, R.id.recycle_divider_gap);
        TextView dateHeader = (TextView) ViewFinder.find(view, R.id.recycle_date);
        // An item dated today shows a fixed label instead of its date string.
        String date = today.equals(item.getDate()) ? "今天" : item.getDate();
        if (position > 0) {
            RecycleBinDetail prevItem = getItems().get(position - 1);
            if (prevItem.getDate().equals(item.getDate())) {
                divider.setVisibility(View.VISIBLE);
                dividerPlaceholder.setVisibility(View.GONE);
                dateHeader.setVisibility(View.GONE);
            } else {
                dividerPlaceholder.setVisibility(View.VISIBLE);
                dateHeader.setVisibility(View.VISIBLE);
                divider.setVisibility(View.GONE);
                dateHeader.setText(date);
            }
        } else {
            // This branch is reached for the first row, so the gap placeholder is hidden and the
            // header sits at the top.
            dividerPlaceholder.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            dateHeader.setVisibility(View.VISIBLE);
            divider.setVisibility(View.GONE);
            dateHeader.setText(date);
        }
    }

    private void bindIcon(RecycleBinDetail item, JZImageView icon) {
        switch (item.getRecycleBin().getType()) {
            case 0:
                UserBillType billType = item.getCharge().getUserBillType();
                // Color.parseColor throws IllegalArgumentException when the bill type's color
                // string cannot be parsed.
                int color = Color.parseColor(billType.getColor());
                icon.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
                icon.setImageState(new JZImageView.ImageStateBuilder()
                        .imageName(billType.getIcon())
                        .imageColor(color)
                        .accentColor(color)
                );
                break;
            case 1:
                FundAccount account = item.getFundAccount();
                icon.setPadding(0, 0, 0, 0);
                // A fund account without its own colored icon falls back to its plain icon name
                // with a color_ prefix.
                if (StringUtils.isEmpty(account.getColorIcon())) {
                    icon.setImageState(new JZImageView.ImageStateBuilder()
                            .imageName("color_" + account.getIcon()));
                } else {
                    icon.setImageState(new JZImageView.ImageStateBuilder()
                            .imageName(account.getColorIcon()));
                }
                break;
            case 2:
                BooksType books = item.getBooksType();
                String[] parentIcons = getContext().getResources().getStringArray(R.array.bookParentIcon);
                int bg;
                // A books color may hold several comma-separated values; only the first one tints
                // the icon, and a missing color gives black.
                if (!TextUtils.isEmpty(books.getColor())) {
                    if (books.getColor().contains(",")) {
                        bg = AppUtils.parseColor(books.getColor().split(",")[0]);
                    } else {
                        bg = AppUtils.parseColor(books.getColor());
                    }
                } else {
                    bg = Color.BLACK;
                }
                icon.setPadding(0, 0, 0, 0);
                icon.setImageState(new JZImageView.ImageStateBuilder()
                        .imageName(parentIcons[books.getParentType()])
                        .accentColor(bg));
                break;
            case 3:
                icon.setPadding(0, 0, 0, 0);
                icon.setImageResource(R.drawable.ic_wish_def);
                break;
        }
    }

    private void bindText(RecycleBinDetail item, TextView title, TextView subtitle) {
        switch (item.getRecycleBin().getType()) {
            case 0:
                UserCharge charge = item.getCharge();
                // The charge title is the bill type name and the formatted amount joined by a
                // dash.
                title.setText(charge.getUserBillType().getName() + "-" + AppUtils.formatMoney(charge.getMoney()));
                StringBuilder chargeInfo = new StringBuilder();
                // Segments are joined with a padded bar. Example: books, account, members and memo
                // give books(label)  |  account  |  members  |  "memo"; the books segment and the
                // memo are left out when empty.
                if (!TextUtils.isEmpty(item.getBooksName())) {
                    chargeInfo.append(item.getBooksName()).append("(")
                            .append(item.isShareBooks() ? "共享" : "个人")
                            .append(")")
                            .append("  |  ");
                }
                chargeInfo.append(charge.getFundAccount().getAccountName());
                // Member names are appended only when the charge has a bill id of four or more
                // characters.
                if (charge.getBillId() != null && charge.getBillId().length() >= 4) {
                    chargeInfo.append("  |  ").append(item.getMemberNames());
                }
                if (!TextUtils.isEmpty(charge.getMemo())) {
                    chargeInfo.append("  |  \"")
                            .append(charge.getMemo())
                            .append("\"");
                }
                subtitle.setText(chargeInfo);
                break;
            case 1:
                title.setText(item.getFundAccount().getAccountName());
                StringBuilder accountInfo = new StringBuilder();
                // The account subtitle starts with its charge count and adds a tag for each of
                // loans, periodic charges and reminders whose count is above zero.
                accountInfo.append(item.getChargeCount()).append("条流水");
                if (item.getLoanCount() > 0) {
                    accountInfo.append("  |  ").append("借贷");
                }
                if (item.getPeriodCount() > 0) {
                    accountInfo.append("  |  ").append("周期记账");
                }
                if (item.getRemindCount() > 0) {
                    accountInfo.append("  |  ").append("提醒");
                }
                subtitle.setText(accountInfo);
                break;
            case 2:
                title.setText(item.getBooksType().getName());
                StringBuilder sb = new StringBuilder();
                // Starts with the parent type's short name from the map built in the constructor.
                sb.append(parentTypeNames.get(item.getBooksType().getParentType()));
                sb.append("  |  ").append(item.getChargeCount()).append("条流水");
                if (item.getPeriodCount() > 0) {
                    sb.append("  |  ").append("周期记账");
                }
                if (item.getBudgetCount() > 0) {
                    sb.append("  |  ").append("预算");
                }
                subtitle.setText(sb);
                break;
            case 3:
                Wish wish = item.getWish();
                title.setText(wish.getWishName());
                // The wish subtitle shows the target and the amount saved toward it, both through
                // formatAmount.
                double saved = item.getWishSavedMoney();
                StringBuilder wishInfo = new StringBuilder();
                wishInfo.append("目标：").append(AppUtils.formatAmount(wish.getWishMoney()))
                        .append("  |  ").append("已存：").append(AppUtils.formatAmount(saved));
                subtitle.setText(wishInfo.toString());
                break;
        }
    }

    /**
     * Static, so the dialog after a restore appears at most once while the class is loaded, across
     * all adapter instances.
     */
    private static boolean restoredDialogShown = false;

    private void showRestoredDialog() {
        if (!restoredDialogShown) {
            restoredDialogShown = true;
            // The dialog's reward button starts SupportUsActivity from the adapter's context.
            Dialog dialog = new Dialog(getContext(), R.style.dialog2);
            dialog.setContentView(R.layout.view_after_data_restored);
            dialog.findViewById(R.id.reward).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventTracker.onEvent(getContext(), "recycle_after_reward", "回收站-打赏");
                    getContext().startActivity(new Intent(getContext(), SupportUsActivity.class));
                }
            });
            dialog.show();
        }
    }
}
