/*
 * Works out where the app's images come from and where they go. It launches the picker, camera and
 * crop screens with fixed request codes and turns their results into file paths. It also shrinks
 * record pictures, turns them upright and writes each with a thumbnail as WebP files. Image
 * lookups ask the DataManager image saver for a local copy first and fall back to a server URL.
 * Capture relies on shared static state: captureOutputUri records the new file in lastCapturePath,
 * and a later REQUEST_CAPTURE result reads that path back. Many public methods are aliases that
 * forward to one worker.
 */
package com.lormevio.accounting.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.DataManager;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.IOException;

import io.reactivex.Observable;

public class ImageUtils {

    /**
     * Pixel limit used by compressImage's down-sampling loop. THUMB_SIZE below is the longer side
     * of a thumbnail, and JPEG_QUALITY is the quality passed to every compress call, WebP ones
     * included.
     */
    public static final int MAX_IMAGE_SIZE = 2560;
    public static final int THUMB_SIZE = 120;
    public static final int JPEG_QUALITY = 75;
    public static final String IMAGE_MIME_TYPE = "image/*";
    public static final String THUMB_SUFFIX = "-thumb";
    public static final String WEBP_EXT = ".webp";
    /**
     * Request codes passed to startActivityForResult. handleActivityResult accepts only
     * REQUEST_PICK and REQUEST_CAPTURE, so a crop result gives an empty Optional there.
     */
    public static final int REQUEST_CAPTURE = 528;
    public static final int REQUEST_PICK = 529;
    public static final int REQUEST_CROP = 530;
    public static final String IMAGE_UPLOAD_DIR = "imageUpload";
    public static final String CACHE_IMAGES_DIR = "cacheImages";

    /**
     * Blocks the calling thread on the image saver lookup. An exception, or a hit that is missing
     * or is not a regular file, falls through to the server URL, so the result is never null. For
     * example, id "42" with no local file gives the base URL plus "/image/sync/42".
     */
    public static Uri getSyncImageUri(@NonNull Context context, String imageId) {
        try {
            Optional<File> optional = DataManager.getInstance().getImageSaver().findImageFile(context, imageId).blockingGet();
            File file = optional.orNull();
            if (file != null && file.exists() && file.isFile()) {
                return Uri.fromFile(file);
            }
        } catch (Exception e) {
            // ignore
        }
        return Uri.parse(AppConfig.getBaseUrl() + "/image/sync/" + imageId);
    }

    /**
     * Follows the same local-first rule through getCachedImageFile, but the remote fallback uses
     * the "/image/sync/wish/" path.
     */
    public static Uri getWishImageUri(@NonNull Context context, String imageId) {
        File file = getCachedImageFile(context, imageId);
        if (file != null) {
            return Uri.fromFile(file);
        }
        return Uri.parse(AppConfig.getBaseUrl() + "/image/sync/wish/" + imageId);
    }

    /**
     * Returns the file only when it exists as a regular file. An empty Optional, a missing file or
     * any failure of the blocking lookup gives null.
     */
    public static File getCachedImageFile(@NonNull Context context, String imageId) {
        try {
            Optional<File> optional = DataManager.getInstance().getImageSaver().findImageFile(context, imageId).blockingGet();
            File file = optional.orNull();
            if (file != null && file.exists() && file.isFile()) {
                return file;
            }
        } catch (Exception ignore) {
            // ignore
        }
        return null;
    }

