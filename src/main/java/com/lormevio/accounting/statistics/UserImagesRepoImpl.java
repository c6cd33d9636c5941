/*
 * Stores the images attached to a user or to a charge, both looked up by the pid column, and takes
 * part in sync. Screens read images through lazy Singles and save them through saveUserImages.
 * That method first asks the VersionProvider for the user's current version, then stamps and
 * writes every image in one transaction under the write lock. Sync reads raw rows newer than a
 * version, merges server rows by write date after lifting unsynced local versions, and deletes all
 * of a user's images.
 */
package com.lormevio.accounting.statistics;

import android.content.Context;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import com.lormevio.accounting.service.UserImagesDao;
import com.lormevio.accounting.service.VersionProvider;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.db.ormlite.JZFastQuery;
import com.lormevio.accounting.db.ormlite.JZWhere;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class UserImagesRepoImpl implements UserImagesDao {

	private VersionProvider versionProvider;

	public UserImagesRepoImpl(VersionProvider versionProvider) {
		this.versionProvider = versionProvider;
	}

	@Override
	public Single<List<UserImages>> getUserImages(Context context, String userId) {
		final Context appContext = context.getApplicationContext();
		return Single.create(new SingleOnSubscribe<List<UserImages>>() {

			@Override
			public void subscribe(SingleEmitter<List<UserImages>> emitter) throws Exception {
				DBHelper helper = DBHelper.getInstance(appContext);
				QueryBuilder<UserImages, String> builder = helper.getUserImagesDao().queryBuilder();
				// Results are ordered by imageid ascending and exclude rows whose operatortype is
				// 2. and(2) joins the pid and operatortype clauses.
				builder.orderBy("imageid", true)
						.where()
						.eq("pid", userId)
						.ne("operatortype", 2)
						.and(2);
				emitter.onSuccess(builder.query());
			}
		});
	}

	@Override
	public Single<List<UserImages>> getChargeImages(Context context, final String chargeId) {
		final Context appContext = context.getApplicationContext();
		return Single.create(new SingleOnSubscribe<List<UserImages>>() {

			@Override
			public void subscribe(SingleEmitter<List<UserImages>> emitter) throws Exception {
				QueryBuilder<UserImages, String> builder = DBHelper.getInstance(appContext)
						.getUserImagesDao().queryBuilder();
				// This is the same query as getUserImages with the charge id in pid. A user's
				// images and a charge's images share one table and differ only by owner id.
				builder.orderBy("imageid", true)
						.where()
						.eq("pid", chargeId)
						.ne("operatortype", 2)
						.and(2);
				emitter.onSuccess(builder.query());
			}
		});
	}

	@Override
	public Single<Integer> saveUserImages(Context context, final List<UserImages> userImages) {
		final Context appContext = context.getApplicationContext();
		// A null or empty list returns Single.just(0) without touching the database or the
		// VersionProvider.
		if (userImages != null && userImages.size() > 0) {
			// The version is fetched for the first image's user only, and that one version is
			// applied to every image in the list.
			return versionProvider.getVersion(appContext, userImages.get(0).getUserId())
					.map(new Function<Long, Integer>() {
						@Override
						public Integer apply(final Long version) throws Exception {
							DBHelper helper = DBHelper.getInstance(appContext);
							helper.getWriteLock().lock();
							try {
								// The write lock wraps the whole transaction. Either every image
								// is written, or a failure rolls them all back before the lock is
								// released.
								return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
									@Override
									public Integer call() throws Exception {
										Dao<UserImages, String> dao = helper.getUserImagesDao();
										Date now = new Date();
										//同步本地
										int updates = 0;
										for (UserImages img : userImages) {
											// All images share one timestamp and the iversion
											// version + 1. For example, a provider version of 41
											// stamps each image with 42.
											img.setWriteDate(now);
											img.setVersion(version + 1);
											Dao.CreateOrUpdateStatus orUpdateStatus = dao.createOrUpdate(img);
											// Changed-line counts are summed, so the result is the
											// total rows written across the list.
											updates += orUpdateStatus.getNumLinesChanged();
										}
										return updates;
									}
								});
							} finally {
								helper.getWriteLock().unlock();
							}
						}
					});
		} else {
			return Single.just(0);
		}
	}

	@Override
	public int deleteUserImages(Context context, String cuserId) throws SQLException {
		DeleteBuilder<UserImages, String> builder =
				DBHelper.getInstance(context)
						.getUserImagesDao()
						.deleteBuilder();
		builder.where().eq("cuserid", cuserId);
		// Returns the count of removed rows. Every image of this cuserid matches, whatever its
		// operatortype.
		return builder.delete();
	}

	@Override
	public List<UserImages.Raw> getUserImagesRawSince(Context context, String cuserId, long version) throws SQLException {
		// Returns this user's raw image rows with iversion strictly above version. Rows with
		// operatortype 2 are included, because no operatortype filter applies.
		return DBHelper.getInstance(context)
				.getRawDao(UserImages.Raw.class)
				.queryBuilder()
				.where()
				.eq("cuserid", cuserId)
				.gt("iversion", version)
				.and(2).query();
	}

	@Override
	public boolean mergeUserImagesRaw(Context context, Iterator<UserImages.Raw> iterator, String userId, long updateVersion, long newVersion) {
		DBHelper helper = DBHelper.getInstance(context);
		helper.getWriteLock().lock();
		try {
			JZDao<UserImages.Raw, String> dao = helper.getRawDao(UserImages.Raw.class);
			UpdateBuilder<UserImages.Raw, String> versionUpdater = dao.updateBuilder();
			// The user's local rows newer than updateVersion are lifted above newVersion so they
			// still count as unsynced after the merge.
			versionUpdater.updateColumnValue("iversion", newVersion + 1);
			versionUpdater.where().eq("cuserid", userId).and().gt("iversion", updateVersion);
			versionUpdater.update();
			// The lookup is built once with a placeholder for imageid and rebound for each
			// incoming row. Only cwritedate is read, which is all the comparison below needs.
			JZFastQuery<UserImages.Raw, String> targetQuery = dao.fastQuery()
					.selectColumns("cwritedate")
					.where()
					.eq("imageid", JZWhere.ARG)
					.build();
			UserImages.Raw raw;
			while (iterator.hasNext()) {
				raw = iterator.next();
				UserImages.Raw target = targetQuery.bindArgs(raw.imageId).queryForFirst();
				// Absent rows are created. Present rows are overwritten only if their stored write
				// date is strictly earlier, so a tie keeps the local row.
				if (target == null) {
					dao.create(raw);
				} else if (target.writeDate.compareTo(raw.writeDate) < 0) {
					dao.update(raw);
				}
			}
		} catch (SQLException e) {
			// SQL errors abort the loop and propagate unchecked. Rows already merged stay, and the
			// lock is still released in finally.
			throw new RuntimeException(e);
		} finally {
			helper.getWriteLock().unlock();
		}
		return true;
	}
}
