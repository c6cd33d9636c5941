/*
 * Bottom sheet that offers sharing to Weibo, WeChat chat, WeChat Moments and QQ, driven by a JSON
 * array of ShareTarget entries given to the constructor. The constructor shows only the buttons
 * whose platform code appears in that array and keeps the matching entry for each button; a tap
 * hands that entry to the platform's share method. Requests go out through ShareHelper using the
 * host stored by showFromActivity or showFromFragment, so the sheet must be opened through one of
 * those: plain show() throws, and dismiss clears both hosts. For Weibo and WeChat, the image is
 * first loaded in an RxJava Single.
 */
package com.lormevio.accounting.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ShareTarget;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.AppConfig;
import com.jsoniter.JsonIterator;
import com.jsoniter.spi.TypeLiteral;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseRequest;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.squareup.picasso.Picasso;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.belnorex.yysharelib.ShareHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;

public class ShareDialog2 extends BaseBottomDialog implements View.OnClickListener
{
	private Context context;
	/**
	 * Raw JSON text of the share targets, parsed once in the constructor.
	 */
	private String shareData;

	/**
	 * Entry for each button, set in the constructor. A button gets a click listener only when its
	 * entry was found, so onClick never passes an unset entry.
	 */
	private ShareTarget weiboItem;
	private ShareTarget weixinItem;
	private ShareTarget pengyouquanItem;
	private ShareTarget qqItem;

	private Bitmap thumbnail;
	/**
	 * Path of the JPEG written on the emitter side of shareToWeixin and read by its consumer when
	 * it builds the image message.
	 */
	private String imagePath;


	public ShareDialog2(Context context, String shareData)
	{
		super(context);
		this.context = context;
		this.shareData = shareData;

		setContentView(R.layout.view_share);

		// Deserialized with the app's shared jsoniter config into a list of targets.
		final List<ShareTarget> shareTargets = JsonIterator.deserialize(JZApp.getJsoniterConfig(),
				shareData, new TypeLiteral<List<ShareTarget>>()
				{ });

		findViewById(R.id.close).setOnClickListener(this);

		View weibo = findViewById(R.id.share_weibo);
		View weixin = findViewById(R.id.share_weixin);
		View pengyouquan = findViewById(R.id.share_pengyouquan);
		View qq = findViewById(R.id.share_qq);

		//先全部隐藏
		weibo.setVisibility(View.GONE);
		weixin.setVisibility(View.GONE);
		pengyouquan.setVisibility(View.GONE);
		qq.setVisibility(View.GONE);
		findViewById(R.id.close).setOnClickListener(this);

		// Platform codes "0", "1", "2" and "4" show the weibo, weixin, pengyouquan and qq buttons.
		// Any other code is ignored, and a later entry with the same code replaces the earlier
		// one.
		for (int i = 0; i < shareTargets.size(); i++)
		{
			ShareTarget item = shareTargets.get(i);
			switch (item.getPlatform())
			{
				case "0":
					weibo.setVisibility(View.VISIBLE);
					weibo.setOnClickListener(this);
					weiboItem = item;
					break;
				case "1":
					weixin.setVisibility(View.VISIBLE);
					weixin.setOnClickListener(this);
					weixinItem = item;
					break;
				case "2":
					pengyouquan.setVisibility(View.VISIBLE);
					pengyouquan.setOnClickListener(this);
					pengyouquanItem = item;
					break;
				case "4":
					qq.setVisibility(View.VISIBLE);
					qq.setOnClickListener(this);
					qqItem = item;
					break;
			}
		}
	}

