/*
 * Recalculates interest for fixed-income finance products and sums the Integer each recalculation
 * reports, either for one given user or, when user is null, for every user the user service
 * returns. Users pass through three flatMap stages: each user becomes its list of products queried
 * with status 0, each list is split into single products, and each product becomes the result of
 * recalcInterest. A subscriber adds those integers, and on completion copies the total into an
 * AtomicInteger, which the method then returns.
 */
package com.lormevio.accounting.sync;

import android.content.Context;

import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.FinProductCalculator;
import com.lormevio.accounting.util.Logger;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FixedFinanceFlowGenerator {
    public static int generateFixedFinanceFlows(Context context, User user) {
        Flowable<User> fetchUsers;

        AtomicInteger count = new AtomicInteger(0);
        // The same calculator serves both the product query stage and the recalculation stage.
        FinProductCalculator calculator = DataManager.getInstance().getFixedFinanceProductService();

        // Without a user, every stored user is processed
        if (user == null) {
            // flattenAsFlowable turns the single emitted List into a stream of its users, so an
            // empty list yields no users and a total of 0.
            fetchUsers = DataManager.getInstance().getUserService().getAllUsers(context).flattenAsFlowable(new Function<List<User>, Iterable<? extends User>>() {
                @Override
                public Iterable<? extends User> apply(List<User> users) throws Exception {
                    return users;
                }
            });
        } else {
            fetchUsers = Flowable.just(user);
        }


        // flatMap merges inner streams, so results from different users and products may
        // interleave; only their sum is kept, so that order does not matter.
        fetchUsers.flatMap(new Function<User, org.reactivestreams.Publisher<? extends List<FixedFinanceProduct>>>() {
            @Override
            public org.reactivestreams.Publisher<? extends List<FixedFinanceProduct>> apply(@io.reactivex.annotations.NonNull User user) throws Exception {
                return calculator.queryProductsByStatus(context, user.getUserId(), 0).toFlowable();
            }
        }).flatMap(new Function<List<FixedFinanceProduct>, org.reactivestreams.Publisher<? extends FixedFinanceProduct>>() {
            @Override
            public org.reactivestreams.Publisher<? extends FixedFinanceProduct> apply(@io.reactivex.annotations.NonNull List<FixedFinanceProduct> products) throws Exception {
                return Flowable.fromIterable(products);
            }
        }).flatMap(new Function<FixedFinanceProduct, org.reactivestreams.Publisher<? extends Integer>>() {
            @Override
            public org.reactivestreams.Publisher<? extends Integer> apply(@io.reactivex.annotations.NonNull FixedFinanceProduct product) throws Exception {
                return calculator.recalcInterest(context, product).toFlowable();
            }
        }).subscribe(new org.reactivestreams.Subscriber<Integer>() {
            // Running sum of the per-product results; for example, products yielding 2, 0 and 3
            // give 5.
            int total = 0;
            @Override
            public void onSubscribe(org.reactivestreams.Subscription subscription) {
                // Requests without limit so upstream emissions are never held back by this
                // subscriber.
                subscription.request(Long.MAX_VALUE);
            }

            @Override
            public void onNext(Integer integer) {
                total += integer;
            }

            @Override
            public void onError(Throwable throwable) {
                // count is never set on this path, so after an error the method returns 0 even if
                // some products were already recalculated.
                new Logger().error("生成固收理财派息流水出错！", throwable);
            }

            @Override
            public void onComplete() {
                // count is written only here, and the method returns whatever count holds when
                // subscribe returns, so the result is the full total only if the chain has
                // completed by then.
                count.set(total);
                new Logger().info("自动生成固收理财派息流水成功，共生成流水%s条", total);
            }
        });

        return count.get();
    }
}
