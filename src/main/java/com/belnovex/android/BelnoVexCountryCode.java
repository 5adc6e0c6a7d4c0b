package com.belnovex.android;

import android.icu.util.Region;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ISO 3166 country codes: two-letter, three-letter and numeric.
 */
public class BelnoVexCountryCode {

	/**
	 * One {cd_2, cd_3, cd_num} entry for each country that has all three codes.
	 */
	protected static JSONArray getCountryCodes() {
		JSONArray codes = new JSONArray();
		for (String country : Locale.getISOCountries()) {
			try {
				// getISO3Country throws MissingResourceException, a RuntimeException, for a code
				// with no three-letter form. The catch then drops the whole entry, not just that
				// field.
				JSONObject entry = new JSONObject();
				entry.put("cd_2", country);
				entry.put("cd_3", new Locale("", country).getISO3Country());
				entry.put("cd_num", Region.getInstance(country).getNumericCode());
				codes.put(entry);
			} catch (JSONException | RuntimeException e) {
				// a code with no counterpart is left out
			}
		}
		return codes;
	}
}
