/*
 * Keeps an editable copy of the user's profile in form fields, filled first from the default
 * preferences and filled again each time the account reply arrives by local broadcast. Birthday,
 * country, topics and picture get their own pickers. A chosen picture is copied to a temp file,
 * moderated and uploaded, and only then is it written into the shared picture field. Saving reads
 * the fields and picture, validates them, writes them to the preferences and to the server, then
 * closes the screen. A save made before an upload completes therefore keeps the previous picture.
 */
package beltavel.main.profile;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.lujun.androidtagview.TagContainerLayout;
import co.lujun.androidtagview.TagView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.listeners.OnCountryPickerListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

import app.util.AppUtils;
import app.util.PictureCheckCallback;

import app.xmpp.ApiClient;

import beltavel.main.R;
import beltavel.main.alerts.Alert;
import beltavel.main.alerts.AlertProblemProfilePic;
import beltavel.main.main.PrincipalTabs;

import media.S3FileTransfer;

/**
 * Edits the own profile. The form starts from the stored values and is refreshed from the server
 * ("get_info_account", answered through the "getInfoAccount" local broadcast, whose account is
 * stored as on every log-in). Saving writes the same default prefs the profile screens read and
 * sends "update_profile". After the first edit (right after signing up, or for a profile left
 * incomplete) it opens the tabs.
 */
public class EditProfileActivity extends AppCompatActivity {
    /**
     * Request code sent with the image chooser and matched in onActivityResult, so other results
     * are ignored.
     */
    private static final int REQUEST_PICTURE = 1;
    /** Folder of the file host that holds profile pictures ("files/" + picture gives the key). */
    private static final String PICTURES_DIR = "profilePictures/";

    /**
     * Default preferences: fillFromPreferences reads the user's values from them, and saveProfile
     * and AppUtils.storeAccountInfo write them.
     */
    SharedPreferences prefs;
    private boolean isFirstEdit;
    /**
     * Shown from the moment a picked picture is copied until its upload completes or fails;
     * onPause also dismisses it.
     */
    private Dialog loadingDialog;
    private ImageView pictureView;
    private EditText nameInput;
    private EditText birthdayInput;
    private RadioGroup genderGroup;
    private EditText countryInput;
    private EditText cityInput;
    private EditText statusInput;
    private TagContainerLayout tagContainer;
    private EditText topicInput;
    /** Stored picture, "<dir>/<file>" on the file host, or "" for none. */
    private String picture;

