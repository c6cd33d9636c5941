/*
 * Owns the app's SQLite database through ORMLite. getInstance keeps one helper per running
 * application. onCreate creates a table for every class in TABLES, and onUpgrade runs the same
 * list through addTable, which creates missing tables and uses ALTER TABLE to add each mapped
 * column an existing table lacks. The DAO getters all go through ORMLite's getDao and turn its
 * checked SQLException into an unchecked one.
 */
package com.lormevio.accounting.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;
import com.lormevio.accounting.db.ormlite.JZDao;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The app's database: creates the tables of all entities, adds the columns that newer entity
 * versions have on upgrade, and hands out the DAOs. Writers that span several statements hold
 * {@link #getWriteLock()}.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

    public static final String DATABASE_NAME = "jz.db";
    /**
     * onUpgrade runs only when this number is raised above the version stored in the database
     * file, so existing installs get new columns only after it is increased.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Every table the helper creates or upgrades must be listed here. A class left out still gets
     * a DAO from getDao, but no table is created for it. The Raw sync classes need no entry
     * because they share a table with an entity listed here.
     */
    static final Class<?>[] TABLES = {
            User.class, UserExtra.class, BooksType.class, ShareBooks.class, ShareBooksMember.class,
            ShareBooksFriendsMark.class, FundAccount.class, UserBillType.class, BillType.class, UserBill.class,
            UserCharge.class, Member.class, MemberCharge.class, Remind.class, AutoConfig.class,
            AntCashNow.class, AntCashNowLoan.class, BankData.class, BillRelation.class, Budget.class,
            ChargeImage.class, CreditExtra.class, CreditRepayment.class, ExpenseProject.class,
            ExpenseCharge.class, FixedFinanceProduct.class, FixedFinanceProductExtra.class,
            FundBillType.class, HouseLoan.class, HouseLoanRepayment.class, ImageUpload.class,
            LoanOwed.class, ParentCategory.class, PrivilegeConfig.class, RecycleBin.class,
            SearchHistory.class, TransferCycle.class, UserChargeRelation.class, UserImages.class,
            Wish.class, WishCharge.class, AccountRemind.class, SyncRecord.class
    };

    /**
     * Read and replaced only inside the synchronized getInstance.
     */
    private static DBHelper instance;

    /**
     * Each helper object has its own lock. The helper made in getInstance for an application that
     * is gone has a separate one, so holding it does not exclude writers on the running helper.
     */
    private final Lock writeLock = new ReentrantLock();

    protected DBHelper(Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
        this.context = context;
    }

    private final Context context;

    /**
     * The helper of the running application; a new application (as in each test under
     * Robolectric) gets its own.
     */
    public static synchronized DBHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // The cached helper is reused only when it was made for the same application context; a
        // context from another application leads to one of the two branches below.
        if (instance == null || instance.context != appContext) {
            Context running = com.lormevio.accounting.jz.JZApp.getAppContext();
            // Example: the helper was made for application A, JZApp still reports A, and work from
            // an earlier application B asks for a helper. B gets a fresh helper that is not
            // cached, and A's stays open and cached.
            if (instance != null && instance.context == running && appContext != running) {
                // Work left running by an application that is gone gets a helper of its own and
                // does not close the running application's.
                return new DBHelper(appContext, DATABASE_NAME);
            }
            if (instance != null) {
                // Otherwise the old helper belongs to an application that is no longer running, so
                // it is closed before the new one replaces it.
                instance.close();
            }
            instance = new DBHelper(appContext, DATABASE_NAME);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                // IfNotExists lets this run on a file where some tables already exist, without
                // failing on them.
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            // A failed create is rethrown unchecked, because the override cannot declare
            // SQLException, and the exception aborts opening the database.
            throw new IllegalStateException("create tables failed", e);
        }
    }

    /**
     * Creates the tables that are new, and adds to the existing ones the columns their entity
     * has gained.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // Classes are handled in TABLES order. A failure in one stops the loop, and the
                // tables before it have already been changed.
                addTable(database, connectionSource, table);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("upgrade tables failed", e);
        }
    }

    private <T> void addTable(SQLiteDatabase database, ConnectionSource connectionSource, Class<T> table) throws SQLException {
        TableUtils.createTableIfNotExists(connectionSource, table);
        DatabaseTableConfig<T> config = DatabaseTableConfig.fromClass(connectionSource, table);
        Set<String> columns = new HashSet<>();
        Cursor cursor = database.rawQuery("PRAGMA table_info(`" + config.getTableName() + "`)", null);
        try {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        } finally {
            cursor.close();
        }
        for (FieldType fieldType : config.getFieldTypes(connectionSource.getDatabaseType())) {
            // Foreign collections have no column of their own, and columns already present are
            // skipped, so a second run adds nothing.
            if (fieldType.isForeignCollection() || columns.contains(fieldType.getColumnName())) {
                continue;
            }
            // No default is given, so rows that already exist get NULL in the new column.
            database.execSQL("ALTER TABLE `" + config.getTableName() + "` ADD COLUMN `"
                    + fieldType.getColumnName() + "` " + columnType(fieldType.getSqlType()));
        }
    }

    private static String columnType(SqlType sqlType) {
        // SQLite accepts any type name and derives the column's affinity from it. String-like
        // types are spelled TEXT so they keep text affinity, while the others pass their enum
        // name, such as INTEGER or DOUBLE (real affinity).
        switch (sqlType) {
            case STRING:
            case LONG_STRING:
            case CHAR:
            case UUID:
                return "TEXT";
            default:
                return sqlType.name();
        }
    }

    Context getContext() {
        return context;
    }

    public Lock getWriteLock() {
        return writeLock;
    }

    /**
     * The DAO of an entity class, usually one of the X.Raw sync mappings.
     */
    @SuppressWarnings("rawtypes")
    public JZDao getRawDao(Class<?> rawClass) throws SQLException {
        // The cast holds only when the class's @DatabaseTable names JZDao as its daoClass, as
        // AutoConfig.Raw does; any other DAO class fails with ClassCastException.
        return (JZDao) getDao(rawClass);
    }

    private <D extends Dao<T, ?>, T> D dao(Class<T> clazz) {
        try {
            // ORMLite caches DAOs per class, so repeated getter calls return the same DAO instead
            // of building a new one.
            return getDao(clazz);
        } catch (SQLException e) {
            // The checked SQLException becomes unchecked here, so the typed getters below need no
            // throws clause.
            throw new IllegalStateException("no dao for " + clazz, e);
        }
    }

    public Dao<User, String> getUserDao() {
        return dao(User.class);
    }

    public Dao<UserExtra, String> getUserExtraDao() {
        return dao(UserExtra.class);
    }

    public Dao<BooksType, String> getBooksTypeDao() {
        return dao(BooksType.class);
    }

    public Dao<ShareBooks, String> getShareBooksDao() {
        return dao(ShareBooks.class);
    }

    public Dao<ShareBooksMember, Long> getShareBooksMemberDao() {
        return dao(ShareBooksMember.class);
    }

    public Dao<ShareBooksFriendsMark, Long> getShareBooksFriendsMarksDao() {
        return dao(ShareBooksFriendsMark.class);
    }

    public Dao<FundAccount, String> getFundAccountDao() {
        return dao(FundAccount.class);
    }

    public Dao<UserBillType, Long> getUserBillTypeDao() {
        return dao(UserBillType.class);
    }

    public Dao<BillType, String> getBillTypeDao() {
        return dao(BillType.class);
    }

    public Dao<UserBill, String> getUserBillDao() {
        return dao(UserBill.class);
    }

    public Dao<UserCharge, String> getUserChargeDao() {
        return dao(UserCharge.class);
    }

    public Dao<Member, String> getMemberDao() {
        return dao(Member.class);
    }

    public Dao<MemberCharge, Long> getMemberChargeDao() {
        return dao(MemberCharge.class);
    }

    public Dao<Remind, String> getRemindDao() {
        return dao(Remind.class);
    }

    public Dao<AutoConfig, String> getAutoConfigDao() {
        return dao(AutoConfig.class);
    }

    public Dao<AntCashNow, String> getAntCashNowDao() {
        return dao(AntCashNow.class);
    }

    public Dao<AntCashNowLoan, String> getAntCashNowLoanDao() {
        return dao(AntCashNowLoan.class);
    }

    public Dao<BankData, String> getBankDataDao() {
        return dao(BankData.class);
    }

    public Dao<BillRelation, String> getBillRelationDao() {
        return dao(BillRelation.class);
    }

    public Dao<Budget, String> getBudgetDao() {
        return dao(Budget.class);
    }

    public Dao<ChargeImage, String> getChargeImageDao() {
        return dao(ChargeImage.class);
    }

    /**
     * This getter and getCreditExtraDao both return the DAO of CreditExtra.
     */
    public Dao<CreditExtra, Long> getCreditDao() {
        return dao(CreditExtra.class);
    }

    public Dao<CreditExtra, Long> getCreditExtraDao() {
        return dao(CreditExtra.class);
    }

    public Dao<CreditRepayment, String> getCreditRepaymentDao() {
        return dao(CreditRepayment.class);
    }

    public Dao<ExpenseProject, String> getExpenseProjectDao() {
        return dao(ExpenseProject.class);
    }

    public Dao<ExpenseCharge, String> getExpenseChargeDao() {
        return dao(ExpenseCharge.class);
    }

    public Dao<FixedFinanceProduct, String> getFixedFinanceProductDao() {
        return dao(FixedFinanceProduct.class);
    }

    public Dao<FixedFinanceProductExtra, String> getFfpExtraDao() {
        return dao(FixedFinanceProductExtra.class);
    }

    public Dao<FundBillType, String> getFundBillTypeDao() {
        return dao(FundBillType.class);
    }

    public Dao<HouseLoan, String> getHouseLoanDao() {
        return dao(HouseLoan.class);
    }

    public Dao<HouseLoanRepayment, String> getHouseLoanRepaymentDao() {
        return dao(HouseLoanRepayment.class);
    }

    public Dao<ImageUpload, String> getImageUploadDao() {
        return dao(ImageUpload.class);
    }

    public Dao<LoanOwed, String> getLoanOwedDao() {
        return dao(LoanOwed.class);
    }

    public Dao<ParentCategory, String> getParentCategoryDao() {
        return dao(ParentCategory.class);
    }

    public Dao<PrivilegeConfig, String> getPrivilegeConfigDao() {
        return dao(PrivilegeConfig.class);
    }

    public Dao<RecycleBin, String> getRecycleBinDao() {
        return dao(RecycleBin.class);
    }

    public Dao<TransferCycle, String> getTransferCycleDao() {
        return dao(TransferCycle.class);
    }

    public Dao<UserChargeRelation, String> getUserChargeRelationDao() {
        return dao(UserChargeRelation.class);
    }

    public Dao<UserImages, String> getUserImagesDao() {
        return dao(UserImages.class);
    }

    public Dao<Wish, String> getWishDao() {
        return dao(Wish.class);
    }

    public Dao<WishCharge, String> getWishChargerDao() {
        return dao(WishCharge.class);
    }

    public Dao<SyncRecord, Long> getSyncDao() {
        return dao(SyncRecord.class);
    }
}
