/*
 * Runs queued background work for two actions: uploading pending image and voice records, and
 * importing old charge images into the upload queue. The upload action pulls one pending
 * ImageUpload at a time from ImageSaver. Voice records (type 3) are sent as they are and then
 * moved into the external cache directory. Images are re-encoded to WebP in that cache, get an
 * optional thumbnail at most 120 pixels on a side, and are then sent. A successful upload marks
 * the record as uploaded, repoints its path to the cache file and posts an event on the app bus;
 * records whose file is missing or cannot be decoded are marked as uploaded so they leave the
 * queue. The import action queues an upload run once it has processed at least one row.
 */
package com.lormevio.accounting.sync;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.JobIntentService;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.reactivestreams.Publisher;

import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.ImageSaver;
import com.lormevio.accounting.event.ChargeEvent;
import com.lormevio.accounting.event.TextHolder;
import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ImageUpload;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.CryptoUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.jz.JZApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 图片上传服务：上传未上传的图片和语音文件，并把旧的账单图片加入上传队列。
 * 图片上传前转换为WebP格式，需要时同时生成缩略图
 */
public class ImageSyncService extends JobIntentService {

    /**
     * Taken from the hash of the fully qualified class name, so it is stable between runs; every
     * enqueueWork call for this service passes it.
     */
    public static final int serviceJobId = ImageSyncService.class.getName().hashCode();

    private static final String uploadImageAction = "ACTION_UPLOAD_IMAGE";

    private static final String upgradeChargeImgAction = "ACTION_UPGRADE_OLD_CHARGE_IMG";

    /**
     * Shared by all steps of both actions; errors are logged here instead of being thrown out of
     * the job.
     */
    private Logger logger = new Logger();

    /**
     * 多次操作会排队执行
     */
    public static void startUpload(Context context) {
        // Users who are not registered get no upload job; the request is dropped without any
        // message.
        if (JZApp.getCurrentUser().isUserRegistered()) {
            Intent intent = new Intent(context, ImageSyncService.class);
            intent.setAction(uploadImageAction);
            enqueueIntent(context, intent);
        }
    }

    /**
     * Unlike startUpload this does not check registration, but the upload it triggers at its end
     * goes through startUpload and its check.
     */
    public static void startUpgrade(Context context) {
        Intent intent = new Intent(context, ImageSyncService.class);
        intent.setAction(upgradeChargeImgAction);
        enqueueIntent(context, intent);
    }

