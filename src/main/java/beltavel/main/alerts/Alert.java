package beltavel.main.alerts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import app.util.AppUtils;

/**
 * Shows the "message" extra, under the "title" extra when one is given, and closes on OK.
 */
public class Alert extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String message = getIntent().getStringExtra("message");
		String title = getIntent().getStringExtra("title");

		AlertDialog.Builder builder = new AlertDialog.Builder(this, AppUtils.getDialogTheme(this))
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
		if (!TextUtils.isEmpty(title))
			builder.setTitle(title);
		builder.show();
	}
}
