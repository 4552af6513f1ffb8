/*
 * Maps localized country names to ISO region codes and to international dialing codes, using one
 * lazily created instance. The constructor fills the name-to-ISO map from the platform's country
 * list, and each lookup or list call reads that map.
 */
package zentera.application.utilis;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Country {
    private static final String TAG = "Country";
    private static Country instance;
    /**
     * Keys are country names in the default language at the time of construction, and a later
     * change of default locale does not rebuild them.
     */
    private Map<String, String> countriesCode = new HashMap<>();

    private Country() {
        for (String iso : Locale.getISOCountries()) {
            Locale l = new Locale(Locale.getDefault().getLanguage(), iso);
            countriesCode.put(l.getDisplayCountry(), iso);
        }
    }

    public static synchronized Country getInstance() {
        if (instance == null) {
            instance = new Country();
        }
        return instance;
    }

    public String getCode(String name) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String iso = countriesCode.get(name);
        // The dialing code comes back as decimal text, for example region "FR" gives "33".
        return String.valueOf(phoneUtil.getCountryCodeForRegion(iso));
    }

    public String getIso(String name) {
        return countriesCode.get(name);
    }

    public List<String> getCountries() {
        List<String> list = new ArrayList<>();
        list.addAll(countriesCode.keySet());
        // Each call returns a new list, sorted alphabetically by display name.
        Collections.sort(list);
        return list;
    }
}
