/*
 * Builds a full-screen invite card with a QR code, the current user's name and avatar, the invite
 * code and an optional background image. It then shares a snapshot of that card through
 * ShareHelper's Weixin, QQ or Weibo senders. The card is filled in a layout callback, because the
 * QR bitmap and the rounded background are sized from view widths that exist only after layout.
 * Each share tap first saves the card as an image and stores its path in imagePath. It then builds
 * the request from that path and dismisses the dialog.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.IdRes;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.invite.InviteUserActivity;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageTransforms;
import com.lormevio.accounting.util.QrCodeUtil;
import com.lormevio.accounting.util.ShareImageUtils;
import com.lormevio.accounting.util.ToastUtil;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseRequest;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.squareup.picasso.Picasso;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.belnorex.yysharelib.ShareHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

public class ShareDialog extends Dialog implements View.OnClickListener {
	private final BaseActivity activity;

	/**
	 * All four share buttons route to onClick, which tells them apart by view id.
	 */
	public ShareDialog(@NonNull BaseActivity activity, String recommendedCode, Uri backgroundUri) {
		super(activity, R.style.dialog_fullscreen_transparent);
		this.activity=activity;
		setContentView(R.layout.activity_invite_share);
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// Setting the window attributes to MATCH_PARENT in both directions makes the dialog cover
		// the whole screen instead of wrapping its content.
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(params);
		findViewById(R.id.share_weibo).setOnClickListener(this);
		findViewById(R.id.share_weixin).setOnClickListener(this);
		findViewById(R.id.share_pengyouquan).setOnClickListener(this);
		findViewById(R.id.share_qq).setOnClickListener(this);
		showQrCode(recommendedCode,backgroundUri);
	}
	private void showQrCode(String code,Uri backgroundUri) {
		final ImageView qrView = (ImageView) findViewById(R.id.iv_qr);
		// Before layout the view width is 0, so the QR code is built in a global layout callback
		// where qrView.getWidth() gives the real size; loadRoundedImage relies on the same timing
		// for the background view.
		qrView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// removeOnGlobalLayoutListener exists only from API 16, so from that level on the
				// callback detaches after its first run.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					qrView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				User user = JZApp.getCurrentUser();
				// The display name is the real name whenever it is non-null, otherwise the masked
				// mobile number; an empty real name is still used as it is.
				String nickname = user.getRealName()==null? AppUtils.maskPhoneNumber(user.getMobileNo()):user.getRealName();
				String icon = user.getIcon();
				// A null or empty icon becomes "" and later selects the default avatar drawable;
				// any other value is made absolute by prepending the web host.
				if(TextUtils.isEmpty(icon)){
					icon="";
				}else{
					icon = AppUtils.prependWebHost(icon);
				}
				// The QR payload is INVITE_URL followed by the invite code and an &phone=
				// parameter with the user's mobile number, sized by the view's width, with the
				// launcher icon passed in.
				Bitmap bitmap = QrCodeUtil.createQrCode(AppConfig.INVITE_URL + code + "&phone=" + user.getMobileNo(), qrView.getWidth(), BitmapFactory.decodeResource(activity.getResources(),R.mipmap.ic_launcher));
				qrView.setImageBitmap(bitmap);
				ImageView imageView = (ImageView) findViewById(R.id.image);
				ImageView bgView = (ImageView) findViewById(R.id.iv_bg);
				TextView nicknameView = (TextView) findViewById(R.id.card_p1_name);
				TextView codeView = (TextView) findViewById(R.id.tv_code);
				codeView.setText(code);
				// Without a background URI the background view keeps whatever the layout gives it.
				if(backgroundUri!=null) {
					loadRoundedImage(backgroundUri, bgView);
				}
				nicknameView.setText(nickname);
				if (TextUtils.isEmpty(icon)) {
					imageView.setImageResource(R.drawable.ic_touxiang);
				} else {
					// A remote avatar is loaded through Picasso with a circle transform; the
					// InviteUserActivity class tag groups this request with others carrying that
					// tag, so they can be paused or cancelled together.
					Picasso.with(activity).load(icon).transform(new ImageTransforms.CircleTransform()).tag(InviteUserActivity.class).into(imageView);
				}
			}
		});
	}
	/**
	 * Decodes the image behind the URI and paints it through a clamped shader into a rounded
	 * rectangle that is the view's size plus one corner radius in height, then crops that extra
	 * height off the bottom. Example: with a 12 px corner and a 300 by 200 view, the round rect is
	 * 300 by 212 and the crop keeps the top 300 by 200, so only the top two corners look rounded.
	 * The shader has no matrix, so the image is drawn at its own pixel size from the top-left. If
	 * the URI cannot be opened, the view is left unchanged.
	 */
	private void loadRoundedImage(Uri uri,ImageView imageView){
		try {
			InputStream inputStream = activity.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			int corner = AppUtils.dpToPx(activity,4);
			int width = imageView.getWidth();
			int height = imageView.getHeight() + corner;
			Bitmap rounded = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(rounded);
			Paint paint = new Paint();
			BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,Shader.TileMode.CLAMP);
			paint.setShader(shader);
			paint.setAntiAlias(true);
			canvas.drawRoundRect(new RectF(0,0,width,height),corner,corner,paint);
			Bitmap cropped = Bitmap.createBitmap(rounded, 0, 0, width, height - corner);
			rounded.recycle();
			imageView.setImageBitmap(cropped);
		} catch (FileNotFoundException e) {
		}
	}
	/**
	 * Renders the card view through its drawing cache, saves it via ShareImageUtils under the
	 * relative name camera/invite_share.jpg, and returns the path that call reports; every capture
	 * writes to that same name.
	 */
	private String captureCard() {
		View rootView = findViewById(R.id.card);
		rootView.setDrawingCacheEnabled(true);
		rootView.buildDrawingCache();
		Bitmap drawingCache = rootView.getDrawingCache();
		// The cache bitmap is copied before caching is turned off, because disabling the cache
		// releases the bitmap that getDrawingCache returned.
		drawingCache = Bitmap.createBitmap(drawingCache);
		rootView.setDrawingCacheEnabled(false);
		String savedPath = ShareImageUtils.saveBitmapToGallery(getContext(), "camera/invite_share.jpg", drawingCache, 100);
		// The copy is recycled once saved; from here on only the file path is passed along.
		drawingCache.recycle();
		return savedPath;
	}
	/**
	 * Written by onClick just before a request is built, and read by buildWeixinMessage,
	 * buildWeiboRequest and buildQqParams, so those builders must run after captureCard.
	 */
	private String imagePath;
	@Override
	public void onClick(View v) {
		// Capturing first matters: every share branch below builds its payload from the imagePath
		// written here.
		imagePath = captureCard();
		switch (v.getId()){
			case R.id.share_pengyouquan:
				ShareHelper.sendToWeixin(activity,buildWeixinMessage(),true);
				break;
			case R.id.share_qq:
				ShareHelper.sendToQQ(activity,buildQqParams());
				break;
			case R.id.share_weibo:
				ShareHelper.sendToWeibo(activity,buildWeiboRequest());
				break;
			case R.id.share_weixin:
				ShareHelper.sendToWeixin(activity,buildWeixinMessage(),false);
				break;
			default:
				break;
		}
		// The dialog closes after any tap, including ids that fall to the default branch.
		dismiss();
	}
	/**
	 * Turns the saved file into a URI and sends it with ACTION_SEND to a fixed QQ or Weixin
	 * activity, wrapped in a chooser. Ids other than share_qq and share_weixin go to the Weixin
	 * timeline activity.
	 */
	private void shareImage(@IdRes int id,String imagePath){
		String authority = activity.getString(R.string.provider_authority);
		Uri uri ;
		// Above API 23 a FileProvider URI under the provider_authority string is used, falling
		// back to a plain file URI if that throws; API 23 and below use the file URI directly.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.M){
			try {
				uri = FileProvider.getUriForFile(activity, authority, new File(imagePath));
			} catch (Throwable throwable) {
				uri = Uri.fromFile(new File(imagePath));
			}
		}else{
			uri = Uri.fromFile(new File(imagePath));
		}
		Intent intent = new Intent();
		ComponentName name;
		switch (id){
			case R.id.share_qq:
				// If the target package is missing, a toast is shown and no activity is started.
				if(!isQqInstalled(getContext())){
					Toast.makeText(getContext(), "您需要安装QQ客户端", Toast.LENGTH_LONG).show();
					return;
				}
				name = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
				break;
			case R.id.share_weixin:
				if(!isWeixinInstalled(getContext())){
					ToastUtil.makeText(activity,"您还未安装微信客户端", Toast.LENGTH_SHORT).show();
					return;
				}
				name = new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareImgUI");
				break;
			default:
				if(!isWeixinInstalled(getContext())){
					ToastUtil.makeText(activity,"您还未安装微信客户端", Toast.LENGTH_SHORT).show();
					return;
				}
				name = new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareToTimeLineUI");
				break;
		}
		intent.setComponent(name);
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.setType("image/jpeg");
		activity.startActivity(Intent.createChooser(intent,"分享图片"));
	}
	/**
	 * Scans every installed package for com.tencent.mobileqq; a null package list counts as not
	 * installed.
	 */
	public boolean isQqInstalled(Context context) {
		PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				if (pn.equals("com.tencent.mobileqq")) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Asks a freshly created IWXAPI whether the Weixin app is present; a new API object is built
	 * on each call.
	 */
	private boolean isWeixinInstalled(Context context){
		IWXAPI wxApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), "未配置", false);
		return wxApi.isWXAppInstalled();
	}
	/**
	 * Chooses the URI the same way as shareImage; isFriend true sends to ShareToTimeLineUI and
	 * false sends to ShareImgUI.
	 */
	private void shareToWeixin(String imagePath,boolean isFriend) {
		IWXAPI wxApi = WXAPIFactory.createWXAPI(activity.getApplicationContext(), "未配置", false);
		if(!wxApi.isWXAppInstalled()){
			ToastUtil.makeText(activity,"您还未安装微信客户端", Toast.LENGTH_SHORT).show();
		}else{
			String authority = activity.getString(R.string.provider_authority);
			Uri uri ;
			if(Build.VERSION.SDK_INT>Build.VERSION_CODES.M){
				try {
					uri = FileProvider.getUriForFile(activity, authority, new File(imagePath));
				} catch (Throwable throwable) {
					uri = Uri.fromFile(new File(imagePath));
				}
			}else{
				uri = Uri.fromFile(new File(imagePath));
			}
			Intent intent = new Intent();
			if(isFriend) {
				intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
			}else{
				intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
			}
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.setType("image/jpeg");
			activity.startActivity(Intent.createChooser(intent,"分享图片"));
		}
	}
	public final static int SIZE_LIMIT = 500;

	/**
	 * Builds a Weixin message carrying only the local path of the captured card, taken from
	 * imagePath.
	 */
	private WXMediaMessage buildWeixinMessage() {
		WXImageObject object = new WXImageObject();
		object.setImagePath(imagePath);
		WXMediaMessage message = new WXMediaMessage();
		message.mediaObject = object;
		return message;
	}
	/**
	 * Registers with the Weibo SDK and branches on the support level it reports. Levels of 10351
	 * and above get a multi-message request with a random transaction id. Lower levels get a
	 * single-message request whose image carries the app name as its description and whose
	 * transaction is the current time in milliseconds.
	 */
	private BaseRequest buildWeiboRequest() {
		IWeiboShareAPI api =  WeiboShareSDK.createWeiboAPI(JZApp.getAppContext(),"未配置");
		api.registerApp();
		BaseRequest base = null;
		int weiboSDKVersionCode = api.getWeiboAppSupportAPI();
		if (weiboSDKVersionCode >= 10351) {
			WeiboMultiMessage message = new WeiboMultiMessage();
			ImageObject imageObject = new ImageObject();
			// On MIUI from API 23, the image is passed as a decoded bitmap instead of a file path.
			if(AppUtils.isMiuiRom(activity)&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
				Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
				// scale the bitmap down so that its byte count stays within 10 MB
				if(bitmap.getByteCount()>10485760){
					double maxBytes = 10485760;
					double byteCount =  bitmap.getByteCount();
					// Byte count grows with width times height, so dividing each side by the
					// square root of the ratio reaches the limit: a 40 MB bitmap gives scale
					// sqrt(4) = 2, which halves both sides to about 10 MB.
					double scale = Math.sqrt((byteCount/maxBytes));
					Bitmap target = Bitmap.createScaledBitmap(bitmap,(int)(bitmap.getWidth()/scale),(int)(bitmap.getHeight()/scale),true);
					imageObject.setImageObject(target);
				}else{
					imageObject.setImageObject(bitmap);
				}
			}else{
				imageObject.imagePath = imagePath;
			}
			message.imageObject = imageObject;
			SendMultiMessageToWeiboRequest multiRequest = new SendMultiMessageToWeiboRequest();
			multiRequest.multiMessage = message;
			// A UUID with its dashes removed gives a 32-character hex transaction id.
			multiRequest.transaction = UUID.randomUUID().toString().replace("-", "");
			base = multiRequest;
		} else {
			ImageObject object = new  ImageObject();
			object.imagePath = imagePath;
			object.description = getContext().getResources().getString(R.string.app_name);
			WeiboMessage message = new WeiboMessage();
			message.mediaObject = object;
			SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
			request.transaction = String.valueOf(System.currentTimeMillis());
			request.message = message;
			base = request;
		}
		return base;
	}
	/**
	 * Builds the QQ share parameters: the captured card's local path under imageLocalUrl, req_type
	 * 5 and the app name; imagePath must already be set.
	 */
	private Bundle buildQqParams() {
		Bundle params = new Bundle();
		params.putString("imageLocalUrl",imagePath);
		params.putInt("req_type", 5);
		params.putString("appName", getContext().getResources().getString(R.string.app_name));
		return params;
	}
	
}
