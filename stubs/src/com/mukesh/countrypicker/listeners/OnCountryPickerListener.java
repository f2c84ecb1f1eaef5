// Stand-in for com.github.mukeshsolanki:country-picker-android, which is not served: the listener
// the picker calls with the country the user chose.
package com.mukesh.countrypicker.listeners;

import com.mukesh.countrypicker.Country;

public interface OnCountryPickerListener {
    void onSelectCountry(Country country);
}
