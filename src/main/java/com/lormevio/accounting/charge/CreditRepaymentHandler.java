/*
 * Turns a credit-card repayment charge into type 7 and builds its display title from the linked
 * repayment record, choosing by the charge's bill id. Bill ids 11/12 and 35/36 also get an
 * instalment memo. Bill ids 3/4 name the repayment card account when the charge's own account is
 * not a credit account. Titles are kept in a concurrent map by charge id and returned by getTitle.
 */
package com.lormevio.accounting.charge;

import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.InstallmentCharge;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.DateUtils;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

public class CreditRepaymentHandler extends ChargeItemHandler{

    private Map<String, String> titles = new ConcurrentHashMap<>();

    @Override
    public ChargeItemData processCharge(ChargeItemData chargeItem) {
        // The type is changed before the lookup, so it stays 7 even if the lookup below throws.
        chargeItem.setType(AccountDetailPresenter.chargeTypeSeven);

        DataManager dataManager = DataManager.getInstance();
        // blockingGet waits for the lookup on the calling thread.
        CreditRepayment repayment = dataManager.getCreditRepaymentService()
                .getRepayment(appContext, chargeItem.getRelatedId()).blockingGet().orNull();
        if (repayment == null) {
            throw new NoSuchElementException("No value present");
        }

        String repaymentMonth = DateUtils.formatDate(repayment.getRepaymentMonth(), "MM月");
        int instalmentCount = repayment.getInstalmentCount();

        String title = "";
        // The bill id must be non-null, since equals is called on it.
        String typeText = chargeItem.getBillId();
        if (typeText.equals("11") || typeText.equals("12")) {
            // The instalment number is the months from apply date to charge date, plus one. If
            // monthsBetween returns 2 and the repayment has 12 instalments, the memo ends with
            // 3/12期.
            int instalmentNum = DateUtils.monthsBetween(repayment.getApplyDate(), chargeItem.getDate()) + 1;
            String type = typeText.equals("11") ? "本金" : "手续费";
            title = repaymentMonth + "账单分期" + type;
            chargeItem.setMemo(repaymentMonth + "账单" + "  |  " + instalmentNum + "/" + instalmentCount + "期");
        }else if(typeText.equals("3")||typeText.equals("4")){
            FundAccount loanAccount = dataManager.getFundAccountService()
                    .getFundAccount(appContext, chargeItem.getUserId(), chargeItem.getFundId()).blockingGet().orNull();
            // A missing account passes a null fund id to isCreditTypeAccount.
            boolean creditLoanType = FundAccount.isCreditTypeAccount(loanAccount == null ? null : loanAccount.getParent().getFundId());
            if(!creditLoanType){
                FundAccount repaymentAccount = dataManager.getFundAccountService()
                        .getFundAccount(appContext, chargeItem.getUserId(), repayment.getCardId()).blockingGet().orNull();
                // Concatenation binds tighter than ?:, so a missing card account yields an empty
                // title rather than a partial one.
                title = repaymentAccount == null ? "" : repaymentAccount.getAccountName() +"-" + repaymentMonth + "账单还款";
            }else {
                title = repaymentMonth + "账单还款";
            }
        }else if (typeText.equals("35") || typeText.equals("36")) {
            String fundId = chargeItem.getFundId();
            String userId = chargeItem.getUserId();

            List<InstallmentCharge> charges = dataManager.getInstallmentChargeService()
                    .getInstallmentCharges(appContext, userId, fundId, repayment.getRepaymentId()).blockingGet();
            int chargeCount = charges != null ? charges.size() : 0;
            boolean isPrinciple = typeText.equals("35");
            // Exactly one instalment charge uses its own name. Zero or several charges use the
            // count instead, e.g. 2笔交易分期本金 for two principal charges, and a null list counts as
            // zero.
            if (chargeCount == 1) {
                title = charges.get(0).getName() + "交易分期" + (isPrinciple ? "本金" : "手续费");
            } else {
                title = String.valueOf(chargeCount) + "笔交易分期" + (isPrinciple ? "本金" : "手续费");
            }
            int instalmentNum = DateUtils.monthsBetween(repayment.getApplyDate(), chargeItem.getDate()) + 1;
            chargeItem.setMemo(repaymentMonth + "账单" + "  |  " + instalmentNum + "/" + instalmentCount + "期");
        }

        // The title is stored even when empty, as it stays for any other bill id. A later item
        // with the same charge id overwrites it.
        titles.put(chargeItem.getChargeId(), title);
        return chargeItem;
    }

    @Override
    public String getIconName(String chargeId) {
        return null;
    }

    /**
     * Returns null for any charge id not processed by this instance.
     */
    @Override
    public String getTitle(String chargeId) {
        return titles.get(chargeId);
    }
}
