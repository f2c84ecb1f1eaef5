/*
 * Asks the user, in a dialog that back or an outside touch cannot dismiss, whether to continue
 * when another account exists, using a username, password and email passed as a JSON string in the
 * "data" extra. On yes it sends a "registerAndDelete" request through ApiClient, stores the
 * username and email in the default shared preferences, sends a local "createNewAccount" broadcast
 * and closes. On no it only closes.
 */
package beltavel.main.alerts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

import app.xmpp.ApiClient;

import beltavel.main.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AlertCreateAnotherAccount extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
		    // The extra must hold a JSON object with all three keys. A missing key or a malformed
		    // string throws JSONException, which is only printed, so no dialog appears.
		    JSONObject data = new JSONObject(getIntent().getExtras().getString("data"));

            final String username = data.getString("username");
            final String password = data.getString("password");
            final String email = data.getString("email");

            new AlertDialog.Builder(this, AppUtils.getDialogTheme(this))
                    .setCancelable(false)
                    .setMessage(getString(R.string.youHaveAnotherAccount))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String deviceId = AppUtils.getDeviceId(getApplicationContext());

                            // This map shadows the outer JSONObject of the same name. Its keys are
                            // what the request sends, and the password goes under "passw", not
                            // "password".
                            Map<String, String> data = new HashMap<>();
                            data.put("username", username);
                            data.put("passw", password);
                            data.put("email", email);
                            data.put("idAndroid", deviceId);

                            ApiClient.sendRequest(AlertCreateAnotherAccount.this, data, "registerAndDelete");

                            // Nothing that sendRequest returns is used, so the preferences and the
                            // broadcast are written as soon as that call comes back.
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("usernameUser", username);
                            editor.putString("emailUser", email);
                            editor.apply();

                            // It carries no extras and reaches only receivers registered for this
                            // action through LocalBroadcastManager in the same process.
                            Intent intent = new Intent("createNewAccount");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                            finish();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}
}
