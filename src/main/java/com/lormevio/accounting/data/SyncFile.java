/*
 * Builds and parses the JSON exchange file of a sync. A writer creates it with forRead false,
 * fills the content map through the setters (fileVersion, users and one array per table, keyed by
 * the table names the Raw classes map), then calls endWrite once to serialize the map into the
 * file. A reader creates it with forRead true, which parses the whole file up front into the read
 * tree. Its getCode, getDesc and getEndVersion read the server's status fields, and each table
 * getter walks its array through rows, turning one element at a time into its Raw class. close
 * drops the state of both modes.
 */
package com.lormevio.accounting.data;

import com.jsoniter.JsonIterator;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;
import com.jsoniter.output.JsonStream;
import com.jsoniter.spi.TypeLiteral;
import com.lormevio.accounting.db.AntCashNow;
import com.lormevio.accounting.db.AntCashNowLoan;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BillRelation;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FixedFinanceProductExtra;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.FundBillType;
import com.lormevio.accounting.db.HouseLoan;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.ParentCategory;
import com.lormevio.accounting.db.PrivilegeConfig;
import com.lormevio.accounting.db.RecycleBin;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserChargeRelation;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.HouseLoanRepayment;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.db.WishCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.jz.JZApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The file a sync sends to the server and gets back: one JSON object with the file version, the
 * users and one array of raw rows per table, keyed by the table's name. The server's answer also
 * carries code (1 = success), desc and endVersion (the server's version after this sync).
 * A file is either written (setters, then endWrite) or read (getters).
 */
public class SyncFile {
    /**
     * The same path is the target of endWrite and, for a read file, the source parsed in the
     * constructor.
     */
    private final File file;
    /**
     * A LinkedHashMap keeps the keys in the order the setters were first called, so the JSON
     * object lists them that way; calling a setter twice replaces the value but keeps its first
     * position.
     */
    private final Map<String, Object> content = new LinkedHashMap<>();
    /**
     * Non-null only for a file opened for read, until close; rows and endWrite both branch on it,
     * so it also marks which of the two modes the object is in.
     */
    private Any read;

    public SyncFile(File file, boolean forRead) throws IOException {
        this.file = file;
        if (forRead) {
            // The whole file is read into memory and parsed here, and a missing or unreadable file
            // fails the constructor with IOException. A write file is not touched until endWrite.
            read = JsonIterator.deserialize(Files.readAllBytes(file.toPath()));
        }
    }

    public void setFileVersion(int version) {
        content.put("fileVersion", version);
    }

    /** The users' rows; a user is written as its raw row, under the table's column names. */
    public void setUsers(List<?> users) {
        List<Object> rows = new ArrayList<>(users.size());
        for (Object user : users) {
            // Items that are not User, such as the User.Raw rows returned by getUsers, go in
            // unchanged, so a list mixing both comes out as rows of one shape.
            rows.add(user instanceof User ? toRaw((User) user) : user);
        }
        content.put("users", rows);
    }

    /**
     * Only the fields copied here reach the written row; any other field of User.Raw stays at its
     * default value.
     */
    private static User.Raw toRaw(User user) {
        User.Raw raw = new User.Raw();
        raw.userId = user.getUserId();
        raw.mobileNo = user.getMobileNo();
        raw.nickName = user.getNickName();
        raw.realName = user.getRealName();
        raw.icon = user.getIcon();
        raw.birthday = user.getBirthday();
        raw.userSignature = user.getUserSignature();
        raw.categoryFlag = user.getCategoryFlag();
        raw.userVip = user.getUser_vip();
        raw.vipType = user.getVipType();
        raw.userExtra = user.getUserId();
        return raw;
    }

    public int getCode() {
        // Reads the server's answer, so it needs a file opened for read. On a write file, or after
        // close, read is null and this throws NullPointerException; the same holds for getDesc and
        // getEndVersion.
        return read.toInt("code");
    }

    public String getDesc() {
        return read.toString("desc");
    }

    public long getEndVersion() {
        return read.toLong("endVersion");
    }

    public List<User.Raw> getUsers() {
        // Unlike the table getters, the users are collected into a list at once, so the whole
        // array is turned into objects before this returns.
        List<User.Raw> users = new ArrayList<>();
        // The empty anonymous subclass is a type token: it keeps the generic element type past
        // erasure so jsoniter can build User.Raw objects.
        for (Iterator<User.Raw> it = rows("users", new TypeLiteral<User.Raw>() {
        }); it.hasNext(); ) {
            users.add(it.next());
        }
        return users;
    }

    /**
     * A table's setter and getter must use the same key; if they differed, the getter would find
     * no array and yield nothing.
     */
    public void setUserBillTypes(List<UserBillType.Raw> rows) {
        content.put("bk_user_bill_type", rows);
    }

    public Iterator<UserBillType.Raw> getUserBillTypes() {
        // Each call starts a new walk over the parsed array, and the iterator it returns is
        // single-pass, so walking the rows again means calling the getter again.
        return rows("bk_user_bill_type", new TypeLiteral<UserBillType.Raw>() {
        });
    }

    public void setUserCharges(List<UserCharge.Raw> rows) {
        content.put("bk_user_charge", rows);
    }

    public Iterator<UserCharge.Raw> getUserCharges() {
        return rows("bk_user_charge", new TypeLiteral<UserCharge.Raw>() {
        });
    }

    public void setFundAccounts(List<FundAccount.Raw> rows) {
        content.put("bk_fund_info", rows);
    }

    public Iterator<FundAccount.Raw> getFundAccounts() {
        return rows("bk_fund_info", new TypeLiteral<FundAccount.Raw>() {
        });
    }

    public void setReminds(List<Remind.Raw> rows) {
        content.put("bk_remind", rows);
    }

    public Iterator<Remind.Raw> getReminds() {
        return rows("bk_remind", new TypeLiteral<Remind.Raw>() {
        });
    }

    public void setBooksTypes(List<BooksType.Raw> rows) {
        content.put("bk_books_type", rows);
    }

    public Iterator<BooksType.Raw> getBooksTypes() {
        return rows("bk_books_type", new TypeLiteral<BooksType.Raw>() {
        });
    }

    public void setExpenseCharges(List<ExpenseCharge.Raw> rows) {
        content.put("bk_expense_charge", rows);
    }

    public Iterator<ExpenseCharge.Raw> getExpenseCharges() {
        return rows("bk_expense_charge", new TypeLiteral<ExpenseCharge.Raw>() {
        });
    }

    public void setMemberCharges(List<MemberCharge.Raw> rows) {
        content.put("bk_member_charge", rows);
    }

    public Iterator<MemberCharge.Raw> getMemberCharges() {
        return rows("bk_member_charge", new TypeLiteral<MemberCharge.Raw>() {
        });
    }

    public void setChargeRelations(List<UserChargeRelation.Raw> rows) {
        content.put("bk_user_charge_relation", rows);
    }

    public Iterator<UserChargeRelation.Raw> getChargeRelations() {
        return rows("bk_user_charge_relation", new TypeLiteral<UserChargeRelation.Raw>() {
        });
    }

    public void setCreditExtras(List<CreditExtra.Raw> rows) {
        content.put("bk_credit", rows);
    }

    public Iterator<CreditExtra.Raw> getCreditExtras() {
        return rows("bk_credit", new TypeLiteral<CreditExtra.Raw>() {
        });
    }

    public void setFixedFinanceProducts(List<FixedFinanceProduct.Raw> rows) {
        content.put("bk_fixed_finance_product", rows);
    }

    public Iterator<FixedFinanceProduct.Raw> getFixedFinanceProducts() {
        return rows("bk_fixed_finance_product", new TypeLiteral<FixedFinanceProduct.Raw>() {
        });
    }

    public void setBillRelations(List<BillRelation.Raw> rows) {
        content.put("bk_bill_relation", rows);
    }

    public Iterator<BillRelation.Raw> getBillRelations() {
        return rows("bk_bill_relation", new TypeLiteral<BillRelation.Raw>() {
        });
    }

    public void setFundBillTypes(List<FundBillType.Raw> rows) {
        content.put("bk_fund_bill_type", rows);
    }

    public Iterator<FundBillType.Raw> getFundBillTypes() {
        return rows("bk_fund_bill_type", new TypeLiteral<FundBillType.Raw>() {
        });
    }

    public void setRecycleBins(List<RecycleBin.Raw> rows) {
        content.put("bk_recycle_bin", rows);
    }

    public Iterator<RecycleBin.Raw> getRecycleBins() {
        return rows("bk_recycle_bin", new TypeLiteral<RecycleBin.Raw>() {
        });
    }

    public void setAutoConfigs(List<AutoConfig.Raw> rows) {
        // The key equals the table name in AutoConfig's @DatabaseTable, so these rows line up with
        // the DAO that DBHelper.getRawDao gives for AutoConfig.Raw.
        content.put("bk_charge_period_config", rows);
    }

    public Iterator<AutoConfig.Raw> getAutoConfigs() {
        return rows("bk_charge_period_config", new TypeLiteral<AutoConfig.Raw>() {
        });
    }

    public void setAntCashNowLoans(List<AntCashNowLoan.Raw> rows) {
        content.put("bk_ant_cash_now_loan", rows);
    }

    public Iterator<AntCashNowLoan.Raw> getAntCashNowLoans() {
        return rows("bk_ant_cash_now_loan", new TypeLiteral<AntCashNowLoan.Raw>() {
        });
    }

    public void setUserImages(List<UserImages.Raw> rows) {
        content.put("bk_user_images", rows);
    }

    public Iterator<UserImages.Raw> getUserImages() {
        return rows("bk_user_images", new TypeLiteral<UserImages.Raw>() {
        });
    }

    public void setFfpExtras(List<FixedFinanceProductExtra.Raw> rows) {
        content.put("bk_fixed_finance_product_extra", rows);
    }

    public Iterator<FixedFinanceProductExtra.Raw> getFfpExtras() {
        return rows("bk_fixed_finance_product_extra", new TypeLiteral<FixedFinanceProductExtra.Raw>() {
        });
    }

    public void setAntCashNows(List<AntCashNow.Raw> rows) {
        content.put("bk_ant_cash_now", rows);
    }

    public Iterator<AntCashNow.Raw> getAntCashNows() {
        return rows("bk_ant_cash_now", new TypeLiteral<AntCashNow.Raw>() {
        });
    }

    public void setExpenseProjects(List<ExpenseProject.Raw> rows) {
        content.put("bk_expense_project", rows);
    }

    public Iterator<ExpenseProject.Raw> getExpenseProjects() {
        return rows("bk_expense_project", new TypeLiteral<ExpenseProject.Raw>() {
        });
    }

    public void setMembers(List<Member.Raw> rows) {
        content.put("bk_member", rows);
    }

    public Iterator<Member.Raw> getMembers() {
        return rows("bk_member", new TypeLiteral<Member.Raw>() {
        });
    }

    public void setParentCategories(List<ParentCategory.Raw> rows) {
        content.put("bk_parent_category", rows);
    }

    public Iterator<ParentCategory.Raw> getParentCategories() {
        return rows("bk_parent_category", new TypeLiteral<ParentCategory.Raw>() {
        });
    }

    public void setPrivilegeConfigs(List<PrivilegeConfig.Raw> rows) {
        content.put("bk_privilege_config", rows);
    }

    public Iterator<PrivilegeConfig.Raw> getPrivilegeConfigs() {
        return rows("bk_privilege_config", new TypeLiteral<PrivilegeConfig.Raw>() {
        });
    }

    public void setTransferCycles(List<TransferCycle.Raw> rows) {
        content.put("bk_transfer_cycle", rows);
    }

    public Iterator<TransferCycle.Raw> getTransferCycles() {
        return rows("bk_transfer_cycle", new TypeLiteral<TransferCycle.Raw>() {
        });
    }

    public void setHouseLoans(List<HouseLoan.Raw> rows) {
        content.put("bk_house_loan", rows);
    }

    public Iterator<HouseLoan.Raw> getHouseLoans() {
        return rows("bk_house_loan", new TypeLiteral<HouseLoan.Raw>() {
        });
    }

    public void setBudgets(List<Budget.Raw> rows) {
        content.put("bk_budget", rows);
    }

    public Iterator<Budget.Raw> getBudgets() {
        return rows("bk_budget", new TypeLiteral<Budget.Raw>() {
        });
    }

    public void setCreditRepayments(List<CreditRepayment.Raw> rows) {
        content.put("bk_credit_repayment", rows);
    }

    public Iterator<CreditRepayment.Raw> getCreditRepayments() {
        return rows("bk_credit_repayment", new TypeLiteral<CreditRepayment.Raw>() {
        });
    }

    public void setHouseLoanRepayments(List<HouseLoanRepayment.Raw> rows) {
        content.put("bk_house_loan_repayment", rows);
    }

    public Iterator<HouseLoanRepayment.Raw> getHouseLoanRepayments() {
        return rows("bk_house_loan_repayment", new TypeLiteral<HouseLoanRepayment.Raw>() {
        });
    }

    public void setLoanOweds(List<LoanOwed.Raw> rows) {
        content.put("bk_loan", rows);
    }

    public Iterator<LoanOwed.Raw> getLoanOweds() {
        return rows("bk_loan", new TypeLiteral<LoanOwed.Raw>() {
        });
    }

    public void setShareBooks(List<ShareBooks.Raw> rows) {
        content.put("bk_share_books", rows);
    }

    public Iterator<ShareBooks.Raw> getShareBooks() {
        return rows("bk_share_books", new TypeLiteral<ShareBooks.Raw>() {
        });
    }

    public void setWishes(List<Wish.Raw> rows) {
        content.put("bk_wish", rows);
    }

    public Iterator<Wish.Raw> getWishes() {
        return rows("bk_wish", new TypeLiteral<Wish.Raw>() {
        });
    }

    public void setWishCharges(List<WishCharge.Raw> rows) {
        content.put("bk_wish_charge", rows);
    }

    public Iterator<WishCharge.Raw> getWishCharges() {
        return rows("bk_wish_charge", new TypeLiteral<WishCharge.Raw>() {
        });
    }

    /**
     * This table has only a getter, so a file this class writes never holds the key, while a read
     * file may.
     */
    public Iterator<ShareBooksMember.Raw> getShareBooksMembers() {
        return rows("bk_share_books_member", new TypeLiteral<ShareBooksMember.Raw>() {
        });
    }

    public void setUserExtras(List<UserExtra.Raw> rows) {
        content.put("bk_user_extra", rows);
    }

    public Iterator<UserExtra.Raw> getUserExtras() {
        return rows("bk_user_extra", new TypeLiteral<UserExtra.Raw>() {
        });
    }

    /** The rows of one table of a read file, each read when it is reached. */
    private <T> Iterator<T> rows(String table, final TypeLiteral<T> type) {
        // A write file has no tree, so every table getter on it yields an empty iterator rather
        // than failing.
        Any rows = read == null ? null : read.get(table);
        // A missing key and a value of another type, such as null or an object, are both treated
        // as no rows.
        if (rows == null || rows.valueType() != ValueType.ARRAY) {
            return Collections.<T>emptyList().iterator();
        }
        // The returned iterator does not override remove, so calling remove on it throws
        // UnsupportedOperationException.
        final Iterator<Any> it = rows.iterator();
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public T next() {
                // Each element is printed back to JSON and deserialized with the app's jsoniter
                // config, so the @JsonProperty names of the Raw class decide which keys fill which
                // fields. A malformed element fails only when its own next is reached, after
                // earlier rows were already returned.
                return JsonIterator.deserialize(JZApp.getJsoniterConfig(), it.next().toString(), type);
            }
        };
    }

    /** Writes what was set to the file. */
    public void endWrite() throws IOException {
        // A read file is never rewritten, so calling endWrite on it does nothing.
        if (read != null) {
            return;
        }
        // Append is false, so an existing file is replaced, not added to; try-with-resources
        // closes the stream even when serialization throws.
        try (OutputStream out = new FileOutputStream(file, false)) {
            JsonStream.serialize(JZApp.getJsoniterConfig(), content, out);
        }
    }

    public void close() {
        // After close, the table getters yield nothing and the status getters throw. endWrite
        // would write only what has been set since close.
        read = null;
        content.clear();
    }
}
