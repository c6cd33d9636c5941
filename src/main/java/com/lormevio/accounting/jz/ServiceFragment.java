/*
 * Hosts an ad-service screen whose insets follow the activity's immersive status bar setting and
 * the current skin state. The insets are applied when the view is created and again on skin
 * changes. A RefreshEvent3 from the event bus only queues a refresh, which onResume runs once and
 * then clears. Subscriptions are held in a CompositeDisposable that is created on demand and
 * released in onDestroyView.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.event.RefreshEvent3;
import com.belnorex.yyad.nativead.AdServiceFragment;
import com.skin.core.SkinManager;
import com.skin.core.callback.SkinChangeAware;

public class ServiceFragment extends AdServiceFragment implements SkinChangeAware {
  private CompositeDisposable disposable;
  private Runnable pendingRunnable;

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,@Nullable Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    BaseActivity activity = ((BaseActivity)getActivity());
    // getActivity returns null while the fragment is detached, and then the insets step is
    // skipped.
    if (activity != null) {
      updateInsets(activity.useImmersiveStatusBar(), SkinManager.getInstance().isSkinApplied());
    }
    addDisposable(JZApp.getEBus().toObservable()
            .subscribe(new Consumer<Object>() {
              @Override
              public void accept(Object o) throws Exception {
                if (o instanceof RefreshEvent3){
                  // refresh once the fragment is resumed again
                  pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                      refreshWithInsets();
                    }
                  };
                }
              }
            }));
    return view;
  }

  @Override
  public void onSkinChanged(boolean userManual) {
    BaseActivity activity = ((BaseActivity)getActivity());
    if (activity != null) {
      updateInsets(activity.useImmersiveStatusBar(), SkinManager.getInstance().isSkinApplied());
      refreshData();
    }
  }

  public void refreshWithInsets() {
    BaseActivity activity = ((BaseActivity)getActivity());
    if (activity != null) {
      updateInsets(activity.useImmersiveStatusBar(), SkinManager.getInstance().isSkinApplied());
      refreshData();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (pendingRunnable != null) {
      pendingRunnable.run();
      pendingRunnable = null;
    }
  }

  protected void addDisposable(Disposable d) {
    // Created on demand. After disposal it is set to null, because a disposed CompositeDisposable
    // disposes anything added to it at once; the next onCreateView therefore gets a fresh
    // container.
    if (disposable == null) {
      disposable = new CompositeDisposable();
    }
    disposable.add(d);
  }

  private void disposeSubscription() {
    if (disposable != null && !disposable.isDisposed()) {
      disposable.dispose();
      disposable = null;
    }
  }

  @Override
  public void onDestroyView() {
    disposeSubscription();
    // Cleared so that a refresh queued for the old view does not run on a later resume.
    pendingRunnable = null;
    super.onDestroyView();
  }
}
