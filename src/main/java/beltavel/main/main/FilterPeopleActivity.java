/*
 * Edits the people-search filters: age range, topic tags, country, zone, gender, ordering and two
 * matching checkboxes. onCreate and onResume load values from default SharedPreferences. Gender
 * and order are staged in the shared editor as soon as they change. Everything else is written
 * only in saveAndExit, which applies the editor, sets RESULT_OK and posts the same filters to the
 * server as "savePref". Back and Up both run validateTopics and then validateZone, and save only
 * if both pass. Otherwise the screen stays open behind an alert or a dialog.
 */
package beltavel.main.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import co.lujun.androidtagview.TagContainerLayout;
import co.lujun.androidtagview.TagView;

import com.google.android.material.textfield.TextInputLayout;

import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.listeners.OnCountryPickerListener;

import org.florescu.android.rangeseekbar.RangeSeekBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import app.xmpp.ApiClient;

import app.util.AppUtils;

import beltavel.main.R;
import beltavel.main.alerts.Alert;

public class FilterPeopleActivity extends AppCompatActivity {
    SharedPreferences prefs;
    /**
     * One editor lives as long as the activity; the radio listeners stage values here, and nothing
     * is written until apply runs in saveFilterPreferences.
     */
    private SharedPreferences.Editor prefsEditor;
    private EditText countryInput;
    private EditText zoneInput;
    private TextInputLayout zoneLayout;
    private CheckBox matchingInterestsCheck;
    private CheckBox matchingCityCheck;
    private RangeSeekBar<Integer> ageRangeSlider;
    private TagContainerLayout tagContainer;
    private EditText topicInput;

