/*
 * Base class for fragments that shows a loading placeholder until the fragment is visible to the
 * user, then swaps in the subclass layout. onCreateView inflates a shell holding the loading and
 * loading_desc views. initContent runs from onCreateView if the fragment is already visible, or
 * later from setUserVisibleHint. It inflates getLayoutId into the shell, calls initContentView,
 * and removes both placeholders. Once loadingView is null, further calls to initContent,
 * showLoading and hideLoading do nothing for that view.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.lormevio.accounting.R;

public abstract class BaseStateFragment extends BaseFragment {

    /**
     * Argument key whose int value becomes the content's top padding in pixels once the layout is
     * inflated; if the key is absent the padding is 0.
     */
    public static final String USE_STATUS_PADDING = "useStatusPadding";

    public static final String USE_CUSTOM_TOOLBAR = "useCustomToolbar";

    private View loadingView;
    private View loadingDescView;

    private ViewGroup contentContainer;

    @LayoutRes
    protected abstract int getLayoutId();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_state_base, container, false);
        contentContainer = (ViewGroup) root;
        loadingView = root.findViewById(R.id.loading);
        loadingDescView = root.findViewById(R.id.loading_desc);
        if (getUserVisibleHint()) {
            initContent(savedInstanceState);
        }
        return root;
    }

    private void initContent(@Nullable Bundle savedInstanceState) {
        // Passes only while both placeholders are still the shell's only children. A second
        // visibility change or a repeat call therefore never inflates the layout twice.
        if (loadingView != null && contentContainer.getChildCount() == 2) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            inflater.inflate(getLayoutId(), contentContainer, true);
            // Subclasses set up their views while the placeholders are still attached.
            // savedInstanceState is null when the call comes from setUserVisibleHint.
            initContentView(contentContainer, savedInstanceState);
            contentContainer.removeView(loadingView);
            contentContainer.removeView(loadingDescView);
            loadingView = null;
            loadingDescView = null;
            if (getArguments() != null) {
                setContentPaddingTop(getArguments().getInt(USE_STATUS_PADDING, 0));
            }
        }
    }

    protected abstract void initContentView(View contentView, @Nullable Bundle savedInstanceState);

    public void setContentPaddingTop(int top) {
        if (contentContainer != null) {
            contentContainer.setPadding(contentContainer.getPaddingLeft(), top,
                    contentContainer.getPaddingRight(), contentContainer.getPaddingBottom());
        }
    }

    @Override
    @CallSuper
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isAdded stops inflation before the fragment is attached. A hint that arrives earlier is
        // picked up through getUserVisibleHint in onCreateView.
        if (isVisibleToUser && isAdded()) {
            initContent(null);
        } else if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    public void showLoading() {
        if (loadingView != null && loadingView.getVisibility() != View.VISIBLE) {
            loadingView.setVisibility(View.VISIBLE);
            loadingDescView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
            loadingDescView.setVisibility(View.GONE);
        }
    }

    /**
     * Needs the fragment to be attached, because it reads getActivity().getWindow(). An alpha of
     * 0.5, for example, makes the window half transparent and turns on dimming behind it.
     */
    public void setWindowAlpha(float alpha) {
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = alpha;
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setAttributes(params);
    }
}
