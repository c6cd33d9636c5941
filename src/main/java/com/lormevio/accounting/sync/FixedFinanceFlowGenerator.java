package com.lormevio.accounting.sync;

import android.content.Context;

import b.a.f.h;
import b.a.l_2;

import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.FinProductCalculator;
import com.lormevio.accounting.util.Logger;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FixedFinanceFlowGenerator {
    public static int generateFixedFinanceFlows(Context context, User user) {
        l_2<User> fetchUsers;

        AtomicInteger count = new AtomicInteger(0);
        FinProductCalculator calculator = DataManager.getInstance().getFinProductCalculator();

        // Without a user, every stored user is processed
        if (user == null) {
            fetchUsers = DataManager.getInstance().getUserService().getUsers(context).d(new h<List<User>, Iterable<? extends User>>() {
                @Override
                public Iterable<? extends User> apply(List<User> users) throws Exception {
                    return users;
                }
            });
        } else {
            fetchUsers = l_2.b(user);
        }


        fetchUsers.o(new h<User, org.b.b_2<? extends List<FixedFinanceProduct>>>() {
            @Override
            public org.b.b_2<? extends List<FixedFinanceProduct>> apply(@b.a.b.f_2 User user) throws Exception {
                return calculator.getProducts(context, user.getUserId(), 0).k();
            }
        }).o(new h<List<FixedFinanceProduct>, org.b.b_2<? extends FixedFinanceProduct>>() {
            @Override
            public org.b.b_2<? extends FixedFinanceProduct> apply(@b.a.b.f_2 List<FixedFinanceProduct> products) throws Exception {
                return l_2.e(products);
            }
        }).o(new h<FixedFinanceProduct, org.b.b_2<? extends Integer>>() {
            @Override
            public org.b.b_2<? extends Integer> apply(@b.a.b.f_2 FixedFinanceProduct product) throws Exception {
                return calculator.generateInterestFlows(context, product).k();
            }
        }).d(new org.b.c_2<Integer>() {
            int total = 0;
            @Override
            public void a(org.b.d_2 subscription) {
                subscription.a(Long.MAX_VALUE);
            }

            @Override
            public void a(Integer integer) {
                total += integer;
            }

            @Override
            public void a(Throwable throwable) {
                new Logger().error("生成固收理财派息流水出错！", throwable);
            }

            @Override
            public void k_() {
                count.set(total);
                new Logger().info("自动生成固收理财派息流水成功，共生成流水%s条", total);
            }
        });

        return count.get();
    }
}
