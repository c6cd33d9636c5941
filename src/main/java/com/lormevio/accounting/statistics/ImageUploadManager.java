/*
 * Keeps image files in the app's imageUpload folder and tracks each one in an ImageUpload row
 * keyed by an image id, with a reference count and thumb and upload flags. New images are matched
 * by a content signature plus a type, so a repeated image raises the count of its existing row
 * instead of adding another. Callers get back a reference string, which is 'date/id' for dated
 * rows. The other methods accept full paths, ids with extensions or '-thumb' names, and
 * extractImageId reduces each of these to the row key. Row lookups in addImageUpload and
 * findPendingUpload lock on the class, so the match-then-write steps and the pending selection do
 * not interleave.
 */
package com.lormevio.accounting.statistics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import com.lormevio.accounting.service.ImageSaver;
import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.db.DBHelper;
import java.sql.SQLException;
import com.lormevio.accounting.db.ImageUpload;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.CryptoUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

public class ImageUploadManager implements ImageSaver {

    /**
     * Emits the reference for tmpFile: 'imageDate/imageId' when the row has a date, else the bare
     * id. sImage is the reference being replaced, and its row loses one count unless it resolves
     * to the same image. Nothing runs until the Single is subscribed.
     */
    @Override
    public Single<String> addImageUpload(Context context, String tmpFile, @Nullable String sImage, boolean image, int type) {
        // The application context is captured, so the deferred work holds no reference to the
        // caller's context.
        Context appContext = context.getApplicationContext();

        return
                Single.create(new SingleOnSubscribe<String>() {

                    @Override
                    public void subscribe(SingleEmitter<String> emitter) throws Exception {
                        // The sign is the MD5 digest followed by the SHA-256 digest of the file
                        // bytes. It is null only when tmpFile is not an existing regular file,
                        // which is reported as an error before any database work.
                        final String imageSign = computeImageSign(tmpFile);
                        if (imageSign == null) {
                            emitter.onError(new IllegalArgumentException("image file not found!"));
                            return;
                        }

                        // Holding the class lock across the query and the create or update means
                        // two concurrent addImageUpload calls with the same image cannot both
                        // insert a row.
                        synchronized (ImageUploadManager.class) {
                            Dao<ImageUpload, String> dao = DBHelper.getInstance(appContext).getImageUploadDao();
                            // Sign and type must both match, so the same bytes added as type 0 and
                            // as type 2 get separate rows.
                            ImageUpload upload = dao.queryBuilder().where()
                                    .eq("sign", imageSign).eq("type", type).and(2).queryForFirst();
                            if (upload != null) {
                                //尝试更新引用计数
                                upload.setRefCount(upload.getRefCount() + 1);
                                // Clearing hasUpload when a thumb is first granted puts the row
                                // back in the pending set returned by findPendingUpload.
                                if (!upload.isHasThumb() && image) {
                                    //重复的图片，只有image = true的情况下才设置
                                    upload.setHasThumb(true);
                                    upload.setHasUpload(false);
                                }

                                boolean copy = true;
                                //重复的用户图片如果upload文件已经存在了就不copy了
                                File uploadFile = findImageFile(appContext, upload.getImageId()).blockingGet().orNull();
                                if (uploadFile != null) {
                                    if (uploadFile.exists() && uploadFile.isFile()) {
                                        copy = false;
                                    }
                                }
                                if (copy) {
                                    String imageFile = compressImageToFile(appContext, tmpFile, upload.getImageId());
                                    upload.setImagePath(imageFile);
                                }

                                dao.update(upload);
                            } else {
                                // A random id keeps a new image from colliding with any existing
                                // row key.
                                String imageId = UUID.randomUUID().toString();

                                String destFile = compressImageToFile(appContext, tmpFile, imageId);
                                if (destFile == null) {
                                    emitter.onError(new RuntimeException("can't copy file to upload dir!!!"));
                                    return;
                                }

                                upload = new ImageUpload(imageId);
                                // Only type 0 rows get a date, so only their references carry the
                                // 'date/' prefix.
                                if (type == 0) {
                                    upload.setImageDate(DateUtils.getDateFormat().format(new Date()));
                                }
                                upload.setImageSign(imageSign);
                                upload.setImageType(type);
                                upload.setHasThumb(image);
                                upload.setImagePath(destFile);
                                dao.create(upload);
                            }

                            //释放原来的图片引用
                            String oldImageId = extractImageId(sImage);
                            // The id check stops re-adding the same image from cancelling the
                            // count it has just gained.
                            if (!TextUtils.isEmpty(oldImageId) && !oldImageId.equals(upload.getImageId())) {
                                ImageUpload oldUpload = dao.queryForId(oldImageId);
                                // The >= 1 guard keeps the count from going below zero.
                                if (oldUpload != null && oldUpload.getRefCount() >= 1) {
                                    oldUpload.setRefCount(oldUpload.getRefCount() - 1);
                                    dao.update(oldUpload);
                                }
                            }

                            if (!TextUtils.isEmpty(upload.getImageDate()))
                                emitter.onSuccess(upload.getImageDate() + '/' + upload.getImageId());
                            else
                                emitter.onSuccess(upload.getImageId());
                        }
                    }
                });
    }

