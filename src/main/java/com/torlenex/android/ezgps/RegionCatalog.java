/*
 * Builds a fixed catalog of map regions grouped by area, plus a list of ten group names. Each
 * group is a TreeMap from an English region label to an Android string resource id. All of it is
 * filled once in the constructor, and this class never changes it afterwards. The getters hand out
 * the stored collections themselves, while getAllCountries merges every group into a new map on
 * each call. Because the groups are TreeMaps, callers iterating them see labels in ascending
 * String order, whatever order the put calls use.
 */
package com.torlenex.android.ezgps;

import java.util.ArrayList;
import java.util.TreeMap;

public class RegionCatalog {

    /**
     * Ten group maps, one per area, keyed by the labels shown and valued with R.string ids. A key
     * is unique within its map because a repeated put replaces the earlier value rather than
     * adding a row. Natural String ordering compares character codes, so "Congo - Brazzaville"
     * precedes "Congo Democratic Republic" ('-' is below 'D'), and "France" precedes "France -
     * North" because a prefix sorts first.
     */
    private TreeMap<String, Integer> usStates, europeanCountries, canadianProvinces,
            oceaniaCountries, asianCountries, southAmericanCountries, africanCountries,
            centralAmericanCountries, caribbeanCountries, russianDistricts;

    /**
     * Group names in the order they are added. Unlike the maps, an ArrayList keeps insertion order
     * and allows duplicates, so the alphabetical order here holds only because the add calls are
     * written that way.
     */
    private ArrayList<String> continentNames;

