/*
 * Settles due house-loan repayments for one user or, when no id is given, for every stored user,
 * and returns a running total of settled repayments. A single RxJava chain carries the data: user
 * ids, then each user's loan list, then the individual loans, then the count each settlement
 * reports, which the subscriber adds into a shared counter.
 */
package com.lormevio.accounting.sync;

import android.content.Context;
import android.support.annotation.Nullable;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import org.reactivestreams.Publisher;

import com.lormevio.accounting.db.HouseLoan;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.Logger;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class HouseLoanFlowGenerator {
    public static int generateHouseLoanFlows(Context context, @Nullable String userId) {
        Flowable<String> userIds;
        // Without a user id, every stored user is processed
        if (userId == null) {
            // getAllUsers yields one list, and flattenAsFlowable turns it into a stream of single
            // users so each id flows on separately; an empty list produces no ids and a total of
            // 0.
            userIds = DataManager.getInstance().getUserService().getAllUsers(context).flattenAsFlowable(new Function<List<User>, Iterable<? extends User>>() {
                @Override
                public Iterable<? extends User> apply(List<User> users) throws Exception {
                    return users;
                }
            }).map(new Function<User, String>() {
                @Override
                public String apply(User user) throws Exception {
                    return user.getUserId();
                }
            });
        } else {
            userIds = Flowable.just(userId);
        }

        // An AtomicInteger is used because the subscriber may run on whatever thread the service
        // streams emit on; the value returned is whatever the counter holds when subscribe
        // returns.
        final AtomicInteger count = new AtomicInteger(0);

        // flatMap merges the per-user loan queries, so loans of different users may interleave;
        // each user's Single becomes a one-item Flowable.
        userIds.flatMap(new Function<String, Publisher<? extends List<HouseLoan>>>() {
            @Override
            public Publisher<? extends List<HouseLoan>> apply(String s) throws Exception {
                return DataManager.getInstance().getHouseLoanService().getHouseLoans(context, s).toFlowable();
            }
        }).flatMap(new Function<List<HouseLoan>, Publisher<? extends HouseLoan>>() {
            @Override
            public Publisher<? extends HouseLoan> apply(List<HouseLoan> houseLoans) throws Exception {
                return Flowable.fromIterable(houseLoans);
            }
        }).flatMap(new Function<HouseLoan, Publisher<? extends Integer>>() {
            @Override
            public Publisher<? extends Integer> apply(HouseLoan houseLoan) throws Exception {
                // Each settlement emits how many repayments it settled, so a loan reporting 2 and
                // another reporting 1 bring the counter to 3.
                return DataManager.getInstance().getHouseLoanService().settleDueRepayments(context, houseLoan).toFlowable();
            }
        }).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer settled) throws Exception {
                count.addAndGet(settled);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                new Logger().error("生成房贷扣款流水失败！", throwable);
            }
        });

        return count.get();
    }
}
