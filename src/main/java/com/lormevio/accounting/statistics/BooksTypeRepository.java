/*
 * Reads and writes account-book records (BooksType) in the local SQLite store through ORMLite, for
 * the user's own books, the sample database and the preset books, and for sync. The methods called
 * by the UI wrap their database work in RxJava Singles. Nothing runs until subscription, and
 * failures reach the subscriber as errors. Every write stamps rows with a new version, one above
 * the value from the injected VersionProvider, plus the current time, so a later sync can find
 * them. Delete, reorder, move and merge hold DBHelper's write lock, and most writes run inside an
 * ORMLite transaction. Row lookups skip records whose operatortype is 2, the value deleteBooksType
 * writes to mark a book as deleted.
 */
package com.lormevio.accounting.statistics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.BooksTypeSource;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.VersionProvider;
import com.lormevio.accounting.data.AccountBookDraft;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BillRelation;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.ParentCategory;
import com.lormevio.accounting.db.SampleDB;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JoinHelper;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.event.BookActionEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

public class BooksTypeRepository implements BooksTypeSource {

    private Logger logger=new Logger();

    /**
     * Supplies the user's current data version. getVersionSync is called inside transactions, and
     * getVersion is used as a Single that the reactive writes chain onto. Writers always store
     * that value plus one.
     */
    private VersionProvider syncHelper;