	/**
	 * Loads the target's image, then builds a Weibo request from the target's content and sends it
	 * through the stored host.
	 */
	private void shareToWeibo(ShareTarget item)
	{
		final ShareTarget.ShareContent content = item.getContent();
		Single
				.create(new SingleOnSubscribe<Bitmap>()
				{
					@Override
					public void subscribe(SingleEmitter<Bitmap> emitter) throws Exception
					{
						Picasso picasso = Picasso.with(context);
						// Picasso's get() blocks until the image is loaded and refuses to run on
						// the main thread, so this body relies on the thread transformer composed
						// below.
						Bitmap bitmap = picasso.load(content.getImageUrl()).get();
						emitter.onSuccess(bitmap);
					}
				})
				.compose(JZApp.<Bitmap>workerSIOThreadChange())
				.subscribe(new Consumer<Bitmap>()
				{
					@Override
					public void accept(Bitmap bitmap) throws Exception
					{
						//创建微博 SDK 接口实例
						IWeiboShareAPI mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(JZApp.getAppContext(), "\u672a\u914d\u7f6e");
						//注册到新浪微博
						mWeiboShareAPI.registerApp();

						BaseRequest request = null;
						// Weibo clients that report API level 10351 or higher get a multi-message
						// with text and image. Older clients get a single web page message with
						// the bitmap as its thumbnail.
						if (mWeiboShareAPI.getWeiboAppSupportAPI() >= 10351)
						{
							WeiboMultiMessage message = new WeiboMultiMessage();
							ImageObject imageObject = new ImageObject();

							TextObject textObject = new TextObject();
							// Title, summary and URL are concatenated directly, with no spaces
							// between them.
							textObject.text = content.getTitle() + content.getSummary() + content.getUrl();
							message.textObject = textObject;

							imageObject.setImageObject(bitmap);
							bitmap.recycle();
							message.imageObject = imageObject;

							SendMultiMessageToWeiboRequest multiRequest = new SendMultiMessageToWeiboRequest();
							multiRequest.multiMessage = message;
							// The transaction id is a random UUID with its hyphens removed, which
							// leaves 32 hex characters.
							multiRequest.transaction = UUID.randomUUID().toString().replace("-", "");
							request = multiRequest;
						}
						else
						{
							WebpageObject mediaObject = new WebpageObject();
							mediaObject.identify = Utility.generateGUID();
							mediaObject.title = content.getTitle();
							mediaObject.actionUrl = content.getUrl();
							mediaObject.setThumbImage(bitmap);
							mediaObject.description = content.getSummary();

							WeiboMessage message = new WeiboMessage();
							message.mediaObject = mediaObject;
							mediaObject.defaultText = content.getTitle();

							SendMessageToWeiboRequest singleMessage = new SendMessageToWeiboRequest();
							// The older path uses the current time in milliseconds as its
							// transaction id.
							singleMessage.transaction = String.valueOf(System.currentTimeMillis());
							singleMessage.message = message;
							request = singleMessage;
						}

						// The activity is used if it is set, otherwise the fragment. Nothing is
						// sent if the sheet was dismissed before the image arrived, because
						// dismiss clears both.
						if (activity != null)
						{
							ShareHelper.sendToWeibo(activity, request);
						}
						else if (fragment != null)
						{
							ShareHelper.sendToWeibo(fragment, request);
						}
					}
				}, new Consumer<Throwable>()
				{
					@Override
					public void accept(Throwable throwable) throws Exception
					{
						// Load and send failures are only printed; the user sees no message.
						throwable.printStackTrace();
					}
				});
	}

	/**
	 * Builds the QQ parameters on the calling thread. No image is loaded here; only its URL is
	 * passed.
	 */
	private void shareToQq(ShareTarget item)
	{
		ShareTarget.ShareContent content = item.getContent();

		Bundle params = new Bundle();
		params.putString("title", content.getTitle());
		params.putString("summary", content.getSummary());
		params.putString("targetUrl", content.getUrl());
		// Without an image URL, the share falls back to the share_logo string resource.
		if (TextUtils.isEmpty(content.getImageUrl()))
		{
			params.putString("imageUrl", getContext().getResources().getString(R.string.share_logo));
		}
		else
		{
			params.putString("imageUrl", content.getImageUrl());
		}
		// req_type is fixed at 1 for every QQ share made from here.
		params.putInt("req_type", 1);
		params.putString("appName", getContext().getResources().getString(R.string.app_name));
		if (activity != null)
		{
			ShareHelper.sendToQQ(activity, params);
		}
		else if (fragment != null)
		{
			ShareHelper.sendToQQ(fragment, params);
		}
	}

