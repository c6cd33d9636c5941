package com.lormevio.accounting.sync;

import android.content.Context;
import android.support.annotation.Nullable;

import b.a.f.g;
import b.a.f.h;
import b.a.l_2;

import com.lormevio.accounting.db.HouseLoan;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.Logger;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class HouseLoanFlowGenerator {
    public static int generateHouseLoanFlows(Context context, @Nullable String userId) {
        l_2<String> lb;
        // Without a user id, every stored user is processed
        if (userId == null) {
            lb = DataManager.getInstance().getUserService().getUsers(context).d(new h<List<User>, Iterable<? extends User>>() {
                @Override
                public Iterable<? extends User> apply(List<User> users) throws Exception {
                    return users;
                }
            }).u(new h<User, String>() {
                @Override
                public String apply(User user) throws Exception {
                    return user.getUserId();
                }
            });
        } else {
            lb = l_2.b(userId);
        }

        final AtomicInteger count = new AtomicInteger(0);

        lb.o(new h<String, org.b.b_2<? extends List<HouseLoan>>>() {
            @Override
            public org.b.b_2<? extends List<HouseLoan>> apply(String s) throws Exception {
                return DataManager.getInstance().getHouseLoanService().getHouseLoans(context, s).k();
            }
        }).o(new h<List<HouseLoan>, org.b.b_2<? extends HouseLoan>>() {
            @Override
            public org.b.b_2<? extends HouseLoan> apply(List<HouseLoan> houseLoans) throws Exception {
                return l_2.e(houseLoans);
            }
        }).o(new h<HouseLoan, org.b.b_2<? extends Integer>>() {
            @Override
            public org.b.b_2<? extends Integer> apply(HouseLoan houseLoan) throws Exception {
                return DataManager.getInstance().getHouseLoanService().generateRepaymentFlows(context, houseLoan).k();
            }
        }).b(new g<Integer>() {
            @Override
            public void accept(Integer o) throws Exception {
                count.addAndGet(o);
            }
        }, new g<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                new Logger().error("生成房贷扣款流水失败！", throwable);
            }
        });

        return count.get();
    }
}
