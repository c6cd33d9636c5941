package com.lormevio.accounting.service;

import com.lormevio.accounting.data.LoanOwedService;
import com.lormevio.accounting.services.BillTypeService;
import com.lormevio.accounting.statistics.BooksTypeRepository;
import com.lormevio.accounting.statistics.ChargeServiceImpl;
import com.lormevio.accounting.statistics.ImageUploadManager;
import com.lormevio.accounting.statistics.ParentCategoryDataSource;
import com.lormevio.accounting.statistics.ParentCategoryStore;
import com.lormevio.accounting.statistics.RecycleBinManager;
import com.lormevio.accounting.statistics.UserBillTypeServiceImpl;
import com.lormevio.accounting.statistics.UserExtraRepoImpl;
import com.lormevio.accounting.statistics.UserRepoImpl;

/**
 * Creates the app's data services once and hands them out.
 */
public class DataManager {

    private static volatile DataManager instance;

    private final VersionProvider versionProvider = new VersionProvider();
    private final SyncService2 userService = new UserRepoImpl(versionProvider);
    private final UserExtraRepo userExtraService = new UserExtraRepoImpl();
    private final ChargeRepository chargeRepository = new ChargeServiceImpl(versionProvider, userService);
    private final ChargeService chargeService = new ChargeService();
    private final BillTypeService userBillTypeService = new UserBillTypeServiceImpl(versionProvider);
    private final BooksTypeSource booksTypeService = new BooksTypeRepository(versionProvider);
    private final ShareBooksService shareBooksService = new ShareBooksService();
    private final ParentCategoryStore parentCategoryService = new ParentCategoryDataSource(versionProvider);
    private final RecycleBinRepository recycleBinService = new RecycleBinManager(versionProvider);
    private final ImageSaver imageSaver = new ImageUploadManager();

    private final LoanOwedService loanOwedService = new LoanOwedService(versionProvider);
    private final FundAccountService fundAccountService = new FundAccountService(versionProvider);

    private DataManager() {
    }

    public static DataManager getInstance() {
        if (instance == null) {
            synchronized (DataManager.class) {
                if (instance == null) {
                    instance = new DataManager();
                }
            }
        }
        return instance;
    }

    public VersionProvider getVersionProvider() {
        return versionProvider;
    }

    public SyncService2 getUserService() {
        return userService;
    }

    public UserExtraRepo getUserExtraService() {
        return userExtraService;
    }

    public ChargeRepository getChargeRepository() {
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

    public ImageSaver getImageSaver() {
        return imageSaver;
    }

    public LoanOwedService getLoanOwedService() {
        return loanOwedService;
    }

    public FundAccountService getFundAccountService() {
        return fundAccountService;
    }
}
