/*
 * Asks whether to open a video that was just saved, whose path comes in the "url" extra, and on
 * yes opens it in ChatMediaViewer. The dialog cannot be cancelled, so only yes or no closes the
 * activity.
 */
package beltavel.main.alerts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import app.util.AppUtils;

import beltavel.main.R;
import beltavel.main.chat.ChatMediaViewer;

public class AlertReproduceVideo extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String url = getIntent().getExtras().getString("url");

		new AlertDialog.Builder(this, AppUtils.getDialogTheme(this))
				.setCancelable(false)
				.setTitle(getString(R.string.savedVideo))
				.setMessage(getString(R.string.openVideoSaved))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(AlertReproduceVideo.this, ChatMediaViewer.class);
						// The viewer gets a one-item list plus the same url, so its indexOf lookup
						// lands on page 0.
						ArrayList<String> array = new ArrayList<>();
						array.add(url);
						intent.putStringArrayListExtra("array", array);
						intent.putExtra("url", url);
						intent.putExtra("isLocalVideo", true);
						startActivity(intent);

						finish();
					}

				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.show();
	}
}