    public BooksTypeRepository(VersionProvider versionProvider){
        syncHelper=versionProvider;
    }
    /**
     * Looks up a single book by primary key in the user database. An unknown id gives an empty
     * Optional rather than an error, and only a SQLException becomes onError.
     */
    @Override
    public Single<Optional<BooksType>> getBooksTypeById(Context context, String booksId) {
        // Only the application context is captured by the deferred work, because the query runs
        // later, at subscription time.
        Context appCtx=context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<BooksType>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<BooksType>> emitter) {
                try {
                    BooksType booksType=DBHelper.getInstance(appCtx).getBooksTypeDao().queryForId(booksId);
                    emitter.onSuccess(Optional.ofNullable(booksType));
                } catch (SQLException e) {
                    logger.d("getUserBooksTypeById failed!",e);
                    emitter.onError(e);
                }
            }
        });

    }

    /**
     * Same lookup as getBooksTypeById but against SampleDB, so ids resolve only among the sample
     * data set.
     */
    @Override
    public Single<Optional<BooksType>> getSampleBooksTypeById(Context context, String booksId) {
        Context appCtx=context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<BooksType>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<BooksType>> emitter) {
                try {
                    BooksType booksType=SampleDB.getInstance(appCtx).getBooksTypeDao().queryForId(booksId);
                    emitter.onSuccess(Optional.ofNullable(booksType));
                } catch (SQLException e) {
                    logger.d("getUserBooksTypeById failed!",e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Returns the user's books sorted by iorder ascending, excluding rows with iparenttype -1 and
     * rows marked deleted (operatortype 2).
     */
    @Override
    public Single<List<BooksType>> getBooksTypes(Context context,String userId) {
        Context appCtx=context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<BooksType>>() {


            @Override
            public void subscribe(SingleEmitter<List<BooksType>> emitter) {
                DBHelper db=DBHelper.getInstance(appCtx);
                try {
                    QueryBuilder<BooksType,String> queryBuilder=db.getBooksTypeDao().queryBuilder();
                    // and(3) joins the three preceding clauses with AND: cuserid = userId,
                    // iparenttype != -1 and operatortype != 2.
                    queryBuilder.where().eq("cuserid",userId).ne("iparenttype",-1).ne("operatortype",2).and(3);
                    queryBuilder.orderBy("iorder",true);
                    emitter.onSuccess(queryBuilder.query());
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Lists the current user's live books whose defaultmemberids text contains memberId. The
     * userId is taken from JZApp rather than from a parameter. Exceptions thrown here are turned
     * into onError by Single.create.
     */
    @Override
    public Single<List<BooksType>> getBooksTypesByMember(Context context, String memberId) {
        Context appCtx=context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<BooksType>>() {
            @Override
            public void subscribe(SingleEmitter<List<BooksType>> emitter) throws Exception {
                DBHelper dbHelper=DBHelper.getInstance(appCtx);
                QueryBuilder<BooksType,String> queryBuilder=dbHelper.getBooksTypeDao().queryBuilder();
                // A substring LIKE match, so an id that appears inside a longer id in the same
                // column also matches. and(4) combines all four conditions.
                queryBuilder.where()
                        .like("defaultmemberids","%"+memberId+"%")
                        .eq("cuserid",JZApp.getCurrentUserId())
                        .ne("iparenttype",-1)
                        .ne("operatortype",2)
                        .and(4);
                emitter.onSuccess(queryBuilder.query());
            }
        });
    }

    /**
     * Same filter as getBooksTypes, iorder ascending, with one extra clause that drops the book
     * whose cbooksid equals booksId.
     */
    @Override
    public Single<List<BooksType>> getBooksTypesExcluding(Context context, String userId, String booksId) {
        Context appCtx=context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<BooksType>>() {
            @Override
            public void subscribe(SingleEmitter<List<BooksType>> emitter) {

                try {
                    DBHelper db=DBHelper.getInstance(appCtx);
                    QueryBuilder<BooksType,String> queryBuilder=db.getBooksTypeDao().queryBuilder();
                    // orderBy is set on the builder before where(), and the order of those calls
                    // does not change the query. and(4) ANDs the user, not-deleted, not-booksId
                    // and iparenttype conditions.
                    queryBuilder.orderBy("iorder",true).where()
                            .eq("cuserid",userId)
                            .ne("operatortype",2)
                            .ne("cbooksid",booksId)
                            .ne("iparenttype",-1)
                            .and(4);
                    emitter.onSuccess(queryBuilder.query());
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }


    /**
     * Builds summary rows for the user's own books first, then for the shared books, using two raw
     * SQL statements kept as string resources. Each result row is a String array read by position.
     * A non-numeric or null value in a numeric column throws, and the Single fails.
     */
    @Override
    public Single<List<AccountBookDraft>> getBooksTypeInfos(Context context, String userId) {
        Context appCtx=context.getApplicationContext();

        return Single.create(new SingleOnSubscribe<List<AccountBookDraft>>() {
            @Override
            public void subscribe(SingleEmitter<List<AccountBookDraft>> emitter) throws Exception {
                DBHelper dbHelper=DBHelper.getInstance(appCtx);
                Dao<BooksType,String> dao=dbHelper.getBooksTypeDao();
                // Both statements take userId as their only bound argument and are expected to
                // return at least eight columns, or nine for the shared query.
                String sql=appCtx.getString(R.string.getUserBooksTypeInfo);
                GenericRawResults<String[]> rawResults=dao.queryRaw(sql,userId);
                List<String[]> results=rawResults.getResults();
                List<AccountBookDraft> list=new ArrayList<>(results.size());
                for(String[] re:results){
                    // Columns 0 to 7 map to the draft's constructor in order. The second argument
                    // false marks the book as not shared, and the member count is fixed at 0.
                    AccountBookDraft accountBookDraft=new AccountBookDraft(re[0],false,re[1],re[2],
                            Integer.valueOf(re[3]),Double.valueOf(re[4]),
                            Double.valueOf(re[5]),0,
                            Integer.valueOf(re[6]),re[7]);
                    list.add(accountBookDraft);
                }
                String sql_share_books=appCtx.getString(R.string.getUserShareBooksInfo);
                rawResults=dao.queryRaw(sql_share_books,userId);
                results=rawResults.getResults();
                for(String[] re:results){
                    // For each shared book, counts its member rows in bk_share_books_member that
                    // have istate 0. That is one extra query per shared book.
                    int members=(int)dao.queryRawValue("SELECT count(cmemberid) FROM bk_share_books_member WHERE cbooksid = ? AND istate = 0",re[0]);
                    AccountBookDraft accountBookDraft=new AccountBookDraft(re[0],true,re[1],re[2]
                            ,Integer.valueOf(re[3]),Double.valueOf(re[4]),Double.valueOf(re[5]),members,Integer.valueOf(re[6]),re[7]);
                    // Column 8 of the shared query is stored as the admin id. Own books never get
                    // one.
                    accountBookDraft.setAdminId(re[8]);
                    list.add(accountBookDraft);
                }
                emitter.onSuccess(list);
            }
        });
    }

    /**
     * Runs getBooksTypes and the share-books service query and zips them. Both must succeed, and
     * an error from either fails the result. The output lists own books first in iorder order,
     * then shared books in the order the service returns them.
     */
    @Override
    public Single<List<AccountBook>> getAccountBooks(Context context, String userId) {
        Context appCtx=context.getApplicationContext();
        return getBooksTypes(context,userId).zipWith(DataManager.getInstance().getShareBooksService().getUserShareBooks(appCtx,userId), new BiFunction<List<BooksType>, List<ShareBooks>, List<AccountBook>>() {
            @Override
            public List<AccountBook> apply(List<BooksType> booksTypes, List<ShareBooks> shareBooks) {
                // Presized to the combined count. For example, 3 own books plus 2 shared books
                // gives a capacity of 5.
                List<AccountBook> list=new ArrayList<AccountBook>(booksTypes.size()+shareBooks.size());
                list.addAll(booksTypes);
                list.addAll(shareBooks);
                return list;
            }
        });
    }

    /**
     * Saves a book in one transaction, using mode to choose the action. The caller's rawBooksType
     * always gets the new time and version, even when nothing is written. The Pair's Integer is 1
     * when a row was written and 0 when mode 0 found a duplicate name. Only the copy branch
     * returns a non-null BooksType.
     */
    @Override
    public Single<Pair<BooksType, Integer>> saveBooksType(Context context, BooksType rawBooksType, int mode) {
        Context appCtx=context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Pair<BooksType, Integer>>() {
            @Override
            public void subscribe(SingleEmitter<Pair<BooksType, Integer>> emitter) throws Exception {
                DBHelper dbHelper=DBHelper.getInstance(appCtx);
                // The whole branch, including the seeded bills and copied bill types, commits or
                // rolls back together. A failure inside is rethrown as SQLException and becomes
                // onError.
                emitter.onSuccess(TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Pair<BooksType, Integer>>() {
                    @Override
                    public  Pair<BooksType, Integer> call() throws Exception{
                        // The version is read inside the transaction, and every row written by
                        // this call uses version+1. For example, a current version of 12 stamps
                        // the book and its bills with 13.
                        long version=syncHelper.getVersionSync(appCtx,rawBooksType.getUserId());
                        Date now=new Date();
                        long newVersion=version+1;
                        rawBooksType.setUpdateTime(now);
                        rawBooksType.setVersion(newVersion);
                        Dao<BooksType,String> dao=dbHelper.getBooksTypeDao();
                        // mode 0 creates the passed object as a new book under its own booksId.
                        if(mode==0){
                            QueryBuilder<BooksType,String> queryBuilder=dao.queryBuilder();
                            // Rejects a second live book with the same name for this user. The
                            // book's own id is excluded, so a retry with the same id does not
                            // collide with itself.
                            queryBuilder.where()
                                    .eq("cbooksname",rawBooksType.getName())
                                    .ne("cbooksid",rawBooksType.getBooksId())
                                    .eq("cuserid",rawBooksType.getUserId())
                                    .ne("operatortype",2)
                                    .and(4);
                            BooksType existRawBooksType=queryBuilder.queryForFirst();
                            if(existRawBooksType!=null){
                                // Duplicate name: nothing is written, and the caller sees 0.
                                return Pair.create(null,0);
                            }else {
                                // The new book goes to the end of the user's ordering. If the
                                // largest iorder is 4, this book gets 5.
                                int max=(int)dao.queryRawValue("select max(iorder) from bk_books_type where cuserid = ?",rawBooksType.getUserId());
                                rawBooksType.setOrder(max+1);
                                // Default bill types for the new book are written before the book
                                // row itself, in the same transaction, at the same version.
                                GenerateDefaultUserData.addBookUserBill(appCtx,rawBooksType.getUserId(),rawBooksType.getBooksId(),rawBooksType.getParentType(),newVersion);
                                dao.create(rawBooksType);
                                return Pair.create(null,1);
                            }
                        }else if (mode==1){
                            // mode 1 overwrites the stored row with the passed object as is. There
                            // is no duplicate-name check and no reordering.
                            dao.update(rawBooksType);
                            return Pair.create(null,1);
                        }else {
                            // Any other mode clones the book under a fresh UUID. The copy takes
                            // the name, icon, color and parent type, gets a new order at the end,
                            // and has operation type 0.
                            String booksId= UUID.randomUUID().toString();
                            BooksType booksType =  new BooksType(booksId);
                            booksType.setUserId(rawBooksType.getUserId());
                            booksType.setName(rawBooksType.getName());
                            booksType.setIcon(rawBooksType.getIcon());
                            booksType.setColor(rawBooksType.getColor());
                            booksType.setParentType(rawBooksType.getParentType());
                            int max=(int)dao.queryRawValue("select max(iorder) from bk_books_type where cuserid = ?",rawBooksType.getUserId());
                            booksType.setOrder(max+1);
                            booksType.setOperationType(0);
                            booksType.setUpdateTime(now);
                            booksType.setVersion(newVersion);
                            // Copies the source book's bill types onto the new id before the book
                            // row is created.
                            copyUserBills(appCtx,now,newVersion,rawBooksType,booksType);
                            // createIfNotExists checks the fresh UUID first, so an id already
                            // present leaves the stored row untouched.
                            dao.createIfNotExists(booksType);
                            return Pair.create(booksType,1);
                        }
                    }

                }));
            }
        });

    }

    /**
     * Duplicates every live bill type of rawBooksType's book into booksType. Each copy keeps the
     * bill id, name, icon, color, order and type, and gets the new book id, the shared timestamp
     * and version, and operation type 0.
     */
    private void copyUserBills(Context context, Date now, long version, BooksType rawBooksType, BooksType booksType) {
        try {
            DBHelper db=DBHelper.getInstance(context);
            Dao<UserBillType,Long> userBillTypeDao=db.getUserBillTypeDao();
            QueryBuilder<UserBillType,Long> billTypeQueryBuilder=userBillTypeDao.queryBuilder();
            // Selects by the source book's user and id and skips rows marked deleted. A source
            // with no bill types copies nothing.
            billTypeQueryBuilder.where()
                    .eq("cuserid",rawBooksType.getUserId())
                    .eq("cbooksid",rawBooksType.getBooksId())
                    .ne("operatortype",2)
                    .and(3);
            List<UserBillType> userBillTypes=billTypeQueryBuilder.query();
            for(UserBillType userBillType:userBillTypes){
                // A new object is built instead of editing the loaded one, so the source row's
                // identity and fields stay as they are.
                UserBillType copy=new UserBillType();
                copy.setBooksId(booksType.getBooksId());
                copy.setUserId(userBillType.getUserId());
                copy.setBillId(userBillType.getBillId());
                copy.setIcon(userBillType.getIcon());
                copy.setColor(userBillType.getColor());
                copy.setName(userBillType.getName());
                copy.setOrder(userBillType.getOrder());
                copy.setType(userBillType.getType());
                copy.setUpdateTime(now);
                copy.setVersion(version);
                copy.setOperationType(0);
                userBillTypeDao.createIfNotExists(copy);
            }
        } catch (SQLException e) {
            // A SQLException here is printed and not rethrown. The enclosing saveBooksType
            // transaction then continues and creates the book.
            e.printStackTrace();
        }
    }

    /**
     * Marks a book deleted (operatortype 2) together with its charges and auto configs, then
     * records it in the recycle bin. Each step runs under the write lock at version+1. The steps
     * are not wrapped in a transaction. The result is the total number of rows reported by all
     * steps.
     */
    @Override
    public Single<Integer> deleteBooksType(Context context, String userId, BooksType booksType) {
        Context appCtx=context.getApplicationContext();
        return syncHelper.getVersion(appCtx,userId)
                .flatMap(new Function<Long, Single<? extends Integer>>() {
                    @Override
                    public Single<? extends Integer> apply(Long version) throws Exception {
                        DBHelper dbHelper=DBHelper.getInstance(appCtx);
                        // The lock is released in finally, so a failure in any step still unlocks
                        // it.
                        dbHelper.getWriteLock().lock();
                        try {
                            Dao<BooksType,String> bookTypeDao=dbHelper.getBooksTypeDao();
                            Date now=new Date();
                            booksType.setOperationType(2);
                            booksType.setUpdateTime(now);
                            booksType.setVersion(version+1);
                            // The count adds up the book update, the charges updated, the raw
                            // statement's count, the auto-config rows and whatever
                            // saveBooksTypeRecycleBin returns.
                            int result=0;
                            result+=bookTypeDao.update(booksType);
                            UpdateBuilder<UserCharge,String> userChargeUpdateBuilder=dbHelper.getUserChargeDao().updateBuilder();
                            // Charges of this book and user that are already deleted are skipped,
                            // so they keep their earlier version and write date.
                            userChargeUpdateBuilder.updateColumnValue("operatortype",2)
                                    .updateColumnValue("iversion",version+1)
                                    .updateColumnValue("cwritedate",now)
                                    .where().eq("cbooksid",booksType.getBooksId())
                                    .ne("operatortype",2)
                                    .eq("cuserid",booksType.getUserId())
                                    .and(3);
                            result+=userChargeUpdateBuilder.update();
                            // Runs the statement stored under the resource
                            // fixChargeMemberNotDeleteProblem, bound only to the new version as a
                            // string. It is read through JZApp's application context.
                            String sql=JZApp.getAppContext().getString(R.string.fixChargeMemberNotDeleteProblem);
                            result+=dbHelper.getUserChargeDao().executeRaw(sql,String.valueOf(version+1));
                            // The values to set are added first and the where clause second. Both
                            // belong to the same builder before update() is called.
                            UpdateBuilder<AutoConfig,String> autoConfigUpdateBuilder=dbHelper.getAutoConfigDao().updateBuilder();
                            autoConfigUpdateBuilder.updateColumnValue("cwritedate",now)
                                    .updateColumnValue("iversion",version+1)
                                    .updateColumnValue("operatortype",2);
                            autoConfigUpdateBuilder.where().eq("cbooksid",booksType.getBooksId())
                                    .eq("cuserid",booksType.getUserId())
                                    .ne("operatortype",2)
                                    .and(3);
                            result+=autoConfigUpdateBuilder.update();
                            // The recycle-bin entry is written after the book row has been marked
                            // deleted, so it receives the updated object.
                            result+= RecycleBinManager.saveBooksTypeRecycleBin(dbHelper,booksType);
                            return Single.just(result);
                        }catch (SQLException e){
                            // A SQLException thrown as RuntimeException from flatMap makes the
                            // returned Single fail.
                            throw new RuntimeException(e);
                        }finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });

    }

    /**
     * Returns every raw row of the user whose iversion is strictly greater than version, including
     * rows marked deleted, so deletions are also sent. This runs synchronously on the calling
     * thread.
     */
    @Override
    public List<BooksType.Raw> getRawBooksTypesUpdatedSince(Context context, String userId, long version) throws SQLException {
        DBHelper dbHelper=DBHelper.getInstance(context);
        JZDao<BooksType.Raw,String> rawDao=dbHelper.getRawDao(BooksType.Raw.class);
        QueryBuilder<BooksType.Raw,String> queryBuilder=rawDao.queryBuilder();
        // gt excludes the given version itself. With version 20, a row at 20 is not returned and a
        // row at 21 is.
        queryBuilder.where()
                .eq("cuserid",userId)
                .and()
                .gt("iversion",version);
        return queryBuilder.query();
    }

    /**
     * Applies incoming raw rows from sync inside one transaction under the write lock. It returns
     * true only when the transaction commits, and false when it fails and rolls back. The iterator
     * is read inside the transaction, so rows it produces lazily are fetched there.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean mergeBooksType(final Context context, final User user, final Iterator<BooksType.Raw> rawIterator, final long lastVersion, final long curVersion) {

        final DBHelper dbHelper=DBHelper.getInstance(context.getApplicationContext());
        dbHelper.getWriteLock().lock();
        try {
            // Any failure inside call() is rethrown as SQLException, caught below and logged. The
            // method then returns false.
            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public  Boolean call() throws Exception{
                    JZDao<BooksType.Raw,String> rawDao=dbHelper.getRawDao(BooksType.Raw.class);
                    {
                        //先统一将没更新的记录设置为新版本号
                        UpdateBuilder<BooksType.Raw,String> updateVersionUpdateBuilder=rawDao.updateBuilder();
                        // Every local row of the user changed after lastVersion is bumped to
                        // curVersion+1 before incoming rows are applied. A later sync then still
                        // sees these local edits as newer than curVersion.
                        updateVersionUpdateBuilder.updateColumnValue("iversion",curVersion+1);
                        updateVersionUpdateBuilder.where()
                                .eq("cuserid",user.getUserId()).and().gt("iversion",lastVersion);
                        updateVersionUpdateBuilder.update();
                    }
                    // A prepared lookup by cbooksid that loads only the id and write date. Those
                    // two fields are all the comparison below needs, and the query is reused with
                    // new arguments for each incoming row.
                    JZFastQuery query=(JZFastQuery)rawDao.fastQuery().selectColumns("cbooksid").selectColumns("cwritedate")
                            .where()
                            .eq("cbooksid", JZWhere.ARG)
                            .build();

                    // The id of the user's currently selected book, read once before the loop. It
                    // is used to detect when a merge deletes that book.
                    String curAccountBookId=user.getUserExtra().getAccountBook().getBooksId();

                    while (rawIterator.hasNext()){
                        BooksType.Raw raw=rawIterator.next();

                        // bindArgs replaces the single ARG placeholder with this row's booksId.
                        BooksType.Raw local=(BooksType.Raw)query.bindArgs(raw.booksId).queryForFirst();

                        // A book not stored locally is inserted as received, even when it is
                        // marked deleted.
                        if(local==null){
                            rawDao.create(raw);
                        }else {
                            // The incoming row wins only when its write date is strictly later.
                            // Equal or older incoming rows are dropped, and the local row stays.
                            if(local.updateTime.compareTo(raw.updateTime)<0){
                                rawDao.update(raw);
                                // When the accepted row marks the currently selected book deleted,
                                // BookActionEvent(1,false) is posted on the app event bus from
                                // inside the transaction.
                                if(raw.operationType==2 && TextUtils.equals(curAccountBookId,raw.booksId)){
                                    //当前账本被删了
                                    JZApp.getEBus().post(new BookActionEvent(1,false));
                                }
                            }
                        }
                    }
                    return true;
                }
            });
        } catch (SQLException e) {
            logger.d("mergeBooksType failed",e);
        }finally {
            dbHelper.getWriteLock().unlock();
        }
        // Reached only after the catch, because a successful transaction returns from inside try.
        return false;
    }

    /**
     * Removes every BooksType row of the user from the table, including deleted ones, and returns
     * the number of rows removed. It writes no version and takes no lock.
     */
    @Override
    public int deleteBooksTypesByUser(Context context, String userId) throws SQLException {
        DBHelper dbHelper=DBHelper.getInstance(context);
        DeleteBuilder<BooksType,String> deleteBuilder=dbHelper.getBooksTypeDao().deleteBuilder();
        deleteBuilder.where()
                .eq("cuserid",userId);
        return deleteBuilder.delete();
    }

    /**
     * Returns the live preset books, whose ids lie in the range 1001 to 1040, sorted by iorder.
     * The query has no user filter.
     */
    @Override
    public Single<List<BooksType>> getPresetBooksTypes(Context context) {
        Context appCtx=context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<BooksType>>() {
            @Override
            public void subscribe(SingleEmitter<List<BooksType>> emitter) {

                DBHelper dbHelper=DBHelper.getInstance(appCtx);
                try {
                    QueryBuilder<BooksType,String> queryBuilder=dbHelper.getBooksTypeDao().queryBuilder();
                    // The bounds are passed as strings, because cbooksid is a String column.
                    queryBuilder.where()
                            .ge("cbooksid","1001")//预制id从1001开始
                            .and().le("cbooksid","1040")
                            .and().ne("operatortype",2);
                    queryBuilder.orderBy("iorder",true);
                    emitter.onSuccess(queryBuilder.query());
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Writes new iorder values for the given books in one transaction, using the version of the
     * first book's user. The result is the size of the input list, not the number of rows changed.
     */
    @Override
    public Single<Integer> updateBooksTypeOrder(Context context,  List<BooksType> booksTypes) {
        Context appCtx=context.getApplicationContext();
        // A null or empty list completes at once with 0, without reading the version or locking.
        if(booksTypes==null || booksTypes.size()==0){
            return Single.just(0);
        }
        // Every update uses the first element's user to fetch the version, so the list is expected
        // to belong to one user.
        return syncHelper.getVersion(appCtx,booksTypes.get(0).getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        DBHelper dbHelper=DBHelper.getInstance(appCtx);
                        dbHelper.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public  Integer call() throws Exception{
                                    Date now=new Date();
                                    Dao<BooksType,String> rawBooksTypeDao=dbHelper.getBooksTypeDao();
                                    for(BooksType rawBooksType:booksTypes){
                                        // Each book is reloaded by id and only its order, time,
                                        // version and operation type 1 change. Its other fields
                                        // are untouched, and an id not found is skipped.
                                        BooksType dbBooksType=rawBooksTypeDao.queryForId(rawBooksType.getBooksId());
                                        if(dbBooksType!=null){
                                            dbBooksType.setUpdateTime(now);
                                            dbBooksType.setOperationType(1);
                                            dbBooksType.setVersion(version+1);
                                            dbBooksType.setOrder(rawBooksType.getOrder());
                                            rawBooksTypeDao.update(dbBooksType);
                                        }
                                    }
                                    return booksTypes.size();
                                }

                            });
                        }catch (SQLException e){
                            throw new RuntimeException(e);
                        }finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Moves the source book's data into the destination book under the write lock and inside one
     * transaction. Any failure, wrapped in RuntimeException, fails the returned Single, and the
     * transaction rolls back.
     */
    @Override
    public Single<Boolean> moveBooksData(Context context, String userId, String sourceBooksId, String destBooksId) {
        Context appCtx=context.getApplicationContext();
        return syncHelper.getVersion(appCtx,userId)
                .map(new Function<Long, Boolean>() {
                    @Override
                    public Boolean apply(Long version) throws Exception {
                        DBHelper dbHelper=DBHelper.getInstance(appCtx);
                        dbHelper.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                                @Override
                                public  Boolean call() throws Exception{

                                    // All steps share the one version value. Every row this call
                                    // touches gets version+1.
                                    return moveBooksDataInTransaction(appCtx,userId,sourceBooksId,destBooksId,version);
                                }
                            });
                        }catch (Exception e){
                            throw new RuntimeException(e);
                        }finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Runs in order: gathers the source book's bill types that are used by live charges or auto
     * configs; maps each one to a bill id in the destination, copying the bill type, its relation
     * and its parent category there if missing; moves or re-creates the charges; then adjusts the
     * auto configs. It must be called inside a transaction, because the id allocation below reads
     * max(cid) without locking further.
     */
    private boolean moveBooksDataInTransaction(Context context, String userId, String srcBooksId, String destBooksId
            , long version) throws Exception {
        //1.先把bk_user_charge的charge从bk_user_charge中找到以srcBooksId为booksId的列表
        DBHelper dbHelper= DBHelper.getInstance(context);
        Dao<UserCharge,String> userChargeDao=dbHelper.getUserChargeDao();
        Dao<UserBillType,Long> userBillTypeDao=dbHelper.getUserBillTypeDao();
        Dao<AutoConfig,String> autoConfigDao=dbHelper.getAutoConfigDao();
        Dao<BillRelation,String> billRelationDao=dbHelper.getBillRelationDao();
        Dao<ParentCategory,String> parentCategoryDao=dbHelper.getParentCategoryDao();


        QueryBuilder<UserCharge,String> chargeBuilder=userChargeDao.queryBuilder();
        QueryBuilder<UserBillType,Long> userBillTypeQueryBuilder=userBillTypeDao.queryBuilder();
        QueryBuilder<AutoConfig,String> autoConfigQueryBuilder=autoConfigDao.queryBuilder();
        QueryBuilder<BillRelation,String> billRelationQueryBuilder=billRelationDao.queryBuilder();
        QueryBuilder<ParentCategory,String> parentCategoryQueryBuilder=parentCategoryDao.queryBuilder();

        // Live charges of this user in the source book. The builder is the inner query of the join
        // below and is reused later for the shared-source lookup.
        chargeBuilder.where()
                .eq("cuserid",userId)
                .eq("cbooksid",srcBooksId)
                .ne("operatortype",2)
                .and(3);
        // Join pairs of (bill-type column, charge column). A bill type matches a charge when its
        // cbillid equals the charge's ibillid, with cbooksid and cuserid also equal.
        List<Pair<String,String>> columns=new ArrayList<>();
        columns.add(new Pair<String, String>("cbillid","ibillid"));
        columns.add(new Pair<String, String>("cbooksid","cbooksid"));
        columns.add(new Pair<String, String>("cuserid","cuserid"));
        // DISTINCT live bill types that at least one live source charge refers to.
        JoinHelper.whereJoined(userBillTypeQueryBuilder.distinct(), userBillTypeDao, columns, chargeBuilder, userChargeDao).and().ne("operatortype",2);
        // A HashSet merges the two query results, so equal bill types from charges and from auto
        // configs are handled once, as far as UserBillType's equality allows.
        Set<UserBillType> userBillTypeSet=new HashSet<UserBillType>(userBillTypeQueryBuilder.query());

        autoConfigQueryBuilder.where().eq("cuserid",userId).eq("cbooksid",srcBooksId)
                .ne("operatortype",2)
                .and(3);

        // Clears the previous join so the builder can be joined again, this time against the
        // source book's live auto configs.
        userBillTypeQueryBuilder.reset();
        JoinHelper.whereJoined(userBillTypeQueryBuilder.distinct(), userBillTypeDao, columns, autoConfigQueryBuilder, autoConfigDao).and().ne("operatortype",2);
        userBillTypeSet.addAll(userBillTypeQueryBuilder.query());


        // Next free bill-type cid. An empty table gives 1, so the first new row gets 2. If the
        // highest cid is 57, copies get 58, 59 and so on in loop order.
        String[] userBillTypeMax=
                userBillTypeDao.queryRaw("select ifnull(max(cid), 1) from bk_user_bill_type").getFirstResult();
        long maxUserBillTypeId=Long.valueOf(userBillTypeMax[0]);

        // A book counts as shared when its id exists in the share-books table. The four
        // combinations of source and destination decide how charges and auto configs are
        // rewritten.
        boolean sourceBooksShared= dbHelper.getShareBooksDao().idExists(srcBooksId);
        boolean destBooksShared=dbHelper.getShareBooksDao().idExists(destBooksId);
        Date now=new Date();
        userBillTypeQueryBuilder.reset();
        // For each bill type, the lookup below finds a live destination bill type of the same user
        // and itype whose name OR bill id matches. or(2) groups the name and bill-id clauses, and
        // and(5) ANDs that group with the other four conditions. The builder was reset above, so
        // no join is left over.
        for(UserBillType userBillType:userBillTypeSet){
            //2.然后对于每个userBill，判断在目标账本下是否存在billid
            // 从而确定流水的billid的值
            UserBillType destBillType=userBillTypeQueryBuilder
                    .distinct()
                    .where()
                    .eq("cbooksid",destBooksId)
                    .eq("cuserid",userId)
                    .eq("cname",userBillType.getName())
                    .eq("cbillid",userBillType.getBillId())
                    .or(2)
                    .eq("itype",userBillType.getType())
                    .ne("operatortype",2)
                    .and(5)
                    .queryForFirst();
            String destBillId;

            // With no match, the source bill id is reused as is. Otherwise charges take the
            // destination's existing bill id, so for example a same-named category under another
            // id absorbs them.
            if(destBillType==null){
                destBillId = userBillType.getBillId();

            }else {
                destBillId = destBillType.getBillId();
            }



            // Only a missing bill type causes copying. A matched one is reused without creating
            // any rows.
            if(destBillType==null){
                //2.1如果目标账本下billid不存在，则，找到用户未删除的UserBillType，将其复制到目标账本下，将复制的userBillType的cbooksid设置为目标账本cbooksid
                //并且插入一条到bk_bill_relation
                billRelationQueryBuilder.distinct().where()
                        .eq("cuserid",userBillType.getUserId())
                        .eq("cbooksid",userBillType.getBooksId())
                        .eq("cbillid",userBillType.getBillId())
                        .ne("operatortype",2)
                        .and(4);
                // The source bill's relation to a parent category, if any. Without a relation,
                // only the bill type itself is copied.
                BillRelation billRelation=billRelationQueryBuilder.queryForFirst();
                if(billRelation!=null){
                    //先识别父类，是用目标账本的父类还是原用户自己的父类
                    ParentCategory parentCategory=parentCategoryDao.queryForId(billRelation.getCategoryId());
                    // A parent that is missing or marked deleted leaves the relation uncopied, but
                    // the bill type is still copied below.
                    if(parentCategory!=null&&parentCategory.getOperationType()!=2){
                        // Recomputed for each relation, so successive copies take successive cids.
                        // An empty table gives 1, so the first copy gets 2.
                        String[] billRelationMax=
                                billRelationDao.queryRaw("select ifnull(max(cid), 1) from bk_bill_relation").getFirstResult();
                        long maxBillRelationId=Long.valueOf(billRelationMax[0]);

                        // Looks for a live parent category with the same owner and name already in
                        // the destination book. The builder's where clause is replaced on each
                        // pass.
                        parentCategoryQueryBuilder.where().eq("cuserid",parentCategory.getUserId())
                                .eq("cname",parentCategory.getName())
                                .eq("cbooksid",destBooksId)
                                .ne("operatortype",2)
                                .and(4);
                        ParentCategory destParentCategory=parentCategoryQueryBuilder.queryForFirst();
                        if(destParentCategory!=null){
                            //目标账本有该名称的父类，直接赋值
                            billRelation.setCategoryId(destParentCategory.getCategoryId());
                        }else {
                            //目标账本没有该名称的父类，使用用户自己的父类，但是id对应新的cid
                            String newId=UUID.randomUUID().toString();
                            // The loaded source parent is re-keyed with a new UUID and saved as a
                            // new row in the destination. The source row is left as it was.
                            parentCategory.setCategoryId(newId);
                            billRelation.setCategoryId(newId);

                            parentCategory.setBooksId(destBooksId);
                            parentCategory.setVersion(version+1);
                            parentCategory.setUpdateTime(now);
                            parentCategory.setOperationType(1);
                            parentCategoryDao.createOrUpdate(parentCategory);
                        }
                        // The relation object is re-keyed to the next cid and pointed at the
                        // destination book, so createOrUpdate inserts a new row rather than
                        // changing the source relation.
                        billRelation._setId(maxBillRelationId+1);
                        billRelation.setBooksId(destBooksId);
                        billRelation.setVersion(version+1);
                        billRelation.setUpdateTime(now);
                        billRelation.setOperationType(1);
                        billRelationDao.createOrUpdate(billRelation);
                    }
                }

                // The loaded source bill type is reused as the new destination row: new book id,
                // next cid, time, version and operation type 1, so create() adds a row and the
                // source row stays.
                userBillType.setBooksId(destBooksId);
                userBillType._setId(maxUserBillTypeId+1);
                userBillType.setUpdateTime(now);
                userBillType.setOperationType(1);
                userBillType.setVersion(version+1);
                userBillTypeDao.create(userBillType);

                // Advances the local counter so the next copy in this loop gets a distinct cid
                // without querying again.
                maxUserBillTypeId++;
            }
                //3. 找到相应的bill的未删除流水，看源账本的类别，如果是普通类别，则更新userCharge

                if(sourceBooksShared){
                    //源账本是共享账本，先将userCharge设置为删除，再复制成新插入
                    List<UserCharge> userCharges=chargeBuilder.where()
                            .eq("cbooksid",srcBooksId)
                            .eq("ibillid",userBillType.getBillId())
                            .eq("cuserid",userId)
                            .ne("operatortype",2)
                            .and(4).query();
                    // The single member every re-created charge is attributed to. Its id is built
                    // from userId plus the suffix -0.
                    Member curMember=new Member(userId+"-0");
                    // Each charge is first marked deleted in the source, then the same object is
                    // rewritten with a new UUID, the destination bill and the destination book,
                    // and inserted again. Without the UUID, create would collide with the row just
                    // updated.
                    for(UserCharge charge:userCharges){
                       charge.setOperationType(2);
                       charge.setUpdateTime(now);
                       charge.setVersion(version+1);
                       userChargeDao.update(charge);

                       charge.setOperationType(0);
                       charge.setBillId(destBillId);
                       charge.setBooksId(destBooksId);
                       charge.setChargeId(UUID.randomUUID().toString());
                       // A shared destination gets charge type 6 with its book id as the type id.
                       // A non-shared destination gets type 0 and a null type id.
                       if(destBooksShared){
                           charge.setType(6);
                           charge.setTypeId(destBooksId);
                       }else {
                           charge.setType(0);
                           charge.setTypeId(null);
                       }
                       userChargeDao.create(charge);
                       // One member-charge row per new charge, for the full amount, at the new
                       // version.
                       MemberCharge memberCharge=new MemberCharge(charge,curMember,charge.getMoney(),now,version+1,1);
                       dbHelper.getMemberChargeDao().create(memberCharge);
                    }
                }else {
                    // For a non-shared source the charges are moved in place with one UPDATE that
                    // changes the bill id, the book, operation type 1 and the version. Their
                    // charge ids stay the same.
                    UpdateBuilder<UserCharge,String> userChargeUpdateBuilder=userChargeDao.updateBuilder();
                    userChargeUpdateBuilder.updateColumnValue("ibillid",destBillId)
                        .updateColumnValue("cbooksid",destBooksId)
                            .updateColumnValue("operatortype",1)
                            .updateColumnValue("cwritedate",now)
                            .updateColumnValue("iversion",version+1);
                    // When the destination is shared, ichargetype becomes 6 and the cid column
                    // gets the destination book id.
                    if(destBooksShared){
                        userChargeUpdateBuilder.updateColumnValue("ichargetype",6)
                                .updateColumnValue("cid",destBooksId);
                    }
                    userChargeUpdateBuilder.where()
                        .eq("cbooksid",srcBooksId)
                        .eq("ibillid",userBillType.getBillId())
                        .eq("cuserid",userId)
                        .ne("operatortype",2)
                        .and(4);
                    // The where clause targets source-book rows. Charges already moved for an
                    // earlier bill type no longer match, so no charge is moved twice.
                    userChargeUpdateBuilder.update();
                }


            //4. 更新autoConfig中的分类(找billId相等的)
            UpdateBuilder<AutoConfig,String> autoConfigUpdateBuilder=autoConfigDao.updateBuilder();
            // When either book is shared, auto configs keep their book and bill. Only a shared
            // destination changes them, and when only the source is shared they are left as they
            // are.
            if(sourceBooksShared || destBooksShared){
                // istate is set to 0 on the source auto configs for this bill, and they stay in
                // the source book.
                if(destBooksShared){
                    //目标账本是共享账本
                    autoConfigUpdateBuilder.updateColumnValue("istate",0)
                            .updateColumnValue("operatortype",1)
                            .updateColumnValue("cwritedate",now)
                            .updateColumnValue("iversion",version+1)
                            .where()
                            .eq("cbooksid",srcBooksId)
                            .eq("ibillid",userBillType.getBillId())
                            .eq("cuserid",userId)
                            .ne("operatortype",2)
                            .and(4);
                    autoConfigUpdateBuilder.update();
                }
            }else {
                // When neither book is shared, the auto configs are moved to the destination's
                // bill id and book, the same way the charges are.
                autoConfigUpdateBuilder.updateColumnValue("ibillid",destBillId)
                        .updateColumnValue("cbooksid",destBooksId)
                        .updateColumnValue("operatortype",1)
                        .updateColumnValue("cwritedate",now)
                        .updateColumnValue("iversion",version+1)
                        .where()
                        .eq("cbooksid",srcBooksId)
                        .eq("ibillid",userBillType.getBillId())
                        .eq("cuserid",userId)
                        .ne("operatortype",2)
                        .and(4);
                autoConfigUpdateBuilder.update();
            }
        }
        // Returns true whenever it finishes, and any failure above throws instead.
        return true;
    }

    /**
     * Names of the user's books in the same iorder-ascending order as getBooksTypes. The array is
     * empty when the user has no live books.
     */
    @Override
    public Single<String[]> getBookNames(Context context, String userId) {
        return getBooksTypes(context, userId).map(new Function<List<BooksType>, String[]>() {
            @Override
            public String[] apply(List<BooksType> booksTypes) {
                String[] names = new String[booksTypes.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = booksTypes.get(i).getName();
                }
                return names;
            }
        });
    }
}
