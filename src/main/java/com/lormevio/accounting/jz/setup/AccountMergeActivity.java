/*
 * Lets the user move one fund account into another by choosing a source and a destination, then
 * calling mergeFundAccount. onCreate reads an optional source account from the intent, and if one
 * is given the source card is locked. loadAccounts fills the accounts list in the background.
 * showAccountPicker filters that list and shows the shared FundAccountDialog, and
 * onFundAccountSelected writes the pick to whichever side fromSelected names. On success an
 * AccountClosedEvent is posted, a delayed sync is requested and the screen closes.
 */
package com.lormevio.accounting.jz.setup;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.event.AccountClosedEvent;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;
import com.lormevio.accounting.ui.JZImageView;
import com.skin.core.SkinManager;

import java.util.ArrayList;
import java.util.List;

public class AccountMergeActivity extends BaseActivity implements View.OnClickListener, FundAccountDialog.OnFundAccountSelectListener {
    /**
     * Key for the Parcelable FundAccount extra; createIntent stores it and onCreate reads it back,
     * getting null when the caller passed none.
     */
    public static final String PARAM_FROM_ACCOUNT = "PARAM_FROM_ACCOUNT";
    //是否从账户处跳转过来
    private boolean hasFromAccount;
    /**
     * Root layout view that every card and container lookup goes through via ViewFinder, so
     * initViews must assign it before bindFromCard or bindToCard run.
     */
    private View rootView;

    public static Intent createIntent(Context context, FundAccount fromAccount) {
        Intent result = new Intent(context, AccountMergeActivity.class);
        result.putExtra(PARAM_FROM_ACCOUNT, fromAccount);
        return result;
    }