    /**
     * Fills every collection eagerly, so each new RegionCatalog builds its own separate maps and
     * list. Changes made through one instance's getters are not seen by another instance.
     */
    public RegionCatalog() {
        // Fifty-one entries: the fifty states plus "District of Columbia". Multi-word labels keep
        // their spaces while resource names use underscores, e.g. "New Hampshire" pairs with
        // R.string.New_Hampshire.
        usStates = new TreeMap<>();
        usStates.put("Alabama", R.string.Alabama);
        usStates.put("Alaska", R.string.Alaska);
        usStates.put("Arizona", R.string.Arizona);
        usStates.put("Arkansas", R.string.Arkansas);
        usStates.put("California", R.string.California);
        usStates.put("Colorado", R.string.Colorado);
        usStates.put("Connecticut", R.string.Connecticut);
        usStates.put("Delaware", R.string.Delaware);
        usStates.put("District of Columbia", R.string.District_of_Columbia);
        usStates.put("Florida", R.string.Florida);
        usStates.put("Georgia", R.string.Georgia);
        usStates.put("Hawaii", R.string.Hawaii);
        usStates.put("Idaho", R.string.Idaho);
        usStates.put("Illinois", R.string.Illinois);
        usStates.put("Indiana", R.string.Indiana);
        usStates.put("Iowa", R.string.Iowa);
        usStates.put("Kansas", R.string.Kansas);
        usStates.put("Kentucky", R.string.Kentucky);
        usStates.put("Louisiana", R.string.Louisiana);
        usStates.put("Maine", R.string.Maine);
        usStates.put("Maryland", R.string.Maryland);
        usStates.put("Massachusetts", R.string.Massachusetts);
        usStates.put("Michigan", R.string.Michigan);
        usStates.put("Minnesota", R.string.Minnesota);
        usStates.put("Mississippi", R.string.Mississippi);
        usStates.put("Missouri", R.string.Missouri);
        usStates.put("Montana", R.string.Montana);
        usStates.put("Nebraska", R.string.Nebraska);
        usStates.put("Nevada", R.string.Nevada);
        usStates.put("New Hampshire", R.string.New_Hampshire);
        usStates.put("New Jersey", R.string.New_Jersey);
        usStates.put("New Mexico", R.string.New_Mexico);
        usStates.put("New York", R.string.New_York);
        usStates.put("North Carolina", R.string.North_Carolina);
        usStates.put("North Dakota", R.string.North_Dakota);
        usStates.put("Ohio", R.string.Ohio);
        usStates.put("Oklahoma", R.string.Oklahoma);
        usStates.put("Oregon", R.string.Oregon);
        usStates.put("Pennsylvania", R.string.Pennsylvania);
        usStates.put("Rhode Island", R.string.Rhode_Island);
        usStates.put("South Carolina", R.string.South_Carolina);
        usStates.put("South Dakota", R.string.South_Dakota);
        usStates.put("Tennessee", R.string.Tennessee);
        usStates.put("Texas", R.string.Texas);
        usStates.put("Utah", R.string.Utah);
        usStates.put("Vermont", R.string.Vermont);
        usStates.put("Virginia", R.string.Virginia);
        usStates.put("Washington", R.string.Washington);
        usStates.put("West Virginia", R.string.West_Virginia);
        usStates.put("Wisconsin", R.string.Wisconsin);
        usStates.put("Wyoming", R.string.Wyoming);

        // Fifty-four entries. Some countries appear both whole and split: "France", "France -
        // North" and "France - South" are three distinct keys, so all three rows survive and sort
        // together in that order, and the same holds for Germany. "Georgia - Country" differs from
        // the US key "Georgia", which keeps both rows when getAllCountries merges the groups.
        europeanCountries = new TreeMap<>();
        europeanCountries.put("Albania", R.string.Albania);
        europeanCountries.put("Andorra", R.string.Andorra);
        europeanCountries.put("Austria", R.string.Austria);
        europeanCountries.put("Azores", R.string.Azores);
        europeanCountries.put("Belarus", R.string.Belarus);
        europeanCountries.put("Belgium", R.string.Belgium);
        europeanCountries.put("Bosnia-Herzegovina", R.string.Bosnia_Herzegovina);
        europeanCountries.put("Bulgaria", R.string.Bulgaria);
        europeanCountries.put("Croatia", R.string.Croatia);
        europeanCountries.put("Cyprus", R.string.Cyprus);
        europeanCountries.put("Czech Republic", R.string.Czech_Republic);
        europeanCountries.put("Denmark", R.string.Denmark);
        europeanCountries.put("England", R.string.England);
        europeanCountries.put("Estonia", R.string.Estonia);
        europeanCountries.put("Faroe Islands", R.string.Faroe_Islands);
        europeanCountries.put("Finland", R.string.Finland);
        europeanCountries.put("France", R.string.France);
        europeanCountries.put("France - North", R.string.France_North);
        europeanCountries.put("France - South", R.string.France_South);
        europeanCountries.put("Georgia - Country", R.string.Georgia_Country);
        europeanCountries.put("Germany", R.string.Germany);
        europeanCountries.put("Germany - North", R.string.Germany_North);
        europeanCountries.put("Germany - South", R.string.Germany_South);
        europeanCountries.put("Greece", R.string.Greece);
        europeanCountries.put("Hungary", R.string.Hungary);
        europeanCountries.put("Iceland", R.string.Iceland);
        europeanCountries.put("Ireland and Northern Ireland", R.string.Ireland_And_Northern_Ireland);
        europeanCountries.put("Isle of Man", R.string.Isle_of_Man);
        europeanCountries.put("Italy", R.string.Italy);
        europeanCountries.put("Kosovo", R.string.Kosovo);
        europeanCountries.put("Latvia", R.string.Latvia);
        europeanCountries.put("Liechtenstein", R.string.Liechtenstein);
        europeanCountries.put("Lithuania", R.string.Lithuania);
        europeanCountries.put("Luxembourg", R.string.Luxembourg);
        europeanCountries.put("Macedonia", R.string.Macedonia);
        europeanCountries.put("Malta", R.string.Malta);
        europeanCountries.put("Moldova", R.string.Moldova);
        europeanCountries.put("Monaco", R.string.Monaco);
        europeanCountries.put("Montenegro", R.string.Montenegro);
        europeanCountries.put("Netherlands", R.string.Netherlands);
        europeanCountries.put("Norway", R.string.Norway);
        europeanCountries.put("Poland", R.string.Poland);
        europeanCountries.put("Portugal", R.string.Portugal);
        europeanCountries.put("Romania", R.string.Romania);
        europeanCountries.put("Scotland", R.string.Scotland);
        europeanCountries.put("Serbia", R.string.Serbia);
        europeanCountries.put("Slovakia", R.string.Slovakia);
        europeanCountries.put("Slovenia", R.string.Slovenia);
        europeanCountries.put("Spain", R.string.Spain);
        europeanCountries.put("Sweden", R.string.Sweden);
        europeanCountries.put("Switzerland", R.string.Switzerland);
        europeanCountries.put("Turkey", R.string.Turkey);
        europeanCountries.put("Ukraine", R.string.Ukraine);
        europeanCountries.put("Wales", R.string.Wales);

        // Thirteen provinces and territories. "Newfoundland-Labrador" is a single key with a
        // hyphen and no spaces, while its resource name uses an underscore in place of the hyphen.
        canadianProvinces = new TreeMap<>();
        canadianProvinces.put("Alberta", R.string.Alberta);
        canadianProvinces.put("British Columbia", R.string.British_Columbia);
        canadianProvinces.put("Manitoba", R.string.Manitoba);
        canadianProvinces.put("New Brunswick", R.string.New_Brunswick);
        canadianProvinces.put("Newfoundland-Labrador", R.string.Newfoundland_Labrador);
        canadianProvinces.put("Northwest Territories", R.string.Northwest_Territories);
        canadianProvinces.put("Nova Scotia", R.string.Nova_Scotia);
        canadianProvinces.put("Nunavut", R.string.Nunavut);
        canadianProvinces.put("Ontario", R.string.Ontario);
        canadianProvinces.put("Prince Edward Island", R.string.Prince_Edward_Island);
        canadianProvinces.put("Quebec", R.string.Quebec);
        canadianProvinces.put("Saskatchewan", R.string.Saskatchewan);
        canadianProvinces.put("Yukon", R.string.Yukon);

        // Five entries, the smallest of the ten groups.
        oceaniaCountries = new TreeMap<>();
        oceaniaCountries.put("Australia", R.string.Australia);
        oceaniaCountries.put("Fiji", R.string.Fiji);
        oceaniaCountries.put("New Caledonia", R.string.New_Caledonia);
        oceaniaCountries.put("New Zealand", R.string.New_Zealand);
        oceaniaCountries.put("Papua New Guinea", R.string.Papua_New_Guinea);

        // Forty-two entries. "Malaysia Singapore Brunei" is one key covering three countries, so a
        // get with "Malaysia" alone returns null from this map.
        asianCountries = new TreeMap<>();
        asianCountries.put("Afghanistan", R.string.Afghanistan);
        asianCountries.put("Armenia", R.string.Armenia);
        asianCountries.put("Azerbaijan", R.string.Azerbaijan);
        asianCountries.put("Bahrain", R.string.Bahrain);
        asianCountries.put("Bangladesh", R.string.Bangladesh);
        asianCountries.put("Bhutan", R.string.Bhutan);
        asianCountries.put("Cambodia", R.string.Cambodia);
        asianCountries.put("China", R.string.China);
        asianCountries.put("India", R.string.India);
        asianCountries.put("Indonesia", R.string.Indonesia);
        asianCountries.put("Iran", R.string.Iran);
        asianCountries.put("Iraq", R.string.Iraq);
        asianCountries.put("Israel", R.string.Israel);
        asianCountries.put("Japan", R.string.Japan);
        asianCountries.put("Jordan", R.string.Jordan);
        asianCountries.put("Kazakhstan", R.string.Kazakhstan);
        asianCountries.put("Kuwait", R.string.Kuwait);
        asianCountries.put("Kyrgyzstan", R.string.Kyrgyzstan);
        asianCountries.put("Laos", R.string.Laos);
        asianCountries.put("Lebanon", R.string.Lebanon);
        asianCountries.put("Malaysia Singapore Brunei", R.string.Malaysia_Singapore_Brunei);
        asianCountries.put("Maldives", R.string.Maldives);
        asianCountries.put("Mongolia", R.string.Mongolia);
        asianCountries.put("Myanmar", R.string.Myanmar);
        asianCountries.put("Nepal", R.string.Nepal);
        asianCountries.put("North Korea", R.string.North_Korea);
        asianCountries.put("Oman", R.string.Oman);
        asianCountries.put("Pakistan", R.string.Pakistan);
        asianCountries.put("Philippines", R.string.Philippines);
        asianCountries.put("Qatar", R.string.Qatar);
        asianCountries.put("Saudi Arabia", R.string.Saudi_Arabia);
        asianCountries.put("South Korea", R.string.South_Korea);
        asianCountries.put("Sri Lanka", R.string.Sri_Lanka);
        asianCountries.put("Syria", R.string.Syria);
        asianCountries.put("Taiwan", R.string.Taiwan);
        asianCountries.put("Tajikistan", R.string.Tajikistan);
        asianCountries.put("Thailand", R.string.Thailand);
        asianCountries.put("Turkmenistan", R.string.Turkmenistan);
        asianCountries.put("United Arab Emirates", R.string.United_Arab_Emirates);
        asianCountries.put("Uzbekistan", R.string.Uzbekistan);
        asianCountries.put("Vietnam", R.string.Vietnam);
        asianCountries.put("Yemen", R.string.Yemen);

        // Thirteen entries, already written in the order the TreeMap will iterate them.
        southAmericanCountries = new TreeMap<>();
        southAmericanCountries.put("Argentina", R.string.Argentina);
        southAmericanCountries.put("Bolivia", R.string.Bolivia);
        southAmericanCountries.put("Brazil", R.string.Brazil);
        southAmericanCountries.put("Chile", R.string.Chile);
        southAmericanCountries.put("Colombia", R.string.Colombia);
        southAmericanCountries.put("Ecuador", R.string.Ecuador);
        southAmericanCountries.put("French Guiana", R.string.French_Guiana);
        southAmericanCountries.put("Guyana", R.string.Guyana);
        southAmericanCountries.put("Paraguay", R.string.Paraguay);
        southAmericanCountries.put("Peru", R.string.Peru);
        southAmericanCountries.put("Suriname", R.string.Suriname);
        southAmericanCountries.put("Uruguay", R.string.Uruguay);
        southAmericanCountries.put("Venezuela", R.string.Venezuela);

        // Fifty-five entries, the largest group. Several keys name combined areas, e.g. "Senegal
        // And Gambia". "Lesotho" and "South Africa And Lesotho" are separate keys, so both rows
        // exist. "Niger" iterates directly before "Nigeria" because it is a prefix of it.
        africanCountries = new TreeMap<>();
        africanCountries.put("Algeria", R.string.Algeria);
        africanCountries.put("Angola", R.string.Angola);
        africanCountries.put("Benin", R.string.Benin);
        africanCountries.put("Botswana", R.string.Botswana);
        africanCountries.put("Burkina Faso", R.string.Burkina_Faso);
        africanCountries.put("Burundi", R.string.Burundi);
        africanCountries.put("Cameroon", R.string.Cameroon);
        africanCountries.put("Canary Islands", R.string.Canary_Islands);
        africanCountries.put("Cape Verde", R.string.Cape_Verde);
        africanCountries.put("Central African Republic", R.string.Central_African_Republic);
        africanCountries.put("Chad", R.string.Chad);
        africanCountries.put("Comores", R.string.Comores);
        africanCountries.put("Congo - Brazzaville", R.string.Congo_Brazzaville);
        africanCountries.put("Congo Democratic Republic", R.string.Congo_Democratic_Republic);
        africanCountries.put("Djibouti", R.string.Djibouti);
        africanCountries.put("Egypt", R.string.Egypt);
        africanCountries.put("Equatorial Guinea", R.string.Equatorial_Guinea);
        africanCountries.put("Eritrea", R.string.Eritrea);
        africanCountries.put("Ethiopia", R.string.Ethiopia);
        africanCountries.put("Gabon", R.string.Gabon);
        africanCountries.put("Ghana", R.string.Ghana);
        africanCountries.put("Guinea", R.string.Guinea);
        africanCountries.put("Guinea Bissau", R.string.Guinea_Bissau);
        africanCountries.put("Ivory Coast", R.string.Ivory_Coast);
        africanCountries.put("Kenya", R.string.Kenya);
        africanCountries.put("Lesotho", R.string.Lesotho);
        africanCountries.put("Liberia", R.string.Liberia);
        africanCountries.put("Libya", R.string.Libya);
        africanCountries.put("Madagascar", R.string.Madagascar);
        africanCountries.put("Malawi", R.string.Malawi);
        africanCountries.put("Mali", R.string.Mali);
        africanCountries.put("Mauritania", R.string.Mauritania);
        africanCountries.put("Mauritius", R.string.Mauritius);
        africanCountries.put("Morocco", R.string.Morocco);
        africanCountries.put("Mozambique", R.string.Mozambique);
        africanCountries.put("Namibia", R.string.Namibia);
        africanCountries.put("Niger", R.string.Niger);
        africanCountries.put("Nigeria", R.string.Nigeria);
        africanCountries.put("Rwanda", R.string.Rwanda);
        africanCountries.put("Sao Tome And Principe", R.string.Sao_Tome_And_Principe);
        africanCountries.put("Senegal And Gambia", R.string.Senegal_And_Gambia);
        africanCountries.put("Seychelles", R.string.Seychelles);
        africanCountries.put("Sierra Leone", R.string.Sierra_Leone);
        africanCountries.put("Somalia", R.string.Somalia);
        africanCountries.put("South Africa And Lesotho", R.string.South_Africa_And_Lesotho);
        africanCountries.put("South Sudan", R.string.South_Sudan);
        africanCountries.put("St Helena Ascension And Tristan Da Cunha", R.string.St_Helena_Ascension_And_Tristan_Da_Cunha);
        africanCountries.put("Sudan", R.string.Sudan);
        africanCountries.put("Swaziland", R.string.Swaziland);
        africanCountries.put("Tanzania", R.string.Tanzania);
        africanCountries.put("Togo", R.string.Togo);
        africanCountries.put("Tunisia", R.string.Tunisia);
        africanCountries.put("Uganda", R.string.Uganda);
        africanCountries.put("Zambia", R.string.Zambia);
        africanCountries.put("Zimbabwe", R.string.Zimbabwe);

        // Eight entries. "Mexico" is put first, but TreeMap ordering makes "Belize" the first on
        // iteration and "Mexico" the sixth, after "Honduras".
        centralAmericanCountries = new TreeMap<>();
        centralAmericanCountries.put("Mexico", R.string.Mexico);
        centralAmericanCountries.put("Belize", R.string.Belize);
        centralAmericanCountries.put("Costa Rica", R.string.Costa_Rica);
        centralAmericanCountries.put("El Salvador", R.string.El_Salvador);
        centralAmericanCountries.put("Guatemala", R.string.Guatemala);
        centralAmericanCountries.put("Honduras", R.string.Honduras);
        centralAmericanCountries.put("Nicaragua", R.string.Nicaragua);
        centralAmericanCountries.put("Panama", R.string.Panama);

        // Seventeen entries, several of them single keys naming island groups such as "Turks
        // Caicos". "Dominica" and "Haiti - Dominican Republic" are different keys and both stay.
        caribbeanCountries = new TreeMap<>();
        caribbeanCountries.put("Antigua Barbuda", R.string.Antigua_Barbuda);
        caribbeanCountries.put("Aruba Bonaire Curacao", R.string.Aruba_Bonaire_Curacao);
        caribbeanCountries.put("Bahamas", R.string.Bahamas);
        caribbeanCountries.put("Barbados", R.string.Barbados);
        caribbeanCountries.put("Cayman Islands", R.string.Cayman_Islands);
        caribbeanCountries.put("Cuba", R.string.Cuba);
        caribbeanCountries.put("Dominica", R.string.Dominica);
        caribbeanCountries.put("Guadeloupe", R.string.Guadeloupe);
        caribbeanCountries.put("Haiti - Dominican Republic", R.string.Haiti_Dominican_Republic);
        caribbeanCountries.put("Jamaica", R.string.Jamaica);
        caribbeanCountries.put("Martinique", R.string.Martinique);
        caribbeanCountries.put("Puerto Rico", R.string.Puerto_Rico);
        caribbeanCountries.put("St Lucia", R.string.St_Lucia);
        caribbeanCountries.put("St Vincent Grenada", R.string.St_Vincent_Grenada);
        caribbeanCountries.put("Trinidad Tobago", R.string.Trinidad_Tobago);
        caribbeanCountries.put("Turks Caicos", R.string.Turks_Caicos);
        caribbeanCountries.put("Virgin Islands US - British", R.string.Virgin_Islands_US_British);

        // Eight federal districts. Every key ends in "Federal District", so the leading words
        // decide the order, e.g. "North Caucasus" comes before "Northwestern" because a space
        // sorts below 'w'.
        russianDistricts = new TreeMap<>();
        russianDistricts.put("Central Federal District", R.string.Central_Federal_District);
        russianDistricts.put("Crimean Federal District", R.string.Crimean_Federal_District);
        russianDistricts.put("North Caucasus Federal District", R.string.North_Caucasus_Federal_District);
        russianDistricts.put("Northwestern Federal District", R.string.Northwestern_Federal_District);
        russianDistricts.put("Siberian Federal District", R.string.Siberian_Federal_District);
        russianDistricts.put("South Federal District", R.string.South_Federal_District);
        russianDistricts.put("Ural Federal District", R.string.Ural_Federal_District);
        russianDistricts.put("Volga Federal District", R.string.Volga_Federal_District);

        // Ten names, with "Canada", "Russia" and "USA" sitting beside continent names. Nothing in
        // this class links a name to its group map, so adding a group map does not add a name
        // here, and the reverse also holds.
        continentNames = new ArrayList<>();
        continentNames.add("Africa");
        continentNames.add("Asia");
        continentNames.add("Australia-Oceania");
        continentNames.add("Canada");
        continentNames.add("Caribbean");
        continentNames.add("Central America");
        continentNames.add("Europe");
        continentNames.add("Russia");
        continentNames.add("South America");
        continentNames.add("USA");
    }

