/*
 * Reads and writes user bill types in the local ORMLite database and wraps most lookups in RxJava
 * Singles that run their queries when subscribed. Writes take the DBHelper write lock and run
 * inside one transaction. They stamp each changed row with a write date and a version one above
 * the user's current version, and queryRawBillTypes later returns rows above a given version while
 * mergeRawBillTypes applies incoming ones. Operation type 2 is the mark the removal path writes,
 * and many queries skip rows carrying it. Default bill types come from bundled JSON resources, not
 * the database. When a type is saved, updateBillRelation links it to a parent category and can
 * derive a default parent from the book's parent type.
 */
package com.lormevio.accounting.statistics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BillRelation;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.FundBillType;
import com.lormevio.accounting.db.ParentCategory;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZFastUpdate;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.services.BillTypeService;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.data.ItemKey;
import io.reactivex.Flowable;
import com.lormevio.accounting.service.VersionProvider;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.jsoniter.JsonIterator;
import com.jsoniter.spi.Config;
import com.jsoniter.spi.TypeLiteral;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import io.reactivex.Single;

/**
 * Keeps no cache between calls; every method goes back to DBHelper, so results reflect the
 * database at the moment the work runs.
 */
public class UserBillTypeServiceImpl implements BillTypeService {

    /**
     * Supplies the user's current version for saveBillType and saveBillTypeWithRelation, which
     * store version + 1. updateBillTypeOrder reads DataManager's provider instead.
     */
    private VersionProvider versionProvider;
    /**
     * Used by mergeRawBillTypes to record a merge that failed with SQLException.
     */
    private Logger log = new Logger("UserBillTypeServiceImpl");

