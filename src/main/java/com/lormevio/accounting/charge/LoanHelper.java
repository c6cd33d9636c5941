/*
 * Turns loan and debt charges into display rows. processCharge looks up the charge's loan, picks
 * the row type, title, icon and color from the bill id and from whether the loan was lent out, and
 * stores these, along with the loan and a counterparty line, in five maps keyed by charge id. The
 * getters only read those maps, so a charge must go through processCharge before its details are
 * asked for, and an unprocessed id gives null. Processing the same charge again overwrites its
 * entries.
 */
package com.lormevio.accounting.charge;

import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.service.DataManager;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Loan and debt charges: the bill id and the loan's kind (0 lent out, 1 owed) give the row type,
 * title, icon and color; the other side's name goes in the extra line. All cached by charge id.
 */
public class LoanHelper extends ChargeItemHandler {

    private Map<String, LoanOwed> loans = new HashMap<>();
    private Map<String, String> titles = new HashMap<>();
    private Map<String, String> extras = new HashMap<>();
    private Map<String, String> icons = new HashMap<>();
    private Map<String, String> colors = new HashMap<>();

    @Override
    public ChargeItemData processCharge(ChargeItemData chargeItem) {
        // blockingGet waits for the lookup to finish on the calling thread.
        LoanOwed loan = DataManager.getInstance().getLoanOwedService()
                .getLoanOwedById(appContext, chargeItem.getLoanId()).blockingGet().orNull();
        // A missing loan fails the whole month load.
        if (loan == null) {
            throw new NoSuchElementException("No value present");
        }
        boolean lent = loan.getType() == 0;
        String title = "";
        String icon = "";
        // Starts orange for money lent and blue for money owed; only bill 7 on a lent loan and the
        // interest branch replace it.
        String color = lent ? AccountDetailPresenter.colorOrange : AccountDetailPresenter.colorBlue;
        int type;
        // Example: bill "7" on a type 0 loan gives chargeTypeFour, the collect icon and pink,
        // while the same bill on a type 1 loan gives chargeTypeFive and the addition icon and
        // stays blue.
        switch (chargeItem.getBillId()) {
            // Bills 3 and 4 share the row type and icons and differ only in title, which swaps
            // between lent and owed loans.
            case "3":
                type = AccountDetailPresenter.chargeTypeTwo;
                title = lent ? "借出款结清" : "欠款";
                icon = lent ? AccountDetailPresenter.iconLoanBorrow : AccountDetailPresenter.iconLoanLend;
                break;
            case "4":
                type = AccountDetailPresenter.chargeTypeTwo;
                title = lent ? "借出款" : "欠款结清";
                icon = lent ? AccountDetailPresenter.iconLoanBorrow : AccountDetailPresenter.iconLoanLend;
                break;
            case "7":
                // Receiving back a loan, or owing more.
                type = lent ? AccountDetailPresenter.chargeTypeFour : AccountDetailPresenter.chargeTypeFive;
                title = lent ? "收款" : "追加欠款";
                icon = lent ? AccountDetailPresenter.iconLoanCollect : AccountDetailPresenter.iconLoanAddition;
                if (lent) {
                    color = AccountDetailPresenter.colorPink;
                }
                break;
            case "8":
                // Lending more, or repaying a debt.
                type = lent ? AccountDetailPresenter.chargeTypeFive : AccountDetailPresenter.chargeTypeFour;
                title = lent ? "追加借出" : "还款";
                icon = lent ? AccountDetailPresenter.iconLoanAddition : AccountDetailPresenter.iconLoanRepay;
                break;
            case "9":
            case "10":
                type = AccountDetailPresenter.chargeTypeSix;
                title = lent ? "借出款余额变更" : "欠款余额变更";
                icon = AccountDetailPresenter.iconLoanChange;
                break;
            // Both bills share one type and icon, and the title is chosen by bill id alone,
            // whatever the loan's kind.
            case "30":
            case "31":
                type = AccountDetailPresenter.chargeTypeEighteen;
                title = "30".equals(chargeItem.getBillId()) ? "欠款减免" : "借出款坏账";
                icon = AccountDetailPresenter.iconLoanDefault;
                break;
            // Any bill id not matched above lands here: only "5" gets the income title, every
            // other id gets the paid title, and all are green.
            default:
                // Interest (5 received, 6 paid).
                type = AccountDetailPresenter.chargeTypeThree;
                title = "5".equals(chargeItem.getBillId()) ? "利息收入" : "利息支出";
                icon = AccountDetailPresenter.iconLoanInterest;
                color = AccountDetailPresenter.colorGreen;
        }
        chargeItem.setType(type);
        String chargeId = chargeItem.getChargeId();
        loans.put(chargeId, loan);
        titles.put(chargeId, title);
        // A lent loan reads as borrowed by the named person, and an owed one as money owed to
        // them.
        extras.put(chargeId, lent ? "被" + loan.getLenderOrBorrower() + "借" : "欠" + loan.getLenderOrBorrower() + "钱款");
        icons.put(chargeId, icon);
        colors.put(chargeId, color);
        return chargeItem;
    }

    @Override
    public String getTitle(String chargeId) {
        return titles.get(chargeId);
    }

    public String getExtraInfo(String chargeId) {
        return extras.get(chargeId);
    }

    public String getIcon(String chargeId) {
        return icons.get(chargeId);
    }

    public String getColor(String chargeId) {
        return colors.get(chargeId);
    }

    public LoanOwed getLoanOwed(String chargeId) {
        return loans.get(chargeId);
    }
}
