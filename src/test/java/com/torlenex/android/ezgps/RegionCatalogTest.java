/*
 * Cross-checks the region tables a download relies on. Each name in RegionCatalog.getAllCountries
 * maps to an id that must have a file in MapFileTable. The name must also have a positive size in
 * MapSizeCalculator and appear as a "State" in RegionCatalog2's parsed catalog. Every continent
 * name must be a key of that catalog's "Country" object.
 */
package com.torlenex.android.ezgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RegionCatalogTest {

    // A region picked in the download list must have a map file, a size for the free-space
    // check and a catalog record, all under the name the list shows.
    @Test
    public void everyListedRegionHasAFileASizeAndACatalogRecord() throws Exception {
        RegionCatalog catalog = new RegionCatalog();
        HashMap<Integer, String> files = MapFileTable.getMapFileNames();
        MapSizeCalculator sizes = new MapSizeCalculator();
        JSONObject countries = new RegionCatalog2().parseCatalog().getJSONObject("Country");
        // Gathers every "State" under every continent into one set, so a region is found whichever
        // continent lists it.
        Set<String> states = new HashSet<>();
        for (Iterator<String> continents = countries.keys(); continents.hasNext(); ) {
            JSONArray regions = countries.getJSONArray(continents.next());
            for (int i = 0; i < regions.length(); i++)
                states.add(regions.getJSONObject(i).getString("State"));
        }
        for (Map.Entry<String, Integer> region : catalog.getAllCountries().entrySet()) {
            // The region name is the failure message, so a failing assertion names the region that
            // lacks a file.
            assertNotNull(region.getKey(), files.get(region.getValue()));
            assertTrue(region.getKey(), sizes.getExtraSpaceMb(region.getKey()) > 0);
            assertTrue(region.getKey(), states.contains(region.getKey()));
        }
        // Continents are checked only against the JSON keys, not against the regions under them.
        for (String continent : catalog.getContinentNames())
            assertTrue(continent, countries.has(continent));
    }

    @Test
    public void unknownRegionsHaveNoSize() {
        // Unknown names and null both give 0 rather than throwing, which is why the check above
        // asks for a size above 0.
        assertEquals(0, new MapSizeCalculator().getExtraSpaceMb("Atlantis"));
        assertEquals(0, new MapSizeCalculator().getExtraSpaceMb(null));
    }
}
