/*
 * Keeps a user's parent categories, and the relations that link bill types to them, in the local
 * database and hands them to callers as RxJava Singles. Each write first reads the user's current
 * version from the version provider and stamps the changed rows with that version plus one. It
 * then runs while holding the database helper's write lock, often inside an ORMLite transaction.
 * Sync uses the raw query and merge methods: rows above a minimum version are read out, and
 * incoming rows are inserted or replace older local rows by write date. Deletion is soft, setting
 * operation type 2, which queryParentCategories and the duplicate-name check in saveParentCategory
 * skip. Default categories come from two bundled JSON maps: one turns bill type names into parent
 * names, the other turns parent names into category ids.
 */
package com.lormevio.accounting.statistics;

import android.content.Context;
import android.text.TextUtils;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.CategoryItem;
import com.lormevio.accounting.data.ItemKey;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BillRelation;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ParentCategory;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZFastUpdate;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.statistics.ParentCategoryStore;
import com.lormevio.accounting.service.VersionProvider;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.jsoniter.JsonIterator;
import com.jsoniter.spi.Config;
import com.jsoniter.spi.TypeLiteral;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class ParentCategoryDataSource implements ParentCategoryStore {

    /**
     * Used only when mergeParentCategories fails; the Single-returning methods pass their errors
     * on to subscribers instead of logging them.
     */
    Logger logger = new Logger();

    /**
     * Supplies the user's current version; every write here stamps rows with that value plus one,
     * so version 41 yields rows at 42.
     */
    private final VersionProvider versionProvider;

    public ParentCategoryDataSource(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    /**
     * Returns every raw parent category row of the user whose iversion is strictly above
     * minVersion, meaning what changed after that version; and(2) joins the two conditions.
     */
    @Override
    public List<ParentCategory.Raw> queryRawParentCategories(Context context, String userId, long minVersion) throws SQLException {
        return DBHelper.getInstance(context).getRawDao(ParentCategory.Raw.class)
                .queryBuilder().where().gt("iversion", minVersion)
                .eq("cuserid", userId).and(2).query();
    }

    /**
     * Applies incoming sync records under the write lock and in one transaction. Returns true when
     * every record was applied. Returns false after a logged SQLException, in which case ORMLite
     * rolls the transaction back.
     */
    @Override
    public boolean mergeParentCategories(Context context, Iterator<ParentCategory.Raw> iterator, String userId, long minVersion, long newVersion) {
        DBHelper dbHelper = DBHelper.getInstance(context.getApplicationContext());
        dbHelper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    JZDao<ParentCategory.Raw, Object> rawDao = dbHelper.getRawDao(ParentCategory.Raw.class);
                    UpdateBuilder<ParentCategory.Raw, Object> updateBuilder = rawDao.updateBuilder();
                    // Every row of this user above minVersion is moved to newVersion + 1 before
                    // the incoming records are applied.
                    updateBuilder.updateColumnValue("iversion", newVersion + 1)
                            .where().eq("cuserid", userId).and().gt("iversion", minVersion);
                    updateBuilder.update();

                    // Prepared once and re-bound for each record: it finds the local row with the
                    // same category id and user, fetching only the id and the write date the
                    // comparison needs.
                    JZFastQuery<ParentCategory.Raw, String> fastQuery =
                            rawDao.fastQuery()
                                    .selectColumns("categoryid")
                                    .selectColumns("cwritedate")
                                    .where()
                                    .eq("categoryid", JZWhere.ARG)
                                    .eq("cuserid", JZWhere.ARG)
                                    .and(2)
                                    .build();
                    while (iterator.hasNext()) {
                        ParentCategory.Raw category = iterator.next();
                        ParentCategory.Raw dbCategory = fastQuery.bindArgs(category.categoryId, category.userId).queryForFirst();
                        // A missing row is created; an existing row is replaced only when its
                        // write date is strictly earlier, so equal or newer local rows win.
                        if (dbCategory == null) {
                            rawDao.create(category);
                        } else if (dbCategory.updateTime.compareTo(category.updateTime) < 0) {
                            // the incoming record is newer
                            rawDao.update(category);
                        }
                    }
                    return true;
                }
            });
        } catch (SQLException e) {
            logger.d("mergeParentCategory failed", e);
        } finally {
            dbHelper.getWriteLock().unlock();
        }
        return false;
    }

    /**
     * Seeds default parent categories once per user. It emits -1 when the user already has any,
     * otherwise the number of lines written. Each account book gets categories of itype 1 from the
     * mappings under its parent type. A final pass with no book id uses the mappings under the key
     * "-10" with itype 0.
     */
    @Override
    public Single<Integer> initParentCategories(final Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getVersion(appContext, userId)
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(final Long version) throws Exception {
                        final DBHelper instance = DBHelper.getInstance(appContext);
                        // The write lock is taken outside the transaction, in the same order as
                        // the merge method takes it.
                        instance.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(instance.getConnectionSource(),
                                    new Callable<Integer>() {
                                        @Override
                                        public Integer call() throws Exception {
                                            Dao<ParentCategory, String> parentCategoryDao = instance.getParentCategoryDao();
                                            // No operatortype filter is applied, so soft-deleted
                                            // rows also count and a user whose categories were all
                                            // deleted is still treated as seeded.
                                            long count = parentCategoryDao.queryBuilder()
                                                    .where().eq("cuserid", userId).countOf();
                                            // already initialized for this user
                                            if (count > 0) {
                                                return -1;
                                            }

                                            // blockingGet runs the book query synchronously inside
                                            // the transaction, so the list is complete before any
                                            // rows are inserted.
                                            List<AccountBook> accountBooks = DataManager.getInstance()
                                                    .getBooksTypeService().getAccountBooks(appContext, userId).blockingGet();
                                            Map<String, Map<String, String>> billRelation = loadBillRelationship(appContext);
                                            Map<String, Map<String, String>> categoryIds = loadParentCategoryIds(appContext);
                                            int insertedCount = 0;
                                            for (AccountBook book : accountBooks) {
                                                // The book's parent type, turned into a string,
                                                // picks the inner maps; a parent type of 3 reads the
                                                // entries under "3" in both JSON files.
                                                String parentType = String.valueOf(book.getParentType());
                                                insertedCount += insertParentCategories(appContext, userId,
                                                        book.getBooksId(), version + 1, billRelation.get(parentType),
                                                        categoryIds.get(parentType), 1);
                                            }
                                            // The book id passed here is null, so the set of bill
                                            // types depends on how queryBillTypes treats a null
                                            // book; the rows still take each bill type's own books
                                            // id.
                                            insertedCount += insertParentCategories(appContext, userId,
                                                    null, version + 1, billRelation.get("-10"),
                                                    categoryIds.get("-10"), 0);
                                            return insertedCount;
                                        }
                                    });
                        } finally {
                            instance.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Creates one parent category and one bill relation for each of the user's bill types whose
     * name has an entry in billRelation; other bill types are skipped. Returns the sum of the
     * lines changed by createOrUpdate and by create, normally 2 for each matched bill type.
     */
    private int insertParentCategories(Context context, String userId, String booksId, Long version,
                                       Map<String, String> billRelation, Map<String, String> categoryIds, int itype) throws SQLException {
        DBHelper instance = DBHelper.getInstance(context);
        List<UserBillType> userBillTypes = DataManager.getInstance().getUserBillTypeService()
                .queryBillTypes(context, userId, booksId, itype).blockingGet();
        Date now = new Date();
        int insertCount = 0;
        Dao<ParentCategory, String> parentCategoryDao = instance.getParentCategoryDao();
        Dao<BillRelation, String> billRelationDao = instance.getBillRelationDao();
        for (UserBillType billType : userBillTypes) {
            // Two lookups map a bill type's name to its parent category name, then map that parent
            // name to its category id.
            String parentName = billRelation.get(billType.getName());
            if (parentName != null) {
                String categoryId = categoryIds.get(parentName);
                String actualBooksId = billType.getBooksId();
                // The key joins the bill type's own books id and the category id, so "b1" and "c7"
                // give "b1_c7". The same category is therefore a separate row in each book, and
                // bill types sharing a parent reuse the row through createOrUpdate.
                String primaryKey = actualBooksId + "_" + categoryId;
                ParentCategory parentCategory = new ParentCategory(primaryKey, userId, actualBooksId, parentName, itype);
                BillRelation relation = new BillRelation(userId, actualBooksId, billType.getBillId(), primaryKey);
                parentCategory.setUpdateTime(now);
                parentCategory.setVersion(version);
                parentCategory.setOperationType(0);
                Dao.CreateOrUpdateStatus createOrUpdateStatus = parentCategoryDao.createOrUpdate(parentCategory);
                insertCount += createOrUpdateStatus.getNumLinesChanged();
                relation.setUpdateTime(now);
                relation.setVersion(version);
                relation.setOperationType(0);
                // Relations use create rather than createOrUpdate, so each matched bill type adds
                // a new relation row, counted as 1.
                insertCount += billRelationDao.create(relation);
            }
        }
        return insertCount;
    }

    /**
     * Parses the bundled parent_category_id JSON into outer key, then parent name to category id,
     * the shape insertParentCategories reads.
     */
    private Map<String, Map<String, String>> loadParentCategoryIds(Context context) throws IOException {
        return JsonIterator.deserialize(JZApp.getJsoniterConfig(),
                AppUtils.readStream(context.getResources().openRawResource(R.raw.parent_category_id)),
                new com.jsoniter.spi.TypeLiteral<Map<String, Map<String, String>>>() {
                });
    }

    /**
     * Parses the bundled bill_relationship JSON into outer key, then bill type name to parent
     * name.
     */
    private Map<String, Map<String, String>> loadBillRelationship(Context context) throws IOException {
        return JsonIterator.deserialize(JZApp.getJsoniterConfig(),
                AppUtils.readStream(context.getResources().openRawResource(R.raw.bill_relationship)),
                new com.jsoniter.spi.TypeLiteral<Map<String, Map<String, String>>>() {
                });
    }

    /**
     * Reads and parses bill_relationship again on every subscription, and emits the inner map
     * stored under billId in the same outer map that initParentCategories indexes by parent type.
     */
    @Override
    public Single<Map<String, String>> getBillRelation(Context context, final String billId) {
        final Context appContext = context.getApplicationContext();
        final Config config = JZApp.getJsoniterConfig();
        return Single.create((emitter) -> {
            byte[] bytes = AppUtils.readStream(appContext.getResources().openRawResource(R.raw.bill_relationship));
            Map<String, Map<String, String>> relations = JsonIterator.deserialize(config, bytes,
                    new TypeLiteral<Map<String, Map<String, String>>>() {
                    });
            emitter.onSuccess(relations.get(billId));
        });
    }

    /**
     * Runs the SQL held in the getUserParentCategorys string resource. Its five positional
     * arguments come in the order book, user, itype, book, itype, so the statement's placeholders
     * must keep that order. The first four columns of each row build a CategoryItem, with the
     * fourth parsed as an integer.
     */
    @Override
    public Single<List<CategoryItem>> queryUserParentCategories(Context context, String userId, String bookId, int itype) {
        Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<CategoryItem>>() {
            @Override
            public void subscribe(SingleEmitter<List<CategoryItem>> e)
                    throws Exception {
                Dao<UserBillType, Long> userBillTypeDao =
                        DBHelper.getInstance(appContext).getUserBillTypeDao();
                String parentCategoriesSql =
                        appContext.getResources().getString(R.string.getUserParentCategorys);
                GenericRawResults<String[]> rawResults =
                        userBillTypeDao.queryRaw(
                                parentCategoriesSql,
                                bookId,
                                userId,
                                String.valueOf(itype),
                                bookId,
                                String.valueOf(itype));
                List<String[]> results = rawResults.getResults();
                List<CategoryItem> categories = new ArrayList<>();
                CategoryItem defaultCategory = null;
                // When several rows carry the uncategorized name, only the last one survives,
                // because each overwrites defaultCategory.
                for (String[] raw : results) {
                    // the uncategorized entry is moved to the end
                    if ("未分类".equals(raw[1])) {
                        defaultCategory = new CategoryItem(raw[0], raw[1], raw[2], Integer.valueOf(raw[3]));
                    } else {
                        categories.add(new CategoryItem(raw[0], raw[1], raw[2], Integer.valueOf(raw[3])));
                    }
                }
                if (defaultCategory != null) {
                    categories.add(defaultCategory);
                }
                e.onSuccess(categories);
            }
        });
    }

    /**
     * Emits the user's non-deleted parent categories of one book, sorted by category id in
     * ascending order; only the five selected columns are filled in the returned objects.
     */
    @Override
    public Single<List<ParentCategory>> queryParentCategories(Context context, String userId, String bookId, int itype) {
        Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ParentCategory>>() {
            @Override
            public void subscribe(SingleEmitter<List<ParentCategory>> e) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                Dao<ParentCategory, String> dao = helper.getParentCategoryDao();
                QueryBuilder<ParentCategory, String> builder = dao.queryBuilder();
                Where<ParentCategory, String> where = builder.orderBy("categoryid", true)
                        .selectColumns("categoryid")
                        .selectColumns("cbooksid")
                        .selectColumns("cuserid")
                        .selectColumns("cname")
                        .selectColumns("itype")
                        .where()
                        .eq("cuserid", userId)
                        .and().eq("cbooksid", bookId)
                        .and().ne("operatortype", 2);
                // An itype of -1 means every type; any other value narrows the result to that
                // type.
                if (itype != -1) {
                    where.and().eq("itype", itype);
                }
                e.onSuccess(where.query());
            }
        });
    }

    /**
     * Loads bill types through the getCategoryUb SQL, whose _SQL_HOLDER_ token becomes a condition
     * on the category. A null or empty categoryId turns it into "is null". Any other value turns
     * it into "= ?", which is bound first, so the token must come before the other three
     * placeholders in the SQL.
     */
    @Override
    public Single<List<UserBillType>> queryUserBillTypes(Context context, String userId, String bookId, String categoryId, int itype) {
        Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<UserBillType>>() {
            @Override
            public void subscribe(SingleEmitter<List<UserBillType>> e) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                Dao<UserBillType, Long> billTypeDao =
                        helper.getUserBillTypeDao();
                String categoryUb = appContext.getResources().getString(R.string.getCategoryUb);
                if (TextUtils.isEmpty(categoryId)) {
                    GenericRawResults<UserBillType> results = billTypeDao.queryRaw(
                            categoryUb.replace("_SQL_HOLDER_", "is null"),
                            billTypeDao.getRawRowMapper(),
                            String.valueOf(itype), bookId, userId);
                    e.onSuccess(results.getResults());
                } else {
                    GenericRawResults<UserBillType> results = billTypeDao.queryRaw(
                            categoryUb.replace("_SQL_HOLDER_", "= ?"),
                            billTypeDao.getRawRowMapper(),
                            categoryId, String.valueOf(itype), bookId, userId);
                    e.onSuccess(results.getResults());
                }

            }
        });
    }

    /**
     * Looks a category up by primary key, such as the books-id-plus-category-id keys built during
     * seeding; soft-deleted rows are returned as well.
     */
    @Override
    public Single<ParentCategory> getParentCategory(Context context, String categoryId) {
        Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<ParentCategory>() {
            @Override
            public void subscribe(SingleEmitter<ParentCategory> e) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                Dao<ParentCategory, String> dao = helper.getParentCategoryDao();
                e.onSuccess(dao.queryForId(categoryId));
            }
        });
    }

    /**
     * Creates or updates the category under the write lock and emits the lines changed. It emits
     * -1 when another non-deleted category in the same book already has this name. Operation type
     * becomes 1 when insert is true and 0 otherwise.
     */
    @Override
    public Single<Integer> saveParentCategory(Context context, final ParentCategory category, final boolean insert) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getVersion(appContext, category.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        DBHelper helper = DBHelper.getInstance(appContext);
                        helper.getWriteLock().lock();
                        try {
                            Dao<ParentCategory, String> dao = helper.getParentCategoryDao();
                            QueryBuilder<ParentCategory, String> builder = dao.queryBuilder();
                            // and(3) combines name, book and not-deleted; only the id column is
                            // fetched because the check needs nothing more than whether a row
                            // exists.
                            ParentCategory dbCategory = builder.selectColumns("categoryid")
                                    .where().eq("cname", category.getName())
                                    .eq("cbooksid", category.getBooksId())
                                    .ne("operatortype", 2).and(3).queryForFirst();
                            // a category with the same name already exists in this book
                            if (dbCategory != null) {
                                return -1;
                            }
                            category.setVersion(version + 1);
                            category.setUpdateTime(new Date());
                            category.setOperationType(insert ? 1 : 0);
                            Dao.CreateOrUpdateStatus status = dao.createOrUpdate(category);
                            return status.getNumLinesChanged();
                        } finally {
                            helper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Soft-deletes a category and all its bill relations, giving each operation type 2 and the
     * version plus one. Emits 0 when the id is unknown. Otherwise it emits the category's updated
     * count plus the number of relations changed, so a category with three relations normally
     * gives 1 + 3 = 4.
     */
    @Override
    public Single<Integer> deleteParentCategory(Context context, String categoryId, String userId) {
        Context appContext = context.getApplicationContext();
        return versionProvider.getVersion(appContext, userId)
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long currentVersion) throws Exception {
                        DBHelper helper = DBHelper.getInstance(appContext);
                        helper.getWriteLock().lock();
                        try {
                            Dao<ParentCategory, String> dao = helper.getParentCategoryDao();
                            Dao<BillRelation, String> relationDao = helper.getBillRelationDao();
                            UpdateBuilder<BillRelation, String> relationUpdateBuilder = relationDao.updateBuilder();
                            ParentCategory parentCategory = dao.queryForId(categoryId);
                            if (parentCategory == null) {
                                return 0;
                            }
                            // One timestamp is shared so that the category and its relations carry
                            // identical write dates.
                            Date now = new Date();
                            parentCategory.setOperationType(2);
                            parentCategory.setUpdateTime(now);
                            parentCategory.setVersion(currentVersion + 1);
                            int deletedCount = dao.update(parentCategory);
                            relationUpdateBuilder
                                    .updateColumnValue("operatortype", 2)
                                    .updateColumnValue("iversion", currentVersion + 1)
                                    .updateColumnValue("cwritedate", now)
                                    .where().eq("categoryid", categoryId);
                            return deletedCount + relationUpdateBuilder.update();
                        } finally {
                            helper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Groups the book's bill types under their parent category ids, adding two extra keys for
     * uncategorized items split by bill type. Every given category gets a list even when it
     * matches nothing, so callers see every category.
     */
    @Override
    public Single<Map<String, List<ItemKey>>> groupBillTypesByCategory(Context context, List<ParentCategory> categories, String booksId) {
        Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Map<String, List<ItemKey>>>() {
            @Override
            public void subscribe(SingleEmitter<Map<String, List<ItemKey>>> e) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                Dao<UserBillType, Long> dao = helper.getUserBillTypeDao();
                Map<String, List<ItemKey>> category = new HashMap<>();
                category.put("未分类0", new ArrayList<>());
                category.put("未分类1", new ArrayList<>());
                String userId;
                // With no categories, the current app user is queried and no category keys exist,
                // so items go to the uncategorized groups; otherwise the first category's user is
                // used for all of them.
                if (categories == null || categories.size() == 0) {
                    userId = JZApp.getCurrentUserId();
                } else {
                    userId = categories.get(0).getUserId();
                    for (ParentCategory pc : categories) {
                        List<ItemKey> list = new ArrayList<>();
                        category.put(pc.getCategoryId(), list);
                    }
                }
                // The SQL takes the book then the user, and each row has six columns; the sixth is
                // parsed as an integer.
                GenericRawResults<String[]> rawResults = dao.queryRaw(
                        appContext.getResources().getString(R.string.getBookAllBillRelation),
                        booksId, userId
                );
                for (String[] raw : rawResults.getResults()) {
                    ItemKey item = new ItemKey(raw[0], raw[1], raw[2], raw[3], raw[4], Integer.valueOf(raw[5]));
                    // Items are grouped by their parent id, which is compared against the
                    // category ids in the map.
                    List<ItemKey> list = category.get(item.getParentId());
                    // bill types without a known category go to the uncategorized group of their type
                    if (list == null) {
                        // Bill type 0 goes to "未分类0" and every other value goes to "未分类1".
                        if (item.getBillType() == 0) {
                            list = category.get("未分类0");
                        } else {
                            list = category.get("未分类1");
                        }
                    }
                    if (list != null) {
                        list.add(item);
                    }
                }
                e.onSuccess(category);
            }
        });
    }

    /**
     * Moves each given bill type to its new category in one transaction and emits how many items
     * were written. An existing relation for the bill, book and user is rewritten in place; when
     * none matches, a new row is created. Three items of which two match existing rows give 2 + 1
     * = 3.
     */
    @Override
    public Single<Integer> saveBillRelations(Context context, final List<ItemKey> items,
                                         final String userId, final String booksId) {
        Context appContext = context.getApplicationContext();
        return versionProvider.getVersion(appContext, userId)
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        final DBHelper helper = DBHelper.getInstance(appContext);
                        // The write lock is taken outside the transaction, as the merge methods
                        // take it.
                        helper.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(helper.getConnectionSource(),
                                    new Callable<Integer>() {
                                        @Override
                                        public Integer call() throws Exception {
                                            JZDao<BillRelation, String> dao = (JZDao<BillRelation, String>)
                                                    helper.getBillRelationDao();
                                            Date now = new Date();
                                            // Built once; its three ARG slots are bound for each
                                            // item in the order operation type, category id, bill
                                            // id.
                                            JZFastUpdate<BillRelation, String> fastUpdate = dao.fastUpdate();
                                            fastUpdate
                                                    .updateColumnValue("cwritedate", now)
                                                    .updateColumnValue("operatortype", JZWhere.ARG)
                                                    .updateColumnValue("iversion", version + 1)
                                                    .updateColumnValue("cuserid", userId)
                                                    .updateColumnValue("cbooksid", booksId)
                                                    .updateColumnValue("categoryid", JZWhere.ARG)
                                                    .where().eq("cbillid", JZWhere.ARG)
                                                    .eq("cbooksid", booksId)
                                                    .eq("cuserid", userId).and(3);
                                            int effectCount = 0;
                                            for (ItemKey item : items) {
                                                String billId = item.getBillId();
                                                String categoryId = item.getCategoryId();
                                                String currentRelationId = item.getParentId();
                                                // without a new category the existing relation is marked deleted
                                                if (categoryId == null) {
                                                    // The category column keeps the item's current
                                                    // parent id, so the row marked deleted still names
                                                    // the category it belonged to.
                                                    fastUpdate.bindArgs("2", currentRelationId, billId);
                                                } else {
                                                    fastUpdate.bindArgs("0", categoryId, billId);
                                                }
                                                int effect = fastUpdate.update();
                                                // Each item counts once, however many rows its
                                                // update matched.
                                                if (effect > 0) {
                                                    effectCount++;
                                                } else {
                                                    // no existing relation row, insert one
                                                    BillRelation relation = new BillRelation(userId, booksId, billId, categoryId);
                                                    relation.setOperationType(0);
                                                    relation.setUpdateTime(now);
                                                    relation.setVersion(version + 1);
                                                    effectCount += dao.create(relation);
                                                }
                                            }
                                            return effectCount;
                                        }
                                    });
                        } finally {
                            helper.getWriteLock().unlock();
                        }
                    }
                });
    }
}
