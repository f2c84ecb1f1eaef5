// Stand-in for com.github.mukeshsolanki:country-picker-android, which is not served: a country as
// the picker lists it, an ISO 3166 code and a display name.
package com.mukesh.countrypicker;

public class Country {
    private String code;
    private String name;

    public Country() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