    public static void enqueueIntent(Context context, Intent intent) {
        enqueueWork(context, ImageSyncService.class, serviceJobId, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Any exception from either action is caught and logged so it does not escape
        // onHandleWork; an unknown or null action does nothing.
        try {
            String action = intent.getAction();
            if (uploadImageAction.equals(action)) {
                uploadPendingImages();
            } else if (upgradeChargeImgAction.equals(action)) {
                upgradeOldChargeImages();
            }
        } catch (Exception e) {
            logger.error("ImageSyncService cracked with uncaught exception", e);
        }
    }

    /**
     * Handles at most 20 pending uploads per run. Whatever remains stays pending and is picked up
     * by the next startUpload, as does an entry whose upload failed, which is not fetched again in
     * the same run.
     */
    private void uploadPendingImages() {
        // ImageSaver's methods return Rx types that are read with blockingGet here, so each step
        // runs in order on the job's worker thread.
        ImageSaver imageSaver = DataManager.getInstance().getImageSaver();
        //查询,上传,转成webp,压缩成缩略图，移动到缓存目录
        File cacheDir = new File(getExternalCacheDir(), "cacheImages");
        // The result of mkdirs is not checked; a later write into this directory is where a
        // failure would show.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // Ids that failed during this run. findPendingUpload receives this set, so a failed record
        // is not handed back again and cannot use up the 20 slots by retrying.
        Set<String> failedIds = new HashSet<>();
        //单次最大20个图片
        for (int uploadCount = 0; uploadCount < 20; uploadCount++) {
            // One record per iteration, at most 20 per run, so each run is bounded even when the
            // queue is long.
            Optional<ImageUpload> imageUploadOpt = imageSaver.findPendingUpload(this, failedIds).blockingGet();
            if (!imageUploadOpt.isPresent()) {
                //没有图片要上传了
                // The files of failed entries are still pending, so they are kept.
                if (failedIds.isEmpty()) {
                    // Stale files are cleared only when the queue ran dry with no failures in this
                    // run.
                    deleteStaleFiles();
                }
                break;
            }
            ImageUpload imageUpload = imageUploadOpt.get();
            //类型3为语音文件
            if (imageUpload.getImageType() == 3) {
                // The stored path is tried first; if that file is gone, a file of the same name is
                // searched for through findImageFile, and a null result is handled by the check
                // below.
                File voiceFile = new File(imageUpload.getImagePath());
                if (!voiceFile.exists()) {
                    Optional<File> imageFileInDir = imageSaver.findImageFile(this, voiceFile.getName()).blockingGet();
                    voiceFile = imageFileInDir.orNull();
                }
                // A file that is missing or is not a regular file cannot be sent, so the record is
                // marked uploaded to drop it from the queue; subscribe() runs the update without
                // waiting for its result.
                if (voiceFile == null || !voiceFile.exists() || !voiceFile.isFile()) {
                    //文件不存在或者已损坏
                    imageUpload.setHasUpload(true);
                    imageSaver.updateImageUpload(this, imageUpload).subscribe();
                    continue;
                }
                try {
                    if (uploadAudio(imageUpload, voiceFile)) {
                        //已上传
                        //文件移动到缓存目录
                        File cacheVoiceFile = new File(cacheDir, voiceFile.getName());
                        // renameTo can fail, for example when the source and the cache directory
                        // are on different storage, so the file is copied and the source deleted
                        // instead, with deletion deferred to VM exit if it fails.
                        if (!voiceFile.renameTo(cacheVoiceFile)) {
                            AppUtils.copyFile(voiceFile.getAbsolutePath(), cacheVoiceFile.getAbsolutePath());
                            if (!voiceFile.delete()) {
                                voiceFile.deleteOnExit();
                            }
                        }
                        //更新数据库
                        imageUpload.setHasUpload(true);
                        // The record now points at the cache copy, since the original location no
                        // longer holds the file.
                        imageUpload.setImagePath(cacheVoiceFile.getAbsolutePath());
                        imageSaver.updateImageUpload(this, imageUpload).subscribe();
                        logger.info("upload voice file %s ok", cacheVoiceFile.getName());

                        String imgId = imageUpload.getImageId();
                        // The event id drops the first four characters and the extension, e.g.
                        // "abcd1234.mp3" gives "1234"; an id with no '.' is posted unchanged.
                        int extIndex = imgId.lastIndexOf('.');
                        if (extIndex != -1) {
                            imgId = imgId.substring(4, extIndex);
                        }
                        //发送已上传完成事件
                        JZApp.getEBus().post(new TextHolder(imgId));
                    } else {
                        // A response that is not successful leaves the record pending for a later
                        // run.
                        failedIds.add(imageUpload.getImageId());
                    }
                } catch (Exception e) {
                    logger.error("upload voice file failed!", e);
                    failedIds.add(imageUpload.getImageId());
                    //上传失败了
                    //This inner exception will be ignored.
                    //网络请求出错，或者解析出错
                    //文件下次再传
                }
            } else {
                // Images are looked up by their id rather than by the stored path.
                File imageFile = imageSaver.findImageFile(this, imageUpload.getImageId()).blockingGet().orNull();
                if (imageFile == null || !imageFile.exists() || !imageFile.isFile()) {
                    //文件不存在或者已损坏
                    imageUpload.setHasUpload(true);
                    imageSaver.updateImageUpload(this, imageUpload).subscribe();
                    continue;
                }
                // decodeFile returns null for data it cannot decode, so such a record is treated
                // as damaged and dropped from the queue.
                Bitmap src = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                if (src == null) {
                    //文件已损坏
                    imageUpload.setHasUpload(true);
                    imageSaver.updateImageUpload(this, imageUpload).subscribe();
                    continue;
                }
                //创建webp文件
                File srcWebpPath = new File(cacheDir, imageUpload.getImageId() + ".webp");
                // The full image is written as "<id>.webp" in the cache; if writing fails the
                // record stays pending and no upload is tried.
                if (!saveWebp(src, srcWebpPath)) {
                    failedIds.add(imageUpload.getImageId());
                    continue;
                }
                //创建缩略图
                Bitmap thumb;
                File thumbPath = null;
                // The longer side becomes 120 and the other keeps the ratio, truncated: 4000x3000
                // gives 120x90, and 3000x4000 gives 90x120.
                if (imageUpload.isHasThumb()) {
                    if (src.getWidth() > src.getHeight()) {
                        thumb = Bitmap.createScaledBitmap(src, 120, (int) (120f * src.getHeight() / src.getWidth()), true);
                    } else {
                        thumb = Bitmap.createScaledBitmap(src, (int) (120f * src.getWidth() / src.getHeight()), 120, true);
                    }
                    // createScaledBitmap may return the source itself when no scaling is needed,
                    // so the source is recycled only when a separate bitmap was made.
                    if (thumb != src) {
                        src.recycle();
                    }
                    thumbPath = new File(cacheDir, imageUpload.getImageId() + "-thumb.webp");
                    // The result is not checked; uploadImage attaches the thumbnail only if this
                    // file exists.
                    saveWebp(thumb, thumbPath);
                } else {
                    // With no thumbnail the name aliases the source, so the recycle below frees
                    // it; either way every bitmap is freed before the network upload starts.
                    thumb = src;
                }
                thumb.recycle();
                try {
                    //开始上传
                    if (uploadImage(imageUpload, srcWebpPath, thumbPath)) {
                        //上传成功
                        imageUpload.setHasUpload(true);
                        // On success the record points at the WebP copy in the cache, and the
                        // original file is removed below.
                        imageUpload.setImagePath(srcWebpPath.getAbsolutePath());
                        //更新数据库
                        imageSaver.updateImageUpload(this, imageUpload).subscribe();
                        //删除原文件
                        if (!imageFile.delete()) {
                            //删除失败，就放到虚拟机关闭后删除
                            imageFile.deleteOnExit();
                        }
                        // The log and the event follow the database update and the removal of the
                        // original.
                        logger.info("upload image %s ok", srcWebpPath.getName());
                        //发送已上传完成事件
                        JZApp.getEBus().post(new ChargeEvent(imageUpload.getImageId()));
                    } else {
                        failedIds.add(imageUpload.getImageId());
                    }
                } catch (Exception e) {
                    // Network or parse errors leave the record pending; the loop carries on with
                    // the next record.
                    logger.error("upload image failed!->imagePath=" + srcWebpPath.getAbsolutePath(), e);
                    failedIds.add(imageUpload.getImageId());
                    //上传失败了
                    //This inner exception will be ignored.
                    //网络请求出错，或者解析出错
                    //文件下次再传
                }
            }
        }
    }

    /**
     * Deletes files in filesDir/imageUpload whose last-modified time is earlier than the current
     * time minus two calendar days.
     */
    private void deleteStaleFiles() {
        //删除imageUpload目录中两天前的文件
        File imageUploadDir = new File(getFilesDir(), "imageUpload");
        if (imageUploadDir.exists()) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -2);
            // The cutoff keeps the time of day: a run at 10:00 on the 5th removes files last
            // modified before 10:00 on the 3rd.
            long dayFilter = cal.getTimeInMillis();
            File[] imagesInCache = imageUploadDir.listFiles();
            for (File cachedImg : imagesInCache) {
                if (cachedImg.lastModified() < dayFilter) {
                    if (!cachedImg.delete()) {
                        // If a file cannot be deleted now, deletion is deferred until the VM
                        // exits.
                        cachedImg.deleteOnExit();
                    }
                }
            }
        }
    }

    /**
     * Sends the audio file as a multipart part named "file" with type audio/mpeg, authenticated by
     * an MD5 of the user id joined with a fixed salt; blocks for the response and returns its
     * success flag. Returns false when the file is null or not a regular file.
     */
    private boolean uploadAudio(ImageUpload imageUpload, File audioFile) {
        if (audioFile != null && audioFile.isFile()) {
            String authentic = CryptoUtils.hash(JZApp.getCurrentUserId() + "YOUR_VOICE_UPLOAD_SALT", "MD5");

            MultipartBody.Part audioPart = MultipartBody.Part.createFormData("file", audioFile.getName(), RequestBody.create(MediaType.parse("audio/mpeg"), audioFile));

            ApiResponse response = JZApp.getJzNetApi().uploadVoice(authentic, audioPart).blockingGet();
            return response.isSuccess();
        }
        return false;
    }

    /**
     * The auth value is an MD5 over user id, image name, thumbnail name, image type and a fixed
     * salt, joined in that order, so the same fields in the same order must reach the request.
     * Both names are always sent, even when no thumbnail part is attached.
     */
    private boolean uploadImage(ImageUpload imageUpload, File imageFile, @Nullable File thumbFile) {
        String authUid = JZApp.getCurrentUser().getUserId();
        String imageName = imageUpload.getImageId() + ".webp";
        String thumbName = imageUpload.getImageId() + "-thumb.webp";
        String imageType = String.valueOf(imageUpload.getImageType());
        MediaType mimeType = MediaType.parse("image/webp");

        String authentic = AppUtils.md5(authUid + imageName + thumbName + imageType + "YOUR_IMAGE_UPLOAD_SALT", false);

        MultipartBody.Part thumbPart = null;

        MultipartBody.Part imagePart = MultipartBody.Part.createFormData("imageName", imageName, RequestBody.create(mimeType, imageFile));

        // The thumbnail may be absent because it was not requested or because writing it failed;
        // thumbPart then stays null.
        if (thumbFile != null && thumbFile.exists() && thumbFile.isFile()) {
            thumbPart = MultipartBody.Part.createFormData("thumbName", thumbName, RequestBody.create(mimeType, thumbFile));
        }

        ApiResponse response = JZApp.getJzNetApi().uploadImage(imageName, thumbName, imageType, authentic, imageUpload.getImageDate(), imagePart, thumbPart).blockingGet();
        return response.isSuccess();
    }

    /**
     * Encodes at WebP quality 75, creating parent directories first. Returns false only when an
     * IOException is raised, and the stream is closed in every case.
     */
    private boolean saveWebp(Bitmap bitmap, File path) {
        FileOutputStream output = null;
        try {
            path.getParentFile().mkdirs();
            output = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.WEBP, 75, output);
            output.flush();
            return true;
        } catch (IOException e) {
            logger.error("saveWebpImg failed", e);
            return false;
        } finally {
            AppUtils.closeQuietly(output);
        }
    }

    /**
     * Reads every ChargeImage row and passes each to importChargeImage; an upload run is queued
     * only when at least one row exists.
     */
    private void upgradeOldChargeImages() {
        try {
            List<ChargeImage> chargeImages = DBHelper.getInstance(this).getChargeImageDao().queryForAll();
            if (chargeImages.size() > 0) {
                final ImageSaver imageSaver = DataManager.getInstance().getImageSaver();
                Flowable.fromIterable(chargeImages)
                        .flatMap(new Function<ChargeImage, Publisher<? extends Boolean>>() {
                            @Override
                            public Publisher<? extends Boolean> apply(ChargeImage chargeImage) throws Exception {
                                return imageSaver.importChargeImage(ImageSyncService.this, chargeImage).toFlowable();
                            }
                        })
                        .onErrorResumeNext(new Function<Throwable, Publisher<? extends Boolean>>() {
                            @Override
                            public Publisher<? extends Boolean> apply(Throwable throwable) throws Exception {
                                logger.error("addOldTypeImageToUpload failed!", throwable);
                                // An error from any import ends the stream; it is logged and
                                // replaced by a single false, so the outer catch does not see it.
                                return Flowable.just(false);
                            }
                        })
                        .subscribe();
                //开启服务
                startUpload(this);
            }
        } catch (Exception e) {
            logger.error("upgradeOldChargeImg failed!", e);
        }
    }

}
