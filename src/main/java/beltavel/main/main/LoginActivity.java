/*
 * Login screen. It checks that both fields are filled and filters keystrokes so the username holds
 * only lowercase letters, digits and "#", and the password only letters, digits and ".". It then
 * posts "check_login" through ApiClient with the username, password, app version code and device
 * id. onStop finishes the activity, so it leaves the back stack once another screen covers it.
 */
package beltavel.main.main;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import beltavel.main.R;

import app.util.AppUtils;

import app.xmpp.ApiClient;

public class LoginActivity extends AppCompatActivity {
    EditText userNameInput;
    EditText passwordInput;
    private Dialog loadingDialog;

    /**
     * Both fields are checked, so both errors can show at once. Returns true only when both are
     * non-empty.
     */
    private boolean validateCredentials(CharSequence username, CharSequence password) {
        boolean isUsernameEmpty = TextUtils.isEmpty(username);
        boolean isPasswordEmpty = TextUtils.isEmpty(password);
        if (isUsernameEmpty)
            userNameInput.setError(getResources().getString(R.string.incomplete_form));
        if (isPasswordEmpty)
            passwordInput.setError(getResources().getString(R.string.incomplete_form));
        return !(isUsernameEmpty || isPasswordEmpty);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        loadingDialog = AppUtils.createProgressDialog(this);
        userNameInput = findViewById(R.id.loginUserName);
        passwordInput = findViewById(R.id.loginPass);
        userNameInput.addTextChangedListener(new TextWatcher() {
            String previousText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                previousText = s.toString();
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    String validateStr = "[a-z0-9#]*";
                    String str = editable.toString();
                    // A rejected keystroke restores the text from before the edit. For example,
                    // typing "A" after "abc" puts back "abc" and shows the error.
                    if (!str.matches(validateStr)) {
                        String newStr = previousText;
                        editable.clear();
                        if (!newStr.isEmpty()) {
                            editable.append(newStr);
                        } else {
                            // Setting empty text runs the watcher again, and the length check
                            // skips that pass.
                            userNameInput.setText("");
                        }
                        userNameInput.setError(getResources().getString(R.string.not_allowed_username));
                    }
                }
            }
        });
        passwordInput.addTextChangedListener(new TextWatcher() {
            String previousText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                previousText = s.toString();
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    // The password allows upper- and lowercase letters, digits and "." only.
                    String validateStr = "[A-Za-z0-9.]*";
                    String str = editable.toString();
                    if (!str.matches(validateStr)) {
                        String newStr = previousText;
                        editable.clear();
                        if (!newStr.isEmpty()) {
                            editable.append(newStr);
                        } else {
                            passwordInput.setText("");
                        }
                        passwordInput.setError(getResources().getString(R.string.not_allowed_pass));
                    }
                }
            }
        });
    }
    /**
     * Takes a View so it can be bound as a click handler. Values are trimmed and then checked for
     * emptiness.
     */
    public void onLogin(View view){
        final String username = ((EditText) findViewById(R.id.loginUserName)).getText().toString().trim();
        final String password = ((EditText) findViewById(R.id.loginPass)).getText().toString().trim();
        boolean validate = validateCredentials(username, password);
        if (validate) {
            loadingDialog.show();
            String androidId = AppUtils.getDeviceId(getApplicationContext());
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            AppUtils.clearUserPreferences(this);
            // The username is put and applied after clearUserPreferences is called, so the clear
            // step does not drop it.
            editor.putString("usernameUser", username);
            editor.apply();

            Map<String, Object> jsonMap = new HashMap<>();
            jsonMap.put("username", username);
            jsonMap.put("passw", password);
            jsonMap.put("versionCode", AppUtils.getVersionCode(this));
            jsonMap.put("idAndroid", androidId);
            // The loading dialog shown above stays up until onPause dismisses it.
            ApiClient.sendRequest(this, jsonMap, "check_login");
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on every stop means this screen is gone once another one fully covers it,
        // including the signup screen.
        finish();
    }

    public void openSigup(View view) {
        Intent signupIntent = new Intent(this, SignupActivity.class);
        startActivity(signupIntent);
        // Slide-in transition for the signup screen. Because onStop finishes this activity,
        // leaving signup does not come back here.
        overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
    }
}