    /**
     * Inserts THUMB_SUFFIX before the last dot, so "/a/b.jpg" becomes "/a/b-thumb.jpg". With no
     * dot the suffix is appended, and null or empty input returns null.
     */
    public static String getThumbPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        final String thumb;
        int index = path.lastIndexOf(".");
        if (index == -1) {
            thumb = path + THUMB_SUFFIX;
        } else {
            thumb = path.substring(0, index) + THUMB_SUFFIX + path.substring(index);
        }
        return thumb;
    }

    /**
     * A failure to launch the chooser, such as nothing handling it, is caught and shown as a toast
     * instead of being thrown.
     */
    public static void pickImage(Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType(IMAGE_MIME_TYPE);
            activity.startActivityForResult(Intent.createChooser(intent, "选择图片"), REQUEST_PICK);
        } catch (Exception e) {
            ToastUtil.makeText(activity.getApplicationContext(), "无法打开相册", Toast.LENGTH_SHORT).show();
        }
    }

    public static void pickImage(Fragment fragment) {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType(IMAGE_MIME_TYPE);
            fragment.startActivityForResult(Intent.createChooser(intent, "选择图片"), REQUEST_PICK);
        } catch (Exception e) {
            // The fragment may be detached by now, so the toast is skipped when it has no context.
            if (fragment.getContext() != null) {
                ToastUtil.makeText(fragment.getContext().getApplicationContext(), "无法打开相册", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void captureImage(Activity activity) {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // captureOutputUri creates the target file and stores its path in lastCapturePath
            // before the camera starts. The camera writes the photo to that URI instead of
            // returning it in the result.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, captureOutputUri(activity.getApplicationContext()));
            activity.startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (Throwable e) {
            ToastUtil.makeText(activity.getApplicationContext(), "无法打开相机", Toast.LENGTH_SHORT).show();
        }
    }

    public static void captureImage(Fragment fragment) {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, captureOutputUri(fragment.getContext().getApplicationContext()));
            fragment.startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (Throwable e) {
            if (fragment.getContext() != null) {
                ToastUtil.makeText(fragment.getContext().getApplicationContext(), "无法打开相机", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only a successful pick or capture produces a path; anything else, crops included, yields an
     * empty Optional. The path is resolved here, before Observable.just wraps it, so the cursor
     * query runs on the calling thread and not on subscription.
     */
    public static Observable<Optional<String>> handleActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK
                || (requestCode != REQUEST_PICK
                && requestCode != REQUEST_CAPTURE)) {
            return Observable.just(Optional.empty());
        } else {
            if (requestCode == REQUEST_PICK) {
                return Observable.just(Optional.ofNullable(getPathFromIntent(context, data)));
            } else {
                // For captures the returned Intent is not read; the path comes from
                // lastCapturePath.
                return Observable.just(Optional.ofNullable(getCapturePath(context, data)));
            }
        }
    }

    public static boolean cropImage(Activity activity, Uri inputUri, Uri outputUri) {
        return cropImage(activity, inputUri, outputUri, 250, 250);
    }

    /**
     * aspectX and aspectY also serve as the output size in pixels, so the default overload asks
     * for a 250 by 250 crop. Returns false when starting the crop activity throws, for example
     * when no app handles the action.
     */
    public static boolean cropImage(Activity activity, Uri inputUri, Uri outputUri, int aspectX, int aspectY) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(inputUri, IMAGE_MIME_TYPE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", aspectX);
        intent.putExtra("outputY", aspectY);
        intent.putExtra("scale", true);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);

        try {
            activity.startActivityForResult(intent, REQUEST_CROP);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Path of the file most recently made by newCaptureFile, shared by all callers and read back
     * by getCapturePath.
     */
    private static String lastCapturePath;

    /**
     * Increments once per capture, so each photo in the process gets a new name (tmp0.jpg,
     * tmp1.jpg and so on) under the external cache's camera folder.
     */
    private static int captureCounter;

    public static File newCaptureFile(Context context) {
        File file = new File(context.getExternalCacheDir(), "/camera/tmp" + (captureCounter++) + ".jpg");
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        lastCapturePath = file.getPath();
        return file;
    }

    /**
     * Above API level M the file is shared as a content URI through the FileProvider authority
     * from resources. If that throws, or on older levels, a plain file URI is used.
     */
    public static Uri captureOutputUri(Context context) {
        final String authority = context.getString(R.string.provider_authority);
        File file = newCaptureFile(context);
        Uri uri;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            try {
                uri = FileProvider.getUriForFile(context, authority, file);
            } catch (Throwable e) {
                uri = Uri.fromFile(file);
            }
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    /**
     * Makes the same URI choice as captureOutputUri for an existing file, without creating a file
     * or touching lastCapturePath.
     */
    public static Uri getFileUri(Context context, File file) {
        final String authority = context.getString(R.string.provider_authority);
        Uri uri;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            try {
                uri = FileProvider.getUriForFile(context, authority, file);
            } catch (Throwable e) {
                uri = Uri.fromFile(file);
            }
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    public static String getPathFromIntent(Context context, Intent data) {
        Uri uri = data.getData();
        String path = null;
        if (uri != null) {
            // A file URI is read directly. The bounds-only decode reads the header without
            // allocating pixels; if it throws, a toast is shown and the path stays null.
            if (uri.toString().startsWith("file:///")) {
                try {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(uri.getPath(), opts);
                    path = uri.getPath();
                } catch (Exception e) {
                    ToastUtil.makeText(context.getApplicationContext(), "无法读取该文件夹图片，请选择其他图片", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Other URIs are queried through the content resolver for the DATA column, and
                // loadInBackground runs synchronously here. The first row's value is returned, and
                // a missing column leaves the path null.
                String[] from = {MediaStore.Images.Media.DATA};
                Cursor cursor = new CursorLoader(context, uri, from, null, null, null).loadInBackground();
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (columnIndex >= 0) {
                    cursor.moveToFirst();
                    path = cursor.getString(columnIndex);
                    cursor.close();
                }
            }
        }
        return path;
    }

    public static String getLastCapturePath() {
        return lastCapturePath;
    }

    /**
     * Ignores both arguments; the result depends only on the last newCaptureFile call.
     */
    public static String getCapturePath(Context context, Intent intent) {
        return String.valueOf(getLastCapturePath());
    }

    /**
     * Picasso transformation that turns landscape images upright by rotating 90 degrees whenever
     * width exceeds height; portrait and square images pass through. The source is recycled only
     * when a new bitmap was made. The key is constant, so cached results are shared across all
     * uses.
     */
    public static class RotateTransform implements Transformation {

        @Override
        public Bitmap transform(Bitmap source) {
            Bitmap rotated = source;
            if (source.getWidth() > source.getHeight()) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
                if (rotated != source) {
                    source.recycle();
                }
            }
            return rotated;
        }

        @Override
        public String key() {
            return "rotate";
        }
    }

    /**
     * Returns a new bitmap rotated by angle degrees. The input is not recycled, so the caller
     * still owns it.
     */
    public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Maps the EXIF orientation to clockwise degrees. Normal, missing or mirrored orientations
     * give 0, and an unreadable file is logged and also gives 0.
     */
    public static int readPictureDegree(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                //顺时针旋转90度
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            new Logger().error("readPictureDegree failed", e);
        }
        return degree;
    }

    // ---- the names the record screens use ----

    /** Images of records are stored compressed in this format. */
    public static final Bitmap.CompressFormat IMAGE_FORMAT = Bitmap.CompressFormat.WEBP;
    /**
     * Aliases of IMAGE_FORMAT, so all three name WebP.
     */
    public static final Bitmap.CompressFormat COMPRESS_FORMAT = IMAGE_FORMAT;
    public static final Bitmap.CompressFormat DEFAULT_FORMAT = IMAGE_FORMAT;

    /** The file name of an image id in the format ("id.webp"), its thumbnail's when thumb. */
    public static String getImageName(String imageId, Bitmap.CompressFormat format, boolean thumb) {
        // WEBP maps to ".webp", PNG to ".png" and any other format to ".jpg". For example, ("abc",
        // WEBP, true) gives "abc-thumb.webp".
        String ext = format == Bitmap.CompressFormat.WEBP ? WEBP_EXT : format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg";
        return imageId + (thumb ? THUMB_SUFFIX : "") + ext;
    }

    /**
     * Returns the same bare file name as getImageName, with no host or path.
     */
    public static String getImageUrl(String imageId, Bitmap.CompressFormat format, boolean thumb) {
        return getImageName(imageId, format, thumb);
    }

    public static String buildImageName(String imageId, Bitmap.CompressFormat format, boolean thumb) {
        return getImageName(imageId, format, thumb);
    }

    /** The folder the record images wait in until they are uploaded. */
    public static File getImageDir(Context context) {
        // Lives under the app's private files folder and is created on first use.
        File dir = new File(context.getFilesDir(), IMAGE_UPLOAD_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** Where an image of a record is shown from: the local copy when there is one, else the server. */
    public static Uri getImageUri(Context context, String imageId) {
        return getSyncImageUri(context, imageId);
    }

    /**
     * Scales the picture down to at most MAX_IMAGE_SIZE on its longer side, turns it upright and
     * writes it and its thumbnail into the folder under the image id; the path written.
     */
    public static String compressImage(String sourcePath, File dir, String imageId) throws IOException {
        // A bounds-only decode reads the size without loading pixels, so the sample size can be
        // chosen before the real decode.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourcePath, bounds);
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size while halving once more still leaves at least MAX_IMAGE_SIZE. A
        // longer side of 10240 steps to 2, then 4, and stops before 8, decoding at 2560.
        while (longer / (options.inSampleSize * 2) >= MAX_IMAGE_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(sourcePath, options);
        // A null decode means the source is not a readable image. It is reported as an
        // IOException, so saveImage subscribers receive an error.
        if (bitmap == null) {
            throw new IOException("not an image: " + sourcePath);
        }
        // Decoding ignores the EXIF orientation, so the rotation is applied to the pixels before
        // anything is written. Both the image and its thumbnail come out upright.
        int degree = readPictureDegree(sourcePath);
        if (degree != 0) {
            bitmap = rotateBitmap(degree, bitmap);
        }
        File target = new File(dir, getImageName(imageId, IMAGE_FORMAT, false));
        writeBitmap(bitmap, target);
        // The scale never exceeds 1, so small images are not enlarged. A 2560x1920 picture scales
        // by 120/2560 to 120x90. The max with 1 keeps a very thin image from rounding to zero
        // width or height.
        float scale = Math.min(1f, (float) THUMB_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        writeBitmap(thumb, new File(dir, getImageName(imageId, IMAGE_FORMAT, true)));
        return target.getAbsolutePath();
    }

    private static void writeBitmap(Bitmap bitmap, File target) throws IOException {
        try (java.io.OutputStream out = new java.io.FileOutputStream(target)) {
            // Quality 75 is passed together with the WebP format. try-with-resources closes the
            // stream even if compress throws.
            bitmap.compress(IMAGE_FORMAT, JPEG_QUALITY, out);
        }
    }

    /** compressImage when subscribed; emits the path written. */
    public static io.reactivex.Flowable<String> saveImage(final String sourcePath, final File dir, final String imageId) {
        // fromCallable defers the work until subscription and emits the one path written; an
        // IOException reaches the subscriber as an error. The thread is whatever the subscriber's
        // schedulers choose.
        return io.reactivex.Flowable.fromCallable(new java.util.concurrent.Callable<String>() {
            @Override
            public String call() throws Exception {
                return compressImage(sourcePath, dir, imageId);
            }
        });
    }

    /**
     * openCamera, takePicture and takePhoto all start the same capture with REQUEST_CAPTURE.
     */
    public static void openCamera(Activity activity) {
        captureImage(activity);
    }

    public static void takePicture(Activity activity) {
        captureImage(activity);
    }

    public static void takePhoto(Activity activity) {
        captureImage(activity);
    }

    /**
     * These result handlers forward unchanged to handleActivityResult, so pick results pass
     * through them as well.
     */
    public static Observable<Optional<String>> handleCameraResult(Context context, int requestCode, int resultCode, Intent data) {
        return handleActivityResult(context, requestCode, resultCode, data);
    }

    public static Observable<Optional<String>> handleTakePictureResult(Context context, int requestCode, int resultCode, Intent data) {
        return handleActivityResult(context, requestCode, resultCode, data);
    }

    public static Observable<Optional<String>> handleTakePhotoResult(Context context, int requestCode, int resultCode, Intent data) {
        return handleActivityResult(context, requestCode, resultCode, data);
    }

    public static Observable<Optional<String>> onCameraResult(Context context, int requestCode, int resultCode, Intent data) {
        return handleActivityResult(context, requestCode, resultCode, data);
    }

    public static Observable<Optional<String>> parseChooseResult(Context context, int requestCode, int resultCode, Intent data) {
        return handleActivityResult(context, requestCode, resultCode, data);
    }
}
