/*
 * Shows nothing and at once returns RESULT_OK with "result" set to "defaultWallpaper" to whichever
 * activity started it for a result.
 */
package beltavel.main.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DefaultWallpaper extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent returnIntent = new Intent();
		returnIntent.putExtra("result", "defaultWallpaper");
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}
}
