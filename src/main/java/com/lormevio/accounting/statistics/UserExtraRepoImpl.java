/*
 * Maintains the per-user settings row (UserExtra). Two Singles update it, one from a whole object
 * and one from a server status response, and three synchronous methods fetch, merge and delete the
 * raw rows during sync. Every write path takes DBHelper's write lock and releases it in finally.
 * The Single-based methods report failures through the emitter rather than throwing.
 */
package com.lormevio.accounting.statistics;

import android.content.Context;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import com.lormevio.accounting.service.UserExtraRepo;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.RawSync;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.exception.NoDataException;
import com.lormevio.accounting.net.data.UserStatus;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class UserExtraRepoImpl implements UserExtraRepo {

	@Override
	public Single<Integer> updateUserExtra(Context context, final UserExtra extra) {
		final Context appContext = context.getApplicationContext();
		return Single.create(new SingleOnSubscribe<Integer>() {
			@Override
			public void subscribe(SingleEmitter<Integer> emitter) {
				DBHelper helper = DBHelper.getInstance(appContext);
				helper.getWriteLock().lock();
				try {
					// createOrUpdate inserts when the id is absent and updates otherwise. The
					// emitted count is the number of rows it changed.
					Dao.CreateOrUpdateStatus status = helper.getUserExtraDao().createOrUpdate(extra);
					emitter.onSuccess(status.getNumLinesChanged());
				}catch (SQLException e){
					emitter.onError(e);
				}finally {
					helper.getWriteLock().unlock();
				}
			}
		});
	}

	@Override
	public Single<Integer> updateTreeData(Context context, final UserStatus userStatus) {
		final Context appContext = context.getApplicationContext();
		return Single.create(new SingleOnSubscribe<Integer>() {
			@Override
			public void subscribe(SingleEmitter<Integer> emitter)  {
				DBHelper helper = DBHelper.getInstance(appContext);
				helper.getWriteLock().lock();
				try {
					//返回更新条目数量
					UserStatus.TreeInfo treeInfo = userStatus.getTreeInfo();
					// Returning here still runs the finally block, so the lock is released on this
					// early exit too.
					if (treeInfo == null ){
						emitter.onError(new NoDataException("get treeData null"));
						return;
					}
					String userId = treeInfo.getUserId();
					Dao<UserExtra, String> dao = helper.getUserExtraDao();
					// queryForId returns null when no extra row exists for this user; the stream
					// then fails with NoDataException and nothing is written.
					UserExtra userExtra = dao.queryForId(userId);
					if (userExtra == null) {
						emitter.onError(new NoDataException("get userExtra null"));
						return;
					}
					// The tree fields come from the nested TreeInfo, and level, total days and
					// beans come from the outer status. Only these six fields change; the rest of
					// the stored row is written back as it was read.
					userExtra.setTreeDays(treeInfo.getTreeDays());
					userExtra.setTreeTime(treeInfo.getTreeTime());
					userExtra.setTreeUrl(treeInfo.getTreeUrl());

					userExtra.setUserLevel(userStatus.getUserLevel());
					userExtra.setTotalDays(userStatus.getTotalDays());
					userExtra.setUserBeans(userStatus.getUserBeans());
					// The emitted value is the number of rows that dao.update reports as changed.
					emitter.onSuccess(dao.update(userExtra));
				} catch (SQLException e) {
					emitter.onError(e);
				} finally {
					helper.getWriteLock().unlock();
				}
			}
		});
	}

	/**
	 * The user's settings row; it has no version of its own, so it is sent on every sync.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<UserExtra.Raw> getRawUserExtrasSince(Context context, String userId, long version) throws SQLException {
		JZDao<UserExtra.Raw, String> dao = DBHelper.getInstance(context).getRawDao(UserExtra.Raw.class);
		// Every row with this cuserid is returned, whatever version is passed.
		return dao.queryForEq("cuserid", userId);
	}

	/**
	 * The server's settings rows replace the local ones.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public boolean mergeRawUserExtras(Context context, Iterator<UserExtra.Raw> rows, long localVersion, long serverVersion,
									  User user) {
		DBHelper helper = DBHelper.getInstance(context);
		helper.getWriteLock().lock();
		try {
			JZDao<UserExtra.Raw, String> dao = helper.getRawDao(UserExtra.Raw.class);
			// Rows are applied one by one with createOrUpdate, so each incoming copy overwrites
			// the local one without any write-date comparison.
			while (rows.hasNext()) {
				dao.createOrUpdate(rows.next());
			}
			return true;
		} catch (SQLException e) {
			// On an SQL failure the merge stops and reports false. Rows written before the failure
			// stay written.
			return false;
		} finally {
			helper.getWriteLock().unlock();
		}
	}

	@Override
	public int deleteUserExtrasByUser(Context context, String userId) throws SQLException {
		// Deletion of this user's UserExtra rows is delegated to RawSync.deleteByUser, and its
		// result is returned as is.
		return RawSync.deleteByUser(context, UserExtra.class, userId);
	}
}