    /**
     * Only "yes" saves and closes, once the zone passes its check. "No" just dismisses, and the
     * screen stays open.
     */
    private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Coming from the confirm dialog, the topic check is skipped and only the zone
                    // is validated.
                    if (validateZone())
                        saveAndExit();
                    break;
            }
        }
    };

    /**
     * setResult runs inside saveFilterPreferences before finish, which is needed for the result to
     * reach the caller.
     */
    private void saveAndExit() {
        saveFilterPreferences();
        finish();
    }

    /**
     * Shown by validateTopics when the topic field holds more than the lone "#", for example
     * "#music" typed but never added as a tag.
     */
    private void showSaveConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.saveFiltersAnyway))
                .setPositiveButton(getString(R.string.yes), dialogListener)
                .setNegativeButton("No", dialogListener)
                .show();
    }

    /**
     * Has three outcomes. Fewer than 3 tags opens the Alert screen and returns false; for example,
     * 2 tags fails. Three or more tags with the field at "#" returns true. Otherwise the confirm
     * dialog opens and it returns false, leaving the save to the dialog.
     */
    private Boolean validateTopics() {
        Boolean validOK = true;
        List<String> tags = tagContainer.getTags();
        if (tags.size() < 3) {
            Intent alertIntent = new Intent(FilterPeopleActivity.this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String message = getResources().getString(R.string.incompleteTopics);
            String title = getResources().getString(R.string.incomplete);
            alertIntent.putExtra("message", message);
            alertIntent.putExtra("title", title);
            startActivity(alertIntent);
            validOK = false;
        } else if (topicInput.getText().toString().equals("#")) {
            validOK = true;
        } else {
            showSaveConfirmDialog();
            validOK = false;
        }
        return validOK;
    }

    /**
     * Fails only when city matching is checked and the zone text is empty. It then marks the field
     * and shows a non-cancelable dialog whose OK button just closes it.
     */
    private Boolean validateZone() {
        Boolean validOK = true;
        if (zoneInput.getText().toString().isEmpty() && matchingCityCheck.isChecked()) {
            zoneInput.setError(getResources().getString(R.string.cant_be_empty));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String title = getString(R.string.write_area);
            builder.setMessage(title).setCancelable(false)
                    .setPositiveButton(getString(R.string.colorpicker_dialog_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
            AlertDialog dialog = builder.create();
            dialog.show();
            validOK = false;
        }
        return validOK;
    }
    /**
     * Reads the values just written by apply, which updates the in-memory preferences at once.
     * Topics come straight from the tag view, each Base64-encoded.
     */
    private void sendFiltersToServer() {
        String birthday = prefs.getString("birthdayUser", "");
        int[] ageRange = AppUtils.getAgeRange(birthday);

        String filterCountryFrom = prefs.getString("filterPeopleFrom", "all");
        String filterCityFrom = prefs.getString("filterCityFrom", "");
        String gender = prefs.getString("people_list", "maleAndFemale");
        String orderPeople = prefs.getString("order_people", "by_last_conn");
        String usernameUser = prefs.getString("usernameUser", "");
        List<String> topicsUser = AppUtils.encodeBase64List(tagContainer.getTags());

        Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("orderBy", orderPeople);
        jsonMap.put("isMatchingInterests", matchingInterestsCheck.isChecked());
        jsonMap.put("isMatchingCity", matchingCityCheck.isChecked());
        jsonMap.put("filterCountry", filterCountryFrom);
        // The city key is sent only when a zone is set, Base64-encoded.
        if (!filterCityFrom.isEmpty())
            jsonMap.put("filterCity", AppUtils.encodeBase64(filterCityFrom));
        jsonMap.put("username", usernameUser);
        jsonMap.put("gender", gender);
        jsonMap.put("topics", topicsUser);
        // The age defaults from getAgeRange apply only if no range was ever stored;
        // saveFilterPreferences always stores one first. Both ages are sent as strings.
        jsonMap.put("minAge", prefs.getInt("prefMinAgeFilter", ageRange[0]) + "");
        jsonMap.put("maxAge", prefs.getInt("prefMaxAgeFilter", ageRange[1]) + "");

        ApiClient.sendRequest(this, jsonMap, "savePref");
    }

    private void saveFilterPreferences() {
        prefsEditor.putBoolean("onlySimilarInterests", matchingInterestsCheck.isChecked());
        prefsEditor.putBoolean("matchingCities", matchingCityCheck.isChecked());
        prefsEditor.putInt("prefMinAgeFilter", ageRangeSlider.getSelectedMinValue());
        prefsEditor.putInt("prefMaxAgeFilter", ageRangeSlider.getSelectedMaxValue());
        prefsEditor.putBoolean("only_blocked_people", false);
        // The TreeSet sorts the tags and drops duplicates before they are stored.
        Set<String> set = new TreeSet<>(tagContainer.getTags());
        prefsEditor.putStringSet("topicsUser", set);

        // The localized "all countries" label is stored as "all", the reverse of the mapping in
        // onResume.
        String countryFrom = !countryInput.getText().toString().equals(getString(R.string.allCountries)) ?
                countryInput.getText().toString() : "all";
        prefsEditor.putString("filterPeopleFrom", countryFrom);
        // The zone is trimmed before storing, so spaces alone are stored as an empty zone.
        String filterCityFrom = zoneInput.getText().toString().trim();
        prefsEditor.putString("filterCityFrom", filterCityFrom);
        prefsEditor.putBoolean("first_config_interest", true);
        prefsEditor.apply();

        setResult(RESULT_OK);

        sendFiltersToServer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_filters_people);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        String birthday = prefs.getString("birthdayUser", "");
        // AppUtils.calculateAge must return a numeric string here.
        int realAge = Integer.parseInt(AppUtils.calculateAge(birthday));

        // Slider bounds depend on the user's age. For example, age 17 gives 14–25, 22 gives 14–90
        // and 40 gives 18–90.
        ageRangeSlider = new RangeSeekBar<>(this);
        //If user age is minor to 18, show 14-25
        if (realAge < 18)
            ageRangeSlider.setRangeValues(14, 25);
        else if (realAge > 25)
            ageRangeSlider.setRangeValues(18, 90);
        else
            //Age range based on user age
            ageRangeSlider.setRangeValues(14, 90);

        int[] ageRange = AppUtils.getAgeRange(birthday);
        // Saved selections win; getAgeRange(birthday) supplies the defaults.
        ageRangeSlider.setSelectedMinValue(PreferenceManager.getDefaultSharedPreferences(this)
                .getInt("prefMinAgeFilter", ageRange[0]));
        ageRangeSlider.setSelectedMaxValue(PreferenceManager.getDefaultSharedPreferences(this)
                .getInt("prefMaxAgeFilter", ageRange[1]));
        // add the age slider to the pre-defined layout
        ageRangeSlider.setTextAboveThumbsColor(R.color.black);
        FrameLayout layout = findViewById(R.id.seekbar_placeholder);
        layout.addView(ageRangeSlider);

        // The color is set again with the resolved color int; as the later call, this one stays in
        // effect.
        ageRangeSlider.setTextAboveThumbsColor(ContextCompat.getColor(this, R.color.textColorPrimary));
        //tagContainer
        tagContainer = findViewById(R.id.tagcontainerLayout);
        Set<String> set = prefs.getStringSet("topicsUser", new TreeSet<String>());
        // Copied through a TreeSet so the tags show in sorted order.
        List<String> topicsUser = new ArrayList<>(new TreeSet<String>(set));
        tagContainer.setTags(topicsUser);

        tagContainer.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {

            }

            @Override
            public void onTagCrossClick(int position) {
                // Only the cross removes a tag; the other tag callbacks do nothing.
                tagContainer.removeTag(position);
            }

            @Override
            public void onTagLongClick(int position, String text) {

            }

            @Override
            public void onSelectedTagDrag(int position, String text) {

            }
        });
        topicInput = findViewById(R.id.topics);
        // Keeps the field as a single leading "#" followed only by lowercase letters, digits and
        // "&". Edits made inside afterTextChanged call this watcher again, and each pass re-reads
        // the text.
        topicInput.addTextChangedListener(new TextWatcher() {
            String previousText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // Holds the text before the latest edit, so a rejected edit can be rolled back.
                previousText = s.toString();
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            public void afterTextChanged(Editable editable) {
                String entry = editable.toString();
                //Check that '#' is always the first character at the left side
                if (entry.length() == 0) {
                    editable.append("#");
                } else if (!entry.startsWith("#")) {
                    // If the leading "#" was removed, the first character is deleted instead of
                    // the "#" being restored.
                    editable.delete(0, 1);
                }

                entry = editable.toString();
                if (entry.length() > 1) {
                    // Any later "#" is removed. For example, "#ab#c" becomes "#abc".
                    int index = entry.indexOf("#", 1);
                    if (index > 0) {
                        //Detect any '#' character after the first one at left side
                        try {
                            editable.delete(index, index + 1);
                        } catch (Exception e) {
                        }
                    }
                }
                //ONLY ACCEPTS: lowercase letters, numbers, '&' and '#'
                String validateStr = "[a-z0-9&#]*";
                if (editable.length() > 0) {
                    String str = editable.toString();
                    // The whole text must match. For example, typing "A" into "#ab" restores "#ab"
                    // and shows the error; an empty previous text falls back to "#".
                    if (!str.matches(validateStr)) {
                        String newStr = previousText;
                        editable.clear();
                        if (!newStr.isEmpty()) {
                            editable.append(newStr);
                        } else {
                            topicInput.setText("#");
                        }
                        topicInput.setError(getResources().getString(R.string.hastags_allowed));
                    }
                }
            }
        });
        AppCompatTextView addTopic = findViewById(R.id.add_topic);
        addTopic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs "#" plus at least one character. The tag keeps its leading "#", and
                // clearing the field lets the watcher put "#" back.
                if (topicInput.getText().toString().length() >= 2) {
                    tagContainer.addTag(topicInput.getText().toString());
                    topicInput.setText("");
                }
            }
        });

        RadioGroup gender = findViewById(R.id.filterGender);
        RadioGroup orderPeople = findViewById(R.id.orderPeople);
        String peopleList = prefs.getString("people_list", "maleAndFemale");
        LinearLayout orderPeopleLL = findViewById(R.id.orderPeopleLL);
        String username = prefs.getString("usernameUser", "");
        // The ordering section is visible only for the username "admin"; for anyone else the
        // stored order is still sent to the server.
        if (!username.equals("admin"))
            orderPeopleLL.setVisibility(View.GONE);

        // Unknown stored values fall back to both genders. The order switch has no default, so an
        // unknown order leaves neither button checked.
        switch (peopleList) {
            case "female":
                gender.check(R.id.women);
                break;
            case "male":
                gender.check(R.id.men);
                break;
            default:
                gender.check(R.id.women_and_men);
                break;
        }
        String peopleOrder = prefs.getString("order_people", "by_last_conn");
        switch (peopleOrder) {
            case "by_reputation":
                orderPeople.check(R.id.byReputationPeople);
                break;
            case "by_last_conn":
                orderPeople.check(R.id.byLastConnPeople);
                break;
        }
        // The initial check() calls above run before these listeners are attached, so loading
        // stages nothing. Changes are staged in prefsEditor and applied only on save.
        gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == R.id.women_and_men)
                    prefsEditor.putString("people_list", "maleAndFemale");
                else if (checkedId == R.id.women)
                    prefsEditor.putString("people_list", "female");
                else if (checkedId == R.id.men)
                    prefsEditor.putString("people_list", "male");
            }

        });
        orderPeople.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == R.id.byReputationPeople)
                    prefsEditor.putString("order_people", "by_reputation");
                else if (checkedId == R.id.byLastConnPeople)
                    prefsEditor.putString("order_people", "by_last_conn");
            }
        });
        countryInput = findViewById(R.id.country);
        countryInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //countryPicker
                CountryPicker picker = new CountryPicker.Builder()
                        .with(FilterPeopleActivity.this)
                        .listener(new OnCountryPickerListener() {
                            @Override
                            public void onSelectCountry(Country country) {
                                // The picked name goes into the field, and saveFilterPreferences
                                // stores it unless it equals the "all countries" label.
                                countryInput.setText(country.getName());
                            }
                        })
                        .build();
                // This extra entry borrows the code of the list's first country and uses the
                // localized "all countries" label as its name.
                final Country allCountries = new Country();
                String code = picker.getAllCountries().get(0).getCode();
                allCountries.setCode(code);
                allCountries.setName(getString(R.string.allCountries));
                // Listed first, so "all countries" can be chosen again after a country was saved.
                picker.getAllCountries().add(0, allCountries);

                picker.showDialog(FilterPeopleActivity.this);
            }
        });
        //Matching filters
        matchingInterestsCheck = findViewById(R.id.matchingInterests);
        matchingCityCheck = findViewById(R.id.matchingZoneCB);
        zoneLayout = findViewById(R.id.tilZone);
        zoneInput = findViewById(R.id.zone);

        Boolean onlySimilarInterest = prefs.getBoolean("onlySimilarInterests", false);
        Boolean matchingCities = prefs.getBoolean("matchingCities", false);

        if (onlySimilarInterest)
            matchingInterestsCheck.setChecked(true);
        // A saved city filter is restored only when showSubscriptionDialog(false, ...) returns
        // true; otherwise the box stays unchecked and the zone field stays hidden.
        if (matchingCities) {
            boolean validSubscription = AppUtils.showSubscriptionDialog(false, this);
            if (validSubscription) {
                zoneLayout.setVisibility(View.VISIBLE);
                matchingCityCheck.setChecked(true);
            }
        }
        String filterCityFrom = prefs.getString("filterCityFrom", "");
        zoneInput.setText(filterCityFrom);

        // Gaining focus toggles the box, on top of the usual toggle on click.
        matchingInterestsCheck.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (matchingInterestsCheck.isChecked())
                        matchingInterestsCheck.setChecked(false);
                    else
                        matchingInterestsCheck.setChecked(true);
                }
            }
        });
        // Same focus toggle, but it happens only when showSubscriptionDialog(true, ...) returns
        // true.
        matchingCityCheck.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                boolean isSubscribed = AppUtils.showSubscriptionDialog(true,
                        FilterPeopleActivity.this);
                if (isSubscribed) {
                    if (hasFocus) {
                        if (matchingCityCheck.isChecked())
                            matchingCityCheck.setChecked(false);
                        else
                            matchingCityCheck.setChecked(true);
                    }
                }
            }
        });

        // Without a subscription the box is forced off. Setting it off when it was on fires this
        // listener again with isChecked false, while an already-off box does not fire it.
        matchingCityCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                boolean isSubscribed = AppUtils.showSubscriptionDialog(true,
                        FilterPeopleActivity.this);
                if (isSubscribed) {
                    if (isChecked) {
                        zoneLayout.setVisibility(View.VISIBLE);
                        // Showing the zone field moves focus to it so the zone can be typed at
                        // once.
                        zoneLayout.requestFocus();
                    } else
                        zoneLayout.setVisibility(View.GONE);
                } else {
                    matchingCityCheck.setChecked(false);
                }
            }
        });

        // Back does not leave on its own; the screen closes only through saveAndExit after both
        // checks pass.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                if (validateTopics() && validateZone())
                    saveAndExit();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu stays empty; Up is handled in
        // onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up uses the same checks and save as back.
            if (validateTopics() && validateZone())
                saveAndExit();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The field shows the saved country until one is picked; a picked but unsaved one stays
        // when the screen resumes.
        String countryFrom = prefs.getString("filterPeopleFrom", "all");
        // The stored "all" is shown as the localized label.
        if (countryFrom.equals("all"))
            countryFrom = getString(R.string.allCountries);
        else
            countryFrom = prefs.getString("filterPeopleFrom", "all");
        if (countryInput.length() == 0)
            countryInput.setText(countryFrom);
    }
}
