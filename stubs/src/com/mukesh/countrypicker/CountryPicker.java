// Stand-in for com.github.mukeshsolanki:country-picker-android, which is not served: a dialog that
// lists every country known to java.util.Locale, by name, and hands the chosen one to the listener.
package com.mukesh.countrypicker;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.mukesh.countrypicker.listeners.OnCountryPickerListener;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryPicker {
    private final OnCountryPickerListener listener;
    // The list the dialog shows; getAllCountries hands out this same list.
    private final List<Country> countries = new ArrayList<>();

    private CountryPicker(Builder builder) {
        listener = builder.listener;
        Locale locale = builder.context != null
                ? builder.context.getResources().getConfiguration().locale : Locale.getDefault();
        for (String code : Locale.getISOCountries()) {
            Country country = new Country();
            country.setCode(code);
            country.setName(new Locale("", code).getDisplayCountry(locale));
            countries.add(country);
        }
        final Collator collator = Collator.getInstance(locale);
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                return collator.compare(a.getName(), b.getName());
            }
        });
    }

    public List<Country> getAllCountries() {
        return countries;
    }

    public void showDialog(AppCompatActivity activity) {
        String[] names = new String[countries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = countries.get(i).getName();
        }
        new AlertDialog.Builder(activity)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onSelectCountry(countries.get(which));
                        }
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public static class Builder {
        private Context context;
        private OnCountryPickerListener listener;

        public Builder with(Context context) {
            this.context = context;
            return this;
        }

        public Builder listener(OnCountryPickerListener listener) {
            this.listener = listener;
            return this;
        }

        public CountryPicker build() {
            return new CountryPicker(this);
        }
    }
}
