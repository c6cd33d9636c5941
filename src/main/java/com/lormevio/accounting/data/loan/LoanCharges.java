/*
 * Keeps the four UserCharge records of one loan or repayment entry in step: main, principal,
 * interest and fee. One constructor builds a new set sharing a random id prefix. The other wraps
 * existing records, matching them by bill id and rebuilding a missing interest or fee record from
 * the principal. The setters spread date, money, memo and fund account over the records, and
 * updateVersion stamps them with operation type 0 for fresh sets and 1 otherwise.
 */
package com.lormevio.accounting.data.loan;

import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.DateUtils;

import java.util.Date;
import java.util.List;
import java.util.UUID;

// 本金，利息，费用和一个主流水
public class LoanCharges {

    private UserCharge mainCharge;
    private UserCharge principalCharge;
    private UserCharge interestCharge;
    private UserCharge feeCharge;
    /**
     * Taken from the first charge given to the list constructor; it stays null for a set built by
     * the other constructor.
     */
    private String chargeId;


    private boolean repayment = false;
    private boolean fresh = false;

    /**
     * Every charge id is the shared UUID plus "_" and its bill id, such as "<uuid>_42", which lets
     * the list constructor rebuild sibling ids. Main and principal bill ids depend on isRepayment,
     * interest and fee use "42" and "43" either way, and only the main charge gets an account
     * here.
     */
    public LoanCharges(String userId, String typeId, String fundId, boolean isRepayment) {
        fresh = true;
        repayment = isRepayment;
        String uuid = UUID.randomUUID().toString();
        String mainBillId = isRepayment ? "37" : "40";
        mainCharge = new UserCharge(uuid + "_" + mainBillId, userId, new FundAccount(fundId), mainBillId, null);
        String principalBillId = isRepayment ? "38" : "41";
        principalCharge = new UserCharge(uuid + "_" + principalBillId, userId, null, principalBillId, null);
        principalCharge.setFundAccount(null);
        interestCharge = new UserCharge(uuid + "_42", userId, null, "42", null);
        interestCharge.setFundAccount(null);
        feeCharge = new UserCharge(uuid + "_43", userId, null, "43", null);
        feeCharge.setFundAccount(null);

        // Runs after all four fields are assigned, since getCharges reads them; every charge
        // starts at money 0 with the given typeId.
        for (UserCharge charge : getCharges()) {
            charge.setType(12);
            charge.setTypeId(typeId);
            charge.setMoney(0);
        }
        setDate(new Date());
    }

    public LoanCharges(List<UserCharge> charges) {
        if (charges == null || charges.isEmpty()) {
            throw new RuntimeException("charges can't be empty");
        }
        fresh = false;
        chargeId = charges.get(0).getChargeId();
        for (UserCharge uc : charges) {
            // Unknown bill ids are ignored, and a repeated id keeps the last record. repayment
            // follows whichever main or principal record comes last, and a null bill id throws
            // NullPointerException.
            switch (uc.getBillId()) {
                case "38":
                    repayment = true;
                    principalCharge = uc;
                    break;
                case "41":
                    repayment = false;
                    principalCharge = uc;
                    break;
                case "37":
                    repayment = true;
                    mainCharge = uc;
                    break;
                case "40":
                    repayment = false;
                    mainCharge = uc;
                    break;
                case "42":
                    interestCharge = uc;
                    break;
                case "43":
                    feeCharge = uc;
                    break;
            }
        }
        if (mainCharge == null || principalCharge == null)
            throw new RuntimeException("无本金还款流水");
        // rebuild missing interest / fee charges from the principal charge
        if (interestCharge == null || feeCharge == null) {
            String principalId = principalCharge.getChargeId();
            // Strips the last "_" suffix, so "abc_38" gives "abc" and then "abc_42" and "abc_43";
            // an id without '_' makes substring throw.
            String prefix = principalId.substring(0, principalId.lastIndexOf('_'));
            if (interestCharge == null) {
                interestCharge = principalCharge.clone();
                interestCharge.setChargeId(prefix + "_42");
                interestCharge.setBillId("42");
                interestCharge.setMoney(0);
            }
            if (feeCharge == null) {
                feeCharge = principalCharge.clone();
                feeCharge.setChargeId(prefix + "_43");
                feeCharge.setBillId("43");
                feeCharge.setMoney(0);
            }
        }
    }

    public UserCharge[] getCharges() {
        // A new array each call, always ordered main, principal, interest, fee; replacing its
        // entries does not change the fields.
        return new UserCharge[]{mainCharge, principalCharge, interestCharge, feeCharge};
    }

    public void update(FundAccount fundAccount, Date date, double loanMoney, double interestMoney, double feeMoney) {
        setDate(date);
        setFundAccount(fundAccount);
        setMoneys(loanMoney, interestMoney, feeMoney);
    }

    public void setFundAccount(FundAccount fundAccount) {
        // The main charge is left out, so it keeps the account it was built or loaded with.
        principalCharge.setFundAccount(fundAccount);
        interestCharge.setFundAccount(fundAccount);
        feeCharge.setFundAccount(fundAccount);
    }

    public void setDate(Date date) {
        String detailTime = DateUtils.getDetailTimeFormat().format(date);
        for (UserCharge uc : getCharges()) {
            uc.setDate(date);
            uc.setDetailTime(detailTime);
        }
    }

    public void setMoneys(double loanMoney, double interestMoney, double feeMoney) {
        principalCharge.setMoney(loanMoney);
        // Main and principal always carry the same amount; interest and fee are not added to the
        // main charge.
        mainCharge.setMoney(loanMoney);
        interestCharge.setMoney(interestMoney);
        feeCharge.setMoney(feeMoney);
    }

    public void setLoanMoney(double loanMoney) {
        principalCharge.setMoney(loanMoney);
        mainCharge.setMoney(loanMoney);
    }

    public void setInterestMoney(double interestMoney) {
        interestCharge.setMoney(interestMoney);
    }

    public void setFeeMoney(double feeMoney) {
        feeCharge.setMoney(feeMoney);
    }

    public void setMemo(String memo) {
        principalCharge.setMemo(memo);
        mainCharge.setMemo(memo);
        interestCharge.setMemo(memo);
        feeCharge.setMemo(memo);
    }

    public boolean isValid() {
        // Fee money alone does not make a set valid, and a fresh set is invalid until
        // setFundAccount gives the principal an account.
        return getPrincipalCharge().getFundAccount() != null && (getPrincipalCharge().getMoney() != 0 || getInterestCharge().getMoney() != 0);
    }

    public void updateVersion(long version, Date date) {
        for (UserCharge charge : getCharges()) {
            // fresh never changes after construction, so only fresh sets get a client add date, on
            // every call.
            if (isFresh()) {
                charge.setClientAddDate(date);
            }
            charge.setVersion(version);
            charge.setUpdateTime(date);
            charge.setOperationType(isFresh() ? 0 : 1);
        }
    }

    public UserCharge getMainCharge() {
        return mainCharge;
    }

    public UserCharge getPrincipalCharge() {
        return principalCharge;
    }

    public UserCharge getInterestCharge() {
        return interestCharge;
    }

    public UserCharge getFeeCharge() {
        return feeCharge;
    }

    public boolean isRepayment() {
        return repayment;
    }

    public boolean isFresh() {
        return fresh;
    }

    public String getChargeId() {
        return chargeId;
    }
}
