/*
 * Wraps one recycle-bin row and collects the display data that setters fill in for it: the date
 * text, book name and sharing flag, member names, the related charge, account, book type or wish,
 * the saved money, and several counts. The constructor sets only the recycle-bin row, and no
 * setter checks its input, so every unset field stays null, false or zero. Counts are stored as
 * long, but the remind, loan, period and budget getters return int.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.RecycleBin;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.Wish;

/**
 * A recycle-bin entry with what is shown for it: the deleted charge, account, book or wish and
 * the counts of the rows deleted with it.
 */
public class RecycleBinDetail {

    /**
     * Final and set only by the constructor, which accepts null without a check.
     */
    private final RecycleBin recycleBin;
    private String dateText;
    private UserCharge charge;
    private String booksName;
    private boolean shareBooks;
    private String memberNames;
    private FundAccount fundAccount;
    private BooksType booksType;
    private Wish wish;
    /**
     * Written by setWishMoney and read back through getWishSavedMoney.
     */
    private double wishMoney;
    private long chargeCount;
    /**
     * Stored as long because every count setter takes a long, but the int getters narrow the
     * value, so a count above Integer.MAX_VALUE would come back as its low 32 bits.
     */
    private long remindCount;
    private long loanOwedCount;
    private long autoConfigCount;
    private long transferCycleCount;
    private long budgetCount;

    public RecycleBinDetail(RecycleBin recycleBin) {
        this.recycleBin = recycleBin;
    }

    public RecycleBin getRecycleBin() {
        return recycleBin;
    }

    /**
     * Returns the text passed to setDateText, since there is no separate date field.
     */
    public String getDate() {
        return dateText;
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public UserCharge getCharge() {
        return charge;
    }

    public void setCharge(UserCharge charge) {
        this.charge = charge;
    }

    public String getBooksName() {
        return booksName;
    }

    public void setBooksName(String booksName) {
        this.booksName = booksName;
    }

    public boolean isShareBooks() {
        return shareBooks;
    }

    public void setShareBooks(boolean shareBooks) {
        this.shareBooks = shareBooks;
    }

    public String getMemberNames() {
        return memberNames;
    }

    public void setMemberNames(String memberNames) {
        this.memberNames = memberNames;
    }

    public FundAccount getFundAccount() {
        return fundAccount;
    }

    public void setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
    }

    public BooksType getBooksType() {
        return booksType;
    }

    public void setBooksType(BooksType booksType) {
        this.booksType = booksType;
    }

    public Wish getWish() {
        return wish;
    }

    public void setWish(Wish wish) {
        this.wish = wish;
    }

    public double getWishSavedMoney() {
        return wishMoney;
    }

    public void setWishMoney(double wishMoney) {
        this.wishMoney = wishMoney;
    }

    public long getChargeCount() {
        return chargeCount;
    }

    public void setChargeCount(long chargeCount) {
        this.chargeCount = chargeCount;
    }

    /**
     * The narrowing cast keeps only the low 32 bits of the long.
     */
    public int getRemindCount() {
        return (int) remindCount;
    }

    public void setRemindCount(long remindCount) {
        this.remindCount = remindCount;
    }

    /**
     * Returns the count set through setLoanOwedCount.
     */
    public int getLoanCount() {
        return (int) loanOwedCount;
    }

    public void setLoanOwedCount(long loanOwedCount) {
        this.loanOwedCount = loanOwedCount;
    }

    /**
     * Repeating records and repeating transfers together.
     */
    public int getPeriodCount() {
        // The sum is taken in long, then cast. For example, 3 repeating records and 2 repeating
        // transfers give 5.
        return (int) (autoConfigCount + transferCycleCount);
    }

    public void setAutoConfigCount(long autoConfigCount) {
        this.autoConfigCount = autoConfigCount;
    }

    public void setTransferCycleCount(long transferCycleCount) {
        this.transferCycleCount = transferCycleCount;
    }

    public int getBudgetCount() {
        return (int) budgetCount;
    }

    public void setBudgetCount(long budgetCount) {
        this.budgetCount = budgetCount;
    }
}
