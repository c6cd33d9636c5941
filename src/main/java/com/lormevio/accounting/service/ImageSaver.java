package com.lormevio.accounting.service;

import android.content.Context;
import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.db.ImageUpload;
import com.lormevio.accounting.util.Optional;
import io.reactivex.Single;
import java.io.File;
import java.util.Collection;

/**
 * Local images of records and their upload state and reference counts.
 */
public interface ImageSaver {

    Single<String> addImageUpload(Context context, String tmpFile, String sImage, boolean image, int type);

    Single<String> importImageFile(Context context, String filePath, String imageId);

    Single<Integer> releaseImageRef(Context context, String imagePath);

    Single<Integer> retainImageRef(Context context, String imagePath);

    Single<Integer> updateImageUpload(Context context, ImageUpload imageUpload);

    Single<Optional<ImageUpload>> findPendingUpload(Context context, Collection<String> skipImageIds);

    Single<Optional<File>> findImageFile(Context context, String imagePath);

    Single<Optional<File>> findCachedImageFile(Context context, String imagePath);

    Single<Boolean> importChargeImage(Context context, ChargeImage chargeImage);

    /**
     * Drops the record images that no record refers to any more, once a user's records are gone.
     */
    int deleteImageUploadsByUser(Context context, String userId) throws java.sql.SQLException;
}