	private void shareToWeixin(final ShareTarget item)
	{
		final ShareTarget.ShareContent content = item.getContent();

		Single
				.create(new SingleOnSubscribe<Bitmap>()
				{
					@Override
					public void subscribe(SingleEmitter<Bitmap> emitter) throws Exception
					{
						Picasso picasso = Picasso.with(context);
						Bitmap bitmap = picasso.load(content.getImageUrl()).get();

						//小程序分享不需要存文件
						if (!"3".equals(item.getShareType()))
						{
							File file;
							// Fixed path camera/webShare.jpg under the external cache dir. The
							// parent folder is created if it is missing.
							imagePath = getContext().getExternalCacheDir() + "/camera/webShare.jpg";
							file = new File(imagePath);
							if (!file.getParentFile().exists())
							{
								file.getParentFile().mkdirs();
							}

							FileOutputStream fos = null;
							try
							{
								fos = new FileOutputStream(file);
								bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
							}
							catch (FileNotFoundException e)
							{
								emitter.onError(e);
							}
							finally
							{
								// The media scan broadcast is sent from finally, so it goes out
								// even when opening the file failed.
								context.sendBroadcast(new Intent(
										Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
										Uri.fromFile(new File(imagePath))));

								try
								{
									if (fos != null)
									{
										fos.flush();
										fos.close();
									}
								}
								catch (IOException e)
								{
									emitter.onError(e);
								}
							}
						}

						// A Single ignores onSuccess after an earlier onError, so a failed write
						// still ends with the error.
						emitter.onSuccess(bitmap);
					}
				})
				.compose(JZApp.<Bitmap>workerSIOThreadChange())
				.subscribe(new Consumer<Bitmap>()
				{
					@Override
					public void accept(Bitmap bitmap) throws Exception
					{
						boolean timeline;
						WXMediaMessage message;
						// Chat or Moments is chosen by share type, not by which button was tapped.
						// Type "3" sends a mini program card to a chat (timeline false) with a
						// thumbnail of at most 32 KB; any other type sends the saved image with
						// timeline true.
						if ("3".equals(item.getShareType()))
						{
							timeline = false;
							WXMiniProgramObject mini = new WXMiniProgramObject();
							mini.webpageUrl = AppConfig.getWebpageUrl();
							mini.userName = content.getUserName();
							mini.path = content.getPath();
							message = new WXMediaMessage(mini);
							message.title = content.getTitle();
							// Passing true recycles the bitmap after compressing, since it is not
							// used again.
							message.thumbData = compressThumbnail(bitmap, true);
						}
						else
						{
							WXImageObject wxImageObject = new WXImageObject();
							wxImageObject.imagePath = imagePath;
							message = new WXMediaMessage();
							message.mediaObject = wxImageObject;
							timeline = true;
						}

						if (activity != null)
						{
							ShareHelper.sendToWeixin(activity, message, timeline);
						}
						else if (fragment != null)
						{
							ShareHelper.sendToWeixin(fragment, message, timeline);
						}
					}
				}, new Consumer<Throwable>()
				{
					@Override
					public void accept(Throwable throwable) throws Exception
					{
						throwable.printStackTrace();
					}
				});
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.close:
				dismiss();
				break;
			case R.id.share_weibo:
				shareToWeibo(weiboItem);
				break;
			case R.id.share_weixin:
				shareToWeixin(weixinItem);
				break;
			case R.id.share_pengyouquan:
				shareToWeixin(pengyouquanItem);
				break;
			case R.id.share_qq:
				shareToQq(qqItem);
				break;
		}
	}

	/**
	 * Hosts the share requests are sent through. They are set by showFromActivity or
	 * showFromFragment and cleared in dismiss.
	 */
	private Activity activity;
	private Fragment fragment;

	public void showFromActivity(Activity activity)
	{
		this.activity = activity;
		super.show();
	}

	public void showFromFragment(Fragment fragment)
	{
		this.fragment = fragment;
		super.show();
	}

	@Override
	public void dismiss()
	{
		// Clearing the hosts drops the Activity or Fragment references once the sheet closes. A
		// pending share callback then finds both null and sends nothing.
		activity = null;
		fragment = null;
		super.dismiss();
	}

	@Override
	public void show()
	{
		// Blocks plain show() so that no share can run without a host.
		throw new RuntimeException("call Show(Activity)");
	}

	//缩略图不超过32K
	public static byte[] compressThumbnail(Bitmap bmp, boolean needRecycle)
	{
		// Starts at quality 90 and recompresses until the JPEG fits in 32768 bytes or quality
		// reaches 0, which can still leave it over the limit. For example, a 64 KB first pass
		// gives min(89, 3276800 / 65536) = 50; if that yields 40 KB, the next quality is min(49,
		// 3276800 / 40960 = 80) = 49.
		int quality = 90;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, quality, output);
		while (output.size() > 32 * 1024 && quality > 0)
		{
			// The quality is scaled down in proportion to how far the output is over the limit,
			// and by at least one each time; integer division can bring it down to 0.
			quality = Math.min(quality - 1, 32 * 100 * 1024 / output.size());
			output.reset();
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, output);
		}
		// With needRecycle true, the caller must not use bmp afterwards.
		if (needRecycle)
			bmp.recycle();
		// The bytes are copied out before closing. Closing a ByteArrayOutputStream has no effect,
		// so the catch only satisfies the checked exception.
		byte[] bytes = output.toByteArray();
		try
		{
			output.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return bytes;
	}
}
