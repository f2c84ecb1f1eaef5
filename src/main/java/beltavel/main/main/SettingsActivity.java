/*
 * Shows the preferences screen inside a toolbar activity and reports through its result whether
 * any setting changed. The nested fragment inflates R.xml.preferences and listens for changes
 * while it is resumed. It pushes the invitation and bad-reputation toggles to the server through
 * ApiClient together with the stored username, and reapplies night mode when the theme changes.
 * The static resultChanged flag is the only link from the fragment back to the activity: onCreate
 * resets it, any preference change sets it, and it is read when Up is pressed.
 */
package beltavel.main.main;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.HashMap;
import java.util.Map;

import app.xmpp.ApiClient;

import app.util.AppUtils;

import beltavel.main.R;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Static so the static nested fragment can set it without holding the activity; all instances
     * of this screen share it.
     */
    private static boolean resultChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Reset on each creation so that changes from an earlier visit do not turn this result
        // into RESULT_OK.
        resultChanged = false;
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The Up arrow enabled here is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up sets RESULT_OK only if a preference changed; otherwise the activity's default result,
        // RESULT_CANCELED, is left in place.
        if (item.getItemId() == android.R.id.home) {
            if (resultChanged) {
                setResult(RESULT_OK);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
            // findPreference returns null when the key is not in R.xml.preferences, so the
            // prefDeleteAccount key must exist there.
            Preference deleteAccount = findPreference(getString(R.string.prefDeleteAccount));
            deleteAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    confirmDeleteAccount();
                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }

        /**
         * Asks first; "yes" sends delete_account for the stored username and then logs out, since
         * the account no longer exists.
         */
        private void confirmDeleteAccount() {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.deleteAccountConfirm)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppUtils.deleteAccount(getActivity());
                            AppUtils.logout(getActivity());
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }

        @Override
        public void onPause() {
            // Unregistered on pause and registered again on resume, so changes are only seen while
            // the screen is visible.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Every key sets the flag, including keys that none of the branches below handle.
            resultChanged = true;
            // Keys are compared with string resources so they match the XML. A key that matches
            // none of the three branches only sets the flag.
            if (key.equals(getString(R.string.prefDisableInv))) {
                boolean val = sharedPreferences.getBoolean(key, false);
                setDisableInvitations(val);
            }else if(key.equals(getString(R.string.prefNoRequestBadRep))) {
                boolean val = sharedPreferences.getBoolean(key, false);
                setNoBadRepRequests(val);
            }else if (key.equals(getString(R.string.prefTheme))) {
                AppUtils.applyNightMode(getContext());
            }
        }
        /**
         * Stores the value under the same key in default preferences, then sends a
         * "disableInvitations" request with disableInv and username.
         */
        private void setDisableInvitations(boolean val) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(getContext().getString(R.string.prefDisableInv), val);
            editor.apply();

            // If no username is stored, the empty string is sent; the request goes out either way.
            String username = prefs.getString("usernameUser", "");
            Map params = new HashMap();
            params.put("disableInv", val);
            params.put("username", username);
            ApiClient.sendRequest(getContext(), params, "disableInvitations");
        }

        /**
         * Follows the same steps as setDisableInvitations, but uses the param notBadRepRequests
         * and the action "noAllowBadRepRequests".
         */
        private void setNoBadRepRequests(boolean val) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(getContext().getString(R.string.prefNoRequestBadRep), val);
            editor.apply();
            String username = prefs.getString("usernameUser", "");
            Map params = new HashMap();
            params.put("notBadRepRequests", val);
            params.put("username", username);
            ApiClient.sendRequest(getContext(), params, "noAllowBadRepRequests");
        }
    }
}
