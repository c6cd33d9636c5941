/*
 * Stores, reads and removes loan records and the charge-type-12 UserCharge rows tied to them
 * through their cid column, using ORMLite over the app's SQLite database. Most public methods
 * return a Single built with Single.create, so the database work runs only when it is subscribed
 * to, using the application context. Writes run inside TransactionManager.callInTransaction and
 * stamp rows with the user's version plus one and the current date. Removal sets operatortype to
 * 2, and most queries skip rows with that value. saveLoan writes a pair of transfer charges whose
 * ids share a random prefix, which getRelatedCharges, removeCharges and updateTransferCharges
 * later rely on. getRawLoans and mergeRawLoans serve sync by version, and deleteUserLoans deletes
 * rows outright.
 */
package com.lormevio.accounting.statistics;

import io.reactivex.SingleEmitter;
import io.reactivex.Single;
import android.content.Context;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import io.reactivex.SingleOnSubscribe;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.AntLoanService;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.loan.LoanCharges;
import com.lormevio.accounting.data.loan.LoanPayment;
import com.lormevio.accounting.db.AntCashNowLoan;
import com.lormevio.accounting.db.AntCashNowLoan.Raw;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

public class AntCashNowLoanService implements AntLoanService {

	//根据借据读
	@Override
	public Single<Optional<AntCashNowLoan>> getLoanById(final Context context, final String loanId) {
		final Context appContext = context.getApplicationContext();
		return Single.create(new SingleOnSubscribe<Optional<AntCashNowLoan>>() {
			@Override
			public void subscribe(SingleEmitter<Optional<AntCashNowLoan>> e) throws Exception {
				DBHelper dbh = DBHelper.getInstance(appContext);
				Dao<AntCashNowLoan, String> dao = dbh.getAntCashNowLoanDao();
				// and(2) joins the two clauses before it, so rows carrying operatortype 2, the
				// value the remove methods write, are excluded; queryForFirst yields null when
				// nothing matches, which becomes an empty Optional.
				AntCashNowLoan loan = dao.queryBuilder().where().eq("cloanid", loanId).ne("operatortype", 2).and(2).queryForFirst();
				e.onSuccess(Optional.ofNullable(loan));
			}
		});
	}
	
	//保存借据数据
	@Override
	public Single<Integer> saveLoan(final Context context, final AntCashNowLoan loan) {
		final Context appContext = context.getApplicationContext();
		return Single.create(new SingleOnSubscribe<Integer>() {
			@Override
			public void subscribe(SingleEmitter<Integer> e) throws Exception {
				final DBHelper dbh = DBHelper.getInstance(appContext);
				final Dao<AntCashNowLoan, String> dao = dbh.getAntCashNowLoanDao();
				// The version is read outside the transaction; a current version of 41 stamps the
				// loan with 42, and the transfer charges copy that value from the loan.
				final long version = DataManager.getInstance().getVersionProvider().getVersionSync(appContext, loan.getUserId());
				// This must be checked before createOrUpdate, because afterwards the id always
				// exists; it picks operation type 1 or 0 and whether the transfer charges are
				// created or updated.
				final boolean idExists = dao.idExists(loan.getLoanId());
				final Date date = new Date();
				loan.setUpdateTime(date);
				loan.setVersion(version + 1);
				loan.setOperationType(idExists ? 1 : 0);
				// The loan row and its two charges commit together; an exception from either
				// helper, such as an unparsable start date or a missing old charge, rolls back the
				// loan write as well.
				int result = TransactionManager.callInTransaction(dbh.getConnectionSource(), new Callable<Integer>() {
			        public Integer call() throws Exception {
			        	// The result is the lines changed for the loan plus the helper's fixed 2,
			        	// so 1 + 2 gives 3.
			        	int r = dao.createOrUpdate(loan).getNumLinesChanged();
			        	if(!idExists)
			        		r += createTransferCharges(loan, dbh);
			        	else
			        		r += updateTransferCharges(loan, dbh);
						return r;
					}
				});
				e.onSuccess(result);
			}
		});
	}
	
