package com.lormevio.accounting.service;

import android.content.Context;
import android.text.TextUtils;

import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.net.data.LoginData;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;

/**
 * Keeps the user the server signed in on this device.
 */
public class LoginService {

    private final SyncService2 userService;

    public LoginService(SyncService2 userService) {
        this.userService = userService;
    }

    /**
     * Takes the signed-in user into the local users (a user new on this device gets the default
     * books and accounts) with the name, phone, picture and signature the server knows; with
     * overwrite the server's values replace the local ones, otherwise they only fill empty ones.
     */
    public Single<Boolean> saveLoginData(Context context, final User serverUser, LoginData loginData, final boolean overwrite) {
        // Only the application context is captured by the callbacks below, so a caller's Activity
        // is not held while the Single runs.
        final Context appContext = context.getApplicationContext();
        return userService.mergeUser(appContext, serverUser.getUserId())
                .flatMap(new Function<User, SingleSource<Long>>() {
                    @Override
                    public SingleSource<Long> apply(User user) throws Exception {
                        // a user new on this device comes as a placeholder named "merge"
                        boolean newHere = "merge".equals(user.getNickName());
                        // The default books and accounts are added only for the placeholder user,
                        // so a user already on this device never gets them here.
                        if (newHere) {
                            GenerateDefaultUserData.addDefaultData(appContext, user.getUserId());
                        }
                        if (overwrite || TextUtils.isEmpty(user.getMobileNo())) {
                            user.setMobileNo(serverUser.getMobileNo());
                        }
                        // The nickname is also replaced for a new user, because the placeholder
                        // "merge" is not empty and would otherwise stay.
                        if (overwrite || TextUtils.isEmpty(user.getNickName()) || newHere) {
                            user.setNickName(serverUser.getNickName());
                        }
                        if (overwrite || TextUtils.isEmpty(user.getRealName())) {
                            user.setRealName(serverUser.getRealName());
                        }
                        if (overwrite || TextUtils.isEmpty(user.getIcon())) {
                            user.setIcon(serverUser.getIcon());
                        }
                        if (overwrite || TextUtils.isEmpty(user.getUserSignature())) {
                            user.setUserSignature(serverUser.getUserSignature());
                        }
                        return userService.saveUser(appContext, user);
                    }
                })
                .map(new Function<Long, Boolean>() {
                    @Override
                    public Boolean apply(Long version) {
                        // The version saveUser yields is dropped: a saved user always maps to
                        // true, and a failure reaches the subscriber as an error, never as false.
                        return true;
                    }
                });
    }
}
