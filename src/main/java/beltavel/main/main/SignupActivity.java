/*
 * Sign-up screen that checks email, username and password, sends a "register3" request through
 * ApiClient and stores the chosen username and email locally. Text watchers filter input while the
 * user types: spaces are removed from the email, and a username or password with a disallowed
 * character is reset to its text from before the edit. While the activity exists, a local
 * "createNewAccount" broadcast shows the progress dialog. The dialog is also shown on submit and
 * dismissed on pause and on destroy. register does not wait for the server and writes preferences
 * right after sending.
 */
package beltavel.main.main;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import app.util.AppUtils;

import app.xmpp.ApiClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import beltavel.main.R;

public class SignupActivity extends AppCompatActivity {

    EditText emailField;
    EditText usernameField;
    EditText passwordField;
    /**
     * Created in onCreate; register and the receiver show it, and onPause and onDestroy dismiss
     * it.
     */
    Dialog progressDialog;


    // Creación del BroadcastReceiver para recibir la respuesta de la creación de cuenta
    private BroadcastReceiver accountCreatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only shows the dialog; nothing in the intent is read.
            progressDialog.show();
        }
    };

    /**
     * All three checks always run, so every empty field gets its own error at once. Example: an
     * empty email and username with password "abc" marks two fields and returns false.
     */
    public boolean validateForm(CharSequence email, CharSequence username, CharSequence pass) {
        boolean emailEmpty = TextUtils.isEmpty(email);
        boolean usernameEmpty = TextUtils.isEmpty(username);
        boolean passEmpty = TextUtils.isEmpty(pass);

        if (emailEmpty) {
            emailField.setError(getResources().getString(R.string.incomplete_form));
        }
        if (usernameEmpty) {
            usernameField.setError(getResources().getString(R.string.incomplete_form));
        }
        if (passEmpty) {
            passwordField.setError(getResources().getString(R.string.incomplete_form));
        }

        return (!emailEmpty && !usernameEmpty && !passEmpty);
    }

    public boolean isValidEmail(CharSequence email) {
        // Matches the whole string against Android's email pattern. register calls this only after
        // validateForm passes, so an empty email never reaches it.
        boolean valid = Patterns.EMAIL_ADDRESS.matcher(email).matches();
        if (!valid) {
            emailField.setError(getResources().getString(R.string.invalid_email));
        }
        return valid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sigup);

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(accountCreatedReceiver, new IntentFilter("createNewAccount"));
        progressDialog = AppUtils.createProgressDialog(this);

        TextView tCAndPolicy = findViewById(R.id.termsAndConditions);
        tCAndPolicy.setMovementMethod(LinkMovementMethod.getInstance());

        emailField = findViewById(R.id.registEmail);
        usernameField = findViewById(R.id.regisUsername);
        passwordField = findViewById(R.id.regisPass);

        // Cuando se escribe un espacio en blanco en el correo del usuario se elimina ese espacio
        emailField.addTextChangedListener(new TextWatcher() {
            String previousText;
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each call deletes only the first space. The delete edits the Editable, which
                // runs this watcher again, so a pasted "a b c" becomes "ab c" and then "abc".
                if(editable.toString().indexOf(" ") > - 1) {
                    int start = editable.toString().indexOf(" ");
                    editable.delete(start, start + 1);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }
        });

        // Cuando se escribe algo inválido en el nombre de usuario se vuelve a poner el texto anterior (sin el caracter inválido)
        usernameField.addTextChangedListener(new TextWatcher() {
            String previousText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Snapshot taken before every edit; afterTextChanged restores it when the new text
                // is rejected.
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only lowercase letters and digits are allowed. Example: typing "A" after "bob"
                // gives "bobA", which fails, so the field goes back to "bob" and shows an error.
                // The restored text passes, so the re-entered watcher stops there.
                if(editable.length() > 0 && !editable.toString().matches("[a-z0-9]*")) {
                    String textToApply = previousText;
                    editable.clear();
                    // An empty snapshot means the first character typed was invalid, so the field
                    // is left empty instead.
                    if (!textToApply.isEmpty()) {
                        editable.append(textToApply);
                    }else {
                        usernameField.setText("");
                    }
                    usernameField.setError(getResources().getString(R.string.not_allowed_username));
                }
            }
        });

        // Cuando se escribe algo inválido en la contraseña se vuelve a poner el texto anterior (sin el caracter inválido)
        passwordField.addTextChangedListener(new TextWatcher() {
            String previousText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Passwords allow letters of either case, digits and "."; any other character
                // restores the previous text in the same way as the username.
                if(editable.length() > 0 && !editable.toString().matches("[A-Za-z0-9.]*")) {
                    String textToApply = previousText;
                    editable.clear();
                    if (!textToApply.isEmpty()) {
                        editable.append(textToApply);
                    } else {
                        passwordField.setText("");
                    }
                    passwordField.setError(getResources().getString(R.string.not_allowed_pass));
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        progressDialog.dismiss();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(accountCreatedReceiver);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void openLogin(View view) {
        // Opens login with a push-left animation; this activity stays on the back stack.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void register(View view) {

        String email = ((EditText)findViewById(R.id.registEmail)).getText().toString();
        // Username and password are trimmed but email is not, since the email watcher already
        // removes all spaces.
        String username = ((EditText)findViewById(R.id.regisUsername)).getText().toString().trim();
        String pass = ((EditText)findViewById(R.id.regisPass)).getText().toString().trim();

        // Because && short-circuits, the email format is checked only once all three fields are
        // filled.
        if (validateForm(email, username, pass) && isValidEmail(email)) {
            progressDialog.show();
            String id = AppUtils.getDeviceId(getApplicationContext());
            // Besides the credentials, the request carries the app version code and the device id.
            Map params = new HashMap();
            params.put("username", username);
            params.put("passw", pass);
            params.put("email", email);
            params.put("versionCode", AppUtils.getVersionCode(this));
            params.put("idAndroid", id);

            // This call returns nothing here, so the code below runs whether or not registration
            // succeeds.
            ApiClient.sendRequest(getApplicationContext(), params, "register3");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();

            // Old user data is cleared before the new username and email are saved, so screens
            // that read usernameUser, such as settings, see the new account.
            AppUtils.clearUserPreferences(this);
            editor.putString("usernameUser", username);
            editor.putString("emailUser", email);
            editor.apply();
        }
    }
}
