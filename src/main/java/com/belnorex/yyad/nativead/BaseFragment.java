/*
 * Gives subclasses one progress dialog, created on first use and reused afterwards. showDialog
 * builds and shows it through runOnUiThread only while attached to an activity. dismissDialog
 * closes it if it is showing and does nothing before the first showDialog.
 */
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

	/**
	 * Kept after dismissal, so each later showDialog reuses the same instance.
	 */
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
						dialog = new Dialog(activity, R.style.progressDialog);
						dialog.setCancelable(true);
						dialog.setContentView(R.layout.ad_progress_dialog_content);
					}
					// Showing is skipped when the dialog is already up, so repeated calls such as
					// the 500 ms poll in AdServiceFragment do nothing extra.
					if (!dialog.isShowing()) {
						dialog.show();
					}
				}
			};
			activity.runOnUiThread(runnable);
		}
	}

	public void dismissDialog() {
		if (dialog == null) {
			return;
		}
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
