/*
 * Builds a lookup table from string resource ids to map file names, so that code holding a
 * region's string resource can find the file with its map data. The single static method fills a
 * fresh HashMap on each call and returns it, and nothing is cached or shared between calls. Keys
 * are the generated R.string constants, so a region has a file only if both its string resource
 * and its entry here exist. A lookup with any other id gets null from HashMap.get.
 */
package com.torlenex.android.ezgps;

import java.util.HashMap;

/**
 * Holds no state; it only hosts the static factory method, so callers never need an instance.
 */
public class MapFileTable {

	/**
	 * Returns a new map on every call, so a caller may add or remove entries without changing what
	 * later callers get, but every entry is rebuilt each time. A caller that looks up often can
	 * keep the returned map. Keys are Integers boxed from resource ids, so lookups must pass the
	 * same int id, not the displayed text.
	 */
	public static HashMap<Integer, String> getMapFileNames() {

			// Uses the default capacity, so the map resizes several times as entries go in; this
			// costs only build time and does not affect lookups.
			HashMap<Integer, String> table = new HashMap<>();
            // Insertion order carries no meaning because HashMap iteration order is unspecified,
            // so a caller that lists regions must sort them itself.
            table.put(R.string.Afghanistan, "afghanistan.map");
            table.put(R.string.Africa, "africa.map");
            table.put(R.string.Albania, "albania.map");
            table.put(R.string.Algeria, "algeria.map");
            table.put(R.string.Alabama, "alabama.map");
            table.put(R.string.Alaska, "alaska.map");
            // Alaska has a whole-region key and two split keys, each with its own file. The table
            // does not relate them, so choosing between the whole and the parts is left to the
            // caller.
            table.put(R.string.Alaska_North, "alaska_north.map");
            table.put(R.string.Alaska_South, "alaska_south.map");
            table.put(R.string.Alberta, "alberta.map");
            table.put(R.string.Andorra, "andorra.map");
            table.put(R.string.Angola, "angola.map");
            table.put(R.string.Antigua_Barbuda, "antigua_barbuda.map");
            table.put(R.string.Arizona, "arizona.map");
            table.put(R.string.Arkansas, "arkansas.map");
            table.put(R.string.Argentina, "argentina.map");
            table.put(R.string.Armenia, "armenia.map");
            table.put(R.string.Aruba_Bonaire_Curacao, "aruba_bonaire_curacao.map");
            table.put(R.string.Australia, "australia.map");
            // File names do not follow one pattern: some join words with hyphens and others with
            // underscores, as australia-oceania.map and aruba_bonaire_curacao.map show. A file
            // name therefore cannot be derived from its resource key and must match the stored
            // file exactly.
            table.put(R.string.Australia_Oceania, "australia-oceania.map");
            table.put(R.string.Austria, "austria.map");
            table.put(R.string.Azerbaijan, "azerbaijan.map");
            table.put(R.string.Azores, "azores.map");
            table.put(R.string.Bahamas, "bahamas.map");
            table.put(R.string.Bahrain, "bahrain.map");
            table.put(R.string.Bangladesh, "bangladesh.map");
            table.put(R.string.Barbados, "barbados.map");
            table.put(R.string.Belarus, "belarus.map");
            table.put(R.string.Belgium, "belgium.map");
            table.put(R.string.Belize, "belize.map");
            table.put(R.string.Benin, "benin.map");
            table.put(R.string.Bhutan, "bhutan.map");
            table.put(R.string.Bolivia, "bolivia.map");
            table.put(R.string.Bosnia_Herzegovina, "bosnia-herzegovina.map");
            table.put(R.string.Botswana, "botswana.map");
            table.put(R.string.Brazil, "brazil.map");
            table.put(R.string.British_Columbia, "british-columbia.map");
            table.put(R.string.British_Virgin_Islands, "british_virgin_islands.map");
            table.put(R.string.Bulgaria, "bulgaria.map");
            table.put(R.string.Burkina_Faso, "burkina_faso.map");
            table.put(R.string.Burundi, "burundi.map");
            table.put(R.string.Cambodia, "cambodia.map");
            table.put(R.string.Cameroon, "cameroon.map");
            table.put(R.string.Canary_Islands, "canary-islands.map");
            table.put(R.string.Cape_Verde, "cape-verde.map");
            table.put(R.string.California, "california.map");
            table.put(R.string.Cayman_Islands, "cayman_islands.map");
            table.put(R.string.Central_African_Republic, "central_african_republic.map");
            table.put(R.string.Central_America, "central-america.map");
            // The file names of the Federal_District keys use a shorter -fed-district.map suffix,
            // so here too the file name differs from the spelling of the key.
            table.put(R.string.Central_Federal_District, "central-fed-district.map");
            table.put(R.string.Chad, "chad.map");
            table.put(R.string.Chile, "chile.map");
            table.put(R.string.China, "china.map");
            // Columbia and Colombia are separate keys with separate file names. Each resolves only
            // to its own file, so which file a caller gets depends on which resource id it holds.
            table.put(R.string.Columbia, "columbia.map");
            table.put(R.string.Colombia, "colombia.map");
            table.put(R.string.Colorado, "colorado.map");
            table.put(R.string.Comores, "comores.map");
            // Congo appears under several keys, including Congo_Brazzaville,
            // Congo_Democratic_Republic and DR_Congo, each with its own file name; the table does
            // not merge them.
            table.put(R.string.Congo, "congo.map");
            table.put(R.string.Congo_Brazzaville, "congo-brazzaville.map");
            table.put(R.string.Congo_Democratic_Republic, "congo-democratic-republic.map");
            table.put(R.string.Connecticut, "connecticut.map");
            table.put(R.string.Costa_Rica, "costa_rica.map");
            table.put(R.string.Cote_d_Ivoire, "cote_d_ivoire.map");
            table.put(R.string.Croatia, "croatia.map");
            table.put(R.string.Crimean_Federal_District, "crimean-fed-district.map");
            table.put(R.string.Cuba, "cuba.map");
            table.put(R.string.Cyprus, "cyprus.map");
            table.put(R.string.Czech_Republic, "czech_republic.map");
            table.put(R.string.Delaware, "delaware.map");
            table.put(R.string.Denmark, "denmark.map");
            table.put(R.string.District_of_Columbia, "district-of-columbia.map");
            table.put(R.string.Djibouti, "djibouti.map");
            table.put(R.string.Dominica, "dominica.map");
            table.put(R.string.Dominican_Republic, "dominican_republic.map");
            table.put(R.string.DR_Congo, "dr_congo.map");
            table.put(R.string.Ecuador, "ecuador.map");
            table.put(R.string.Egypt, "egypt.map");
            table.put(R.string.El_Salvador, "el_salvador.map");
            table.put(R.string.England, "england.map");
            table.put(R.string.Equatorial_Guinea, "equatorial_guinea.map");
            table.put(R.string.Eritrea, "eritrea.map");
            table.put(R.string.Estonia, "estonia.map");
            table.put(R.string.Ethiopia, "ethiopia.map");
            table.put(R.string.Faroe_Islands, "faroe_islands.map");
            table.put(R.string.Fiji, "fiji.map");
            table.put(R.string.Finland, "finland.map");
            table.put(R.string.Florida, "florida.map");
            table.put(R.string.France, "france.map");
            // The France_North and France_South file names start with a capital letter, unlike the
            // rest. On a case-sensitive file system, the stored file must match this exact case.
            table.put(R.string.France_North, "France_North.map");
            table.put(R.string.France_South, "France_South.map");
            table.put(R.string.French_Guiana, "french_guiana.map");
            table.put(R.string.French_Guyana, "french_guyana.map");
            table.put(R.string.Gabon, "gabon.map");
            table.put(R.string.Gambia, "gambia.map");
            // Georgia_Asia and Georgia_Country both map to georgia_country.map, so two ids resolve
            // to one file, while the plain Georgia key maps to georgia.map. The values therefore
            // hold that one name twice, and turning the map around into file name to id would keep
            // only one of the two ids.
            table.put(R.string.Georgia_Asia, "georgia_country.map");
            table.put(R.string.Georgia, "georgia.map");
            table.put(R.string.Georgia_Country, "georgia_country.map");
            table.put(R.string.Germany, "germany.map");
            table.put(R.string.Germany_North, "germany_north.map");
            table.put(R.string.Germany_South, "germany_south.map");
            table.put(R.string.Ghana, "ghana.map");
            // Great_Britain, England, Scotland and Wales each have their own entry. Overlapping
            // areas stay as independent keys and files, so nothing here tells a caller that one
            // file covers another.
            table.put(R.string.Great_Britain, "great_britain.map");
            table.put(R.string.Greece, "greece.map");
            table.put(R.string.Guadeloupe, "guadeloupe.map");
            table.put(R.string.Guatemala, "guatemala.map");
            table.put(R.string.Guinea, "guinea.map");
            table.put(R.string.Guinea_Bissau, "guinea_bissau.map");
            table.put(R.string.Guyana, "guyana.map");
            table.put(R.string.Haiti, "haiti.map");
            // Combined regions such as this one sit beside their single-country entries, haiti.map
            // and dominican_republic.map, and each id still maps to exactly one file name.
            table.put(R.string.Haiti_Dominican_Republic, "haiti_dominican_republic.map");
            table.put(R.string.Hawaii, "hawaii.map");
            table.put(R.string.Honduras, "honduras.map");
            table.put(R.string.Hungary, "hungary.map");
            table.put(R.string.Iceland, "iceland.map");
            table.put(R.string.Idaho, "idaho.map");
            table.put(R.string.Illinois, "illinois.map");
            table.put(R.string.India, "india.map");
            table.put(R.string.Indiana, "indiana.map");
            table.put(R.string.Indonesia, "indonesia.map");
            table.put(R.string.Iowa, "iowa.map");
            table.put(R.string.Iran, "iran.map");
            table.put(R.string.Iraq, "iraq.map");
            table.put(R.string.Ireland, "ireland.map");
            table.put(R.string.Israel, "israel.map");
            table.put(R.string.Italy, "italy.map");
            // Position in this list has no effect because the map is keyed by id, so an entry out
            // of alphabetical order, such as this one, behaves the same as any other.
            table.put(R.string.Ireland_And_Northern_Ireland, "ireland_and_northern_ireland.map");
            table.put(R.string.Isle_of_Man, "isle_of_man.map");
            // Ivory_Coast and Cote_d_Ivoire are separate ids with separate files, and so are
            // French_Guiana and French_Guyana; callers get whichever file matches the id they
            // hold.
            table.put(R.string.Ivory_Coast, "ivory-coast.map");
            table.put(R.string.Jamaica, "jamaica.map");
            table.put(R.string.Japan, "japan.map");
            table.put(R.string.Jordan, "jordan.map");
            table.put(R.string.Kansas, "kansas.map");
            table.put(R.string.Kazakhstan, "kazakhstan.map");
            table.put(R.string.Kentucky, "kentucky.map");
            table.put(R.string.Kenya, "kenya.map");
            table.put(R.string.Kosovo, "kosovo.map");
            table.put(R.string.Kuwait, "kuwait.map");
            table.put(R.string.Kyrgyzstan, "kyrgyzstan.map");
            table.put(R.string.Laos, "laos.map");
            table.put(R.string.Latvia, "latvia.map");
            table.put(R.string.Lesotho, "lesotho.map");
            table.put(R.string.Lebanon, "lebanon.map");
            table.put(R.string.Liberia, "liberia.map");
            table.put(R.string.Libya, "libya.map");
            table.put(R.string.Liechtenstein, "liechtenstein.map");
            table.put(R.string.Lithuania, "lithuania.map");
            table.put(R.string.Louisiana, "louisiana.map");
            table.put(R.string.Luxembourg, "luxembourg.map");
            table.put(R.string.Macedonia, "macedonia.map");
            table.put(R.string.Madagascar, "madagascar.map");
            table.put(R.string.Maine, "maine.map");
            table.put(R.string.Malawi, "malawi.map");
            table.put(R.string.Malaysia_Singapore_Brunei, "malaysia_singapore_brunei.map");
            table.put(R.string.Maldives, "maldives.map");
            table.put(R.string.Mali, "mali.map");
            table.put(R.string.Malta, "malta.map");
            table.put(R.string.Manitoba, "manitoba.map");
            table.put(R.string.Martinique, "martinique.map");
            table.put(R.string.Maryland, "maryland.map");
            table.put(R.string.Massachusetts, "massachusetts.map");
            table.put(R.string.Mauritania, "mauritania.map");
            table.put(R.string.Mauritius, "mauritius.map");
            table.put(R.string.Mexico, "mexico.map");
            table.put(R.string.Michigan, "michigan.map");
            table.put(R.string.Minnesota, "minnesota.map");
            table.put(R.string.Mississippi, "mississippi.map");
            table.put(R.string.Missouri, "missouri.map");
            table.put(R.string.Moldova, "moldova.map");
            table.put(R.string.Monaco, "monaco.map");
            table.put(R.string.Mongolia, "mongolia.map");
            table.put(R.string.Montana, "montana.map");
            table.put(R.string.Montenegro, "montenegro.map");
            table.put(R.string.Morocco, "morocco.map");
            table.put(R.string.Mozambique, "mozambique.map");
            table.put(R.string.Myanmar, "myanmar.map");
            // Myanmar and Myanmar_Burma are distinct ids with distinct files, myanmar.map and
            // myanmar_burma.map, and the table does not choose between them.
            table.put(R.string.Myanmar_Burma, "myanmar_burma.map");
            table.put(R.string.Namibia, "namibia.map");
            table.put(R.string.Nebraska, "nebraska.map");
            table.put(R.string.Nepal, "nepal.map");
            table.put(R.string.Netherlands, "netherlands.map");
            table.put(R.string.Nevada, "nevada.map");
            table.put(R.string.New_Brunswick, "new-brunswick.map");
            table.put(R.string.New_Caledonia, "new-caledonia.map");
            // The file name adds an "and" that the key leaves out, so it cannot be produced from
            // the key mechanically.
            table.put(R.string.Newfoundland_Labrador, "newfoundland-and-labrador.map");
            table.put(R.string.New_Hampshire, "new-hampshire.map");
            table.put(R.string.New_Jersey, "new-jersey.map");
            table.put(R.string.New_Mexico, "new-mexico.map");
            table.put(R.string.New_York, "new-york.map");
            table.put(R.string.New_Zealand, "new_zealand.map");
            table.put(R.string.Nicaragua, "nicaragua.map");
            table.put(R.string.Niger, "niger.map");
            table.put(R.string.Nigeria, "nigeria.map");
            table.put(R.string.North_Carolina, "north-carolina.map");
            table.put(R.string.North_Caucasus_Federal_District, "north-caucasus-fed-district.map");
            table.put(R.string.North_Dakota, "north-dakota.map");
            table.put(R.string.North_Korea, "north_korea.map");
            table.put(R.string.Northwestern_Federal_District, "northwestern-fed-district.map");
            table.put(R.string.Northwest_Territories, "northwest-territories.map");
            table.put(R.string.Norway, "norway.map");
            table.put(R.string.Nova_Scotia, "nova-scotia.map");
            table.put(R.string.Nunavut, "nunavut.map");
            table.put(R.string.Ohio, "ohio.map");
            table.put(R.string.Oklahoma, "oklahoma.map");
            table.put(R.string.Oman, "oman.map");
            table.put(R.string.Ontario, "ontario.map");
            table.put(R.string.Oregon, "oregon.map");
            table.put(R.string.Pakistan, "pakistan.map");
            table.put(R.string.Panama, "panama.map");
            table.put(R.string.Papua_New_Guinea, "papua_new_guinea.map");
            table.put(R.string.Paraguay, "paraguay.map");
            table.put(R.string.Pennsylvania, "pennsylvania.map");
            // This file name shares only its last word with the key, so code that builds file
            // names from key names would miss it; only a table lookup finds it.
            table.put(R.string.Persian_Gulf_States, "gcc_states.map");
            table.put(R.string.Peru, "peru.map");
            table.put(R.string.Philippines, "philippines.map");
            table.put(R.string.Poland, "poland.map");
            table.put(R.string.Portugal, "portugal.map");
            table.put(R.string.Prince_Edward_Island, "prince-edward-island.map");
            table.put(R.string.Puerto_Rico, "puerto_rico.map");
            table.put(R.string.Qatar, "qatar.map");
            table.put(R.string.Quebec, "quebec.map");
            table.put(R.string.Rhode_Island, "rhode-island.map");
            table.put(R.string.Romania, "romania.map");
            table.put(R.string.Russia, "russia.map");
            table.put(R.string.Rwanda, "rwanda.map");
            table.put(R.string.Saskatchewan, "saskatchewan.map");
            table.put(R.string.Saudi_Arabia, "saudi_arabia.map");
            table.put(R.string.Sao_Tome_And_Principe, "sao-tome-and-principe.map");
            table.put(R.string.Scotland, "scotland.map");
            table.put(R.string.Senegal, "senegal.map");
            table.put(R.string.Senegal_And_Gambia, "senegal-and-gambia.map");
            table.put(R.string.Serbia, "serbia.map");
            table.put(R.string.Seychelles, "seychelles.map");
            table.put(R.string.Sierra_Leone, "sierra_leone.map");
            table.put(R.string.Singapore, "singapore.map");
            table.put(R.string.Slovakia, "slovakia.map");
            table.put(R.string.Slovenia, "slovenia.map");
            table.put(R.string.Somalia, "somalia.map");
            table.put(R.string.South_Africa, "south_africa.map");
            table.put(R.string.South_Africa_And_Lesotho, "south-africa-and-lesotho.map");
            table.put(R.string.South_Carolina, "south-carolina.map");
            table.put(R.string.South_Dakota, "south-dakota.map");
            table.put(R.string.South_Federal_District, "south-fed-district.map");
            table.put(R.string.South_Korea, "south_korea.map");
            table.put(R.string.South_Sudan, "south_sudan.map");
            table.put(R.string.Spain, "spain.map");
            table.put(R.string.Sri_Lanka, "sri_lanka.map");
            
            // The key abbreviates St while the file name spells out saint, yet St_Lucia below maps
            // to st_lucia.map. Each entry's spelling has to be kept as written.
            table.put(R.string.St_Helena_Ascension_And_Tristan_Da_Cunha, "saint-helena-ascension-and-tristan-da-cunha.map");
            table.put(R.string.St_Lucia, "st_lucia.map");
            table.put(R.string.St_Vincent_Grenada, "st_vincent_grenada.map");
            table.put(R.string.Sudan, "sudan.map");
            table.put(R.string.Suriname, "suriname.map");
            table.put(R.string.Swaziland, "swaziland.map");
            table.put(R.string.Sweden, "sweden.map");
            table.put(R.string.Switzerland, "switzerland.map");
            table.put(R.string.Syria, "syria.map");
            table.put(R.string.Taiwan, "taiwan.map");
            table.put(R.string.Tajikistan, "tajikistan.map");
            table.put(R.string.Tanzania, "tanzania.map");
            table.put(R.string.Tennessee, "tennessee.map");
            table.put(R.string.Texas, "texas.map");
            table.put(R.string.Thailand, "thailand.map");
            table.put(R.string.Togo, "togo.map");
            table.put(R.string.Trinidad_Tobago, "trinidad_tobago.map");
            table.put(R.string.Tunisia, "tunisia.map");
            table.put(R.string.Turkey, "turkey.map");
            table.put(R.string.Turkmenistan, "turkmenistan.map");
            table.put(R.string.Turks_Caicos, "turks_and_caicos.map");
            table.put(R.string.United_Arab_Emirates, "united_arab_emirates.map");
            table.put(R.string.Uganda, "uganda.map");
            table.put(R.string.Ukraine, "ukraine.map");
            table.put(R.string.Uruguay, "uruguay.map");
            // The file name drops the word Islands from the key, another case where only the table
            // links the two.
            table.put(R.string.US_Pacific_Islands,"us-pacific.map");
            table.put(R.string.US_Virgin_Islands, "us_virgin_islands.map");
            table.put(R.string.Utah, "utah.map");
            table.put(R.string.Uzbekistan, "uzbekistan.map");
            table.put(R.string.Vermont, "vermont.map");
            table.put(R.string.Venezuela, "venezuela.map");
            table.put(R.string.Vietnam, "vietnam.map");
            table.put(R.string.Virginia, "virginia.map");
            // This combined key sits beside US_Virgin_Islands and British_Virgin_Islands, and each
            // of the three has its own file.
            table.put(R.string.Virgin_Islands_US_British, "virgin_islands_us_british.map");
            table.put(R.string.Volga_Federal_District, "volga-fed-district.map");
            table.put(R.string.Wales, "wales.map");
            table.put(R.string.Washington, "washington.map");
            table.put(R.string.West_Virginia, "west-virginia.map");
            table.put(R.string.Wisconsin, "wisconsin.map");
            table.put(R.string.Wyoming, "wyoming.map");
            // Ural and Siberian come after the W entries, but as with all entries here, where they
            // sit has no effect on lookups.
            table.put(R.string.Ural_Federal_District, "ural-fed-district.map");
            table.put(R.string.Siberian_Federal_District, "siberian-fed-district.map");
            table.put(R.string.Yemen, "yemen.map");
            table.put(R.string.Yukon, "yukon.map");
            table.put(R.string.Zambia, "zambia.map");
            // Adding a region needs both a string resource, so that R.string has the constant, and
            // a put here. A put with an id already present replaces the earlier file name, because
            // HashMap.put keeps only the last value for each key.
            table.put(R.string.Zimbabwe, "zimbabwe.map");




		// The caller gets the map itself, not a read-only view, and it may change the map freely
		// because the next call builds a new one.
		return table;



	}

}