    public UserBillTypeServiceImpl(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    /**
     * Loads the charge by id, then its bill type. A special-type charge matches on bill id alone,
     * so a row from any user or book with that id may come back. An ordinary charge must also
     * match the charge's user and book. Returns null when the charge is missing or no row matches,
     * and rows marked removed are not filtered out.
     */
    public static UserBillType findBillTypeByCharge(Context appContext, String chargeId) throws SQLException {
        UserCharge charge = DBHelper.getInstance(appContext).getUserChargeDao()
                .queryForId(chargeId);
        Dao<UserBillType, Long> typeDao = DBHelper.getInstance(appContext).getUserBillTypeDao();
        return charge == null ? null : charge.isSpecialTypeCharge()
                ? typeDao.queryBuilder().where()
                .eq("cbillid", charge.getBillId())
                .queryForFirst() : typeDao.queryBuilder().where()
                .eq("cbillid", charge.getBillId())
                .eq("cuserid", charge.getUserId())
                .eq("cbooksid", charge.getBooksId())
                .and(3)
                .queryForFirst();
    }

    /**
     * Same lookup as the charge version but starting from an auto-config record, and it always
     * matches bill, user and book together. Returns null when the config or the type is missing;
     * removed rows are not filtered.
     */
    public static UserBillType findBillTypeByAutoConfig(Context appContext, String autoConfig) throws SQLException {
        AutoConfig config = DBHelper.getInstance(appContext).getAutoConfigDao()
                .queryForId(autoConfig);
        Dao<UserBillType, Long> typeDao = DBHelper.getInstance(appContext).getUserBillTypeDao();
        return config == null ? null : typeDao.queryBuilder().where()
                .eq("cbillid", config.getBillId())
                .eq("cuserid", config.getUserId())
                .eq("cbooksid", config.getBooksId())
                .and(3)
                .queryForFirst();
    }

    /**
     * Emits the result of findBillTypeByCharge, so the value is empty when no charge is found.
     */
    @Override
    public Single<Optional<UserBillType>> loadBillType(Context context, String billId) {
        // Only the application context is captured by the deferred work, so the Single keeps no
        // reference to the caller's context. Any SQL error goes to onError.
        Context appContext = context.getApplicationContext();
        return Single.create(e -> {
            try {
                e.onSuccess(Optional.ofNullable(findBillTypeByCharge(appContext, billId)));
            } catch (Exception e1) {
                e.onError(e1);
            }
        });
    }

    /**
     * Emits findBillTypeByAutoConfig's result wrapped in Optional, which is empty when the config
     * or the type is missing. SQL errors reach onError.
     */
    public Single<Optional<UserBillType>> loadBillTypeFromConfig(Context context, String configId) {
        Context appContext = context.getApplicationContext();
        return Single.create(e -> {
            try {
                e.onSuccess(Optional.ofNullable(findBillTypeByAutoConfig(appContext, configId)));
            } catch (Exception e1) {
                e.onError(e1);
            }
        });
    }

    @Override
    public Single<Integer> updateBillTypeOrder(Context context, List<UserBillType> billTypes) {
        Context appContext = context.getApplicationContext();
        // A null or empty list returns 0 at once, without touching the database or taking the
        // lock.
        if (billTypes == null || billTypes.size() == 0) {
            return Single.just(0);
        }
        return Single.create(e -> {
            DBHelper instance = DBHelper.getInstance(appContext);
            // The lock covers the whole transaction and is released in finally, even when a query
            // or the version fetch throws.
            instance.getWriteLock().lock();
            try {
                Dao<UserBillType, Long> typeDao = instance.getUserBillTypeDao();
                // Every row touched in this call shares this one write date.
                Date writeDate = new Date();
                e.onSuccess(TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        // -1 means the version has not been fetched yet. It is read on the first
                        // stored row that matches, so an input with no matching rows never asks
                        // for a version, and every updated row gets the same value.
                        long version = -1;
                        int result = 0;
                        for (UserBillType billType : billTypes) {
                            UserBillType old = typeDao.queryBuilder().where()
                                    .eq("cuserid", billType.getUserId())
                                    .eq("cbooksid", billType.getBooksId())
                                    .eq("cbillid", billType.getBillId())
                                    .and(3)
                                    .queryForFirst();
                            // Inputs with no stored row are skipped rather than created, and only
                            // the order value is copied from the input. Example: five inputs of
                            // which three exist update three rows and emit 3.
                            if (old != null) {
                                if (version == -1) {
                                    version = DataManager.getInstance().getVersionProvider()
                                            .getVersionSync(appContext, old.getUserId()) + 1;
                                }
                                old.setOrder(billType.getOrder());
                                old.setUpdateTime(writeDate);
                                old.setVersion(version);
                                // Operation type 1 is the same value saveBillTypeWithRelation
                                // stores for a saved type.
                                old.setOperationType(1);
                                typeDao.update(old);
                                result++;
                            }
                        }
                        return result;
                    }
                }));
            } catch (Exception e1) {
                e.onError(e1);
            } finally {
                instance.getWriteLock().unlock();
            }
        });
    }

    /**
     * Relates each category to the new parent through the bill relations (the same rows the
     * classify screen saves).
     */
    @Override
    public Single<Integer> migrateUbs(Context context, String userId, String booksId, String fromCategoryId, String toCategoryId, Set<String> billIds) {
        // Each selected bill id becomes one ItemKey carrying the old category and the new parent
        // id. An empty set passes an empty list through, and the emitted count comes from
        // saveBillRelations.
        List<ItemKey> items = new ArrayList<>(billIds.size());
        for (String billId : billIds) {
            ItemKey item = new ItemKey(fromCategoryId, billId, null, null, null, null);
            item.setNewParentId(toCategoryId);
            items.add(item);
        }
        return DataManager.getInstance().getParentCategoryService().saveBillRelations(context, items, userId, booksId);
    }

    @Override
    public Single<Integer> deleteUbs(Context context, String userId, String booksId, Set<String> billIds) {
        // Copies the ids into a list and marks them one at a time through saveBillType.
        // concatMapSingle waits for each Single to finish before starting the next, and reduce
        // sums the 0 or 1 each returns. Example: three ids, two of them with live rows, emit 2; an
        // empty set emits 0.
        return Flowable.fromIterable(new ArrayList<>(billIds))
                .concatMapSingle(billId -> saveBillType(context, new UserBillType(userId, booksId, billId)))
                .reduce(0, (sum, count) -> sum + count);
    }

    @Override
    public Single<Integer> saveBillType(Context context, UserBillType billType) {
        Context appContext = context.getApplicationContext();
        // Marks the stored type as removed rather than writing the given fields. It fetches the
        // user's version first, then, under the write lock and in one transaction, sets operation
        // type 2 at version + 1 on the live type row and on its matching fund-bill-type rows.
        return versionProvider.getVersion(appContext, billType.getUserId())
                .map(version -> {
                    DBHelper instance = DBHelper.getInstance(appContext);
                    instance.getWriteLock().lock();
                    try {
                        return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                Dao<UserBillType, Long> typeDao = instance.getUserBillTypeDao();
                                // Only a live row qualifies, so marking a type that is already
                                // removed returns 0 and leaves its fund links untouched.
                                UserBillType old = typeDao.queryBuilder().where()
                                        .eq("cuserid", billType.getUserId())
                                        .eq("cbooksid", billType.getBooksId())
                                        .eq("cbillid", billType.getBillId())
                                        .ne("operatortype", 2)
                                        .and(4)
                                        .queryForFirst();
                                if (old != null) {
                                    old.setOperationType(2);
                                    old.setUpdateTime(new Date());
                                    old.setVersion(version + 1);
                                    typeDao.update(old);
                                    // Every live fund-bill-type link for the same user, book and
                                    // bill gets the same mark, the same version and a fresh write
                                    // date.
                                    UpdateBuilder<FundBillType, String> fundUpdateBuilder = instance.getFundBillTypeDao()
                                            .updateBuilder();
                                    fundUpdateBuilder.updateColumnValue("operatortype", 2)
                                            .updateColumnValue("iversion", version + 1)
                                            .updateColumnValue("cwritedate", new Date())
                                            .where()
                                            .eq("cuserid", billType.getUserId())
                                            .eq("cbillid", billType.getBillId())
                                            .eq("cbooksid", billType.getBooksId())
                                            .ne("operatortype", 2)
                                            .and(4);
                                    fundUpdateBuilder.update();
                                    return 1;
                                }
                                return 0;
                            }
                        });
                    } catch (Exception e1) {
                        // Any failure from the transaction surfaces as a RuntimeException on the
                        // Single's error path, and the finally block still releases the lock.
                        throw new RuntimeException(e1);
                    } finally {
                        instance.getWriteLock().unlock();
                    }
                });
    }

    @Override
    public Single<List<UserBillType>> queryBillTypes(Context context, String userId, String booksId, int type) {
        Context appContext = context.getApplicationContext();
        return Single.create(e -> {
            try {
                QueryBuilder<UserBillType, Long> builder = DBHelper.getInstance(appContext).getUserBillTypeDao()
                        .queryBuilder();
                // Rows sort by iorder, and ties sort by write date, both ascending.
                builder.orderBy("iorder", true);
                builder.orderBy("cwritedate", true);
                Where<UserBillType, Long> where = builder.where()
                        .eq("cuserid", userId)
                        .eq("itype", type);
                // A null books id asks for the bill types that belong to no book.
                if (booksId == null) {
                    where.isNull("cbooksid");
                } else {
                    where.eq("cbooksid", booksId);
                }
                // and(4) joins the user, type, book and live-row clauses; whichever books branch
                // ran counts as one clause.
                e.onSuccess(where
                        .ne("operatortype", 2)
                        .and(4).query());
            } catch (Exception e1) {
                e.onError(e1);
            }
        });
    }

    @Override
    public Single<List<UserBillType>> queryBillTypeSelection(Context context, String userId, String booksId, int type) {
        Context appContext = context.getApplicationContext();
        return Single.create(e -> {
            try {
                QueryBuilder<UserBillType, Long> builder = DBHelper.getInstance(appContext).getUserBillTypeDao()
                        .queryBuilder();
                // Only bill id, name and book id are loaded, so the other fields of the returned
                // objects stay at their defaults.
                builder.selectColumns("cbillid")
                        .selectColumns("cname").selectColumns("cbooksid");
                Where<UserBillType, Long> where = builder.where();
                where.eq("cuserid", userId)
                        .eq("itype", type)
                        .ne("operatortype", 2);
                // op counts the clauses to AND: user, type and live-row make 3, and a non-empty
                // booksId adds a fourth. With a null or empty booksId, the live types of every
                // book for that user and type are returned.
                int op = 3;
                if (!TextUtils.isEmpty(booksId)) {
                    where.eq("cbooksid", booksId);
                    op = 4;
                }
                e.onSuccess(where.and(op).query());
            } catch (Exception e1) {
                e.onError(e1);
            }
        });
    }

    @Override
    public Single<Map<Integer, Map<String, List<UserBillType>>>> loadBillTypeMap(Context context, int type) {
        Context appContext = context.getApplicationContext();
        // The resource is parsed only when subscribed. A parse failure, rethrown as
        // RuntimeException, reaches the subscriber through Single.create.
        return Single.create(e -> e.onSuccess(readBillTypeResource(appContext, type)));
    }

    /**
     * Returns parent book type mapped to named lists of types. Type 0 repeats one shared resource
     * under each parent book type, while any other type reads a resource already keyed by parent
     * type.
     */
    private Map<Integer, Map<String, List<UserBillType>>> readBillTypeResource(Context context, int type) {
        Config config = JZApp.getJsoniterConfig();
        Map<Integer, Map<String, List<UserBillType>>> result;
        if (type == 0) {
            TypeLiteral<Map<String, List<UserBillType>>> mapTypeLiteral = new TypeLiteral<Map<String, List<UserBillType>>>() {
            };
            // The int array lists the parent book types that each receive a copy of the shared
            // lists.
            int[] parentBookTypeNames = context.getResources().getIntArray(R.array.booksTypeName_short_parentType);
            result = new LinkedHashMap<>();
            try {
                byte[] bytes = AppUtils.readStream(context.getResources().openRawResource(R.raw.bill_type_in));
                Map<String, List<UserBillType>> typeMap;
                for (int bkType : parentBookTypeNames) {
                    // The same bytes are deserialized again for each parent type, so every entry
                    // owns separate objects. indexBillTypes later stamps each object with its
                    // parent type, and with shared objects the last parent type would overwrite
                    // the others.
                    typeMap = JsonIterator.deserialize(config, bytes, mapTypeLiteral);
                    result.put(bkType, typeMap);
                }
            } catch (Exception e) {
                // The type-0 branch rethrows any read or parse error unchecked; the other branch
                // wraps only IOException.
                throw new RuntimeException(e);
            }
        } else {
            TypeLiteral<Map<Integer, Map<String, List<UserBillType>>>> typeTypeLiteral = new TypeLiteral<Map<Integer, Map<String, List<UserBillType>>>>() {
            };
            try {
                result = JsonIterator.deserialize(config, AppUtils.readStream(context
                        .getResources().openRawResource(R.raw.bill_type_out)), typeTypeLiteral);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return result;
    }

    @Override
    public Single<Integer> saveBillTypeWithRelation(Context context, UserBillType billType, String categoryId, int mode) {
        Context appContext = context.getApplicationContext();
        // Returns -1 when a live type with the same user, book, kind and name but another bill id
        // exists. Returns -2 when such a type exists only as removed and mode is 0. Otherwise it
        // returns the create or update count. The passed object is changed in place: its operation
        // type, date and version, and possibly its bill id and row id.
        return versionProvider.getVersion(appContext, billType.getUserId())
                .map(version -> {
                    DBHelper instance = DBHelper.getInstance(appContext);
                    // The write lock is taken outside the transaction, as the merge method
                    // takes it.
                    instance.getWriteLock().lock();
                    try {
                        return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                // Validation runs inside the transaction, so a missing books id,
                                // name or user id fails the Single with IllegalArgumentException
                                // after the lock is taken; finally still releases it.
                                if (billType.getBooksId() == null || billType.getName() == null || billType.getUserId() == null) {
                                    throw new IllegalArgumentException("Illegal UserBillType!");
                                }
                                try {
                                    Dao<UserBillType, Long> typeDao = instance.getUserBillTypeDao();
                                    // The ne on cbillid leaves the type itself out, so saving a
                                    // type under its own current name never counts as a clash.
                                    UserBillType old = typeDao.queryBuilder().where()
                                            .eq("cuserid", billType.getUserId())
                                            .eq("cbooksid", billType.getBooksId())
                                            .eq("cname", billType.getName())
                                            .ne("cbillid", billType.getBillId())
                                            .eq("itype", billType.getType())
                                            .and(5)
                                            .queryForFirst();
                                    if (old != null) {
                                        // a live bill type with the same name already exists
                                        if (old.getOperationType() != 2) {
                                            return -1;
                                        }
                                        // Example: a removed type named like this one has bill id
                                        // X. In mode 2 this save takes id X, so the id lookup
                                        // below finds that row and the update brings it back with
                                        // the new fields. Modes other than 0 and 2 keep the
                                        // caller's id and save alongside the removed row.
                                        if (mode == 2) {
                                            billType.setBillId(old.getBillId());
                                        } else if (mode == 0) {
                                            return -2;
                                        }
                                    }
                                    // Fields are stamped before the id lookup, so both the create
                                    // and the update path store operation type 1, one write date
                                    // and version + 1.
                                    billType.setOperationType(1);
                                    Date writeDate = new Date();
                                    billType.setUpdateTime(writeDate);
                                    billType.setVersion(version + 1);
                                    old = typeDao.queryBuilder().where()
                                            .eq("cuserid", billType.getUserId())
                                            .eq("cbooksid", billType.getBooksId())
                                            .eq("cbillid", billType.getBillId())
                                            .and(3)
                                            .queryForFirst();
                                    // A new type gets a relation whenever the current user's
                                    // category flag is not -1, even with an empty categoryId;
                                    // updateBillRelation then derives a default parent.
                                    if (old == null) {
                                        if (JZApp.getCurrentUser().getCategoryFlag() != -1) {
                                            updateBillRelation(appContext, categoryId, billType, instance, writeDate, version);
                                        }
                                        return typeDao.create(billType);
                                    }
                                    // Copying the stored row id makes the DAO update overwrite
                                    // that row instead of inserting one. An existing type's
                                    // relation changes only when a category id is given.
                                    billType._setId(old._getId());
                                    if (!TextUtils.isEmpty(categoryId)) {
                                        updateBillRelation(appContext, categoryId, billType, instance, writeDate, version);
                                    }
                                    return typeDao.update(billType);
                                } catch (SQLException e1) {
                                    throw new RuntimeException(e1);
                                }
                            }
                        });
                    } finally {
                        instance.getWriteLock().unlock();
                    }
                });
    }

    /**
     * Points the type at categoryId, or, when that is empty, at a parent category chosen from the
     * book's parent type and the type's name, creating that category if needed. It then updates
     * the existing relation row or creates one. It runs inside saveBillTypeWithRelation's
     * transaction and lock and writes that call's date and version + 1.
     */
    private void updateBillRelation(Context appContext, String categoryId, UserBillType billType, DBHelper helper, Date writeDate, Long version) throws SQLException, IOException {
        JZDao<BillRelation, String> relationDao = (JZDao<BillRelation, String>) helper.getBillRelationDao();
        // The prepared update leaves categoryid and cbillid as placeholders, bound at the end once
        // the final category id is known.
        JZFastUpdate<BillRelation, String> update = relationDao
                .fastUpdate();
        String booksId = billType.getBooksId();
        String userId = billType.getUserId();
        // 执行两步：1。更新关联关系，使其指向正确的Category
        // 2。关联关系如果不存在，创建新的关联关系
        update.updateColumnValue("cwritedate", writeDate)
                .updateColumnValue("operatortype", 1)
                .updateColumnValue("iversion", version + 1)
                .updateColumnValue("categoryid", JZWhere.ARG).where()
                .eq("cbillid", JZWhere.ARG)
                .eq("cbooksid", booksId)
                .eq("cuserid", userId)
                .and(3);

        // Empty categoryId: the book is looked up among regular books, then among shared books. No
        // book, or a parent type of -1, returns without touching any relation.
        if (TextUtils.isEmpty(categoryId)) {
            AccountBook book = helper.getBooksTypeDao().queryForId(booksId);
            if (book == null) {
                book = helper.getShareBooksDao().queryForId(booksId);
            }
            if (book == null || book.getParentType() == -1) {
                return;
            }
            String parentTypeCode;
            // Type 1 uses the book's parent type as the lookup code, and every other type uses the
            // fixed code -10.
            if (billType.getType() == 1) {
                parentTypeCode = String.valueOf(book.getParentType());
            } else {
                parentTypeCode = "-10";
            }
            Map<String, String> parentNames = DataManager.getInstance().getParentCategoryService()
                    .getBillRelation(appContext, parentTypeCode)
                    .blockingGet();
            // The service maps type names to parent names for that code. A name with no entry
            // leaves categoryId empty, so the final relation step does nothing.
            String parentName = parentNames.get(billType.getName());
            if (parentName != null) {
                Dao<ParentCategory, String> categoryDao = helper.getParentCategoryDao();
                QueryBuilder<ParentCategory, String> queryBuilder = categoryDao
                        .queryBuilder();
                // A live parent category with that name in the same book and user is reused as is.
                queryBuilder.where().eq("cname", parentName)
                        .eq("cbooksid", booksId).eq("cuserid", userId)
                        .ne("operatortype", 2).and(4);
                ParentCategory category = queryBuilder.queryForFirst();
                if (category == null) {
                    Config config = JZApp.getJsoniterConfig();
                    TypeLiteral<Map<String, Map<String, String>>> mapTypeLiteral = new TypeLiteral<Map<String, Map<String, String>>>() {
                    };
                    // Otherwise the category id is built from the books id and an id read from a
                    // resource keyed first by code and then by parent name. Example: books id B
                    // and resource id P give B_P.
                    Map<String, Map<String, String>> parentCategoryNames = JsonIterator.deserialize(config, AppUtils
                            .readStream(appContext.getResources().openRawResource(R.raw.parent_category_id)), mapTypeLiteral);
                    categoryId = booksId + "_" + parentCategoryNames.get(parentTypeCode).get(parentName);
                    category = categoryDao.queryForId(categoryId);
                    // The built id is created, or overwritten to bring it back, only when it is
                    // missing or marked removed; a live row with that id is used unchanged.
                    if (category == null || category.getOperationType() == 2) {
                        category = new ParentCategory(categoryId, userId, booksId, parentName, billType.getType());
                        category.setVersion(version + 1);
                        category.setUpdateTime(writeDate);
                        category.setOperationType(0);
                        categoryDao.createOrUpdate(category);
                    }
                } else {
                    categoryId = category.getCategoryId();
                }
            }
        }
        // null值由上面处理。非空但是找不到关联关系的，需要创建关联关系。
        if (!TextUtils.isEmpty(categoryId) && update.bindArgs(categoryId, billType.getBillId()).update() <= 0) {
            // Reached only when no relation row for this bill, book and user was updated, so a new
            // relation is created with operation type 0 at the shared version and date. bindArgs
            // fills categoryid first, then cbillid, in placeholder order.
            BillRelation relation = new BillRelation(userId, booksId, billType.getBillId(), categoryId);
            relation.setVersion(version + 1);
            relation.setUpdateTime(writeDate);
            relation.setOperationType(0);
            relationDao.create(relation);
        }
    }

    @Override
    public Single<Optional<UserBillType>> queryBillTypeById(Context context, String userId, String billId, String booksId) {
        // Matches user, bill and book and skips removed rows; the Optional is empty when nothing
        // matches.
        Context appContext = context.getApplicationContext();
        return Single.create(e -> {
            try {
                QueryBuilder<UserBillType, Long> builder = DBHelper.getInstance(appContext)
                        .getUserBillTypeDao()
                        .queryBuilder();

                builder.where().eq("cuserid", userId)
                        .eq("cbillid", billId)
                        .eq("cbooksid", booksId)
                        .ne("operatortype", 2).and(4);
                e.onSuccess(Optional.ofNullable(builder.queryForFirst()));
            } catch (Exception e1) {
                e.onError(e1);
            }
        });
    }

    /**
     * Emits an empty list when no ids are given. Rows come back in the same order as
     * billIds. Ids with no row are dropped.
     */
    @Override
    public Single<List<UserBillType>> queryBillTypesByIds(Context context, String userId, String booksId, String[] billIds) {
        Context appContext = context.getApplicationContext();
        return Single.create(e -> {
            if (billIds == null || billIds.length == 0) {
                e.onSuccess(Collections.emptyList());
                return;
            }
            try {
                QueryBuilder<UserBillType, Long> builder = DBHelper.getInstance(appContext)
                        .getUserBillTypeDao()
                        .queryBuilder();
                // This lookup does not filter out removed rows, so marked types come back too.
                builder.where().eq("cuserid", userId)
                        .eq("cbooksid", booksId)
                        .in("cbillid", (Object[]) billIds)
                        .and(3);
                List<UserBillType> types = builder.query();
                // 这里需要保证顺序，有序的，
                final List<String> billIdOrder = Arrays.asList(billIds);
                // The comparator sorts by each row's bill id position in the input array,
                // replacing whatever order the database returned.
                Collections.sort(types, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareBillTypes((UserBillType) o1, (UserBillType) o2);
                    }

                    public int compareBillTypes(UserBillType lhs, UserBillType rhs) {
                        // Example: for billIds [b, a], row b has index 0 and row a has index 1, so
                        // b sorts first. Every returned row's id comes from the array, so neither
                        // index is -1.
                        return billIdOrder.indexOf(lhs.getBillId()) - billIdOrder.indexOf(rhs.getBillId());
                    }
                });
                e.onSuccess(types);
            } catch (Exception e1) {
                e.onError(e1);
            }
        });
    }

    @Override
    public Integer deleteBillsByUser(Context context, String userId) throws SQLException {
        // Deletes every bill row of the user outright, synchronously and without the write lock,
        // and returns the deleted count. No removed mark or version is written, so sync sees
        // nothing of it.
        DeleteBuilder<UserBill, String> billDb = DBHelper.getInstance(context).getUserBillDao()
                .deleteBuilder();
        billDb.where().eq("cuserid", userId);
        return billDb.delete();
    }

    @Override
    public Integer deleteBillTypesByUser(Context context, String userId) throws SQLException {
        // Same hard delete, applied to the user's bill type rows.
        DeleteBuilder<UserBillType, Long> billDb = DBHelper.getInstance(context).getUserBillTypeDao()
                .deleteBuilder();
        billDb.where().eq("cuserid", userId);
        return billDb.delete();
    }

    @Override
    public Map<Integer, List<UserBillType>> loadDefaultBillTypes(Context context) {
        // Both pools are parsed fresh on every call and keyed by billId_parentType. The returned
        // types are unsaved objects built from resources.
        Map<String, UserBillType> inPool = indexBillTypes(readBillTypeResource(context, 0), 0);
        Map<String, UserBillType> outPool = indexBillTypes(readBillTypeResource(context, 1), 1);
        LinkedHashMap<Integer, List<UserBillType>> result = new LinkedHashMap<>();
        Map<String, Map<Integer, List<String>>> jsonMap;
        try {
            // The defaults resource maps a direction key to a book type to an ordered list of bill
            // ids. Only the key in selects the type-0 pool, and every other key selects the type-1
            // pool.
            byte[] bytes = AppUtils.readStream(context.getResources().openRawResource(R.raw.bill_type_defaults));
            jsonMap = JsonIterator.deserialize(JZApp.getJsoniterConfig(), bytes, new TypeLiteral<Map<String, Map<Integer, List<String>>>>() {
            });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        UserBillType defaultType;
        for (Map.Entry<String, Map<Integer,
                List<String>>> jsonEntry : jsonMap.entrySet()) {
            boolean isIn = "in".equals(jsonEntry.getKey());
            for (Map.Entry<Integer, List<String>> bkEntry : jsonEntry.getValue().entrySet()) {
                int bkId = bkEntry.getKey();
                // Lists are keyed by book type in first-seen order, and both directions append
                // into the same list for a given book type.
                List<UserBillType> billTypes = result.get(bkId);
                if (billTypes == null) {
                    billTypes = new ArrayList<>();
                    result.put(bkId, billTypes);
                }
                for (String billId : bkEntry.getValue()) {
                    // Example: bill id 7 under book type 3 is looked up as 7_3. Missing entries
                    // are logged and skipped, so a list can be shorter than its id list, and a
                    // repeated id adds the same object twice.
                    defaultType = isIn ? inPool.get(billId + "_" + bkId) : outPool.get(billId + "_" + bkId);
                    if (defaultType != null) {
                        billTypes.add(defaultType);
                    } else {
                        Log.e("---", String.format("Default billType not found in bill pool!!!!->type %s, billId=%s, bkType=%s", jsonEntry.getKey(), billId, bkId));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Flattens the parsed resource into one pool and mutates each object in place, setting its
     * kind to type and its books id to the parent type as text. When a billId_parentType key
     * repeats, the last one seen wins.
     */
    private Map<String, UserBillType> indexBillTypes(Map<Integer, Map<String, List<UserBillType>>> accountMap, int type) {
        Map<String, UserBillType> pool = new HashMap<>();
        for (Map.Entry<Integer, Map<String, List<UserBillType>>> entry : accountMap.entrySet()) {
            int parentType = entry.getKey();
            for (List<UserBillType> billTypes : entry.getValue().values()) {
                for (UserBillType billType : billTypes) {
                    billType.setType(type);
                    billType.setBooksId(String.valueOf(parentType));
                    pool.put(billType.getBillId() + "_" + parentType, billType);
                }
            }
        }
        return pool;
    }

    @Override
    public List<UserBillType.Raw> queryRawBillTypes(Context context, String userId, long version) throws SQLException {

        // Returns the user's rows whose version is strictly above the given one, in raw form, as
        // the outgoing delta for sync.
        return DBHelper.getInstance(context).getRawDao(UserBillType.Raw.class).queryBuilder()
                .where().gt("iversion", version).eq("cuserid", userId).and(2).query();
    }

    /**
     * Merges synced raw rows inside one transaction. First, every local row of the user above
     * preVer is moved to userVer + 1. Then each incoming row is inserted, or replaces the local one only when its
     * write time is newer. Equal times keep the local row. Emits false on SQLException.
     */
    @Override
    public boolean mergeRawBillTypes(Context context, Iterator<UserBillType.Raw> types, String userId, long preVer, long userVer) {
        DBHelper dbHelper = DBHelper.getInstance(context.getApplicationContext());
        dbHelper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    JZDao<UserBillType.Raw, Integer> rawDao = dbHelper.getRawDao(UserBillType.Raw.class);
                    UpdateBuilder<UserBillType.Raw, Integer> updateBuilder = rawDao.updateBuilder();
                    // Only the user's rows above preVer get the new version.
                    updateBuilder.updateColumnValue("iversion", userVer + 1);
                    updateBuilder.where().eq("cuserid", userId).and().gt("iversion", preVer);
                    updateBuilder.update();
                    // Built once with three placeholders, then rebound to user, book and bill for
                    // each incoming row, loading only the id and write time.
                    JZFastQuery<UserBillType.Raw, Integer> queryBuilder =
                            rawDao.fastQuery().selectColumns("cid")
                                    .selectColumns("cwritedate").where()
                                    .eq("cuserid", JZWhere.ARG)
                                    .eq("cbooksid", JZWhere.ARG)
                                    .eq("cbillid", JZWhere.ARG).and(3).build();
                    while (types.hasNext()) {
                        UserBillType.Raw update = types.next();
                        UserBillType.Raw exist = queryBuilder
                                .bindArgs(update.userId, update.booksId, update.billId)
                                .queryForFirst();
                        // Copying the local id makes rawDao.update overwrite that row instead of
                        // inserting a duplicate.
                        if (exist != null) {
                            update.id = exist.id;
                        }
                        if (exist == null) {
                            rawDao.create(update);
                        } else {
                            if (exist.updateTime.compareTo(update.updateTime) < 0) {
                                rawDao.update(update);
                            }
                        }
                    }
                    // An empty iterator still runs the version bump and returns true.
                    return true;
                }
            });
        } catch (SQLException e) {
            log.d("mergeCreditExtra failed", e);
            return false;
        } finally {
            dbHelper.getWriteLock().unlock();
        }
    }

    @Override
    public Single<Optional<UserBillType>> queryExpenseBillType(Context context, String userId, String billid) {
        // Looks in the book whose id is the user id followed by _expense and does not filter
        // removed rows. It queries through the given context directly, and SQL errors thrown in
        // the lambda reach onError through Single.create.
        return Single.create(e -> {
            UserBillType billType = DBHelper.getInstance(context).getUserBillTypeDao().queryBuilder()
                    .where().eq("cuserid", userId)
                    .eq("cbooksid", userId + "_expense")
                    .eq("cbillid", billid).and(3)
                    .queryForFirst();
            e.onSuccess(Optional.ofNullable(billType));
        });
    }


    @Override
    public Single<List<UserBillType>> queryBillTypesOrdered(Context context, String userId, String booksId) {

        Context appContext = context.getApplicationContext();
        return Single.create(e -> {
            QueryBuilder<UserBillType, Long> queryBuilder = DBHelper.getInstance(appContext).getUserBillTypeDao().queryBuilder();
            // Live types of one book ordered by iorder only; ties keep whatever order the database
            // returns.
            queryBuilder.orderBy("iorder", true);
            Where<UserBillType, Long> where = queryBuilder.where();
            List<UserBillType> billTypes = where.eq("cuserid", userId)
                    .eq("cbooksid", booksId)
                    .ne("operatortype", 2).and(3)
                    .query();
            e.onSuccess(billTypes);
        });
    }

    @Override
    public Single<UserBillType> findBillType(Context context, String billName, String userId, String booksId, String fundId, int type) {

        // Tries four lookups in order, each limited to live rows of the user, book and kind: exact
        // name, then a name matching either of two fixed patterns, then the bill linked to fundId,
        // then the type with the smallest iorder. An empty billName skips the first step.
        Context appContext = context.getApplicationContext();
        return Single.create(e -> {
            DBHelper dbHelper = DBHelper.getInstance(appContext);
            UserBillType billType = null;
            if (!TextUtils.isEmpty(billName)) {
                Where<UserBillType, Long> where = dbHelper.getUserBillTypeDao().queryBuilder().where();
                billType = where.eq("cname", billName)
                        .eq("cuserid", userId)
                        .eq("cbooksid", booksId)
                        .eq("itype", type)
                        .ne("operatortype", 2).and(5).queryForFirst();
            }
            // or(2) folds the two LIKE clauses into one group, so and(5) combines that group with
            // user, book, kind and live-row. The first pattern match in database order wins.
            if (billType == null) {
                billType = dbHelper.getUserBillTypeDao().queryBuilder()
                        .where()
                        .like("cname", "%其他%")
                        .like("cname", "%其它%")
                        .or(2)
                        .eq("cuserid", userId)
                        .eq("cbooksid", booksId)
                        .eq("itype", type)
                        .ne("operatortype", 2).and(5).queryForFirst();
            }
            if (billType == null) {
                // Only the bill id column is loaded from the fund link, which is all the next
                // query needs.
                FundBillType fundBillType = dbHelper.getFundBillTypeDao().queryBuilder()
                        .selectColumns("cbillid")
                        .where()
                        .eq("cfundid", fundId)
                        .eq("cbooksid", booksId)
                        .eq("cuserid", userId)
                        .eq("itype", type)
                        .ne("operatortype", 2)
                        .and(5)
                        .queryForFirst();
                if (fundBillType != null) {
                    billType = dbHelper.getUserBillTypeDao().queryBuilder()
                            .where()
                            .eq("cuserid", userId)
                            .eq("cbooksid", booksId)
                            .eq("cbillid", fundBillType.getBillId())
                            .eq("itype", type)
                            .ne("operatortype", 2)
                            .and(5)
                            .queryForFirst();
                }
            }
            if (billType == null) {
                QueryBuilder<UserBillType, Long> queryBuilder = dbHelper.getUserBillTypeDao().queryBuilder();
                queryBuilder.orderBy("iorder", true);
                billType = queryBuilder.where()
                        .eq("cuserid", userId)
                        .eq("cbooksid", booksId)
                        .eq("itype", type)
                        .ne("operatortype", 2)
                        .and(4)
                        .queryForFirst();
            }

            e.onSuccess(billType);
        });
    }


    @Override
    public Single<Pair<FundAccount, UserBillType>> findBillTypeAndAccount(Context context, String userId, String booksId, String fundName, String billName, int type, String fundId) {
        // Resolves a type by name and an account by name, then fills in whichever is missing. When
        // both are found, no fallback runs and the fundId argument is ignored.
        Context appContext = context.getApplicationContext();

        return Single.create(e -> {
            DBHelper dbHelper = DBHelper.getInstance(appContext);
            UserBillType billType = null;
            if (!TextUtils.isEmpty(billName)) {
                billType = dbHelper.getUserBillTypeDao().queryBuilder().where().eq("cname", billName)
                        .eq("cuserid", userId)
                        .eq("cbooksid", booksId)
                        .eq("itype", type)
                        .ne("operatortype", 2)
                        .and(5)
                        .queryForFirst();
            }

            FundAccount fundAccount = null;
            if (!TextUtils.isEmpty(fundName)) {
                Dao<FundAccount, String> fundAccountDao = DBHelper.getInstance(appContext).getFundAccountDao();
                // Accounts are matched per user, not per book, and among same-named accounts the
                // smallest iorder wins.
                fundAccount = fundAccountDao.queryBuilder().orderBy("iorder", true).where()
                        .eq("cuserid", userId)
                        .eq("cacctname", fundName)
                        .ne("operatortype", 2).and(3).queryForFirst();
            }

            if (billType == null || fundAccount == null) {
                if (billType == null && fundAccount != null) {
                    // Only the account was found, so findBillType runs blocking inside this
                    // Single, using the account's fund id for its fund-link step.
                    billType = findBillType(appContext, billName, userId, booksId, fundAccount.getFundId(), type).blockingGet();
                } else if (billType != null && fundAccount == null) {
                    // find fundAccount
                    FundBillType fundBillType = dbHelper.getFundBillTypeDao().queryBuilder()
                            .selectColumns("cbillid")
                            .selectColumns("cfundid")
                            .where()
                            .eq("cbillid", billType.getBillId())
                            .eq("cbooksid", booksId)
                            .eq("itype", billType.getType())
                            .eq("cuserid", userId)
                            .ne("operatortype", 2)
                            .and(5)
                            .queryForFirst();
                    // Uses the account linked through the type's fund link unless that account is
                    // marked removed; otherwise fundId, then the user's first live account by
                    // iorder.
                    if (fundBillType != null && fundBillType.getFundAccount().getOperationType() != 2) {
                        fundAccount = fundBillType.getFundAccount();
                    } else {
                        fundAccount = dbHelper.getFundAccountDao().queryBuilder().where()
                                .eq("cfundid", fundId)
                                .ne("operatortype", 2)
                                .eq("cuserid", userId)
                                .and(3).queryForFirst();
                        if (fundAccount == null) {
                            fundAccount = dbHelper.getFundAccountDao().queryBuilder().orderBy("iorder", true)
                                    .where().ne("operatortype", 2)
                                    .eq("cuserid", userId).and(2).queryForFirst();
                        }
                    }
                } else {
                    // Neither was found: the type falls back to the fixed name patterns and then
                    // the smallest iorder, and the account falls back to fundId and then the first
                    // live account.
                    billType = dbHelper.getUserBillTypeDao().queryBuilder()
                            .where()
                            .like("cname", "%其他%")
                            .like("cname", "%其它%")
                            .or(2)
                            .eq("itype", type)
                            .eq("cuserid", userId)
                            .eq("cbooksid", booksId)
                            .ne("operatortype", 2)
                            .and(5).queryForFirst();
                    if (billType == null) {
                        billType = dbHelper.getUserBillTypeDao().queryBuilder()
                                .orderBy("iorder", true)
                                .where()
                                .eq("cuserid", userId)
                                .eq("cbooksid", booksId)
                                .eq("itype", type)
                                .ne("operatortype", 2)
                                .and(4)
                                .queryForFirst();
                    }
                    if (!TextUtils.isEmpty(fundId)) {
                        fundAccount = dbHelper.getFundAccountDao().queryBuilder().where().eq("cfundid", fundId)
                                .ne("operatortype", 2)
                                .eq("cuserid", userId)
                                .and(3)
                                .queryForFirst();
                    }
                    if (fundAccount == null) {
                        Dao<FundAccount, String> fundAccountDao = DBHelper.getInstance(appContext).getFundAccountDao();
                        fundAccount = fundAccountDao.queryBuilder().orderBy("iorder", true).where()
                                .eq("cuserid", userId)
                                .ne("operatortype", 2).and(2).queryForFirst();
                    }
                }
            }

            // The pair holds the account first and the type second.
            e.onSuccess(new Pair<>(fundAccount, billType));
        });
    }

    /**
     * 搜索账单类型名称
     */
    @Override
    public Single<List<String>> queryBillTypeNames(Context context, String userId, String key) {
        Context appContext = context.getApplicationContext();
        return Single.create(e -> {
            QueryBuilder<UserBillType, Long> queryBuilder = DBHelper.getInstance(appContext).getUserBillTypeDao().queryBuilder();
            // Distinct names only, so the same name from several books appears once, ordered by
            // iorder.
            queryBuilder.distinct().selectColumns("cname");
            Where<UserBillType, Long> where = queryBuilder.where();
            where.eq("cuserid", userId)
                    .raw("length(cbillid) >= 4")
                    .like("cname", "%".concat(key).concat("%"))
                    .ne("operatortype", 2)
                    .and(4);
            // The raw length clause keeps only bill ids of four or more characters and counts as
            // one of the four clauses in and(4). Example: key ab matches any live name containing
            // ab.
            queryBuilder.orderBy("iorder", true);
            List<UserBillType> list = queryBuilder.query();
            List<String> resultNames = new ArrayList<>();
            for (UserBillType billType : list) {
                resultNames.add(billType.getName());
            }
            e.onSuccess(resultNames);
        });
    }

    @Override
    public Single<String[]> getCategoryNames(Context context, String userId) {
        Context appContext = context.getApplicationContext();
        // fromCallable runs the query on subscribe and sends errors to onError. It returns the
        // distinct names of the user's live types across all books, in database order, because no
        // ordering is set.
        return Single.fromCallable(() -> {
            QueryBuilder<UserBillType, Long> queryBuilder = DBHelper.getInstance(appContext).getUserBillTypeDao().queryBuilder();
            queryBuilder.distinct().selectColumns("cname");
            queryBuilder.where().eq("cuserid", userId).ne("operatortype", 2).and(2);
            List<UserBillType> list = queryBuilder.query();
            String[] names = new String[list.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = list.get(i).getName();
            }
            return names;
        });
    }
}
