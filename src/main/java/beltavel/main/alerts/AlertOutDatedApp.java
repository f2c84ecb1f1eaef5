/*
 * Tells the user the app is outdated and offers to open this package's store listing. Yes starts a
 * view intent for a listing URL built from getPackageName, then closes the activity; "maybe later"
 * only closes it.
 */
package beltavel.main.alerts;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.util.AppUtils;

import beltavel.main.R;

public class AlertOutDatedApp extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this, AppUtils.getDialogTheme(this));
        dialog.setMessage(R.string.outdatedApp)
                .setTitle(R.string.important)
                .setIconAttribute(android.R.attr.alertDialogIcon);
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY drops the opened viewer from the back stack once the user leaves it,
                // and NEW_DOCUMENT with MULTIPLE_TASK start it in a task of its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // If nothing handles the flagged intent, the same URL is tried once more as a
                    // plain view intent. A failure of that second start is not caught here.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                }
                finish();
            }
        });
        dialog.setNegativeButton(R.string.maybeLater, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }
}
