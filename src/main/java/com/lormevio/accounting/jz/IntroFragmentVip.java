/*
 * Inflates the guide layout and routes its two buttons to the host's listener: the start button
 * calls onStart and the skip button calls onSkip. The fragment does nothing itself beyond showing
 * the layout.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lormevio.accounting.R;

/**
 * The first-run guide shown over the start page: it offers the VIP membership, or lets the user
 * skip on to the main screen. The choice is handed to the listener.
 */
public class IntroFragmentVip extends Fragment implements View.OnClickListener {

    public interface OnIntroListener {
        /** The user chose to open the membership. */
        void onStart();

        /** The user skipped the guide. */
        void onSkip();
    }

    /**
     * Set by the host. While it is null, clicks on either button are ignored.
     */
    private OnIntroListener listener;

    /**
     * May be called before or after the view exists, because onClick reads the field only at click
     * time.
     */
    public void setListener(OnIntroListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passes false for attachToRoot because the fragment manager attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_intro_vip, container, false);
        view.findViewById(R.id.intro_start).setOnClickListener(this);
        view.findViewById(R.id.intro_skip).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        if (v.getId() == R.id.intro_start) {
            listener.onStart();
        } else if (v.getId() == R.id.intro_skip) {
            listener.onSkip();
        }
    }
}