    /**
     * Returns the stored map itself, not a copy. A caller that puts or removes entries changes
     * what later calls to this getter and to getAllCountries see for this instance. The same holds
     * for every group getter below.
     */
    public TreeMap<String, Integer> getAfricanCountries() {
        return africanCountries;
    }

    public TreeMap<String, Integer> getAsianCountries() {
        return asianCountries;
    }

    public TreeMap<String, Integer> getOceaniaCountries() {
        return oceaniaCountries;
    }

    public TreeMap<String, Integer> getCanadianProvinces() {
        return canadianProvinces;
    }

    public TreeMap<String, Integer> getCaribbeanCountries() {
        return caribbeanCountries;
    }

    public TreeMap<String, Integer> getCentralAmericanCountries() {
        return centralAmericanCountries;
    }

    public TreeMap<String, Integer> getEuropeanCountries() {
        return europeanCountries;
    }

    /**
     * Returns the live list in constructor insertion order. A caller adding or removing names
     * changes it for this instance.
     */
    public ArrayList<String> getContinentNames() {
        return continentNames;
    }

    /**
     * Merges all ten group maps into one sorted map, giving a single lookup from any label to its
     * resource id. The result is built fresh on each call, so each call copies every entry, and
     * edits to the result leave the group maps untouched.
     */
    public TreeMap<String, Integer> getAllCountries() {
        // A TreeMap, so the merged result is sorted across groups rather than group by group:
        // "Alabama" and "Alaska" (US) come right before "Albania" (Europe), then "Alberta"
        // (Canada) and "Algeria" (Africa).
        TreeMap<String, Integer> allCountries = new TreeMap<>();
        // putAll replaces the value of an existing key, so if two groups ever shared a label, the
        // group merged later in this sequence would win. With the keys as written no label repeats
        // across groups, so the result holds all 266 entries.
        allCountries.putAll(usStates);
        allCountries.putAll(europeanCountries);
        allCountries.putAll(asianCountries);
        allCountries.putAll(centralAmericanCountries);
        allCountries.putAll(africanCountries);
        allCountries.putAll(southAmericanCountries);
        allCountries.putAll(canadianProvinces);
        allCountries.putAll(oceaniaCountries);
        allCountries.putAll(caribbeanCountries);
        allCountries.putAll(russianDistricts);

        // The continent name list contributes nothing; only the ten maps are merged.
        return allCountries;
    }

    public TreeMap<String, Integer> getRussianDistricts() {
        return russianDistricts;
    }

    public TreeMap<String, Integer> getSouthAmericanCountries() {
        return southAmericanCountries;
    }

    /**
     * Same live-reference rule as the other getters; this map is also the first one merged by
     * getAllCountries.
     */
    public TreeMap<String, Integer> getUsStates() {
        return usStates;
    }
}
