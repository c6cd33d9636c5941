/*
 * Reads and writes the user-charge relation table through the shared DBHelper. Two lazy RxJava
 * Singles serve screens, and three synchronous methods serve sync: they fetch a user's rows newer
 * than a version, merge server rows, and delete a user's rows. The merge holds the helper's write
 * lock for its whole run. Before applying incoming rows by write date, it lifts the version of the
 * user's unsynced local rows.
 */
package com.lormevio.accounting.statistics;

import android.content.Context;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.ChargeRelationRepo;
import com.lormevio.accounting.service.VersionProvider;
import com.lormevio.accounting.data.InstallmentCharge;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserChargeRelation;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class ChargeRelationRepoImpl implements ChargeRelationRepo {

	private Logger logger = new Logger();

	private VersionProvider source;

	public ChargeRelationRepoImpl(VersionProvider source) {
		this.source = source;
	}

	@Override
	public Single<List<InstallmentCharge>> getInstallmentCharges(Context context, String cuserId, String cbillId, String chargeid) {
		// The Single holds the application context rather than the caller's, because its body runs
		// only on subscription, possibly later.
		final Context appContext = context.getApplicationContext();
		return Single.create(new SingleOnSubscribe<List<InstallmentCharge>>() {

			@Override
			public void subscribe(SingleEmitter<List<InstallmentCharge>> emitter) throws Exception {
				DBHelper instance = DBHelper.getInstance(appContext);
				// The SQL text comes from a string resource. Its three placeholders are bound by
				// position in the order cuserId, cbillId, chargeid, so the resource must use that
				// order.
				String sql = appContext.getResources().getString(R.string.getChargeInstallmentCharge);
				RawRowMapper<InstallmentCharge> mapper = InstallmentCharge.getRowMapper(appContext);
				GenericRawResults<InstallmentCharge> results = instance.getUserChargeRelationDao().queryRaw(sql, mapper, cuserId, cbillId, chargeid);
				// getResults reads every matching row into a list. An SQLException thrown here
				// reaches the subscriber as an error through Single.create.
				emitter.onSuccess(results.getResults());
			}
		});
	}

	@Override
	public Single<Boolean> hasChargeRelation(Context context, final String chargeId) {
		final Context appContext = context.getApplicationContext();
		return Single.create(new SingleOnSubscribe<Boolean>() {

			@Override
			public void subscribe(SingleEmitter<Boolean> emitter) throws Exception {
				DBHelper instance = DBHelper.getInstance(appContext);
				// Only the relationid column of the first row is fetched, since the caller needs
				// existence alone. Rows whose operatortype is 2 are excluded, and and(2) joins the
				// two preceding clauses.
				UserChargeRelation target = instance.getUserChargeRelationDao().queryBuilder()
						.selectColumns("relationid")
						.where()
						.eq("chargeid",chargeId)
						.ne("operatortype", 2)
						.and(2)
						.queryForFirst();
				emitter.onSuccess(target != null);
			}
		});
	}


	@Override
	public List<UserChargeRelation.Raw> getChargeRelationsSince(Context context, String cuserId, long version) throws SQLException {
		 // Returns this user's raw rows whose iversion is strictly greater than version. For
		 // example, version 10 yields rows at 11 and above but not 10.
		 return DBHelper.getInstance(context)
				.<UserChargeRelation.Raw, Integer>getRawDao(UserChargeRelation.Raw.class)
				.queryBuilder()
				.forceIgnoreForeignAutoRefresh()
				.where()
				.eq("cuserid", cuserId)
				.gt("iversion",version).and(2).query();
	}

	@Override
	public boolean mergeChargeRelations(Context context, Iterator<UserChargeRelation.Raw> iterator, String userId, long updateVersion, long newVersion) {
		DBHelper helper = DBHelper.getInstance(context);
		// The write lock is held across the version bump and every insert or update. It is
		// released in finally, even when a row fails.
		helper.getWriteLock().lock();
		try {
			JZDao<UserChargeRelation.Raw, String> dao = helper.getRawDao(UserChargeRelation.Raw.class);
			UpdateBuilder<UserChargeRelation.Raw,String> versionUpdater = dao.updateBuilder();
			// The user's local rows changed after updateVersion are moved to newVersion + 1, so a
			// later getChargeRelationsSince(newVersion) still returns them. With updateVersion 10
			// and newVersion 20, a row at 15 becomes 21 and a row at 8 stays.
			versionUpdater.updateColumnValue("iversion", newVersion+1);
			versionUpdater.where().eq("cuserid", userId).and().gt("iversion", updateVersion);
			versionUpdater.update();
			// One lookup by relationid is built once and reused for every incoming row, with the
			// id bound per iteration. It reads only the id and write-date columns.
			JZFastQuery<UserChargeRelation.Raw,String> targetQuery = dao.fastQuery()
					.selectColumns("relationid")
					.selectColumns("cwritedate")
					.where()
					.eq("relationid", JZWhere.ARG)
					.build();
			UserChargeRelation.Raw relation;
			while (iterator.hasNext()) {
				relation = iterator.next();
				UserChargeRelation.Raw target = targetQuery.bindArgs(relation.relationId).queryForFirst();
				// A missing row is inserted. An existing one is replaced only when its stored time
				// is earlier than the incoming one, so an equal time or a newer local row keeps
				// the local copy.
				if (target == null) {
					dao.create(relation);
				} else if (target.updateTime.compareTo(relation.updateTime) < 0) {
					dao.update(relation);
				}
			}
		} catch (SQLException e) {
			// An SQL failure stops the merge midway, leaving rows already written in place, and
			// surfaces as an unchecked exception. Otherwise the method returns true.
			throw new RuntimeException(e);
		} finally {
			helper.getWriteLock().unlock();
		}
		return true;
	}

	@Override
	public int deleteChargeRelations(Context context, String cuserId) throws SQLException {
		DeleteBuilder<UserChargeRelation,String> builder =
				DBHelper.getInstance(context)
						.getUserChargeRelationDao()
						.deleteBuilder();
				builder.where().eq("cuserid",cuserId);
		// Returns the number of rows removed, or 0 when the user had none.
		return builder.delete();

	}
}
