/*
 * Turns a background image into a matching skin: it picks a light or dark tone from the image's
 * brightness or an explicit mode, copies the matching skin file from assets into the app's files
 * directory, and has SkinManager load it. changeToCustomBg decodes and copies on an IO worker
 * through an Observable tied to the activity's disposables, then saves the image URI and
 * description and loads the skin, restoring the old preferences if loading fails. applySkinBg is a
 * static reload that uses the saved URI or a bundled image. After a successful load, a Level event
 * and a DateRangeChangedEvent are posted on the app event bus.
 */
package com.lormevio.accounting.jz;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.DateRangeChangedEvent;
import com.lormevio.accounting.event.Level;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.UserPrefs;
import com.lormevio.accounting.util.ToastUtil;
import com.lormevio.accounting.util.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class SkinBgHelper {
    private BaseActivity baseActivity;
    public static final String ORIGINAL_BG_FILE_NAME = "custombg_original.jpg";
    public static final String CUSTOM_BG_FILE_NAME = "custombg.jpg";
    public static final String DEFAULT_SKIN_TAG_A = "";
    public static final String DEFAULT_SKIN_TAG_B = "";
    public static final String SPLIT_WORD = "SPLIT_WORD";
    public static String lightSkinFile = "";
    /**
     * Names both the asset and the copied file in the files directory; getSkinFile chooses between
     * the two names by tone.
     */
    public static String darkSkinFile = "morendark.skin";
    /**
     * Used only by the error consumer in changeToCustomBg.
     */
    private Logger logger = new Logger("CustomSkinBgHelper");

    public SkinBgHelper(BaseActivity activity) {
        this.baseActivity = activity;
    }

    /**
     * Returns null when the URI cannot be opened. Data that cannot be decoded still yields a
     * drawable, wrapping a null bitmap.
     */
    public static Drawable loadDrawable(Context context, Uri imageUri) {
        BitmapDrawable bitmapDrawable = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            InputStream in = contentResolver.openInputStream(imageUri);
            bitmapDrawable = new BitmapDrawable(BitmapFactory.decodeStream(in));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bitmapDrawable;
    }

    public static boolean isDefaultSkin(String resourceName) {
        return "".equals(resourceName) ||
                "".equals(resourceName);
    }

    public static void applySkinBg(final Context context, String resourceName) {
        // A saved custom URI takes priority; otherwise one of two bundled images is chosen from
        // resourceName.
        String uriStr = UserPrefs.getString(context, "SP_CUSTOM_BG_URI");
        Uri imageUri;
        if (TextUtils.isEmpty(uriStr)) {
            if ("".equals(resourceName)) {
                imageUri = AppUtils.getResourceUri(context, R.drawable.custombg_morenbig_three);
            } else {
                imageUri = AppUtils.getResourceUri(context, R.drawable.custombg_morenbig_one);
            }
        } else {
            imageUri = Uri.parse(uriStr);
        }
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(imageUri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // force is true, so the skin files are copied again from assets on every call.
        File oldSkinFile = getSkinFile(context, AppUtils.isLightBitmap(bitmap), true);
        if (oldSkinFile == null) {
            new Logger().error("applySkinBg failed!", new RuntimeException("copy skin file from raw failed!"));
            return;
        }
        com.skin.core.SkinManager.getInstance().loadSkin(oldSkinFile.getAbsolutePath(), new com.skin.core.callback.SkinLoadListener() {
            @Override
            public void onStart() {
                // pass
            }

            @Override
            public void onFailed(Exception throwable) {
                ToastUtil.makeText(JZApp.getAppContext(), "", Toast.LENGTH_SHORT).show();
                new Logger().error("change picture failed->", throwable);
            }

            @Override
            public void onSuccess() {
                JZApp.getEBus().post(new Level(1));
                JZApp.getEBus().post(new DateRangeChangedEvent());
            }
        });
    }

    /**
     * A mode of -1 judges the tone from the decoded image, 0 means light, and any other value
     * means dark. The progress dialog is shown before subscribing and is dismissed by whichever
     * consumer runs.
     */
    public void changeToCustomBg(final Uri imageUri, final int mode, final String contentDescription) {
        baseActivity.showProgressDialog();
        baseActivity.addDisposable(Observable.create(new ObservableOnSubscribe<File>() {

            @Override
            public void subscribe(ObservableEmitter<File> emitter) throws Exception {
                boolean isLightTone = false;
                if (mode == -1) {
                    Bitmap bitmap = null;
                    try {
                        bitmap = BitmapFactory.decodeStream(baseActivity.getContentResolver().openInputStream(imageUri));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    isLightTone = AppUtils.isLightBitmap(bitmap);
                } else {
                    isLightTone = mode == 0;
                }
                File skinFile = getSkinFile(isLightTone);
                if (skinFile == null) {
                    emitter.onError(new RuntimeException("copy skin file from raw failed!"));
                } else {
                    emitter.onNext(skinFile);
                    emitter.onComplete();
                }
            }
        }).compose(JZApp.workerIOThreadChange())
                .subscribe(new Consumer<File>() {
                    @Override
                    public void accept(File skinFile) throws Exception {
                        // The old values are read before being overwritten so onFailed can put
                        // them back.
                        String oldUri = UserPrefs.getString(
                                baseActivity,
                                "SP_CUSTOM_BG_URI");
                        String oldMsg = UserPrefs.getString(
                                baseActivity, "SP_CUSTOM_BG_MSG");
                        // With a null URI the preferences are left as they are, but the skin is
                        // still loaded.
                        if (imageUri != null) {
                            UserPrefs.putString(
                                    baseActivity, "SP_CUSTOM_BG_URI",
                                    imageUri.toString());
                            UserPrefs.putString(
                                    baseActivity, "SP_CUSTOM_BG_MSG",
                                    contentDescription);
                        }
                        com.skin.core.SkinManager.getInstance().loadSkin(skinFile.getAbsolutePath(),
                                new com.skin.core.callback.SkinLoadListener() {
                                    @Override
                                    public void onStart() {
                                        // Pass
                                    }

                                    @Override
                                    public void onFailed(Exception throwable) {
                                        UserPrefs.putString(
                                                baseActivity, "SP_CUSTOM_BG_URI",
                                                oldUri);
                                        UserPrefs.putString(baseActivity,
                                                "SP_CUSTOM_BG_MSG", oldMsg);
                                        ToastUtil.makeText(JZApp.getAppContext(), "", Toast.LENGTH_SHORT).show();
                                        new Logger().error("change picture failed->", throwable);
                                    }

                                    @Override
                                    public void onSuccess() {
                                        JZApp.getEBus().post(new Level(1));
                                        JZApp.getEBus().post(new DateRangeChangedEvent());
                                    }
                                });
                        // Dismissed as soon as loading has been requested; the result arrives
                        // later through the listener.
                        baseActivity.dismissProgressDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        baseActivity.dismissProgressDialog();
                        logger.error("changeToCustomBg failed!", throwable);
                    }
                }));
    }

    public File getSkinFile(boolean isLightTone) {
        // Not forced, so the copy happens only when the file is missing or the bundled version has
        // changed.
        return getSkinFile(baseActivity, isLightTone, false);
    }

    public static File getSkinFile(Context context, boolean isLightTone, boolean force) {
        // A light-toned image selects the file named by darkSkinFile. For example, a light image
        // resolves to files/morendark.skin.
        String fileName = isLightTone ? darkSkinFile : lightSkinFile;
        String filePath = context.getFilesDir().getAbsolutePath() + File.separator
                + fileName;
        File newSkinFile = new File(filePath);
        if (force || !newSkinFile.isFile() || !newSkinFile.exists() || isSkinResourceChange(context)) {
            // The returned file comes from this first copy and is null if that copy fails. The
            // other tone's file and the version file are copied alongside it, so a later switch
            // and the next version check find current copies.
            newSkinFile = checkAndCopySkinFile(context, fileName, filePath);
            checkAndCopySkinFile(context, isLightTone ? lightSkinFile : SkinBgHelper.darkSkinFile,
                    context.getFilesDir().getAbsolutePath() + File.separator
                            + (isLightTone ? lightSkinFile : SkinBgHelper.darkSkinFile));
            checkAndCopySkinFile(context, "morenskinversion.txt",
                    context.getFilesDir().getAbsolutePath() + File.separator
                            + "morenskinversion.txt");
        }
        return newSkinFile;
    }

    /**
     * 从 assets 拷贝皮肤文件到指定路径，然后返回拷贝后的文件，失败时返回 null
     *
     * @param context
     * @param fileName
     * @param targetPath
     * @return
     */
    private static File checkAndCopySkinFile(Context context, String fileName,
                                            String targetPath) {
        // Overwrites any existing file at targetPath in 4096-byte chunks. Any exception is logged
        // and yields null, and both streams are closed either way.
        final int bufferSize = 4096;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(fileName);
            File newSkinFile = new File(targetPath);
            if (!newSkinFile.getParentFile().exists()) {
                newSkinFile.getParentFile().mkdirs();
            }
            int byteRead;
            out = new FileOutputStream(newSkinFile);
            byte[] buffer = new byte[bufferSize];
            while ((byteRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, byteRead);
            }
            return newSkinFile;
        } catch (Exception e) {
            new Logger().error("checkAndCopySkinFile failed->", e);
        } finally {
            AppUtils.closeQuietly(in);
            AppUtils.closeQuietly(out);
        }
        return null;
    }

    private final static String DEFAULT_SKIN_VERSION_FILE = "morenskinversion.txt";

    /**
     * 判断皮肤资源文件是否发生变化
     *
     * @param context
     * @return
     */
    private static boolean isSkinResourceChange(Context context) {
        BufferedReader readerA = null, readerB = null;
        try {
            File file = new File(context.getFilesDir(), DEFAULT_SKIN_VERSION_FILE);
            // A missing copy counts as a change, as does any IOException, so both lead to a fresh
            // copy. Otherwise only the first line of each file is compared; for example, an asset
            // line of "3" against a stored "2" returns true.
            if (file.exists()) {
                readerA = new BufferedReader(
                        new InputStreamReader(context.getAssets().open(DEFAULT_SKIN_VERSION_FILE)));
                String verionA = readerA.readLine();
                readerB = new BufferedReader(new FileReader(file));
                String versionB = readerB.readLine();
                return !verionA.equals(versionB);
            }
        } catch (IOException e) {
            new Logger().error("check isSkinResourceChange failed!",
                    e);
        } finally {
            AppUtils.closeQuietly(readerA);
            AppUtils.closeQuietly(readerB);
        }
        return true;
    }

}