	/**
	 * Both charges share one random UUID, with suffixes _3 and _4 matching their bill ids, so a
	 * single LIKE 'uuid%' finds the pair; src is booked to the target fund and target to the
	 * loan's own fund, each for the full total loan.
	 */
	private int createTransferCharges(final AntCashNowLoan loan, DBHelper dbh) throws SQLException {
		final String uuid = UUID.randomUUID().toString();
		//生成二条转帐charge，两个ID必须相关，方便后继查询与更新
		UserCharge src = new UserCharge(uuid + "_3"),
				target = new UserCharge(uuid + "_4");
		Date stat;
		try {
			// ParseException is rethrown unchecked, and inside the saveLoan transaction this
			// aborts the whole save.
			stat = DateUtils.getDateFormat().parse(loan.getStartDate());
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
		
		src.setUserId(loan.getUserId());
		target.setUserId(loan.getUserId());
		src.setFundAccount(loan.getTargetFund());
		target.setFundAccount(loan.getThisFund().getFundAccount());
		src.setMoney(loan.getTotalLoan());
		target.setMoney(loan.getTotalLoan());
		src.setDate(stat);
		target.setDate(stat);
		src.setDetailTime("00:00");
		target.setDetailTime("00:00");
		src.setBillId("3");
		target.setBillId("4");
		src.setClientAddDate(loan.getUpdateTime());
		target.setClientAddDate(loan.getUpdateTime());
		src.setType(12);
		target.setType(12);
		// The loan id goes into the column that other queries match as cid, which is how charges
		// are found per loan.
		src.setTypeId(loan.getLoanId());
		target.setTypeId(loan.getLoanId());
		src.setOperationType(0);
		target.setOperationType(0);
		src.setVersion(loan.getVersion());
		target.setVersion(loan.getVersion());
		src.setUpdateTime(loan.getUpdateTime());
		target.setUpdateTime(loan.getUpdateTime());
		src.setMemo(loan.getMemo());
		target.setMemo(loan.getMemo());
		
		Dao<UserCharge, String> dao = dbh.getUserChargeDao();
		dao.create(src);
		dao.create(target);
		// The fixed 2 is what gets added to saveLoan's count, not the values returned by create.
		return 2;
	}

	private int updateTransferCharges(final AntCashNowLoan loan, DBHelper dbh) throws SQLException {
		UserCharge src = null, target = null;
		Dao<UserCharge, String> dao = dbh.getUserChargeDao();
		// Five clauses joined by and(5): type 12, this loan, this user, not removed, and bill id 3
		// or 4.
		for(UserCharge ce : dao.queryBuilder().where().eq("ichargetype", 12)
				.eq("cid", loan.getLoanId()).eq("cuserid", loan.getUserId())
				.ne("operatortype", 2).in("ibillid", "3", "4").and(5).query()) {
			if(ce.getBillId().equals("3"))
				src = ce;
			else if(ce.getBillId().equals("4"))
				target = ce;
		}
		
		// Both halves of the pair must exist; throwing here makes saveLoan's transaction roll back
		// the loan update.
		if(src == null || target == null)
			throw new RuntimeException("old transfer charge not found!");
		Date stat;
		try {
			stat = DateUtils.getDateFormat().parse(loan.getStartDate());
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
		
		// Only fund, amount, date, time, memo, version and operation type are rewritten; ids, bill
		// ids, user and client add date keep their stored values.
		src.setFundAccount(loan.getTargetFund());
		target.setFundAccount(loan.getThisFund().getFundAccount());
		src.setMoney(loan.getTotalLoan());
		target.setMoney(loan.getTotalLoan());
		src.setDate(stat);
		target.setDate(stat);
		src.setDetailTime("00:00");
		target.setDetailTime("00:00");
		src.setOperationType(1);
		target.setOperationType(1);
		src.setVersion(loan.getVersion());
		target.setVersion(loan.getVersion());
		src.setUpdateTime(loan.getUpdateTime());
		target.setUpdateTime(loan.getUpdateTime());
		src.setMemo(loan.getMemo());
		target.setMemo(loan.getMemo());
		dao.update(src);
		dao.update(target);
		return 2;
	}
	
	//获取关联的charge数据
	@Override
	public Single<List<ChargeItemData>> getLoanCharges(final Context context, final String loanId) {
		final Context appContext = context.getApplicationContext();
		return Single.create(new SingleOnSubscribe<List<ChargeItemData>>() {
			@Override
			public void subscribe(SingleEmitter<List<ChargeItemData>> e) throws Exception {
				// The SQL text comes from a string resource and takes loanId as its single bind
				// argument; ChargeItemData's mapper turns each row into an item.
				String sql = appContext.getString(R.string.getAntLoanCharges);
				RawRowMapper<ChargeItemData> mapper = ChargeItemData.getRowMapper(appContext);
				DBHelper dbh = DBHelper.getInstance(appContext);
				Dao<UserCharge, String> udao = dbh.getUserChargeDao();
				GenericRawResults<ChargeItemData> rr = udao.queryRaw(sql, mapper, loanId);
				e.onSuccess(rr.getResults());
			}
		});
	}
	
	//找出关联charge，借款入帐与借款转出
	@Override
	public Single<List<UserCharge>> getRelatedCharges(final Context context, final String chargeId) {
		final Context appContext = context.getApplicationContext();
		return Single.create(new SingleOnSubscribe<List<UserCharge>>() {
			@Override
			public void subscribe(SingleEmitter<List<UserCharge>> e) throws Exception {
				DBHelper dbh = DBHelper.getInstance(appContext);
				Dao<UserCharge, String> dao = dbh.getUserChargeDao();
				UserCharge chargeSrc = dao.queryForId(chargeId);
				// The id must contain '_' and the charge must be a live type-12 row; otherwise the
				// Single fails instead of emitting an empty list.
				int index = chargeId.lastIndexOf('_');
				if(index == -1 || chargeSrc == null
						|| chargeSrc.getOperationType() == 2
						|| chargeSrc.getType() != 12) {
					e.onError(new RuntimeException("charge not found!"));
					return;
				}
				// The part before the last underscore is the shared prefix, so "abc_3" gives "abc"
				// and matches both "abc_3" and "abc_4".
				String raw = chargeId.substring(0, index);
				// Adding 0 makes SQLite order bill ids as numbers, so "4" sorts before "37" rather
				// than after it as text would.
				List<UserCharge> lst = dao.queryBuilder().orderByRaw("ibillid + 0 ").where()
						.like("ichargeid", raw + "%")
						.ne("operatortype", 2)
						.eq("ichargetype", 12).eq("cid", chargeSrc.getTypeId()).and(4).query();
				e.onSuccess(lst);
			}
		});
	}

	//查找借据的当前余额
	@Override
	public Single<Double> getLoanOutstanding(final Context context, final String loanId) {
		final Context appContext = context.getApplicationContext();
		return Single.create(new SingleOnSubscribe<Double>() {
			@Override
			public void subscribe(SingleEmitter<Double> e) throws Exception {
				DBHelper dbh = DBHelper.getInstance(appContext);
				Dao<AntCashNowLoan, String> ldao = dbh.getAntCashNowLoanDao();
				// Only cfundid is selected because the fund is the only field read from this loan.
				AntCashNowLoan loan = ldao.queryBuilder().selectColumns("cfundid")
						.where().eq("cloanid", loanId).ne("operatortype", 2).and(2).queryForFirst();
				if(loan == null) {
					e.onError(new RuntimeException("loan not found!"));
					return;
				}
				String fundId = loan.getThisFund().getFundAccount().getFundId();
				Dao<UserCharge, String> dao = dbh.getUserChargeDao();
				// The balance is the sum of bill-4 money minus the sum of bill-37 and bill-40
				// money on this loan and fund, turned into text by || ''; for example 1000 - (300
				// + 20) gives "680.0".
				String[] grr = dao.queryBuilder().selectRaw("(total(CASE WHEN ibillid = 4 THEN uc.imoney ELSE 0 end)"
						+ " - total(CASE WHEN ibillid != 4 THEN uc.imoney ELSE 0 end)) || '' lMoney")
						.setAlias("uc").where().eq("ichargetype", 12)
						.eq("cid", loanId).eq("ifunsid", fundId).ne("operatortype", 2)
						.in("ibillid", "4", "37", "40").and(5).queryRawFirst();
				if(TextUtils.isEmpty(grr[0])) {
					e.onError(new RuntimeException("loan charges not found!"));
				}else {
					e.onSuccess(Double.valueOf(grr[0]));
				}
			}
		});
	}
	
	//保存条目
	@Override
	public Single<Integer> saveCharges(final Context context, final LoanCharges charges) {
		final Context appContext = context.getApplicationContext();
		return Single.create(new SingleOnSubscribe<Integer>() {
			@Override
			public void subscribe(SingleEmitter<Integer> e) throws Exception {
				final DBHelper dbh = DBHelper.getInstance(appContext);
				int count = TransactionManager.callInTransaction(dbh.getConnectionSource(), new Callable<Integer>() {
			        public Integer call() throws Exception {
			        	// A non-fresh set means existing charges are being edited, which changes
			        	// how zero-amount rows are handled below.
			        	boolean isEdit = !charges.isFresh();
			        	final Date date = new Date();
			        	long version = DataManager.getInstance().getVersionProvider().getVersionSync(appContext, charges.getPrincipalCharge().getUserId());
			        	// One version, the user's current version plus one, and one date are
			        	// applied to every charge in the set.
			        	charges.updateVersion(version + 1, date);
			        	// Arrays.asList gives a fixed-size list, so it is copied into an ArrayList
			        	// to let the iterators below remove entries.
			        	List<UserCharge> lst = new ArrayList<UserCharge>(Arrays.asList(charges.getCharges()));
			        	
			        	//把金额为0，将要在数据中删除的记录设定为删除标记即可
			        	if(isEdit) {//编辑
			        		// blockingGet runs the lookup on this thread inside the open
			        		// transaction; its error, such as a missing charge, surfaces as an
			        		// exception and rolls back.
			        		List<UserCharge> relList = getRelatedCharges(appContext, charges.getChargeId()).blockingGet();
				        	for(Iterator<UserCharge> it = lst.iterator(); it.hasNext(); ) {
				        		UserCharge ce = it.next();
				        		// A zero-amount charge with bill 39, 42 or 43 that is already
				        		// stored is kept and marked operatortype 2 so the save records its
				        		// removal; one not yet stored is dropped, since there is nothing
				        		// to remove. contains relies on UserCharge.equals.
				        		if(ce.getMoney() == 0 && (TextUtils.equals(ce.getBillId(), "39")
				        				|| TextUtils.equals(ce.getBillId(), "43")
				        				|| TextUtils.equals(ce.getBillId(), "42"))) {
				        			if(relList.contains(ce))
				        				ce.setOperationType(2);
				        			else
				        				it.remove();
				        		}
				        	}
			        	}else {
			        		// For a new set, zero-amount charges of these bills are simply left
			        		// out.
			        		for(Iterator<UserCharge> it = lst.iterator(); it.hasNext(); ) {
				        		UserCharge ce = it.next();
				        		if(ce.getMoney() == 0 && (TextUtils.equals(ce.getBillId(), "39")
				        				|| TextUtils.equals(ce.getBillId(), "43")
				        				|| TextUtils.equals(ce.getBillId(), "42"))) {
				        			it.remove();
				        		}
				        	}
			        	}
			        	
			        	//最后保存所有数据
			        	Dao<UserCharge, String> dao = dbh.getUserChargeDao();
			        	for(UserCharge ce : lst) {
			        		dao.createOrUpdate(ce);
			        	}
			        	
			            // The count is the number of charges written, including ones marked
			            // removed, not the rows changed.
			            return lst.size();
			        }
				});
				e.onSuccess(count);
			}
		});
	}

	@Override
	public Single<List<LoanPayment>> listLoansWithPayments(final Context context, final String userId,
			final String fundId, final int offset, final int limit) {
		final Context appContext = context.getApplicationContext();
		return Single.create(new SingleOnSubscribe<List<LoanPayment>>() {
			@Override
			public void subscribe(SingleEmitter<List<LoanPayment>> e) throws Exception {
				DBHelper dbh = DBHelper.getInstance(appContext);
				Dao<AntCashNowLoan, String> dao = dbh.getAntCashNowLoanDao();
				// Pages by offset and limit, newest start date first and, for the same date, the
				// larger total first.
				List<AntCashNowLoan> loans = dao.queryBuilder().orderBy("cstartdate", false).orderBy("itotalloan", false)
						.limit((long)limit).offset((long)offset)
						.where().eq("cuserid", userId).eq("cfundid", fundId)
						.ne("operatortype", 2).and(3).query();
				String sql = appContext.getString(R.string.getAntLoanPayedMoneySql);
				// The statement is compiled once on the underlying SQLite database and rebound
				// with each loan id.
				SQLiteStatement stmt = JZDao.getDb((AndroidDatabaseConnection)dbh.getUserChargeDao().getConnectionSource()
						.getReadWriteConnection(null)).compileStatement(sql);
				List<LoanPayment> rl = new ArrayList<>(loans.size());
				for(AntCashNowLoan loan : loans) {
					// One loan without a fund fails the whole call, and no partial list is
					// emitted.
					if(loan.getThisFund() == null) {
						e.onError(new NullPointerException());
						return;
					}
					LoanPayment lp = new LoanPayment(loan);
					rl.add(lp);
					stmt.bindString(1, loan.getLoanId());
					// The query returns one string holding two comma-separated numbers, principal
					// then interest, such as "500.0,12.5".
					String r[] = stmt.simpleQueryForString().split(",");
					lp.setPrincipal(Double.valueOf(r[0]));
					lp.setInterest(Double.valueOf(r[1]));
				}
				e.onSuccess(rl);
			}
		});
	}

	@Override
	public Single<List<LoanPayment>> listUnpaidLoans(final Context context, final String userId, final String loanId) {
		final Context appContext = context.getApplicationContext();
		return Single.create(new SingleOnSubscribe<List<LoanPayment>>() {
			@Override
			public void subscribe(SingleEmitter<List<LoanPayment>> e) throws Exception {
				DBHelper dbh = DBHelper.getInstance(appContext);
				String sql = appContext.getString(R.string.getAntLoanPayedMoneysSql);
				List<String[]> rl = dbh.getUserChargeDao().queryRaw(sql, loanId).getResults();
				Dao<AntCashNowLoan, String> dao = dbh.getAntCashNowLoanDao();
				List<LoanPayment> lpLst = new ArrayList<LoanPayment>();
				
				for(String sl[] : rl) {
					double lTotal = Double.valueOf(sl[1]);
					double lLoan = Double.valueOf(sl[2]);
					double lInterest = Double.valueOf(sl[3]);
					String curLoanId = sl[0];
					// A row is kept only when column 1 exceeds column 2: 1000 against 600 is kept,
					// 1000 against 1000 is dropped; loan ids absent from the loan table are
					// skipped.
					if(lTotal > lLoan) {
						AntCashNowLoan loan = dao.queryForId(curLoanId);
						if(loan != null) {
							LoanPayment lp = new LoanPayment(loan);
							lp.setPrincipal(lLoan);
							lp.setInterest(lInterest);
							lpLst.add(lp);
						}
					}
				}
				
				Collections.sort(lpLst, new Comparator<LoanPayment>() {
					@Override
					public int compare(LoanPayment o1, LoanPayment o2) {
						AntCashNowLoan l1 = o1.getLoan(), l2 = o2.getLoan();
						// Start dates are compared as strings, newest first; ties fall back to the
						// larger total, where the cast to int truncates, so a 0.5 difference
						// counts as equal.
						int r = l2.getStartDate().compareTo(l1.getStartDate());
						if(r == 0)
							r = (int)(l2.getTotalLoan() - l1.getTotalLoan());
						return r;
					}
				});
				e.onSuccess(lpLst);
			}
		});
	}

	@Override
	public Single<Integer> removeLoan(final Context context, final String userId, final String loanId) {
		final Context appContext = context.getApplicationContext();
		return Single.create(new SingleOnSubscribe<Integer>() {
			@Override
			public void subscribe(SingleEmitter<Integer> e) throws Exception {
				// Read before the transaction; the loan and all its charges receive the same
				// version plus one and date.
				final long version = DataManager.getInstance().getVersionProvider().getVersionSync(appContext, userId);
				final Date date = new Date();
				final DBHelper dbh = DBHelper.getInstance(appContext);
				int count = TransactionManager.callInTransaction(dbh.getConnectionSource(), new Callable<Integer>() {
		        	public Integer call() throws Exception {
		        		UpdateBuilder<AntCashNowLoan, String> lb = dbh.getAntCashNowLoanDao().updateBuilder();
		        		// The loan is marked removed rather than deleted, so the change still
		        		// carries a version for sync.
		        		lb.updateColumnValue("operatortype", 2)
		        			.updateColumnValue("cwritedate", date).updateColumnValue("iversion", version + 1)
		        			.where().eq("cloanid", loanId).ne("operatortype", 2).and(2);
		        		int count = lb.update();
		        		
		        		UpdateBuilder<UserCharge, String> ub = dbh.getUserChargeDao().updateBuilder();
		        		// Every live type-12 charge of the loan is marked the same way; the result
		        		// sums loan rows and charge rows updated.
		        		ub.updateColumnValue("operatortype", 2)
		        			.updateColumnValue("cwritedate", date).updateColumnValue("iversion", version + 1)
		        			.where().eq("ichargetype", 12)
		        			.eq("cid", loanId).ne("operatortype", 2).and(3);
		        		count += ub.update();
		        		
		        		return count;
		        	}
				});
				e.onSuccess(count);
			}
		});
	}

	@Override
	public Single<Integer> removeCharges(final Context context, final String userId, final String loanId, final String chargeId) {
		final Context appContext = context.getApplicationContext();
		return Single.create(new SingleOnSubscribe<Integer>() {
			@Override
			public void subscribe(SingleEmitter<Integer> e) throws Exception {
				final long version = DataManager.getInstance().getVersionProvider().getVersionSync(appContext, userId);
				final Date date = new Date();
				final DBHelper dbh = DBHelper.getInstance(appContext);
				int count = TransactionManager.callInTransaction(dbh.getConnectionSource(), new Callable<Integer>() {
		        	public Integer call() throws Exception {
		        		// Without an underscore the whole chargeId serves as the prefix.
		        		int index = chargeId.lastIndexOf('_');
		        		String raw = chargeId;
						if(index != -1) {
							raw = chargeId.substring(0, index);
						}
						
						// Marks every live type-12 charge of the loan whose id starts with the
						// prefix, so "abc_37" removes every "abc…" charge of that loan.
						UpdateBuilder<UserCharge, String> ub = dbh.getUserChargeDao().updateBuilder();
		        		ub.updateColumnValue("operatortype", 2)
		        			.updateColumnValue("cwritedate", date).updateColumnValue("iversion", version + 1)
		        			.where().eq("ichargetype", 12)
		        			.eq("cid", loanId).ne("operatortype", 2)
		        			.like("ichargeid", raw + "%").and(4);
		        		
		        		return ub.update();
		        	}
				});
				e.onSuccess(count);
			}
		});
	}
	
	@Override
	public List<Raw> getRawLoans(Context context, String userId, long lastVersion) throws SQLException {
		DBHelper dbh = DBHelper.getInstance(context);
		// Returns every row of the user above lastVersion, including rows marked removed, so
		// removals are sent as well.
		JZDao<Raw, String> dao = (JZDao<Raw, String>)dbh.getRawDao(Raw.class);
		return dao.queryBuilder().where().
				eq("cuserid", userId).gt("iversion", lastVersion).and(2).query();
	}

	@Override
	public boolean mergeRawLoans(Context context, Iterator<Raw> iterator, String userId, long lastVersion, long localVersion) {
		DBHelper dbh = DBHelper.getInstance(context);
		// The write lock covers both the version bump and the merge loop, and the finally block
		// releases it even on failure.
		dbh.getWriteLock().lock();
		try {
			JZDao<Raw, String> dao = (JZDao<Raw, String>)dbh.getRawDao(Raw.class);
			//先更新大于lastVersion的版本号
			UpdateBuilder<Raw, String> ub = dao.updateBuilder();
			// The user's local rows changed since lastVersion are moved to localVersion + 1, which
			// puts them above what the server has sent.
			ub.updateColumnValue("iversion", 1 + localVersion);
			ub.where().eq("cuserid", userId).and().gt("iversion", lastVersion);
			ub.update();
			
			// Built once and rebound per record; only cwritedate is selected because only the
			// stored update time is compared.
			JZFastQuery query = (JZFastQuery) dao.fastQuery().selectColumns("cwritedate").where().eq("cloanid", JZWhere.ARG).build();
			while(iterator.hasNext()) {
				Raw record = iterator.next();
				Raw raw = (Raw) query.bindArgs(record.loanId).queryForFirst();
				// Absent rows are inserted; a present row is overwritten only when the incoming
				// update time is later, so an equal or older record leaves the local row alone.
				if(raw == null)
					dao.create(record);
				else if(raw.updateTime.compareTo(record.updateTime) < 0)
					dao.update(record);
			}
		} catch (SQLException e) {
			// SQLException is rethrown unchecked, so the method returns true only when every step
			// succeeded.
			throw new RuntimeException(e);
		}finally {
			dbh.getWriteLock().unlock();
		}
		return true;
	}

	@Override
	public int deleteUserLoans(Context context, String userId) throws SQLException {
		DBHelper dbh = DBHelper.getInstance(context);
		Dao<AntCashNowLoan, String> dao = dbh.getAntCashNowLoanDao();
		DeleteBuilder<AntCashNowLoan, String> db = dao.deleteBuilder();
		// Deletes all of the user's loan rows outright, whatever their operatortype, and leaves
		// their charges in place.
		db.where().eq("cuserid", userId);
		return db.delete();
	}

}
