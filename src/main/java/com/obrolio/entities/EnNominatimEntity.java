package com.obrolio.entities;

/**
 * An address as Nominatim returns it (display_name and the address parts), with the JSON keys.
 */
public class EnNominatimEntity {

    public static final String PLACE = "place_id";
    public static final String DISPLAY_ADDRESS = "display_name";
    public static final String ADDRESS = "address";
    public static final String HOUSE_NUMBER = "house_number";
    public static final String POST_CODE = "postcode";
    public static final String COUNTY = "county";
    public static final String COUNTRY = "country";
    public static final String[] STREET_TYPES = {"road", "street", "pedestrian", "footway", "path", "residential"};
    public static final String[] PLACE_TYPES = {"city", "town", "village", "hamlet", "suburb"};
    public static final String[] ALL_TYPES = {"road", "street", "pedestrian", "footway", "path", "residential",
            "city", "town", "village", "hamlet", "suburb", HOUSE_NUMBER, POST_CODE, COUNTY, COUNTRY};

    private String displayAddress;
    private String street;
    private String houseNumber;
    private String postCode;
    private String city;
    private String county;
    private String country;

    /** True when tag is one of tags. */
    public boolean checkIfTagExists(String[] tags, String tag) {
        for (String t : tags) {
            if (t.equals(tag))
                return true;
        }
        return false;
    }

    public String getDisplayAddress() { return displayAddress; }
    public void setDisplayAddress(String displayAddress) { this.displayAddress = displayAddress; }
    public String getStreet() { return street; }
    public void setStreet(String street) { this.street = street; }
    public String getHouseNumber() { return houseNumber; }
    public void setHouseNumber(String houseNumber) { this.houseNumber = houseNumber; }
    public String getPostCode() { return postCode; }
    public void setPostCode(String postCode) { this.postCode = postCode; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getCounty() { return county; }
    public void setCounty(String county) { this.county = county; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    /** The structured-search query ("street=..&city=..") built from the address parts. */
    private String searchUrl;
    /** The Nominatim search URL for the address parts: every address found at that street and place. */
    public String getSearchUrl() {
        return app.util2.PreferenceUtils.getString("PREF_KEY_NOMINATIM", "https://127.0.0.1/nominatim/")
                + "search?format=json&addressdetails=1&" + (searchUrl == null ? "" : searchUrl);
    }
    public void setSearchUrl(String searchUrl) { this.searchUrl = searchUrl; }
}