    /**
     * Copies filePath into imageUpload under its own file name and registers it as type 3 under
     * the given id. There is no matching by sign, no compression and no count change.
     */
    @Override
    public Single<String> importImageFile(Context context, String filePath, String imageId) {
        Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<String>() {

            @Override
            public void subscribe(SingleEmitter<String> emitter) throws Exception {
                String destFile = copyToUploadDir(appContext, filePath);
                if (destFile == null) {
                    emitter.onError(new RuntimeException("can't copy file to upload dir!!!"));
                } else {
                    ImageUpload upload = new ImageUpload(imageId);
                    upload.setImageSign(imageId);//用imageId代替sign
                    upload.setImageType(3);
                    upload.setHasThumb(false);
                    upload.setImagePath(destFile);
                    Dao<ImageUpload, String> dao = DBHelper.getInstance(appContext).getImageUploadDao();
                    dao.create(upload);
                    emitter.onSuccess(imageId);
                }
            }
        });
    }

    /**
     * Emits the number of rows updated: 1 after a decrement, or 0 when no row matches or its count
     * is already zero. For example, 'd/abc.jpg' resolves to key 'abc'.
     */
    @Override
    public Single<Integer> releaseImageRef(Context context, String imagePath) {
        Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) throws Exception {
                Dao<ImageUpload, String> dao = DBHelper.getInstance(appContext).getImageUploadDao();
                ImageUpload upload = dao.queryForId(extractImageId(imagePath));
                if (upload != null && upload.getRefCount() > 0) {
                    upload.setRefCount(upload.getRefCount() - 1);
                    emitter.onSuccess(dao.update(upload));
                } else {
                    emitter.onSuccess(0);
                }
            }
        });
    }

    /**
     * Only rows whose count is already positive are incremented. A row at zero stays at zero and 0
     * is emitted.
     */
    @Override
    public Single<Integer> retainImageRef(Context context, String imagePath) {
        Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) throws Exception {
                Dao<ImageUpload, String> dao = DBHelper.getInstance(appContext).getImageUploadDao();
                ImageUpload upload = dao.queryForId(extractImageId(imagePath));
                if (upload != null && upload.getRefCount() > 0) {
                    upload.setRefCount(upload.getRefCount() + 1);
                    emitter.onSuccess(dao.update(upload));
                } else {
                    emitter.onSuccess(0);
                }
            }
        });
    }

    /**
     * Writes every field of the given row, matched by its id, and emits the update count from the
     * DAO.
     */
    @Override
    public Single<Integer> updateImageUpload(Context context, final ImageUpload imageUpload) {
        Context appContext = context.getApplicationContext();
        return
                Single.create(new SingleOnSubscribe<Integer>() {
                    @Override
                    public void subscribe(SingleEmitter<Integer> emitter) throws Exception {
                        Dao<ImageUpload, String> dao = DBHelper.getInstance(appContext).getImageUploadDao();
                        emitter.onSuccess(dao.update(imageUpload));
                    }
                });
    }

    /**
     * A pending row has refcount of at least 1 and hasUpload false. skipImageIds lets callers
     * exclude ids they have already tried in this pass.
     */
    @Override
    public Single<Optional<ImageUpload>> findPendingUpload(Context context, final Collection<String> skipImageIds) {
        Context appContext = context.getApplicationContext();
        return
                Single.create(new SingleOnSubscribe<Optional<ImageUpload>>() {
                    @Override
                    public void subscribe(SingleEmitter<Optional<ImageUpload>> emitter) throws Exception {

                        synchronized (ImageUploadManager.class) {
                            Dao<ImageUpload, String> imageDao = DBHelper.getInstance(appContext).getImageUploadDao();
                            // Returns at most one pending row per call, other than the skipped
                            // ones. Callers should upload it, mark it, and ask again.
                            ImageUpload upload = imageDao.queryBuilder().where()
                                    .ge("refcount", 1)
                                    .eq("hasUpload", false)
                                    .notIn("imageid", skipImageIds).and(3).queryForFirst();
                            emitter.onSuccess(Optional.ofNullable(upload));
                        }
                    }
                });
    }

    /**
     * Resolves a reference in three steps: the path stored in its row, then a file in imageUpload
     * named with the id plus an extension, then the same in the external cacheImages folder. Emits
     * empty when none of these match.
     */
    @Override
    public Single<Optional<File>> findImageFile(final Context context, final String imagePath) {
        Context appContext = context.getApplicationContext();
        return
                Single.create(new SingleOnSubscribe<Optional<File>>() {

                    @Override
                    public void subscribe(SingleEmitter<Optional<File>> emitter) throws Exception {
                        String id = extractImageId(imagePath);
                        Dao<ImageUpload, String> dao = DBHelper.getInstance(appContext).getImageUploadDao();
                        ImageUpload upload = dao.queryForId(id);
                        if (upload != null) {
                            File file = new File(upload.getImagePath());
                            if (file.exists() && file.isFile()) {
                                emitter.onSuccess(Optional.of(file));
                                return;
                            }
                        }

                        File dir = new File(appContext.getFilesDir(), "imageUpload");
                        if (dir.exists()) {
                            // The '.' after the id stops 'abc' from matching 'abcd.jpg', and the
                            // first name in listing order wins.
                            for (String name : dir.list()) {
                                if (name.startsWith(id + ".")) {
                                    emitter.onSuccess(Optional.of(new File(dir, name)));
                                    return;
                                }
                            }
                        }

                        dir = new File(appContext.getExternalCacheDir(), "cacheImages");
                        if (dir.exists()) {
                            for (String name : dir.list()) {
                                if (name.startsWith(id + ".")) {
                                    emitter.onSuccess(Optional.of(new File(dir, name)));
                                    return;
                                }
                            }
                        }
                        emitter.onSuccess(Optional.empty());
                    }
                });
    }

    /**
     * Unlike findImageFile, this skips the database and keeps any folder and '-thumb' in the name.
     * Only the text from the last '.' is removed, so 'abc.jpg' searches for names starting with
     * 'abc.'.
     */
    @Override
    public Single<Optional<File>> findCachedImageFile(final Context context, final String imagePath) {
        Context appContext = context.getApplicationContext();
        return
                Single.create(new SingleOnSubscribe<Optional<File>>() {
                    @Override
                    public void subscribe(SingleEmitter<Optional<File>> emitter) throws Exception {
                        int idx = imagePath.lastIndexOf('.');
                        String name;
                        if (idx != -1) {
                            name = imagePath.substring(0, idx);
                        } else {
                            name = imagePath;
                        }

                        File dir = new File(appContext.getFilesDir(), "imageUpload");
                        if (dir.exists()) {
                            for (String fileName : dir.list()) {
                                if (fileName.startsWith(name + ".")) {
                                    emitter.onSuccess(Optional.of(new File(dir, fileName)));
                                    return;
                                }
                            }
                        }

                        dir = new File(appContext.getExternalCacheDir(), "cacheImages");
                        if (dir.exists()) {
                            for (String fileName : dir.list()) {
                                if (fileName.startsWith(name + ".")) {
                                    emitter.onSuccess(Optional.of(new File(dir, fileName)));
                                    return;
                                }
                            }
                        }
                        emitter.onSuccess(Optional.empty());
                    }
                });
    }

    private static String computeImageSign(String imageFile) {
        File file = new File(imageFile);
        if (file.exists() && file.isFile()) {
            return CryptoUtils.getFileDigest(file, "MD5") + CryptoUtils.getFileDigest(file, "SHA-256");
        }
        return null;
    }

    /**
     * Keeps the source file name and returns the absolute destination path, or null when
     * AppUtils.copyFile reports failure.
     */
    private static String copyToUploadDir(Context context, String sourceFile) {
        File file = new File(sourceFile);

        File uploadDir = new File(context.getFilesDir(), "imageUpload");
        File destFile = new File(uploadDir, file.getName());
        if (AppUtils.copyFile(sourceFile, destFile.getAbsolutePath())) {
            return destFile.getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * Writes the image as '<imageId><ext>' in imageUpload and returns that path, or null when the
     * copy or write fails.
     */
    private static String compressImageToFile(Context context, String sourceFile, String imageId) {
        FileOutputStream fos = null;
        // Searching from length-2 ignores a trailing dot. The extension is kept only when the dot
        // comes after the last separator, so '/a/b.jpg' keeps '.jpg' and '/a.d/img' keeps none.
        int idx = sourceFile.lastIndexOf('.', sourceFile.length() - 2);
        String name;
        if (idx > 0 && idx > sourceFile.lastIndexOf(File.separatorChar)) name = imageId + sourceFile.substring(idx);
        else name = imageId;
        File uploadDir = new File(context.getFilesDir(), "imageUpload");
        uploadDir.mkdirs();
        File outFile = new File(uploadDir, name);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first decode reads only width and height and allocates no pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourceFile, opts);
        int max = Math.max(opts.outWidth, opts.outHeight);
        //采样到最长边不超过2560
        int sampleSize = 1;
        // The sample size doubles until the longest side fits. A 6000px side gives 4, because
        // 6000/2 is still 3000.
        while (max / sampleSize > 2560) {
            sampleSize <<= 1;
        }
        int degree = ImageUtils.readPictureDegree(sourceFile);
        String destPath;
        // Images that are small enough and upright are copied byte for byte and keep their format.
        // Any other image is re-encoded as JPEG, even when the name keeps a different extension.
        if (sampleSize == 1 && degree == 0) {
            //copy一下吧
            if (AppUtils.copyFile(sourceFile, outFile.getPath())) {
                destPath = outFile.getPath();
            } else {
                destPath = null;
            }
        } else {
            opts.inSampleSize = sampleSize;
            opts.inJustDecodeBounds = false;
            Bitmap bm = BitmapFactory.decodeFile(sourceFile, opts);
            if (degree != 0) {
                Bitmap rotated = ImageUtils.rotateBitmap(degree, bm);
                // rotateBitmap may return the same bitmap, and recycling it in that case would
                // free the one still in use.
                if (rotated != bm) {
                    bm.recycle();
                    bm = rotated;
                }
            }
            try {
                fos = new FileOutputStream(outFile);
                bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                destPath = outFile.getPath();
            } catch (IOException e) {
                // A write failure is logged and no path is returned.
                e.printStackTrace();
                destPath = null;
            } finally {
                AppUtils.closeQuietly(fos);
            }
            // The bitmap is recycled after the stream is closed, on both success and failure.
            bm.recycle();
        }
        return destPath;
    }

    /**
     * Turns a reference into a row key by taking the text after the last '/', then dropping the
     * last extension, then dropping a trailing '-thumb'. For example, 'd/abc-thumb.jpg' becomes
     * 'abc-thumb.jpg', then 'abc-thumb', then 'abc'. Null or empty input is returned as it is.
     */
    private static String extractImageId(String filename) {
        String id = filename;
        if (!TextUtils.isEmpty(filename)) {//获取imageId
            int idx = filename.lastIndexOf('/');
            if (idx >= 0) {
                id = filename.substring(idx + 1);
            }
            idx = id.lastIndexOf('.', id.length() - 2);//去除后缀
            if (idx > 0) {
                id = id.substring(0, idx);
            }

            String fix = "-thumb";//去除-thumb字样
            if (id.endsWith(fix)) {
                id = id.substring(0, id.length() - fix.length());
            }
        }
        return id;
    }

    /**
     * Registers a compressed copy of a charge's picture under the id taken from its image name,
     * and emits false when no picture file is found. Any type other than 2 is stored as 0.
     */
    @Override
    public Single<Boolean> importChargeImage(Context context, ChargeImage chargeImage) {
        Context appContext = context.getApplicationContext();
        return
                Single.create(new SingleOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(SingleEmitter<Boolean> emitter) throws Exception {
                        File imageFile = findAccountImageFile(appContext, chargeImage.getImageName());
                        if (imageFile == null) {
                            emitter.onSuccess(false);
                        } else {
                            int type = chargeImage.getImageType() == 2 ? 2 : 0;
                            String imageId = extractImageId(chargeImage.getImageName());
                            String destFile = compressImageToFile(appContext, imageFile.getAbsolutePath(), imageId);
                            if (destFile == null) {
                                emitter.onError(new RuntimeException("can't copy file to upload dir!!!"));
                            } else {
                                ImageUpload upload = new ImageUpload(imageId);
                                // The sign is computed from the written copy, not from the picture
                                // it was made from.
                                upload.setImageSign(computeImageSign(destFile));
                                upload.setImageType(type);
                                upload.setHasThumb(true);
                                upload.setImagePath(destFile);
                                //从imageId中截取日期
                                int i = chargeImage.getImageId().indexOf('/');
                                if (i > 0) {
                                    upload.setImageDate(chargeImage.getImageId().substring(0, i));
                                }

                                Dao<ImageUpload, String> dao = DBHelper.getInstance(appContext).getImageUploadDao();
                                dao.create(upload);
                                emitter.onSuccess(true);
                            }
                        }
                    }
                });
    }

    /**
     * Drops any folder before the first '/' and looks for the name in accountImages under the
     * external pictures directory. If a '.webp' name is missing, the same base name with '.jpg' is
     * tried. Returns null for an empty name or when nothing matches.
     */
    private File findAccountImageFile(Context context, String imageName) {
        File file = null;
        if (!TextUtils.isEmpty(imageName)) {
            int i = imageName.indexOf('/');
            if (i > 0) {
                imageName = imageName.substring(i + 1);
            }

            File externalFilesDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "accountImages");
            String imageFile = imageName;

            File candidate = new File(externalFilesDir, imageFile);
            if (candidate.exists() && candidate.isFile()) {
                file = candidate;
            } else {
                if (imageFile.endsWith(".webp")) {//webp文件不存在时查找同名的jpg文件
                    imageFile = imageFile.substring(0, imageFile.lastIndexOf(".")) + ".jpg";
                    candidate = new File(externalFilesDir, imageFile);
                    if (candidate.exists() && candidate.isFile()) {
                        file = candidate;
                    }
                }
            }
        }
        return file;
    }


    /**
     * Deletes type 0 rows whose id appears nowhere inside any charge's cimgurl, using a LIKE
     * substring match, and returns the row count from executeRaw.
     */
    @Override
    public int deleteImageUploadsByUser(Context context, String userId) throws SQLException {
        return DBHelper.getInstance(context).getImageUploadDao().executeRaw("delete from bk_image_upload where type = 0"
                + " and not exists (select 1 from bk_user_charge uc where uc.cimgurl like '%' || bk_image_upload.imageid || '%')");
    }
}
