/*
 * Tests the Places lookups and the autocomplete adapter directly, without an activity. They cover
 * name search by prefix within a country, lookup by id, the nearest place within a distance,
 * coordinate formatting and the adapter's hint rows. Places.init runs before each test with the
 * Robolectric application.
 */
package com.torrotia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.torrotia.AppTestBase;
import com.torrotia.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

  @Before
  public void init() {
    Places.init(RuntimeEnvironment.getApplication());
  }

  @Test
  public void namesMatchFromTheStartWithinTheCountry() {
    // Spaces and case are ignored, so " AME " finds Ames. Every hit must start with "ame" and lie
    // in the given country, and the last argument caps the count: "s" with 3 gives exactly 3.
    List<Places.Place> found = Places.findByNameWildcard(" AME ", "United States", 5);
    Places.Place ames = found.stream().filter(p -> p.name.equals("Ames")).findFirst().get();
    assertEquals("Iowa", ames.region);
    assertEquals(42.0f, ames.latitude, 0);
    assertEquals(-93.6f, ames.longitude, 0);
    for (Places.Place place : found) {
      assertTrue(place.name, place.name.toLowerCase().startsWith("ame") && place.country.equals("United States"));
    }
    assertTrue(Places.findByNameWildcard("ames", "Germany", 5).isEmpty());
    assertEquals(3, Places.findByNameWildcard("s", "United States", 3).size());
  }

  @Test
  public void placesAreFoundByIdOnEveryNamesPage() {
    // getFullname(true) adds the country after name and region; false leaves the country out.
    assertEquals("Ames, Iowa, United States", Places.getPlace(AppTestBase.AMES).getFullname(true));
    assertEquals("Oconomowoc, Wisconsin", Places.getPlace(5265499).getFullname(false));
    assertNull(Places.getPlace(1));
  }

  @Test
  public void nearestPlaceIsWithinTheGivenDistanceOrNone() {
    // Ames lies within 40 of 42.03, -93.62 and is found. The point 0, -140 has no place within 40
    // and gets null.
    assertEquals(AppTestBase.AMES, Places.getNearestPlace(42.03f, -93.62f, 40).id);
    assertNull(Places.getNearestPlace(0f, -140f, 40));
  }

  @Test
  public void zeroCoordinatesReadAsSouthAndWest() {
    // Zero latitude prints as S and zero longitude as W; only positive values read N or E.
    // Negative values print their absolute value, so -2 shows as 2.0 W.
    assertEquals("0.0 S, 0.0 W", Places.getFormattedCoord(0f, 0f));
    assertEquals("1.5 N, 2.0 W", Places.getFormattedCoord(1.5f, -2f));
  }

  private static List<Places.Place> filter(MatchPlacesAdapter adapter, String text) {
    boolean[] done = { false };
    // The filter reports through this listener once its results are published. The flag lets
    // waitFor idle the main looper until then.
    adapter.getFilter().filter(text, count -> done[0] = true);
    AppTestBase.waitFor(() -> done[0]);
    List<Places.Place> items = new java.util.ArrayList<>();
    for (int i = 0; i < adapter.getCount(); i++) {
      items.add(adapter.getItem(i));
    }
    return items;
  }

  @Test
  public void autocompleteIgnoresTheRegionAndHintsWhenNothingMatches() {
    MatchPlacesAdapter adapter = new MatchPlacesAdapter(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1);
    adapter.country = "United States";
    // The region after the comma is ignored, so "Ames, Iowa" still lists Ames. No match gives two
    // hint places, the autocomplete_fail1 text and FAIL2, and empty text gives none.
    assertTrue(filter(adapter, "Ames, Iowa").stream().anyMatch(p -> p.id == AppTestBase.AMES));
    List<Places.Place> hints = filter(adapter, "Qqq");
    assertEquals(2, hints.size());
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.autocomplete_fail1), hints.get(0).getFullname(false));
    assertEquals(MatchPlacesAdapter.FAIL2, hints.get(1).name);
    assertEquals(0, filter(adapter, "").size());
  }
}
