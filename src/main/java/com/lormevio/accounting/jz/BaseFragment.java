/*
 * Base class for fragments that keeps the host activity and context, a progress dialog built on
 * first use, and the RxJava subscriptions registered by subclasses. Subscriptions added through
 * addDisposable are disposed in onDestroyView, so requests started for one view cannot call back
 * into it after it is gone. onDestroy hands the fragment to the LeakCanary watcher when JZApp
 * provides one. The click helpers cast the fragment itself to View.OnClickListener, so a subclass
 * that uses them must implement that interface.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.Logger;
import com.squareup.leakcanary.RefWatcher;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class BaseFragment extends Fragment {

    private Dialog progressDialog;

    protected Logger messageLogger = new Logger();

    private CompositeDisposable disposables;

    protected RxPermissions rxPermissions;

    protected Activity activity;
    protected Context context;

    @Override
    @CallSuper
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Built from the host activity each time a view is created, so subclasses can request
        // runtime permissions from their view code.
        rxPermissions = new RxPermissions(getActivity());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured in onCreate, so subclasses and showProgress can rely on both from then on.
        activity = getActivity();
        context = getContext();
    }

    /**
     * 网络数据接口使用RxJava连接发送，当Fragment被销毁时，需手动取消接口返回。
     */
    @Override
    public void onDestroyView() {
        disposeRequests();
        super.onDestroyView();
    }

    protected  void onLazyLoad(){};

    @Override
    public void onDestroy() {
        super.onDestroy();
        RefWatcher refWatcher = JZApp.getRefWatcher(getContext());
        if (refWatcher != null)
            refWatcher.watch(this);
    }

    protected void addDisposable(Disposable disposable) {
        if (disposables == null)
            disposables = new CompositeDisposable();
        disposables.add(disposable);
    }

    private void disposeRequests() {
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
            // Nulling the container matters because a disposed CompositeDisposable disposes
            // anything added later at once. The next addDisposable therefore has to build a fresh
            // container.
            disposables = null;
        }
    }

    protected void setClickListenersById(View root, int... ids) {
        if (root == null) {
            return;
        }
        for (int id : ids) {
            // An id of 0 is skipped, so callers can pass optional ids without a lookup.
            if (id != 0)
                root.findViewById(id).setOnClickListener((View.OnClickListener) this);
        }
    }

    protected void setClickListeners(View... views) {
        for (View view : views) {
            if (view != null)
                view.setOnClickListener((View.OnClickListener) this);
        }
    }

    public void showProgress() {
        if (progressDialog == null) {
            // Built once with the progressDialog style and reused after that. It needs context, so
            // it only works after onCreate.
            progressDialog = new Dialog(context, R.style.progressDialog);
            progressDialog.setCancelable(true);
            progressDialog.setContentView(R.layout.progress_dialog_content);
        }
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }
}
