package com.selmeria.shmarathon.extend;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.selmeria.shmarathon.R;

public class ProDialog extends Dialog {
	
	/**
	 * Each dialog keeps its own text view, so nothing static holds a dialog, or the screen it
	 * belongs to, once that screen is gone.
	 */
	private TextView tvMessage;

	public ProDialog(Context context, int theme) {
		super(context, theme);
	}

	public static ProDialog createDialog(Context context, String message) {

		ProDialog dialog = new ProDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.prodialog);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		// Back cannot cancel it, so the caller must dismiss it.
		dialog.setCancelable(false);
		dialog.tvMessage = (TextView) dialog.findViewById(R.id.dialog_tvMesg);
		dialog.tvMessage.setText(message);

		return dialog;
	}

	public void setMessage(String message) {
		if (tvMessage != null) {
			tvMessage.setText(message);
		}
	}

}
