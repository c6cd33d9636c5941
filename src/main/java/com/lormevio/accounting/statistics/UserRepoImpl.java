/*
 * Owns the local user table and its linked UserExtra settings. It finds or creates the
 * not-logged-in user, creates placeholder users for merging, saves edits with a version from
 * VersionProvider, merges server user rows and moves a user to a new id. loadUserWithExtras is the
 * shared loader: most read and create paths end with it, so the returned User carries a UserExtra
 * whose account book has been checked and, if needed, replaced. Writes take DBHelper's write lock.
 * Plain reads do not, and getDefaultUser calls createNewUser outside the lock because
 * createNewUser locks itself.
 */
package com.lormevio.accounting.statistics;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import com.lormevio.accounting.service.VersionProvider;
import com.lormevio.accounting.service.SyncService2;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.UserPrefs;
import com.lormevio.accounting.jz.JZApp;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class UserRepoImpl implements SyncService2 {

	private VersionProvider versionProvider;

	private Logger logger = new Logger();

	public UserRepoImpl(VersionProvider versionProvider) {
		this.versionProvider = versionProvider;
	}

	@Override
	public Single<User> getDefaultUser(Context context) {
		final Context appContext = context.getApplicationContext();
		return Single.create(new SingleOnSubscribe<User>() {
			@Override
			public void subscribe(SingleEmitter<User> emitter) {
				DBHelper helper = DBHelper.getInstance(appContext);
				try {
					QueryBuilder<User, String> builder = helper.getUserDao().queryBuilder();
					//获取非登录用户
					builder.where().isNull("cusername").and().isNull("cmobileno");
					// A user with neither a user name nor a mobile number is the anonymous local
					// user, and the first such row is taken.
					User defaultUser = builder.queryForFirst();
					if (defaultUser == null) {
						// blockingGet waits until creation finishes; this runs without the write
						// lock, which createNewUser takes itself.
						defaultUser = createNewUser(appContext).blockingGet();
					}
					// The user is reloaded through loadUserWithExtras even when just created, so
					// the emitted User carries its settings as repaired by the loader.
					defaultUser = loadUserWithExtras(helper,defaultUser.getUserId());
					emitter.onSuccess(defaultUser);
				} catch (SQLException e) {
					logger.d("getDefaultUser failed", e);
					emitter.onError(e);
				}
			}
		});
	}

	@Override
	public Single<User> createNewUser(Context context) {
		final Context appContext = context.getApplicationContext();
		return Single.create(new SingleOnSubscribe<User>() {
			@Override
			public void subscribe(SingleEmitter<User> emitter) {
				Date now = new Date();
				User user = new User();
				// The id is a fresh random UUID, and the version is the current wall-clock millis
				// rather than a VersionProvider value.
				user.setUserId(UUID.randomUUID().toString());
				// The source string is parsed as an integer. A non-numeric value throws here,
				// before the lock is taken.
				user.setSource(Integer.valueOf(AppUtils.getSourceString(appContext)));
				user.setVersion(System.currentTimeMillis());
				user.setOperationType(0);
			    user.setUpdateTime(now);
				user.setIMEI(AppUtils.getAndroidId(appContext));

				// The extra is linked to the user, and its current books type is keyed by the
				// user's own id, the same id the default data below is created under.
				UserExtra extra = new UserExtra(user);
				extra.setCurBooksType(new BooksType(user.getUserId()));
				user.setUserExtra(extra);
				DBHelper helper = DBHelper.getInstance(appContext);
				helper.getWriteLock().lock();
				try {
					// The order is: the user row, then default data for that id, then the extra
					// row, then a creation timestamp in preferences. Any failure goes to onError,
					// and the lock is released in finally.
					helper.getUserDao().create(user);
					//同时创建默认数据
					GenerateDefaultUserData.addDefaultData(appContext, user.getUserId());
					//加上默认的userBooks
					helper.getUserExtraDao().create(extra);
					//无登录用户
					UserPrefs.putString(appContext,"SP_NO_LOGIN_USER_CREATE_DATE",String.valueOf(System.currentTimeMillis()));
					User newUser = loadUserWithExtras(helper,user.getUserId());
					emitter.onSuccess(newUser);
				} catch (Exception e) {
					logger.d("generateNewUser failed", e);
					emitter.onError(e);
				} finally {
					helper.getWriteLock().unlock();
				}
			}
		});

	}

	@Override
	public Single<User> mergeUser(Context context, final String userId) {
		final Context appContext = context.getApplicationContext();
		return Single.create(new SingleOnSubscribe<User>() {
			@Override
			public void subscribe(SingleEmitter<User> emitter) throws Exception {

				DBHelper helper = DBHelper.getInstance(appContext);
				Dao<User,String> dao = helper.getUserDao();
				// An existing row is returned as is. Only a missing id gets a new placeholder
				// user.
				User found = dao.queryForId(userId);
				if (found != null){
					emitter.onSuccess(found);
				}else {
					User user = new User(userId);
					user.setOperationType(0);
					// The placeholder's update time is the epoch (0 ms), and its nickname is the
					// literal merge.
					user.setUpdateTime(new Date(0));
					user.setIMEI(AppUtils.getAndroidId(appContext));
					user.setNickName("merge");
					UserExtra extra = new UserExtra(user);
					extra.setCurBooksType(new BooksType(user.getUserId()));
					user.setUserExtra(extra);
					// The lookup above runs without the lock; only the two inserts are guarded.
					helper.getWriteLock().lock();
					try {
						dao.create(user);
						//加上默认的userBooks
						helper.getUserExtraDao().create(extra);
						emitter.onSuccess(user);
					} catch (Exception e) {
						logger.d("generateNewUser failed", e);
						emitter.onError(e);
					} finally {
						helper.getWriteLock().unlock();
					}
				}
			}
		});
	}

	@Override
	public Single<User> getUserById(Context context, final String uid) {
		final Context appContext = context.getApplicationContext();
		return Single.create(new SingleOnSubscribe<User>() {
			@Override
			public void subscribe(SingleEmitter<User> emitter) {
				// An empty or null uid fails the Single with NullPointerException before any query
				// runs.
				if (TextUtils.isEmpty(uid)) {
					emitter.onError(new NullPointerException("uid is null!"));
				} else {
					DBHelper helper = DBHelper.getInstance(appContext);
					try {
						User found = loadUserWithExtras(helper, uid);
						emitter.onSuccess(found);
					} catch (SQLException e) {
						logger.d("getUserById failed, uid->" + uid, e);
						emitter.onError(e);
					}
				}
			}
		});
	}

	/**
	 * Loads a user and makes its UserExtra point at a usable account book, writing any repairs
	 * back to the database; returns null when the id has no user row. The repair block runs only
	 * when the extra or its account book is missing on the loaded user. In that case the extra is
	 * read by the user's id or newly built. Its book is reset to the BooksType keyed by the user's
	 * id if the book is absent, has operationType 2, or is a shared book with no active membership
	 * for this user.
	 */
	private User loadUserWithExtras(DBHelper helper, String cuserId) throws SQLException {
		User user = helper.getUserDao().queryForId(cuserId);
		if (user == null){
			return null;
		}
		UserExtra extra = user.getUserExtra();
		boolean extraNeedUpdate = false;
		boolean userNeedUpdate = false;
		if (extra == null || extra.getAccountBook() == null) {
			//尝试从数据库中查询
			if (extra == null) {
				// When the user came back with no extra, the user row is also rewritten after the
				// extra is attached.
				userNeedUpdate = true;
				//加载用户设置
			}
			extra = helper.getUserExtraDao().queryForId(cuserId);
			if (extra == null) {
				//应用中是单个用户，没有dao中的记录说明是新增的，需要保存
				extra = new UserExtra(cuserId);
				extraNeedUpdate = true;
			}
			//设置读取后Book
			boolean needRestore = false;
			//如果找不到记录就是数据错误，需要恢复到BooksType中
			if (extra.getAccountBook() == null) {
				needRestore = true;
			}else if(extra.getAccountBook().getOperationType() == 2){
				//如果记录被删除，也需要恢复
				needRestore = true;
			}else if (extra.isShareBook()){
				//如果是共享账本，需要看账本是否有权限访问
				QueryBuilder<ShareBooksMember,Long> builder = helper.getShareBooksMemberDao().queryBuilder();
				// Membership counts only when a row matches this book and this user with istate
				// other than 0; and(3) joins all three clauses.
				builder.where()
						.eq("cbooksid",extra.getAccountBook().getBooksId())
						.eq("cmemberid",cuserId)
						.ne("istate",0)
						.and(3);
				ShareBooksMember target = builder.queryForFirst();
				if (target == null){
					//如果账本不在共享成员中，就需要恢复
					needRestore = true;
				}
			}
			if (needRestore) {
				// The fallback is the BooksType whose id equals the user's id. queryForId gives
				// null when no such row exists, and that null is what gets passed on.
				BooksType newBook = helper.getBooksTypeDao().queryForId(cuserId);
				extra.setCurBooksType(newBook);
				extraNeedUpdate = true;
			}
		}
		user.setUserExtra(extra);
		if (extraNeedUpdate) {
			// createOrUpdate covers both a newly built extra and an existing one whose book was
			// reset.
			helper.getUserExtraDao().createOrUpdate(extra);
			user.setUserExtra(extra);
		}
		if (userNeedUpdate) {
			helper.getUserDao().update(user);
		}

		// A book with an empty name is replaced in memory by the full row, read from the
		// shared-book or books-type table according to isShareBook. This replacement is not saved.
		AccountBook curBook = extra.getAccountBook();
		if (TextUtils.isEmpty(curBook.getName())){
			AccountBook newBook;
			//没有设置要展示的Book
			if (extra.isShareBook()){
				newBook = helper.getShareBooksDao().queryForId(curBook.getBooksId());
			}else {
				newBook= helper.getBooksTypeDao().queryForId(curBook.getBooksId());
			}
			// If that id finds nothing, the fallback is this user's first books-type row with
			// iparenttype 0 and operatortype other than 2, by ascending iorder.
			if (newBook == null){
				//从第一个普通账本中找一个替代
				QueryBuilder<BooksType,String> builder = helper.getBooksTypeDao().queryBuilder();
				builder.where()
						.eq("iparenttype",0)
						.ne("operatortype",2)
						.eq("cuserid",user.getUserId())
						.and(3);
				builder.orderBy("iorder",true);
				newBook = builder.queryForFirst();
			}
			extra.setAccountBook(newBook);
		}
		return user;
	}

	@Override
	public Single<Long> saveUser(Context context, @NonNull User user) {
		//取出version信息，写到User中
		final Context appContext = context.getApplicationContext();
		// The version is read before the lock is taken. The write stores version + 1, but the
		// Single emits the version read: if 57 is read, 58 is stored and 57 is emitted.
		return versionProvider.getVersion(appContext,user.getUserId()).map(new Function<Long, Long>() {
			@Override
			public Long apply(Long version) throws Exception {
				DBHelper helper = DBHelper.getInstance(appContext);
				helper.getWriteLock().lock();
				try {
					//更新version到User中
					user.setUpdateTime(new Date());
					//update模式需要使用旧的version，加1后存储
					user.setVersion(version+1);
					// Operation type 1 is set on every save, and the extra is updated only when
					// the user carries one.
					user.setOperationType(1);
					helper.getUserDao().update(user);
					if (user.getUserExtra() != null){
						helper.getUserExtraDao().update(user.getUserExtra());
					}
				} catch (SQLException e) {
					logger.d("save user msg failed ->" + String.valueOf(user), e);
					// Wrapping in RuntimeException lets map turn the SQL failure into an error of
					// the returned Single.
					throw new RuntimeException(e);
				}finally {
					helper.getWriteLock().unlock();
				}
				return version;
			}
		});
	}

	@Override
	public List<User> getUsersSince(Context context, User user, long version) throws SQLException {
		// Only the passed user's own row is considered, and only if its iversion is strictly above
		// version.
		return DBHelper.getInstance(context)
				.getUserDao()
				.queryBuilder()
				.where()
				.eq("cuserid", user.getUserId())
				.gt("iversion",version).and(2).query();
	}

	@Override
	public boolean mergeUserRaws(Context context,
								 Iterator<User.Raw> iterator) {
		DBHelper helper = DBHelper.getInstance(context);
		helper.getWriteLock().lock();
		try {
			//需要锁住更新和新增的瞬间
			Dao<User.Raw, String> dao = helper.getRawDao(User.Raw.class);
			// The in-memory current user is read once. Each incoming row with the same id triggers
			// a reload that replaces the current user.
			User user = JZApp.getCurrentUser();
			User.Raw raw;
			while (iterator.hasNext()) {
				raw = iterator.next();
				//userId和userExtra是联动的，他们源头只有一个，就是通过userId
				raw.userExtra = raw.userId;
				// createOrUpdate overwrites the local row unconditionally, without comparing write
				// dates.
				dao.createOrUpdate(raw);
				if (user.getUserId().equals(raw.userId)){
					//有可能user就在刚刚更新了，需要把刚刚更新的更新进内存
					User newUser = loadUserWithExtras(helper,raw.userId);
					JZApp.setCurrentUser(newUser);
				}
			}
			return true;
		} catch (SQLException e) {
			logger.d("mergeUserList failed!", e);
			// Any SQL error stops the loop and returns false. Rows merged before the error remain.
			return false;
		}finally {
			helper.getWriteLock().unlock();
		}
	}

	@Override
	public Completable syncUser(Context context, final String uid) {
		final Context appContext = context.getApplicationContext();
		return Completable.fromAction(new io.reactivex.functions.Action() {
			@Override
			public void run() throws Exception {
				// A null or empty uid skips the query. A delayed sync is requested only for an
				// existing user with a mobile number or user name that TextUtils.isEmpty judges
				// non-empty.
				User user = TextUtils.isEmpty(uid) ? null : DBHelper.getInstance(appContext).getUserDao().queryForId(uid);
				if (user != null && (!TextUtils.isEmpty(user.getMobileNo()) || !TextUtils.isEmpty(user.getUserName()))) {
					JZApp.doDelaySync();
				}
			}
		});
	}

	@Override
	public Single<Boolean> hasLoginUser(Context context) {
		final Context appContext = context.getApplicationContext();
		return Single.create(new SingleOnSubscribe<Boolean>() {
			@Override
			public void subscribe(SingleEmitter<Boolean> emitter) {
				try {
					DBHelper helper = DBHelper.getInstance(appContext);
					// Any user with a non-null mobile number or user name counts as logged in. An
					// empty string is non-null and counts here, unlike under the TextUtils checks
					// in syncUser.
					User user = helper.getUserDao().queryBuilder()
							.where()
							.isNotNull("cmobileno")
							.or()
							.isNotNull("cusername")
							.queryForFirst();
					emitter.onSuccess(user != null);
				} catch (SQLException e) {
					logger.d("check hasLoginUser failed!", e);
					emitter.onError(e);
				}
			}
		});
	}

	@Override
	public Single<List<User>> getAllUsers(Context context) {
		final Context appContext = context.getApplicationContext();
		return Single.create(new SingleOnSubscribe<List<User>>() {
			@Override
			public void subscribe(SingleEmitter<List<User>> emitter) {
				try {
					DBHelper helper = DBHelper.getInstance(appContext);
					List<User> users = helper.getUserDao().queryForAll();
					emitter.onSuccess(users);
				}catch (SQLException e){
					emitter.onError(e);
				}
			}
		});
	}

	@Override
	public Single<User> reassignUserId(Context context, final User oldUser, final String winnerId) {
		final Context appContext = context.getApplicationContext();
		return Single.create(new SingleOnSubscribe<User>() {
			@Override
			public void subscribe(SingleEmitter<User> emitter) {

				DBHelper helper = DBHelper.getInstance(appContext);
				helper.getWriteLock().lock();
				try {
					Dao<User,String> dao = helper.getUserDao();
					// The old user is loaded with repaired extras so its settings carry over to
					// the new id. The lock covers the load, delete, insert and extra update.
					User target = loadUserWithExtras(helper,oldUser.getUserId());
					assert target != null;
					target.setUserId(winnerId);
					target.setCategoryFlag(-1);
					//总是更新为当前更新最新
					Date now = new Date();
					target.setOperationType(0);
					target.setUpdateTime(now);
					// The version is the current millis plus one, so 5000 ms gives 5001. Operation
					// type is reset to 0, as for a freshly created user.
					target.setVersion(now.getTime()+1);
					//改变user，会同时更新UserExtra
					UserExtra extra = target.getUserExtra();
					if (extra != null){
						extra.setUserId(winnerId);
					}else {
						extra = new UserExtra(winnerId);
					}
					// The primary key changes, so the old row is deleted by its id and the same
					// object is then created under winnerId instead of being updated in place.
					target.setUserExtra(extra);
					//删除
					dao.deleteById(oldUser.getUserId());

					//插入subUser
					dao.create(target);

					//处理所有旧UserId的userBooks和userBeans
					//1.所有UserId更新为winnerId，booksType更新为新的userId，curBooksId设为0,
					UpdateBuilder<UserExtra,String> builder = helper.getUserExtraDao().updateBuilder();
					// Every extra row still under the old id moves to winnerId with its books type
					// set to the new id, and its shared-book state is cleared to 0 and null.
					builder.updateColumnValue("cuserid", winnerId)
							.updateColumnValue("cbookstype",winnerId)
							.updateColumnValue("curissharebook", 0)
							.updateColumnValue("sharebook", null);
					builder.where().eq("cuserid",oldUser.getUserId());
					builder.update();
					emitter.onSuccess(target);
				} catch (SQLException e) {
					emitter.onError(e);
				} finally {
					helper.getWriteLock().unlock();
				}
			}
		});
	}

}
