package com.lormevio.accounting.dialog;

import android.content.Context;

import com.lormevio.accounting.db.FundAccount;

import java.util.List;

/**
 * The account picker ({@link FundAccountDialog}) under the names the reimbursement screens use.
 */
public class AccountSelectDialog extends FundAccountDialog {

    /**
     * Passes each pick straight to the given listener, including a null pick.
     */
    public AccountSelectDialog(Context context, final FundAccountPickedListener listener) {
        super(context, new OnFundAccountSelectListener() {
            @Override
            public void onFundAccountSelected(FundAccount fundAccount) {
                // Calls the default method unless the screen overrides it, which then forwards to
                // onFundSelected.
                listener.onFundAccountPicked(fundAccount);
            }
        });
    }

    public void setAccounts(List<FundAccount> accounts, FundAccount current) {
        setFundAccounts(accounts, current);
    }

    public void setSelectedAccount(FundAccount account) {
        selectFundAccount(account);
    }

    public int getAccountCount() {
        return getCount();
    }

    /**
     * Does the same thing as setSelectedPosition; the two names are kept for different callers.
     */
    public void selectAccount(int position) {
        selectPosition(position);
    }

    public void setSelectedPosition(int position) {
        selectPosition(position);
    }

    /**
     * Told the account picked (null when none). The screens name the callback either way; each
     * overrides one of the two.
     */
    public interface FundAccountPickedListener {
        /**
         * The default forwards to onFundSelected, so a screen that overrides only onFundSelected
         * still hears about every pick.
         */
        default void onFundAccountPicked(FundAccount fundAccount) {
            onFundSelected(fundAccount);
        }

        default void onFundSelected(FundAccount fundAccount) {
        }
    }
}
