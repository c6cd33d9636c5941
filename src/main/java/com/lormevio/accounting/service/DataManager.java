/*
 * Builds one object for each of the app's data services when the single DataManager is first
 * created, then hands out those same objects through getters. Most services receive the same
 * versionProvider. A few services receive other services held here: LoginService and
 * ChargeServiceImpl get userService, DefaultCreditRepository gets chargeRepository, and
 * CreditChargeManager gets creditRepaymentService. Because of this, services that depend on each
 * other share one object. Field initializers run in declaration order, so a service must be
 * declared above any service it is passed to.
 */
package com.lormevio.accounting.service;

import com.lormevio.accounting.data.AutoConfigRepository;
import com.lormevio.accounting.data.BankDataRepository;
import com.lormevio.accounting.data.BillRelationRepository;
import com.lormevio.accounting.data.CreditRepository;
import com.lormevio.accounting.data.LoanOwedService;
import com.lormevio.accounting.data.TransferRepository;
import com.lormevio.accounting.service.impl.MemberRepository;
import com.lormevio.accounting.services.BillTypeService;
import com.lormevio.accounting.statistics.AntCashNowDataImpl;
import com.lormevio.accounting.statistics.AntCashNowLoanService;
import com.lormevio.accounting.statistics.AutoConfigDataSource;
import com.lormevio.accounting.statistics.BankDataSource;
import com.lormevio.accounting.statistics.BillRelationDataSource;
import com.lormevio.accounting.statistics.BooksTypeRepository;
import com.lormevio.accounting.statistics.ChargeRelationRepoImpl;
import com.lormevio.accounting.statistics.ChargeServiceImpl;
import com.lormevio.accounting.statistics.DbExpenseChargeStore;
import com.lormevio.accounting.statistics.DbTransferRepository;
import com.lormevio.accounting.statistics.DefaultCreditRepository;
import com.lormevio.accounting.statistics.ExpenseProjectRepo;
import com.lormevio.accounting.statistics.FixedFinanceExtraRepo;
import com.lormevio.accounting.statistics.FixedFinanceRepository;
import com.lormevio.accounting.statistics.FundBillTypeRepository;
import com.lormevio.accounting.statistics.HouseLoanRepositoryImpl;
import com.lormevio.accounting.statistics.ImageUploadManager;
import com.lormevio.accounting.statistics.MemberChargeSync;
import com.lormevio.accounting.statistics.ParentCategoryDataSource;
import com.lormevio.accounting.statistics.ParentCategoryStore;
import com.lormevio.accounting.statistics.PrivilegeConfigDataSource;
import com.lormevio.accounting.statistics.PrivilegeConfigStore;
import com.lormevio.accounting.statistics.BudgetRepository;
import com.lormevio.accounting.statistics.RecycleBinManager;
import com.lormevio.accounting.statistics.UserBillTypeServiceImpl;
import com.lormevio.accounting.statistics.UserExtraRepoImpl;
import com.lormevio.accounting.statistics.UserImagesRepoImpl;
import com.lormevio.accounting.statistics.UserRepoImpl;

/**
 * Creates the app's data services once and hands them out.
 */
public class DataManager {

    /**
     * The field is volatile so that a reference written inside the lock is visible to threads that
     * read it outside the lock. The unlocked check in getInstance relies on that visibility.
     */
    private static volatile DataManager instance;

