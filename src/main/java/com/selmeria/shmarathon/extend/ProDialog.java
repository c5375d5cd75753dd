package com.selmeria.shmarathon.extend;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.selmeria.shmarathon.R;

public class ProDialog extends Dialog {
	
	/**
	 * dialog and tvMessage are static, so each createDialog replaces them. setMessage on any
	 * instance changes the text of the most recently created dialog.
	 */
	public static ProDialog dialog;
	private static TextView tvMessage;

	public ProDialog(Context context, int theme) {
		super(context, theme);
	}

	public static ProDialog createDialog(Context context, String message) {

		dialog = new ProDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.prodialog);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		// Back cannot cancel it, so the caller must dismiss it.
		dialog.setCancelable(false);
		tvMessage = (TextView) dialog.findViewById(R.id.dialog_tvMesg);
		tvMessage.setText(message);

		return dialog;
	}

	public void setMessage(String message) {
		if (tvMessage != null) {
			tvMessage.setText(message);
		}
	}

}