    /**
     * toAccount always starts null, and fromAccount is null unless the intent carried one; a null
     * side renders the placeholder card and blocks mergeAccounts.
     */
    private FundAccount fromAccount, toAccount;
    /**
     * Stays null until loadAccounts succeeds; showAccountPicker returns early while it is null, so
     * taps before loading finishes, or after a load failure, do nothing.
     */
    private List<FundAccount> accounts;
    private FundAccountDialog accountPicker;
    /**
     * Most recent pick from either side, handed to the dialog on every open so it is preselected
     * again.
     */
    private FundAccount lastPicked;
    /**
     * Set by onClick before the dialog opens and read by onFundAccountSelected to decide whether
     * the pick fills the source or the destination.
     */
    private boolean fromSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_merge);
        fromAccount = getIntent().getParcelableExtra(PARAM_FROM_ACCOUNT);
        // Recorded once here and passed as the last argument of mergeFundAccount; the source
        // container is disabled in that case, so fromAccount cannot change afterwards.
        hasFromAccount = fromAccount != null;
        initViews();
        loadAccounts();
    }

    private void initViews() {
        rootView = findViewById(R.id.root_view);
        setSupportActionBar((Toolbar) ViewFinder.find(rootView, R.id.toolbar));
        bindFromCard(fromAccount);
        bindToCard(toAccount);
        View fromContainer = ViewFinder.find(rootView, R.id.from_account_container);
        JZImageView fromArrow = (JZImageView) ViewFinder.find(rootView, R.id.from_account_arrow);
        View toAccountContainer = ViewFinder.find(rootView, R.id.to_account_container);
        TextView okButton = (TextView) ViewFinder.find(rootView, R.id.merge);
        // With a preset source the container gets no click listener and the arrow is hidden, so
        // only the destination can be chosen.
        if (fromAccount != null) {
            fromContainer.setEnabled(false);
            fromArrow.setVisibility(View.GONE);
        } else {
            fromContainer.setOnClickListener(this);
            fromArrow.setVisibility(View.VISIBLE);
        }
        toAccountContainer.setOnClickListener(this);
        okButton.setOnClickListener(this);
        // One dialog instance serves both sides; this activity is both its context and its
        // selection listener.
        accountPicker = new FundAccountDialog(this, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.from_account_container:
                fromSelected = true;
                // The opposite side's account is passed twice: it is removed from the list and its
                // parent type restricts the rest. Example: if the destination's parent type is T,
                // the source list shows only type-T accounts other than the destination.
                showAccountPicker(toAccount, toAccount);
                break;
            case R.id.to_account_container:
                fromSelected = false;
                showAccountPicker(fromAccount, fromAccount);
                break;
            case R.id.merge:
                mergeAccounts();
                break;
        }
    }

    /**
     * Fetches the current user's fund accounts off the main thread and keeps only those whose
     * parent fund id is not "25". On failure a toast is shown and accounts stays null.
     */
    private void loadAccounts() {
        addDisposable(DataManager.getInstance().getFundAccountService().getFundAccounts(getApplicationContext(), JZApp.getCurrentUser().getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> accounts) throws Exception {
                        List<FundAccount> filterAccounts = new ArrayList<>();
                        for (FundAccount account : accounts) {
                            if (!account.getParent().getFundId().equals("25")){
                                filterAccounts.add(account);
                            }
                        }
                        AccountMergeActivity.this.accounts = filterAccounts;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("读取数据失败！");
                        logger.d("loadFundAccount failed->", throwable);
                    }
                }));
    }

    /**
     * Null when the account or its parent is missing, which showAccountPicker treats as "no type
     * filter".
     */
    private String getParentType(FundAccount a) {
        return a != null && a.getParent() != null ? a.getParent().getType() : null;
    }

    private void showAccountPicker(FundAccount userPicked, FundAccount compareTo) {
        if (this.accounts == null) {
            return;
        }
        String parentType = getParentType(compareTo);
        List<FundAccount> accounts = new ArrayList<>();
        // When the other side has no type (for example nothing picked yet), every loaded account
        // is offered.
        if (TextUtils.isEmpty(parentType)) {
            accounts.addAll(this.accounts);
        } else {
            for (FundAccount account : this.accounts) {
                if (TextUtils.equals(getParentType(account), parentType)) {
                    accounts.add(account);
                }
            }
        }
        // Removes at most the first entry with the same fund id; the break stops iteration right
        // after the remove, which the for-each iterator needs to avoid a
        // ConcurrentModificationException.
        if (userPicked != null) {
            for (FundAccount account : accounts) {
                if (userPicked.getFundId().equals(account.getFundId())) {
                    accounts.remove(account);
                    break;
                }
            }
        }
        accountPicker.setAutoSelectLast(false);
        accountPicker.setAddVisible(false);
        accountPicker.setFundAccounts(accounts, null);
        // lastPicked may come from either side, so the highlight can point at the account last
        // chosen for the other card.
        accountPicker.selectFundAccountSilently(lastPicked);
        // The list is replaced in place; show is skipped when the dialog is already open.
        if (!accountPicker.isShowing()) {
            accountPicker.show();
        }
    }

    @Override
    public void onFundAccountSelected(FundAccount fundAccount) {
        // A null selection changes nothing, leaving both sides and lastPicked as they were.
        if (fundAccount != null) {
            if (fromSelected) {
                this.fromAccount = fundAccount;
                bindFromCard(fromAccount);
            } else {
                this.toAccount = fundAccount;
                bindToCard(toAccount);
            }
            lastPicked = fundAccount;
        }
    }

    /**
     * A null account draws the outlined placeholder with grey prompt text; otherwise the account's
     * gradient, its name in white and its parent's account name.
     */
    private void bindFromCard(FundAccount account) {
        ImageView fromAccountCard = (ImageView) ViewFinder.find(rootView, R.id.from_account_card);
        TextView fromAccountName = (TextView) ViewFinder.find(rootView, R.id.from_account_name);
        TextView fromAccountType = (TextView) ViewFinder.find(rootView, R.id.from_account_type);
        boolean isPlaceHolder = account == null;
        fromAccountCard.setBackgroundDrawable(isPlaceHolder ? createPlaceholderBackground() : createAccountBackground(account));
        fromAccountName.setText(isPlaceHolder ? "迁出账户" : account.getAccountName());
        fromAccountName.setTextColor(isPlaceHolder ? AppUtils.getColorRes(this, R.color.skin_color_text_second) : ContextCompat.getColor(this, R.color.white));
        fromAccountType.setText(isPlaceHolder ? "请选择账户" : account.getParent().getAccountName());
    }

    /**
     * Same layout rules as bindFromCard, applied to the destination card views.
     */
    private void bindToCard(FundAccount account) {
        ImageView toAccountCard = (ImageView) ViewFinder.find(rootView, R.id.to_account_card);
        TextView toAccountName = (TextView) ViewFinder.find(rootView, R.id.to_account_name);
        TextView toAccountType = (TextView) ViewFinder.find(rootView, R.id.to_account_type);
        boolean isPlaceHolder = account == null;
        toAccountCard.setBackgroundDrawable(isPlaceHolder ? createPlaceholderBackground() : createAccountBackground(account));
        toAccountName.setText(isPlaceHolder ? "迁入账户" : account.getAccountName());
        toAccountName.setTextColor(isPlaceHolder ? AppUtils.getColorRes(this, R.color.skin_color_text_second) : ContextCompat.getColor(this, R.color.white));
        toAccountType.setText(isPlaceHolder ? "请选择账户" : account.getParent().getAccountName());
    }

    /**
     * Checks run in order: both sides chosen, then different fund ids; only then does the service
     * call start.
     */
    private void mergeAccounts() {
        if (fromAccount == null || toAccount == null) {
            showToast("迁入迁出账户不能为空哦");
            return;
        }
        if (fromAccount.getFundId().equals(toAccount.getFundId())) {
            showToast("迁入迁出账户不能为同一个账户");
            return;
        }
        addDisposable(DataManager.getInstance().getFundAccountService().mergeFundAccount(this, JZApp.getCurrentUser().getUserId(), fromAccount, toAccount, hasFromAccount)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        showToast("迁移成功");
                        // The event lets other subscribers react to the merge before the delayed
                        // sync and finish.
                        JZApp.getEBus().post(new AccountClosedEvent());
                        JZApp.doDelaySync();
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("迁移失败");
                        logger.d("mergeFundAccount failed->", throwable);
                    }
                }));
    }

    /**
     * Builds the card gradient from the account's start and end color strings, each run through
     * parseColorSafe.
     */
    private GradientBackgroundDrawable createAccountBackground(FundAccount account) {
        int startColor = AppUtils.parseColorSafe(account.getStartColor());
        int endColor = AppUtils.parseColorSafe(account.getEndColor());
        return new GradientBackgroundDrawable(this, startColor, endColor, false);
    }

    private GradientDrawable createPlaceholderBackground() {
        com.skin.core.SkinResources resources = SkinManager.getInstance().getResourceManager();
        int color = resources.getColor("skin_color_bg_white");
        // -1 is taken to mean the skin has no such color, so the bundled color resource is used
        // instead; the divider color follows the same rule.
        if (color == -1) {
            color = ContextCompat.getColor(asContext(), R.color.skin_color_bg_white);
        }
        int lineColor = resources.getColor("skin_color_divider");
        if (lineColor == -1) {
            lineColor = ContextCompat.getColor(asContext(), R.color.skin_color_divider);
        }
        GradientDrawable back = new GradientDrawable();
        back.setColor(color);
        // 4 px border in the divider color with corners of 8 dp converted to pixels.
        back.setStroke(4, lineColor);
        back.setCornerRadius(AppUtils.dpToPx(asContext(), 8.0F));
        return back;
    }
}
