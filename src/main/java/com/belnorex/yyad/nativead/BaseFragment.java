package com.belnorex.yyad.nativead;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnorex.yyad.R;

public class BaseFragment extends Fragment {

	private Dialog dialog;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	public void showDialog() {

		Activity activity = getActivity();
		if (activity != null) {

			Runnable runnable = new Runnable() {
				@Override
				public void run() {

					if (dialog == null) {
						int style = R.style.progressDialog;
						dialog = new Dialog(activity, style);
						boolean cancelable = true;
						dialog.setCancelable(cancelable);
						int progress_dialog_content = R.layout.ad_progress_dialog_content;
						dialog.setContentView(progress_dialog_content);
					}
					boolean isShowing = dialog.isShowing();
					if (!isShowing) {
						dialog.show();
					}
				}
			};
			activity.runOnUiThread(runnable);
		}
	}

	public void dismissDialog() {
		boolean isNullDialog = dialog == null;
		if (isNullDialog) {
			return;
		}
		boolean isShowing = dialog.isShowing();
		if (isShowing) {
			dialog.dismiss();
		}
	}
}