    /**
     * This single provider is passed to most of the services below, so each of them holds this
     * exact object. FundAccountService, for example, sends its writes through
     * versionProvider.write.
     */
    private final VersionProvider versionProvider = new VersionProvider();
    /**
     * Must stay above loginService and chargeRepository, which take it as an argument. Moving it
     * below them would be an illegal forward reference in their initializers.
     */
    private final SyncService2 userService = new UserRepoImpl(versionProvider);
    private final LoginService loginService = new LoginService(userService);
    private final UserExtraRepo userExtraService = new UserExtraRepoImpl();
    /**
     * Must stay above creditExtraService, which is built with this same repository.
     */
    private final ChargeRepository chargeRepository = new ChargeServiceImpl(versionProvider, userService);
    private final ChargeService chargeService = new ChargeService();
    private final BillTypeService userBillTypeService = new UserBillTypeServiceImpl(versionProvider);
    private final BooksTypeSource booksTypeService = new BooksTypeRepository(versionProvider);
    private final ShareBooksService shareBooksService = new ShareBooksService();
    private final ParentCategoryStore parentCategoryService = new ParentCategoryDataSource(versionProvider);
    private final RecycleBinRepository recycleBinService = new RecycleBinManager(versionProvider);
    private final BudgetService budgetService = new BudgetRepository(versionProvider);
    private final SearchHistoryService searchHistoryService = new SearchHistoryService();
    private final BillDataSource billDataSource = new BillDataSource();
    private final ImageSaver imageSaver = new ImageUploadManager();
    private final BankDataRepository bankService = new BankDataSource();
    private final BillRelationRepository billRelationService = new BillRelationDataSource(versionProvider);
    private final ChargeRelationRepo installmentChargeService = new ChargeRelationRepoImpl(versionProvider);
    private final ExpenseProjectStore expenseProjectService = new ExpenseProjectRepo(versionProvider);
    private final FixedFinanceExtraStore ffpExtraService = new FixedFinanceExtraRepo(versionProvider);
    private final FundBillTypeDataSource fundBillService = new FundBillTypeRepository(versionProvider);
    private final MemberChargeStore memberChargeService = new MemberChargeSync(versionProvider);
    private final PrivilegeConfigStore privilegeConfigService = new PrivilegeConfigDataSource(versionProvider);
    private final UserImagesDao userImagesService = new UserImagesRepoImpl(versionProvider);
    private final MemberService memberService = new MemberRepository(versionProvider);
    private final AntCashNowRepository antCashNowService = new AntCashNowDataImpl();
    private final CreditRepository creditExtraService = new DefaultCreditRepository(versionProvider, chargeRepository);
    private final TransferRepository transferService = new DbTransferRepository(versionProvider);
    private final RemindService remindService = new RemindService();
    private final WishService wishService = new WishService();
    private final WishChargeService wishChargeService = new WishChargeService();
    private final CreditRepaymentService creditRepaymentService = new CreditRepaymentService();
    /**
     * Is built with the creditRepaymentService declared just above it, so the manager and
     * getCreditRepaymentService work on one object. That field must remain declared first.
     */
    private final CreditChargeManager creditChargeManager = new CreditChargeManager(creditRepaymentService, versionProvider);
    private final AutoConfigRepository autoConfigService = new AutoConfigDataSource(versionProvider);
    private final HouseLoanRepository houseLoanService = new HouseLoanRepositoryImpl(versionProvider);
    private final HouseLoanRepaymentService houseLoanRepaymentService = new HouseLoanRepaymentService(versionProvider);
    private final FinProductCalculator fixedFinanceProductService = new FixedFinanceRepository(versionProvider);
    private final ExpenseChargeStore expenseChargeService = new DbExpenseChargeStore(versionProvider);
    private final AntLoanService antCashNowLoanService = new AntCashNowLoanService();

    private final LoanOwedService loanOwedService = new LoanOwedService(versionProvider);
    /**
     * Takes the shared provider. deleteFundAccount, saveFundAccount, saveFundAccountsOrder and
     * mergeFundAccount run their database work through versionProvider.write, which supplies a
     * version and a timestamp to stamp on the rows.
     */
    private final FundAccountService fundAccountService = new FundAccountService(versionProvider);
    private final FundRecordDao recordDao = new FundRecordDao();

    /**
     * The constructor is private, so getInstance is the only way in. Every service is created
     * right here through the field initializers, not later when first requested.
     */
    private DataManager() {
    }

    /**
     * Uses double-checked locking. The outer check skips the lock once an instance exists. The
     * inner check covers two threads that both saw null: A takes the lock and builds the instance,
     * then B enters, finds it non-null, and returns A's object instead of building a second one.
     */
    public static DataManager getInstance() {
        if (instance == null) {
            synchronized (DataManager.class) {
                if (instance == null) {
                    instance = new DataManager();
                }
            }
        }
        // The same object comes back on every call after the first, so all callers share one set
        // of services.
        return instance;
    }

    /**
     * This getter and every one below return a field that was set once in the constructor. Nothing
     * is created lazily, and repeated calls return the identical object.
     */
    public VersionProvider getVersionProvider() {
        return versionProvider;
    }

