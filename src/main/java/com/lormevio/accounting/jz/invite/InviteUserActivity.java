/*
 * Runs the invite-friends screen: it fetches an invite summary from the network, shows up to three
 * ranked entries, the user's invite code and counts, and gates the copy, share and poster actions
 * on whether the user is registered and has a mobile number. A registered user can pick a poster
 * background from built-in drawables or from a gallery image that is cropped and stored as
 * invite_bg.png in the app files directory. The chosen URI is persisted under the
 * SP_CUSTOM_INVITE_URI preference and restored on the next successful load. The background is
 * drawn once the image view has been laid out, and the invite-code text colour then follows the
 * image's darkness. Any UserState event on the app bus, or a new intent, triggers a fresh load.
 */
package com.lormevio.accounting.jz.invite;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.event.UserState;
import com.lormevio.accounting.dialog.ShareDialog;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.UserPrefs;
import com.lormevio.accounting.util.ToastUtil;
import com.lormevio.accounting.util.ImageTransforms;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.jz.setup.BindInputPhoneActivity;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.RankListData;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.belnorex.yysharelib.ShareHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click listener for every id registered in initViews, plus the two
 * text-colour dots that showBgSelector wires up.
 */
public class InviteUserActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Root layout used as the search scope for ViewFinder lookups. It is reassigned by initViews
	 * on each create and new intent.
	 */
	private View rootView;
	/**
	 * Last invite code from the server, handed to ShareDialog. It is null until the first
	 * successful load.
	 */
	private String inviteCode;
	/**
	 * The adapter and decoration are created lazily, once, in showBgSelector, so reopening the
	 * selector neither stacks a second decoration nor resets the adapter's selection.
	 */
	private SkinBgAdapter skinBgAdapter;
	private RecyclerView.ItemDecoration imageItemDecoration;
	/**
	 * URI of the current custom background, passed to ShareDialog. Null means the default
	 * background.
	 */
	private Uri customBgUri;
	/**
	 * Both flags are refreshed by updateLoginState on every successful load. Before that they are
	 * false, so gated actions treat the user as logged out.
	 */
	private boolean isRegistered;
	private boolean hasMobileBound;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_user);
		EventTracker.trackEvent(this,"page_invite_friend","邀请好友主页");
		// initViews must run first: it sets rootView, which the load callbacks use, and shows the
		// progress that those callbacks dismiss.
		initViews();
		loadInviteInfo();
		subscribeEvents();
	}

	/**
	 * Any UserState event on the app-wide bus reloads the page, so a login or phone binding done
	 * elsewhere is reflected here. The subscription is kept through addDisposable like the network
	 * calls.
	 */
	private void subscribeEvents() {
		addDisposable(JZApp.getEBus().toObservable()
				.subscribe(new Consumer<Object>() {
					@Override
					public void accept(Object o) throws Exception {
						if (o instanceof UserState) {
							loadInviteInfo();
						}
					}
				}));
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Runs initViews again, which shows the progress dialog, then reloads. Events are not
		// subscribed a second time.
		initViews();
		loadInviteInfo();
	}

	/**
	 * Both outcomes dismiss the progress and reveal page_container. page_ok becomes visible only
	 * when the response reports success. A failed response or a thrown error hides it and leaves
	 * page_err, whose click retries this load.
	 */
	private void loadInviteInfo() {
		addDisposable(JZApp.getJzNetApi().getInviteInfo()
				.compose(JZApp.workerSIOThreadChange())
				.subscribe(new Consumer<ApiResponse<RankListData>>() {
					@Override public void accept(ApiResponse<RankListData> rankListDataApiResponse) throws Exception {
						dismissProgress();
						ViewFinder.find(rootView, R.id.page_container).setVisibility(View.VISIBLE);
						if (rankListDataApiResponse.isSuccess()){
							ViewFinder.find(rootView, R.id.page_ok).setVisibility(View.VISIBLE);
							showInviteData(rankListDataApiResponse.getData());
						} else {
							ViewFinder.find(rootView, R.id.page_ok).setVisibility(View.GONE);
						}
					}
				}, new Consumer<Throwable>() {
					@Override public void accept(Throwable throwable) throws Exception {
						dismissProgress();
						ViewFinder.find(rootView, R.id.page_container).setVisibility(View.VISIBLE);
						ViewFinder.find(rootView, R.id.page_ok).setVisibility(View.GONE);
						logger.d("inviteFriends net failed ", throwable);
					}
				}));
	}

	private void showInviteData(RankListData data) {
		// Null data hides the content block and skips all of the rendering below.
		if (data == null) {
			ViewFinder.find(rootView, R.id.page_ok).setVisibility(View.GONE);
			return;
		}

		// Runs first because the background restore at the end of this method reads isRegistered.
		updateLoginState();

		List<RankListData.Summary.Entry> entries = data.getSummary().getEntries();

		if (entries != null && entries.size() > 0) {
			int[] layoutIds = {R.id.rl_top1, R.id.rl_top2, R.id.rl_top3};
			LinearLayout parent = (LinearLayout) findViewById(R.id.fl_rank);
			View first = findViewById(layoutIds[0]);
			View second = findViewById(layoutIds[1]);
			View third = findViewById(layoutIds[2]);

			first.setVisibility(View.VISIBLE);
			second.setVisibility(View.VISIBLE);
			third.setVisibility(View.VISIBLE);

			// All three views are looked up before removeAllViews, so the same instances can be
			// re-added in a new order.
			parent.removeAllViews();
			// With three or more entries the views are added second, first, third, placing the top
			// rank in the middle. With fewer, the natural order is kept and missing slots are
			// hidden; for example, two entries leave the third slot GONE.
			if (entries.size() >= 3) {
				parent.addView(second);
				parent.addView(first);
				parent.addView(third);
			} else {
				parent.addView(first);
				parent.addView(second);
				parent.addView(third);
				second.setVisibility(entries.size() >= 2 ? View.VISIBLE : View.GONE);
				third.setVisibility(entries.size() >= 3 ? View.VISIBLE : View.GONE);
			}


			int[] viewIds = {R.id.head1, R.id.head2, R.id.head3};
			int[] nameIds = {R.id.name1, R.id.name2, R.id.name3};
			int[] beanIds = {R.id.bean1, R.id.bean2, R.id.bean3};
			// Bounded both by the list size and by the three slots; five entries fill slots 0 to 2
			// and the rest are ignored.
			for (int i = 0; i < entries.size() && i < 3; i++) {
				RankListData.Summary.Entry entry = entries.get(i);
				//rank
				View rankItem = findViewById(layoutIds[i]);
				rankItem.setVisibility(View.VISIBLE);
				//nick name
				TextView nickNameView = (TextView) findViewById(nameIds[i]);
				nickNameView.setText(entry.getNickname());
				//invite beans
				TextView beanItem = (TextView) findViewById(beanIds[i]);
				beanItem.setText(entry.getBeanCount() + "豆");
				//head
				ImageView imageView = (ImageView) findViewById(viewIds[i]);
				String avatar = entry.getAvatarUrl();
				// Relative avatar paths get the web host prefixed. A failed load shows the default
				// avatar, and the class tag lets onDestroy cancel pending loads.
				String avatarUrl = AppUtils.prependWebHost(avatar);
				Picasso.with(this).load(avatarUrl)
						.error(R.drawable.ic_touxiang)
						.transform(new ImageTransforms.CircleTransform())
						.tag(getClass())
						.into(imageView);
			}
		} else {
			// An empty or null entry list hides the ranking block and shows the empty placeholder
			// instead.
			ViewFinder.find(rootView, R.id.fl_rank).setVisibility(View.GONE);
			ViewFinder.find(rootView, R.id.ll_rank_empty).setVisibility(View.VISIBLE);
		}

		TextView tvInviteCode = (TextView) ViewFinder.find(rootView, R.id.invite_code);
		TextView tvGainBean = (TextView) ViewFinder.find(rootView, R.id.tv_gain_bean);
		TextView tvFriendNum = (TextView) ViewFinder.find(rootView, R.id.tv_user_num);
		// Stored so showInviteDialog can pass it to the share dialog.
		this.inviteCode = data.getSummary().getInviteCode();
		tvInviteCode.setText(inviteCode);
		tvGainBean.setText((data.getSummary().getGainBean()) + "个");
		int friendNum = data.getSummary().getUserNum();
		tvFriendNum.setText((friendNum) + "人");
		// INVISIBLE rather than GONE keeps the detail button's space in the layout when the friend
		// count is zero.
		ViewFinder.find(rootView, R.id.btn_detail).setVisibility(friendNum > 0 ? View.VISIBLE : View.INVISIBLE);

		// Only registered users get the saved background back. The stored URI string is opened
		// through the content resolver. A missing file is caught and printed, which leaves the
		// current background in place.
		if (isRegistered) {
			//set bg from app prefs if possible
			String bg = UserPrefs.getString(this, "SP_CUSTOM_INVITE_URI");
			try {
				customBgUri = Uri.parse(bg);
				InputStream is = getContentResolver().openInputStream(customBgUri);
				Bitmap bmp = BitmapFactory.decodeStream(is);
				setBackgroundBitmap(bmp);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The copy button, code and bean/friends block need both registration and a bound mobile
	 * number. Otherwise the login button shows, and its label depends on isRegistered. onClick
	 * routes that button to login or to phone binding in the same way.
	 */
	private void updateLoginState() {
		User user = JZApp.getCurrentUser();
		isRegistered = user.isUserRegistered();
		hasMobileBound = !TextUtils.isEmpty(user.getMobileNo());

		ViewFinder.find(rootView, R.id.btn_copy).setVisibility(isRegistered && hasMobileBound ? View.VISIBLE : View.GONE);
		ViewFinder.find(rootView, R.id.invite_code).setVisibility(isRegistered && hasMobileBound ? View.VISIBLE : View.GONE);
		ViewFinder.find(rootView, R.id.rl_bean_friends).setVisibility(isRegistered && hasMobileBound ? View.VISIBLE : View.GONE);

		TextView btnLogin = (TextView) ViewFinder.find(rootView, R.id.btn_login);
		btnLogin.setVisibility(!isRegistered || !hasMobileBound ? View.VISIBLE : View.GONE);
		btnLogin.setText(isRegistered ? "需绑定手机" : "登录");
	}

	private void initViews() {
		rootView = findViewById(R.id.rootview);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		showProgress();
		setProgressCanceledOnTouchOutside(false);

		// These ids are dispatched by onClick. text_color_light and text_color_dark are only
		// attached when the background selector opens.
		setClickListeners(new int[]{R.id.btn_whole_list, R.id.btn_copy, R.id.btn_detail, R.id.btn_invite,
				R.id.btn_exchange_bg, R.id.btn_bean, R.id.btn_skill, R.id.page_err,
				R.id.image_container, R.id.btn_login});
	}

	@Override public boolean useImmersiveStatusBar() {
		return false;
	}


	@Override
	public void onClick(View v) {
		// Each case body is in its own braces, so locals such as cmb and container stay scoped to
		// one case.
		switch (v.getId()) {
			case R.id.btn_whole_list: {
				EventTracker.trackEvent(this,"click_rank_list","查看榜单");
				startActivity(new Intent(this, InviteTopListActivity.class));
			}
			break;
			case R.id.btn_copy: {
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// Copies the text currently shown in the invite_code view, not the inviteCode
				// field.
				cmb.setPrimaryClip(ClipData.newPlainText("邀请码", ((TextView) findViewById(R.id.invite_code)).getText()));
				showToast("邀请码复制成功");
			}
			break;
			case R.id.btn_detail: {
				startActivity(new Intent(this, InviteDetailActivity.class));
			}
			break;
			case R.id.btn_exchange_bg: {
				EventTracker.trackEvent(this,"click_change_poster","切换海报");
				// Unregistered users only get a toast; the selector never opens for them.
				if (isRegistered) {
					showBgSelector();
				} else {
					showToast("登录后可切换海报");
				}
			}
			break;
			case R.id.btn_invite: {
				showInviteDialog();
			}
			break;

			case R.id.btn_bean: {
				if (!isRegistered) {
					showToast("金豆乐园需登录访问");
					startActivity(LoginsActivity.createIntentWithNormalJump(this, 0, false));
				} else {
					AppUtils.openWebPage(this, "金豆乐园", AppConfig.GOLD_BEAN_PARK_URL);
				}
			}
			break;
			case R.id.btn_skill: {
				AppUtils.openWebPage(this, "邀请攻略与规则", AppConfig.INVITE_RULES_URL);
			}
			break;
			case R.id.btn_login: {
				// A registered user here lacks a mobile number, so they are sent to phone binding
				// with argument 5; anyone else goes to login.
				if (isRegistered) {
					// 已经登录但未绑定手机, 需要绑定手机
					startActivity(BindInputPhoneActivity.createIntent(this, 5));
				} else {
					startActivity(LoginsActivity.createIntentWithNormalJump(this, 0, false));
				}
			}
			break;
			case R.id.page_err: {
				loadInviteInfo();
			}
			break;
			case R.id.text_color_light: {
				// The colour dots override the theme picked from image darkness. true gives white
				// code text.
				applyTextTheme(true);
			}
			break;
			case R.id.text_color_dark: {
				applyTextTheme(false);
			}
			break;
			case R.id.image_container: {
				// Tapping the open selector container hides it, the same as a back press.
				LinearLayout container = (LinearLayout) findViewById(R.id.image_container);
				if (container.getVisibility() == View.VISIBLE) {
					container.setVisibility(View.GONE);
				}
			}
			break;
		}
	}

	/**
	 * Checks are ordered: login first, then mobile binding, and only then the share dialog. The
	 * dialog gets customBgUri, which is null for the default background.
	 */
	private void showInviteDialog() {
		EventTracker.trackEvent(this, "click_invite_friend", "立即邀请");
		if (!isRegistered) {
			showToast("邀请好友需先登录");
			startActivity(LoginsActivity.createIntentWithNormalJump(this, 0, false));
		} else if (!hasMobileBound) {
			// 已经登录但未绑定手机, 需要绑定手机
			showToast("邀请好友需绑定手机号");
			startActivity(BindInputPhoneActivity.createIntent(this, 5));
		} else {
			new ShareDialog(this, inviteCode, customBgUri).show();
		}
	}

	private void showBgSelector() {
		// The recycler is reconfigured on every call. Only the decoration and adapter are guarded
		// so they are created once.
		findViewById(R.id.image_container).setVisibility(View.VISIBLE);
		RecyclerView recyclerView = (RecyclerView) ViewFinder.find(rootView, R.id.image_selector);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
		final int margin = AppUtils.dpToPx(this, 6.0F);
		if (imageItemDecoration == null) {
			imageItemDecoration = new RecyclerView.ItemDecoration() {
				@Override
				public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
					// A 6dp gap on each side puts 12dp between neighbouring thumbnails, with no
					// vertical offset.
					outRect.left = margin;
					outRect.top = 0;
					outRect.right = margin;
					outRect.bottom = 0;
				}
			};
			recyclerView.addItemDecoration(imageItemDecoration);
		}
		if (skinBgAdapter == null) {
			skinBgAdapter = new SkinBgAdapter(this);
			skinBgAdapter.setOnBgSelectedListener(new SkinBgAdapter.OnBgSelectedListener() {
				@Override
				public void onBgSelected(int position, Uri bgUri) {
					// Position 0 is the add tile. It starts the permission flow, which leads to
					// the gallery picker.
					if (position == 0) {
						requestStoragePermission();
					} else if (bgUri != null) {
						String lastPathSegment = bgUri.getLastPathSegment();
						// Picking the default drawable clears the preference and customBgUri. The
						// null bitmap makes setBackgroundBitmap empty the image and apply the
						// non-dark theme.
						if ("bg_invite_def".equals(lastPathSegment)) {
							//backed to defalut bkgound
							UserPrefs.putString(asContext(), "SP_CUSTOM_INVITE_URI", null);
							setBackgroundBitmap(null);
							customBgUri = null;
						} else {
							// Any other choice is persisted. A file URI is the user's own
							// invite_bg.png and is decoded from its path. Otherwise the last path
							// segment is treated as a drawable name and resolved through
							// AppUtils.getDrawableByName.
							UserPrefs.putString(asContext(), "SP_CUSTOM_INVITE_URI", bgUri.toString());
							customBgUri = bgUri;
							if ("file".equals(bgUri.getScheme())) {
								setBackgroundBitmap(BitmapFactory.decodeFile(bgUri.getPath()));
							} else {
								BitmapDrawable drawable = (BitmapDrawable) AppUtils.getDrawableByName(asContext(), lastPathSegment);
								setBackgroundBitmap(drawable.getBitmap());
							}
						}
					}
				}
			});
		}
		recyclerView.setAdapter(skinBgAdapter);

		findViewById(R.id.text_color_light).setOnClickListener(this);
		findViewById(R.id.text_color_dark).setOnClickListener(this);
	}

	/**
	 * Shared by both requestPermissions calls and matched in onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_CODE = 0;

	private void requestStoragePermission() {
		// Below API 23, or when the read permission is already held, the picker opens at once.
		// Otherwise read and write are requested together, after a rationale dialog if the system
		// asks for one, and the picker opens from onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
				new ConfirmDialog(this).setMessage("请授予读取存储卡权限，不然无法读取相册图片")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(InviteUserActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
							}
						}).show();
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
			}
		} else {
			ImageUtils.pickImage(this);
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// On a grant the picker opens. On a denial the rationale dialog is shown again if the
		// system still allows asking; a permanent denial is not requested again.
		if (requestCode == PERMISSION_REQUEST_CODE) {
			// Only the first result is checked, which is READ_EXTERNAL_STORAGE in the order it was
			// requested.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				ImageUtils.pickImage(this);
			} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
				requestStoragePermission();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Adapter positions are offset by one from bgPairs: position 0 is the add tile and position p
	 * shows bgPairs[p - 1]. Each pair holds a thumbnail URI at [0] and the full background URI at
	 * [1].
	 */
	private static class SkinBgAdapter extends RecyclerView.Adapter<SkinBgAdapter.BgViewHolder> {

		static class BgViewHolder extends RecyclerView.ViewHolder {
			ImageView bgImage;
			ImageView addIcon;
			ImageView selectedIcon;

			public BgViewHolder(View itemView) {
				super(itemView);
				this.bgImage = (ImageView) itemView.findViewById(R.id.image);
				this.addIcon = (ImageView) itemView.findViewById(R.id.image_add);
				this.selectedIcon = (ImageView) itemView.findViewById(R.id.image_sel);
			}
		}


		private OnBgSelectedListener listener;
		/**
		 * Held in adapter positions, not bgPairs indexes. -1 marks no selection.
		 */
		private int selectedPosition = -1;
		/**
		 * While true, binding evicts file thumbnails from the Picasso cache, so a rewritten
		 * invite_bg.png is reloaded. Any tile click clears it.
		 */
		private boolean usingCustomBg;

		public interface OnBgSelectedListener {
			void onBgSelected(int position, Uri bg);
		}

		/**
		 * Built-ins are added in a fixed order with the default first. A custom image, once it
		 * exists, is inserted ahead of them at index 0.
		 */
		private List<Uri[]> bgPairs = new ArrayList<>();
		private Transformation cornerTransform;
		private final Context context;

		public SkinBgAdapter(Context context) {
			this.context = context;

			// Thumbnails are drawn with 13dp rounded corners.
			int r = AppUtils.dpToPx(context, 13.0F);
			cornerTransform = new ImageTransforms.CornerTransform(r);

			bgPairs.add(new Uri[]{AppUtils.getDrawableUri(context, R.drawable.bg_invite_smalldef),
					AppUtils.getDrawableUri(context, R.drawable.bg_invite_def)});
			bgPairs.add(new Uri[]{AppUtils.getDrawableUri(context, R.drawable.bg_invite_small1),
					AppUtils.getDrawableUri(context, R.drawable.bg_invite1)});
			bgPairs.add(new Uri[]{AppUtils.getDrawableUri(context, R.drawable.bg_invite_small2),
					AppUtils.getDrawableUri(context, R.drawable.bg_invite2)});
			bgPairs.add(new Uri[]{AppUtils.getDrawableUri(context, R.drawable.bg_invite_small3),
					AppUtils.getDrawableUri(context, R.drawable.bg_invite3)});
			bgPairs.add(new Uri[]{AppUtils.getDrawableUri(context, R.drawable.bg_invite_small4),
					AppUtils.getDrawableUri(context, R.drawable.bg_invite4)});

			refreshCustomBg();
		}

		/**
		 * Does nothing while invite_bg.png is absent. On the first call after it appears, a pair
		 * with the same file URI on both sides is inserted at index 0, shifting the built-ins
		 * down, and the selection is re-read from the preference. If a file pair is already first,
		 * the custom image is marked in use and adapter position 1 is selected, which is that
		 * pair.
		 */
		public void refreshCustomBg() {
			File file = new File(context.getFilesDir(), "invite_bg.png");
			if (file.exists() && file.isFile()) {
				if (bgPairs.size() > 0 && "file".equals(bgPairs.get(0)[0].getScheme())) {
					usingCustomBg = true;
					selectedPosition = 1;//first custom seting always on pos 1
				} else {
					usingCustomBg = false;
					Uri uri = Uri.fromFile(file);
					bgPairs.add(0, new Uri[]{uri, uri});
					selectedPosition = findSelectedPosition(context);
				}
				notifyDataSetChanged();
			}
		}

		/**
		 * Compares the saved preference with each pair's full URI and adds one to convert the
		 * index to an adapter position. For example, with a custom pair inserted, bg_invite2 sits
		 * at index 3 and yields position 4. No match, or no saved value, returns NO_POSITION.
		 */
		public int findSelectedPosition(Context context) {
			if (bgPairs.size() > 0) {
				String bg = UserPrefs.getString(context, "SP_CUSTOM_INVITE_URI");
				for (int i = 0; i < bgPairs.size(); i++) {
					Uri[] pair = bgPairs.get(i);
					if (pair[1].toString().equals(bg))
						return i + 1;
				}
			}
			return RecyclerView.NO_POSITION;
		}

		public void setOnBgSelectedListener(OnBgSelectedListener listener) {
			this.listener = listener;
		}

		@Override
		public BgViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(context)
					.inflate(R.layout.view_skin_bg_selector_item, parent, false);
			final BgViewHolder holder = new BgViewHolder(itemView);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						int position = holder.getAdapterPosition();
						Uri bgUri = null;
						// Tapping the already selected tile returns without a callback. Tapping
						// the add tile (position 0) passes a null URI. For example, tapping
						// position 2 selects bgPairs[1][1].
						if (position > 0 && position <= bgPairs.size()) {
							if (selectedPosition == position)
								return;
							selectedPosition = position;
							bgUri = bgPairs.get(position - 1)[1];
							notifyDataSetChanged();
						}
						usingCustomBg = false;
						listener.onBgSelected(position, bgUri);
					}
				}
			});
			return holder;
		}

		@Override
		public void onBindViewHolder(BgViewHolder holder, int position) {
			// index is -1 only for the add tile, which shows the add icon in place of an image.
			int index = position - 1;
			holder.selectedIcon.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);
			holder.addIcon.setVisibility(index == -1 ? View.VISIBLE : View.GONE);
			if (index == -1) {
				holder.bgImage.setVisibility(View.GONE);
			} else {
				holder.bgImage.setVisibility(View.VISIBLE);
				Uri uri = bgPairs.get(index)[0];
				Picasso picasso = Picasso.with(context);
				// The file path stays the same when a new custom image is saved, so the cached
				// thumbnail has to be dropped while the custom image is active.
				if ("file".equals(uri.getScheme()) && usingCustomBg)
					picasso.invalidate(uri);// remove cache
				picasso.load(uri)
						.transform(cornerTransform)
						.tag(InviteUserActivity.class)
						.into(holder.bgImage);
			}
		}

		@Override
		public int getItemCount() {
			// One extra item for the add tile.
			return bgPairs.size() + 1;
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is first given to ShareHelper. Status codes 0, 1 and 2 each show their own
		// toast; any other code is logged.
		ShareHelper.handleActivityResult(requestCode, resultCode, data, new ShareHelper.ShareCallback() {
			@Override
			public void onShareResult(int plateTarget, int statusCode) {
				if(statusCode == 0){
					ToastUtil.makeText(asContext(), "分享成功", Toast.LENGTH_SHORT).show();
				}else  if(statusCode == 2){
					ToastUtil.makeText(asContext(), "分享出错", Toast.LENGTH_SHORT).show();
				}else if(statusCode == 1){
					ToastUtil.makeText(asContext(), "分享取消", Toast.LENGTH_SHORT).show();
				}else {
					logger.d("share","???????");
				}
			}
		});
		super.onActivityResult(requestCode, resultCode, data);
		// Fixed crop output path, used both when requesting the crop and when reading its result.
		final File croppedFile = new File(Environment.getExternalStorageDirectory(), "tmp_croped.jpg");
		// For a picked image, the path is resolved by ImageUtils and GIFs are rejected. Otherwise
		// the image is copied to the cache and a crop is requested. If cropImage returns false,
		// the original is copied straight into invite_bg.png and applied.
		if (requestCode == ImageUtils.REQUEST_PICK) {
			if (resultCode == RESULT_OK) {
				addDisposable(ImageUtils.handleActivityResult(this, requestCode, resultCode, data)
						.compose(JZApp.workerIOThreadChange())
						.subscribe(new Consumer<Optional<String>>() {
							@Override
							public void accept(Optional<String> value) throws Exception {
								String path = null;
								if (value.isPresent()) {
									path = value.get();
								}
								if (!TextUtils.isEmpty(path)) {
									// Detected only by a lowercase file name ending in gif.
									if (new File(path).getName().toLowerCase().endsWith("gif")) {
										showToast("背景不能选择gif图片哦");
									} else {
										String copyPath = getExternalCacheDir() + File.separator + "camera/copyalbumimg.jpg";
										AppUtils.copyFile(path, copyPath);

										ImageView imgView = (ImageView) ViewFinder.find(rootView, R.id.iv_invite_bg);
										// The crop is requested at the background view's current
										// size, so the result matches its aspect ratio.
										int width = imgView.getWidth();
										int height = imgView.getHeight();
										if (!ImageUtils.cropImage(InviteUserActivity.this, ImageUtils.getFileUri(asContext(), new File(copyPath)),
												ImageUtils.getFileUri(asContext(), croppedFile), width, height)) {
											File external = new File(getFilesDir(), "invite_bg.png");
											AppUtils.copyFile(path, external.getAbsolutePath());
											onCustomBgFileChosen(external);
										}
									}
								}
							}
						}));

			}

		} else if (requestCode == ImageUtils.REQUEST_CROP) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					// The cropped image is copied to invite_bg.png in the files directory, the
					// same file refreshCustomBg looks for.
					File external = new File(getFilesDir(), "invite_bg.png");
					AppUtils.copyFile(croppedFile.getAbsolutePath(), external.getAbsolutePath());
					croppedFile.deleteOnExit();
					onCustomBgFileChosen(external);
				} else {
					showToast("裁剪出错,请重试");
				}
			}
		}

	}

	/**
	 * Shows the new image, lets the adapter insert or select the custom entry, then persists the
	 * URI so the share dialog and the next load use it.
	 */
	private void onCustomBgFileChosen(File file) {
		setBackgroundBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
		if (skinBgAdapter != null) {
			skinBgAdapter.refreshCustomBg();
		}
		customBgUri = Uri.fromFile(file);
		UserPrefs.putString(asContext(), "SP_CUSTOM_INVITE_URI", customBgUri.toString());
	}

	/**
	 * Drawing waits for the next global layout so the view has a measured size. The listener
	 * removes itself on API 16 and up, where removeOnGlobalLayoutListener exists.
	 */
	private void setBackgroundBitmap(final Bitmap bitmap) {
		final ImageView imageView = (ImageView) ViewFinder.find(rootView, R.id.iv_invite_bg);
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				if (bitmap == null) {
					imageView.setImageBitmap(null);
					applyTextTheme(false);
				} else {
					int radius = AppUtils.dpToPx(asContext(), 4.0F);
					int bkImageWidth = imageView.getWidth();
					// The rounded rect is drawn radius pixels taller than the view and the extra
					// strip is cut off below, so only the top corners stay rounded. For example, a
					// 1080x600 view with a 12px radius draws 1080x612 and keeps the top 1080x600.
					int bkImageHeight = imageView.getHeight() + radius;
					Bitmap b = Bitmap.createBitmap(bkImageWidth, bkImageHeight, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(b);
					// 抗锯齿
					Paint paint = new Paint();
					// BitmapShader does not scale: the image is drawn at native size from the
					// top-left corner and mirrored to fill any remaining area.
					paint.setShader(new BitmapShader(bitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR));
					paint.setAntiAlias(true);
					canvas.drawRoundRect(new RectF(0, 0, bkImageWidth, bkImageHeight), radius, radius, paint);
					Bitmap copiedB = Bitmap.createBitmap(b, 0, 0, bkImageWidth, bkImageHeight - radius);
					b.recycle();
					imageView.setImageBitmap(copiedB);
					// A dark image selects white code text.
					boolean dark = AppUtils.isDarkImage(copiedB);
					applyTextTheme(dark);
				}
			}
		});
	}

	/**
	 * true selects the light dot and white code text; false selects the dark dot and the
	 * text_primary colour.
	 */
	public void applyTextTheme(boolean isDark) {
		ImageView lightImg = (ImageView) findViewById(R.id.text_color_light);
		ImageView darkImg = (ImageView) findViewById(R.id.text_color_dark);
		TextView tvCodeTitle = (TextView) findViewById(R.id.tv_code_title);
		TextView tvCodeNum = (TextView) findViewById(R.id.invite_code);
		if (isDark) {
			lightImg.setImageResource(R.drawable.bg_dot_text_light_sel);
			darkImg.setImageResource(R.drawable.bg_dot_text_dark_nor);
			tvCodeTitle.setTextColor(0xFFFFFFFF);
			tvCodeNum.setTextColor(0xFFFFFFFF);
		} else {
			lightImg.setImageResource(R.drawable.bg_dot_text_light_nor);
			darkImg.setImageResource(R.drawable.bg_dot_text_dark_sel);
			tvCodeTitle.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
			tvCodeNum.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Avatars are tagged with getClass() and thumbnails with InviteUserActivity.class; for
		// this activity both are the same tag, so all pending loads are cancelled.
		Picasso.with(this).cancelTag(getClass());
	}

	@Override
	public void onBackPressed() {
		// An open progress dialog means the page is still loading, so back dismisses it and
		// finishes the activity.
		if (isProgressShowing()) {
			dismissProgress();
			finish();
		}
		LinearLayout container = (LinearLayout) findViewById(R.id.image_container);
		// Otherwise back first closes an open background selector, and only then behaves normally.
		if (container.getVisibility() == View.VISIBLE) {
			container.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}
}