    /**
     * Expects the account as a JSON string in the "info" extra; if parsing fails, the trace is
     * printed and the form keeps the values it already shows.
     */
    private BroadcastReceiver accountInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                fillFromServer(new JSONObject(intent.getStringExtra("info")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The first edit, and an edit that replaced the tabs for an incomplete profile
        // (AppUtils.checkIncompleteProfile, checkIncompleteCountry), must end in a save, so they
        // offer no way up; the save opens the tabs.
        isFirstEdit = getIntent().getBooleanExtra("isFirstEdit", false)
                || getIntent().getBooleanExtra("alertIncomplete", false)
                || getIntent().getBooleanExtra("incompleteCountry", false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(!isFirstEdit);
        loadingDialog = AppUtils.createProgressDialog(this);

        pictureView = findViewById(R.id.editPicture);
        nameInput = findViewById(R.id.editName);
        birthdayInput = findViewById(R.id.editBirthday);
        genderGroup = findViewById(R.id.editGender);
        countryInput = findViewById(R.id.editCountry);
        cityInput = findViewById(R.id.editCity);
        statusInput = findViewById(R.id.editStatus);
        tagContainer = findViewById(R.id.editTags);
        topicInput = findViewById(R.id.editTopic);

        // Only the cross on a tag does anything: it removes that tag from the list that
        // saveProfile later reads.
        tagContainer.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {
            }

            @Override
            public void onTagLongClick(int position, String text) {
            }

            @Override
            public void onSelectedTagDrag(int position, String text) {
            }

            @Override
            public void onTagCrossClick(int position) {
                tagContainer.removeTag(position);
            }
        });
        pictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any image type the chooser offers is accepted; the result comes back to
                // onActivityResult with REQUEST_PICTURE.
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                startActivityForResult(Intent.createChooser(pick, getString(R.string.choosePicture)), REQUEST_PICTURE);
            }
        });
        birthdayInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBirthdayPicker();
            }
        });
        countryInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field receives the country name as the picker gives it, and the
                // selectCountry error set by onCreate or saveProfile is cleared.
                new CountryPicker.Builder()
                        .with(EditProfileActivity.this)
                        .listener(new OnCountryPickerListener() {
                            @Override
                            public void onSelectCountry(Country country) {
                                countryInput.setText(country.getName());
                                countryInput.setError(null);
                            }
                        })
                        .build()
                        .showDialog(EditProfileActivity.this);
            }
        });

        // Stored values show at once; the server reply replaces them later through
        // accountInfoReceiver.
        fillFromPreferences();

        // The receiver is registered before the request goes out, so the reply has somewhere to
        // land.
        LocalBroadcastManager.getInstance(this).registerReceiver(accountInfoReceiver, new IntentFilter("getInfoAccount"));
        Map<String, Object> params = new HashMap<>();
        params.put("username", prefs.getString("usernameUser", ""));
        ApiClient.sendRequest(this, params, "get_info_account");

        // The error is set after the fill, so filling the country text does not hide it.
        if (getIntent().getBooleanExtra("incompleteCountry", false)) {
            countryInput.setError(getString(R.string.selectCountry));
        }
        if (getIntent().getBooleanExtra("alertIncomplete", false)) {
            Intent alertIntent = new Intent(this, Alert.class);
            alertIntent.putExtra("title", getString(R.string.incomplete));
            alertIntent.putExtra("message", getString(R.string.completeProfile));
            startActivity(alertIntent);
        }
    }

    /**
     * checkGender runs before showPicture, which reads the checked radio button to pick the gender
     * it passes for the picture.
     */
    private void fillFromPreferences() {
        picture = prefs.getString("pictureUser", "");
        nameInput.setText(prefs.getString("nameUser", ""));
        birthdayInput.setText(prefs.getString("birthdayUser", ""));
        checkGender(prefs.getString("genderUser", ""));
        countryInput.setText(localizedOrEmpty(prefs.getString("countryUser", "")));
        cityInput.setText(localizedOrEmpty(prefs.getString("cityUser", "")));
        statusInput.setText(prefs.getString("statusUser", ""));
        // The TreeSet sorts the stored topics and drops duplicates, e.g. {"#travel", "#art"} shows
        // as #art, #travel.
        tagContainer.setTags(new ArrayList<>(new TreeSet<String>(prefs.getStringSet("topicsUser", new TreeSet<String>()))));
        showPicture(picture);
    }

    /** The reply is stored as the account, as on every log-in, and the form shows it. */
    private void fillFromServer(JSONObject info) throws JSONException {
        AppUtils.storeAccountInfo(this, info);
        fillFromPreferences();
    }

    /** An unknown country or city shows as an empty field to fill in. */
    private String localizedOrEmpty(String value) {
        // Only a value that normalizeUnknown maps to exactly "Unknown" is blanked; any other value
        // is shown as stored, not in its normalized form.
        return AppUtils.normalizeUnknown(value, this).equals("Unknown") ? "" : value;
    }

    /**
     * Any other value, including "", leaves the group as it was, so a refresh without a gender
     * keeps the current choice.
     */
    private void checkGender(String gender) {
        if (gender.equals("male"))
            genderGroup.check(R.id.genderMale);
        else if (gender.equals("female"))
            genderGroup.check(R.id.genderFemale);
    }

    /**
     * pic is either the stored file-host key or, right after picking, a local file path; if
     * neither radio button is checked, "male" is passed.
     */
    private void showPicture(String pic) {
        // Reputation (likes minus dislikes) decides, as on the own profile screen, whether the
        // stored picture is fetched from the file host.
        int reputation = prefs.getInt("likesUser", 0) - prefs.getInt("dislikesUser", 0);
        AppUtils.loadPictureInto(pic, this, pictureView, reputation, genderGroup.getCheckedRadioButtonId() == R.id.genderFemale ? "female" : "male");
    }

    private void showBirthdayPicker() {
        // The default date is today minus 18 years; a field holding three "/"-separated parts
        // overrides it, e.g. "1990/7/4" gives year 1990, month 6 (0-based July) and day 4.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR) - 18;
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String[] parts = birthdayInput.getText().toString().split("/");
        if (parts.length == 3) {
            year = Integer.parseInt(parts[0]);
            month = Integer.parseInt(parts[1]) - 1;
            day = Integer.parseInt(parts[2]);
        }
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int y, int m, int d) {
                // Same form calculateAge reads: year/month/day with a 1-based month.
                birthdayInput.setText(y + "/" + (m + 1) + "/" + d);
                birthdayInput.setError(null);
            }
        }, year, month, day).show();
    }

    /** android:onClick of the add button: the field text becomes a "#tag" of a-z, 0-9 and '&'. */
    public void addTopic(View view) {
        // Example: "  Travel " becomes "#travel" and is added. "#new york" fails because of the
        // space, and "#" alone fails because the pattern needs at least one character after it.
        String topic = topicInput.getText().toString().trim().toLowerCase();
        if (!topic.startsWith("#"))
            topic = "#" + topic;
        if (!topic.matches("#[a-z0-9&]+")) {
            topicInput.setError(getString(R.string.hastags_allowed));
            return;
        }
        // The same tag can be added twice here; saveProfile's TreeSet collapses duplicates.
        tagContainer.addTag(topic);
        topicInput.setText("");
    }

    /** android:onClick of the save button. */
    public void saveProfile(View view) {
        // Birthday is not trimmed because only the date picker writes it.
        String name = nameInput.getText().toString().trim();
        String birthday = birthdayInput.getText().toString();
        String country = countryInput.getText().toString().trim();
        String city = cityInput.getText().toString().trim();
        String status = statusInput.getText().toString().trim();
        int checkedGender = genderGroup.getCheckedRadioButtonId();

        // Every check runs before returning, so all missing fields show their errors together; a
        // missing gender opens an alert instead of a field error.
        boolean valid = true;
        if (name.isEmpty()) {
            nameInput.setError(getString(R.string.incomplete_form));
            valid = false;
        }
        if (birthday.isEmpty()) {
            birthdayInput.setError(getString(R.string.incomplete_form));
            valid = false;
        }
        if (country.isEmpty()) {
            countryInput.setError(getString(R.string.selectCountry));
            valid = false;
        }
        if (checkedGender == -1) {
            Intent alertIntent = new Intent(this, Alert.class);
            alertIntent.putExtra("title", getString(R.string.incomplete));
            alertIntent.putExtra("message", getString(R.string.selectGender));
            startActivity(alertIntent);
            valid = false;
        }
        if (!valid)
            return;

        // At this point checkedGender is a real button id, so anything other than the female
        // button means male.
        String gender = checkedGender == R.id.genderFemale ? "female" : "male";
        // Topics are saved and sent sorted and without duplicates.
        List<String> topics = new ArrayList<>(new TreeSet<>(tagContainer.getTags()));

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("nameUser", name);
        editor.putString("birthdayUser", birthday);
        editor.putString("genderUser", gender);
        editor.putString("countryUser", country);
        // An empty city is stored as the localized unknown text, while the server receives the
        // literal "Unknown".
        editor.putString("cityUser", city.isEmpty() ? getString(R.string.unknown) : city);
        editor.putString("statusUser", status);
        editor.putStringSet("topicsUser", new TreeSet<>(topics));
        // picture changes only when an upload completes, so an upload still running at save time
        // is not included.
        editor.putString("pictureUser", picture);
        editor.apply();

        // Text fields travel Base64-encoded, as the server sends them back.
        Map<String, Object> params = new HashMap<>();
        // Birthdate, gender and picture are sent as plain text; only the free-text fields and
        // topics are encoded.
        params.put("username", prefs.getString("usernameUser", ""));
        params.put("name", AppUtils.encodeBase64(name));
        params.put("birthdate", birthday);
        params.put("gender", gender);
        params.put("country", AppUtils.encodeBase64(country));
        params.put("city", AppUtils.encodeBase64(city.isEmpty() ? "Unknown" : city));
        params.put("status", AppUtils.encodeBase64(status));
        params.put("topics", AppUtils.encodeBase64List(topics));
        params.put("picture", picture);
        // Sends the time zone kept in "localTimeZone", or the device's default zone id if none is
        // stored.
        params.put("idTimeZone", AppUtils.encodeBase64(prefs.getString("localTimeZone", TimeZone.getDefault().getID())));
        ApiClient.sendRequest(this, params, "update_profile");

        // Clearing the task makes the tabs the new root, so Back cannot return to this mandatory
        // edit; in every other case the screen simply finishes.
        if (isFirstEdit) {
            Intent intent = new Intent(this, PrincipalTabs.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            File file = AppUtils.createTempImageFile(getApplicationContext());
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                OutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                out.close();
            } catch (Exception e) {
                Intent intent = new Intent(this, AlertProblemProfilePic.class);
                intent.putExtra("title", getString(R.string.problem));
                intent.putExtra("message", getString(R.string.problemSelectedFile));
                startActivity(intent);
                return;
            }
            loadingDialog.show();
            // The local copy is previewed at once, while moderation and upload are still pending.
            showPicture(file.getAbsolutePath());
            // A rejected picture opens AlertProblemProfilePic and never reaches the callback.
            AppUtils.moderateProfilePic(getApplicationContext(), new PictureCheckCallback() {
                @Override
                public void onPictureApproved(String pictureFile) {
                    uploadPicture(pictureFile);
                }
            }, file.getAbsolutePath(), "");
        }
    }

    /** The new picture counts only once it is on the file host. */
    private void uploadPicture(String pictureFile) {
        // The object key is "files/profilePictures/" followed by the username, a yyyyMMdd_HHmmss
        // timestamp and ".jpg"; picture keeps it without the "files/" prefix.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        final String fileName = prefs.getString("usernameUser", "") + timeStamp + ".jpg";
        S3FileTransfer.upload(getApplicationContext(), "files/" + PICTURES_DIR + fileName, new File(pictureFile), new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Other states change nothing here; only COMPLETED records the new key and ends
                // the wait.
                if (state == TransferState.COMPLETED) {
                    picture = PICTURES_DIR + fileName;
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            @Override
            public void onError(int id, Exception ex) {
                // The previous picture stays.
                loadingDialog.dismiss();
                Intent intent = new Intent(EditProfileActivity.this, AlertProblemProfilePic.class);
                intent.putExtra("title", getString(R.string.problem));
                intent.putExtra("message", getString(R.string.problemSelectedFile));
                startActivity(intent);
                // The preview goes back to the picture that is still stored, replacing the local
                // file shown before the upload.
                showPicture(picture);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reached only when the up arrow is shown, which onCreate allows only outside the first
        // edit; it leaves without saving.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A rejected picture opens its alert over this screen; the wait ends there.
        loadingDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so replies that arrive after the screen closes are
        // not delivered to it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(accountInfoReceiver);
    }
}