    /** The versions of the user's sync (the same provider as getVersionProvider). */
    public VersionProvider getSyncService() {
        return versionProvider;
    }

    public LoginService getLoginService() {
        // This LoginService was built around the same userService that getUserService returns.
        return loginService;
    }

    public SyncService2 getUserService() {
        // Returns the object that loginService and chargeRepository were built with, so changes
        // made through it are seen by both.
        return userService;
    }

    public UserExtraRepo getUserExtraService() {
        return userExtraService;
    }

    public ChargeRepository getChargeRepository() {
        // Returns the same repository that creditExtraService was given when it was constructed.
        return chargeRepository;
    }

    public ChargeService getChargeService() {
        return chargeService;
    }

    public BillTypeService getUserBillTypeService() {
        return userBillTypeService;
    }

    public BooksTypeSource getBooksTypeService() {
        return booksTypeService;
    }

    public ShareBooksService getShareBooksService() {
        return shareBooksService;
    }

    public ParentCategoryStore getParentCategoryService() {
        return parentCategoryService;
    }

    public RecycleBinRepository getRecycleBinService() {
        return recycleBinService;
    }

    public BudgetService getBudgetService() {
        return budgetService;
    }

    public SearchHistoryService getSearchHistoryService() {
        return searchHistoryService;
    }

    public BillDataSource getBillDataSource() {
        return billDataSource;
    }

    public ImageSaver getImageSaver() {
        return imageSaver;
    }

    public LoanOwedService getLoanOwedService() {
        return loanOwedService;
    }

    public FundAccountService getFundAccountService() {
        // Returns the one FundAccountService. Its reads and writes take a Context on each call and
        // open the database through it, so the service itself keeps no per-user state.
        return fundAccountService;
    }

    public BankDataRepository getBankService() {
        return bankService;
    }

    public BillRelationRepository getBillRelationService() {
        return billRelationService;
    }

    public ChargeRelationRepo getInstallmentChargeService() {
        return installmentChargeService;
    }

    public ExpenseProjectStore getExpenseProjectService() {
        return expenseProjectService;
    }

    public FixedFinanceExtraStore getFfpExtraService() {
        return ffpExtraService;
    }

    public FundBillTypeDataSource getFundBillService() {
        return fundBillService;
    }

    public MemberChargeStore getMemberChargeService() {
        return memberChargeService;
    }

    public PrivilegeConfigStore getPrivilegeConfigService() {
        return privilegeConfigService;
    }

    public UserImagesDao getUserImagesService() {
        return userImagesService;
    }

    public MemberService getMemberService() {
        return memberService;
    }

    public AntCashNowRepository getAntCashNowService() {
        return antCashNowService;
    }

    public CreditRepository getCreditExtraService() {
        // This repository shares chargeRepository with getChargeRepository; it does not have a
        // separate copy.
        return creditExtraService;
    }

    public TransferRepository getTransferService() {
        return transferService;
    }

    public FinProductCalculator getFixedFinanceProductService() {
        return fixedFinanceProductService;
    }

    public ExpenseChargeStore getExpenseChargeService() {
        return expenseChargeService;
    }

    public AntLoanService getAntCashNowLoanService() {
        return antCashNowLoanService;
    }

    public HouseLoanRepository getHouseLoanService() {
        return houseLoanService;
    }

    public HouseLoanRepaymentService getHouseLoanRepaymentService() {
        return houseLoanRepaymentService;
    }

    public AutoConfigRepository getAutoConfigService() {
        return autoConfigService;
    }

    public RemindService getRemindService() {
        return remindService;
    }

    public WishService getWishService() {
        return wishService;
    }

    public WishChargeService getWishChargeService() {
        return wishChargeService;
    }

    public CreditChargeManager getCreditChargeManager() {
        // Holds the same creditRepaymentService that getCreditRepaymentService returns.
        return creditChargeManager;
    }

    public CreditRepaymentService getCreditRepaymentService() {
        return creditRepaymentService;
    }

    public FundRecordDao getRecordDao() {
        // recordDao is built without the shared provider, unlike most of the other services here.
        return recordDao;
    }
}
