/*
 * End-to-end tests of the app's main screens, built on AppTestBase. Each test builds MainActivity,
 * acts as a user through clicks, tabs and the place search, then checks views, stored preferences,
 * started intents or the map. Answers come from the stub server that the base class starts once
 * per class. Tests that stop the server to cause an outage restart it in a finally block, so later
 * tests still get answers. The checks on placeId, latitude and longitude in LocalStorage tie
 * search, locate and results to the same stored place.
 */
package com.torrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.widget.Adapter;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.torrotia.stubs.StubServer;
import com.torrotia.util.CoffeeStore;
import com.torrotia.util.GPS;
import com.torrotia.util.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.torrotia.util.Analytics;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class JobsTest extends AppTestBase {

  /**
   * Full name of AMES as the results and share text print it: name, region, country.
   */
  private static final String AMES_NAME = "Ames, Iowa, United States";

  @Test
  public void startOpensHomeWithResultsHidden() {
    // Results stay hidden in the bottom menu until a place's results open, while map and help are
    // visible from the start.
    start();
    assertTrue(shown(R.id.homeFragment));
    assertFalse(shown(R.id.resultFragment) || shown(R.id.mapFragment) || shown(R.id.helpFragment));
    Menu menu = ((BottomNavigationView) view(R.id.nav_view)).getMenu();
    assertTrue(menu.findItem(R.id.navigation_home).isVisible());
    assertFalse(menu.findItem(R.id.navigation_results).isVisible());
    assertTrue(menu.findItem(R.id.navigation_map).isVisible() && menu.findItem(R.id.navigation_help).isVisible());
  }

  @Test
  public void announcementsComeFromTheStringsServer() {
    start();
    // The first alert after start carries the welcome message. The two announcement texts arrive
    // later from the server, so they are awaited rather than read at once.
    assertTrue(alertMessage().startsWith("Welcome to TorroTia!"));
    waitFor(() -> text(R.id.announcementHome).equals("Clear skies this week: look for the ISS after sunset."));
    waitFor(() -> text(R.id.announcementResults).startsWith("Times are local to the place."));
  }

  @Test
  public void placeByNameIsStoredAndJoinsTheRecentPlaces() {
    start();
    Adapter countries = ((Spinner) view(R.id.countriesSearchbox)).getAdapter();
    // The spinner must list countries in strictly ascending order with custom last. The loop stops
    // before custom so it is never compared, and two equal neighbours would fail the < 0 check.
    assertEquals("custom", countries.getItem(countries.getCount() - 1));
    for (int i = 1; i < countries.getCount() - 1; i++) {
      assertTrue(countries.getItem(i - 1).toString().compareTo(countries.getItem(i).toString()) < 0);
    }
    choosePlace("Ames, Iowa");
    // Choosing Ames stores its id and coordinates, and starts the recent places string as a single
    // name|id entry.
    assertEquals(AMES, LocalStorage.getInt("placeId", -1));
    assertEquals(42.0f, LocalStorage.getFloat("latitude", 0), 0);
    assertEquals(-93.6f, LocalStorage.getFloat("longitude", 0), 0);
    assertEquals("Ames|" + AMES, LocalStorage.getString("recentPlaces", ""));
  }

  @Test
  public void noMatchingPlaceOffersTheCoordinatesTab() {
    start();
    // Qqq matches no place, so the list holds two hint rows. Row 0 carries the autocomplete_fail1
    // text, and clicking row 1 switches the search to the coordinates tab.
    AutoCompleteTextView box = typePlace("United States", "Qqq");
    assertEquals(2, box.getAdapter().getCount());
    assertEquals(activity.getString(R.string.autocomplete_fail1), ((TextView) box.getAdapter().getView(0, null, new android.widget.FrameLayout(activity))).getText().toString());
    box.getOnItemClickListener().onItemClick(null, null, 1, 1);
    idle();
    assertTrue(shown(R.id.byCoordBox));
    assertFalse(shown(R.id.byNameBox));
  }

  @Test
  public void coordinatesAreStoredAsTheCustomPlace() throws Exception {
    start();
    ((TabLayout) view(R.id.searchBoxTabs)).getTabAt(1).select();
    // Tab index 1 holds the coordinates inputs.
    idle();
    assertTrue(shown(R.id.byCoordBox));
    Thread.sleep(300);
    ((Spinner) view(R.id.inputLatitudeDir)).setSelection(1);
    ((TextView) view(R.id.inputLongitude)).setText("10");
    ((TextView) view(R.id.inputLatitude)).setText("23,5");
    // Direction item 1 makes the latitude negative, and the comma in 23,5 is read as a decimal
    // point. So -23.5 is stored with longitude 10, and the stored placeId becomes 1695.
    idle();
    assertEquals(1695, LocalStorage.getInt("placeId", -1));
    assertEquals(-23.5f, LocalStorage.getFloat("latitude", 0), 0);
    assertEquals(10f, LocalStorage.getFloat("longitude", 0), 0);

    Thread.sleep(300);
    ((TextView) view(R.id.inputLatitude)).setText("north");
    // Text that is not a number raises an Invalid latitude alert and empties the field. The stored
    // latitude keeps the last valid value, -23.5.
    assertTrue(alertMessage().startsWith("Invalid latitude"));
    assertEquals("", text(R.id.inputLatitude));
    assertEquals(-23.5f, LocalStorage.getFloat("latitude", 0), 0);
  }

  @Test
  public void locateMeUsesTheDeviceLocation() {
    // With the permission granted and a last known GPS location near Ames, start alone locates the
    // device and stores the nearest place's id.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    setDeviceLocation(42.03, -93.62);
    start();
    waitFor(() -> LocalStorage.getInt("placeId", -1) == AMES);

    // Moving the device near Herten and pressing the button locates again, and Herten replaces
    // Ames.
    setDeviceLocation(51.61, 7.13);
    click(R.id.btnLocateMe);
    waitFor(() -> LocalStorage.getInt("placeId", -1) == HERTEN);
  }

  @Test
  public void locateMeFallsBackToGeoIpWhenTheDeviceSaysNo() {
    start();
    // Start asks for fine location. Denying it makes the app fall back to GeoIP, whose answer
    // stores Herten and the country code DE.
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    activity.onRequestPermissionsResult(GPS.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION,
        new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
        new int[] { PackageManager.PERMISSION_DENIED });
    waitFor(() -> LocalStorage.getInt("placeId", -1) == HERTEN);
    assertEquals("DE", LocalStorage.getString("countryCode", null));
  }

  @Test
  public void failedLocateFromTheButtonAlerts() {
    // With the server down, neither the device nor GeoIP gives a place, so the button's locate
    // ends in the autolocate_failed alert and no placeId is stored (-1 is the read default).
    // restartServer in finally brings the server back even when an assertion fails.
    StubServer.stop();
    try {
      start();
      click(R.id.btnLocateMe);
      activity.onRequestPermissionsResult(GPS.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION,
          new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
          new int[] { PackageManager.PERMISSION_DENIED });
      assertEquals(activity.getString(R.string.autolocate_failed), alertMessage());
      assertEquals("US", LocalStorage.getString("countryCode", null));
      assertEquals(-1, LocalStorage.getInt("placeId", -1));
    } finally {
      restartServer();
    }
  }

  @Test
  public void recentPlaceShowsOnFocusAndOpensTheResults() {
    start();
    choosePlace("Ames, Iowa");
    // Herten is stored directly, without the search, so the recent list still holds only Ames.
    // Tapping that entry stores Ames again and opens the results.
    storePlace(HERTEN, 51.6f, 7.1f);
    view(R.id.placesSearchbox).requestFocus();
    idle();
    assertTrue(shown(R.id.recentPlaces));
    assertEquals("Ames", text(R.id.recentPlace1));
    assertFalse(shown(R.id.recentPlace2));
    click(R.id.recentPlace1);
    assertEquals(AMES, LocalStorage.getInt("placeId", -1));
    assertTrue(shown(R.id.resultFragment));
  }

  @Test
  public void resultsListThePassesOfTheStoredPlace() {
    storePlace(AMES, 42.0f, -93.6f);
    start();
    click(R.id.btnFindVisibleTimings);
    // The loading screen shows right after the click, before the answer lands; the entries screen
    // replaces it later.
    assertTrue(shown(R.id.resultLoadingScreen));
    waitFor(() -> shown(R.id.resultEntriesScreen));
    assertEquals(AMES_NAME, text(R.id.resultPlaceName));
    // Sunrise is checked only against the HH:MM pattern. The time zone text depends on the place:
    // UTC-06:00 for Ames and UTC for Herten.
    assertTrue(text(R.id.resultSunrise).matches("Sunrise: \\d\\d:\\d\\d"));
    assertEquals("Time zone: UTC-06:00", text(R.id.resultTimezone));
    List<String> times = entryTimes();
    assertFalse(times.isEmpty());

    click(R.id.resultsBackBtn);
    assertTrue(shown(R.id.homeFragment));
    // Back returns home, and the second place's results must differ in at least one pass time.
    // Waiting for the name to start with Herten keeps the check from reading the old screen.
    storePlace(HERTEN, 51.6f, 7.1f);
    click(R.id.btnFindVisibleTimings);
    waitFor(() -> shown(R.id.resultEntriesScreen) && text(R.id.resultPlaceName).startsWith("Herten"));
    assertEquals("Time zone: UTC", text(R.id.resultTimezone));
    assertNotEquals(times, entryTimes());
  }

  @Test
  public void resultsShowTheErrorScreenWhenTheServerIsDown() {
    storePlace(HERTEN, 51.6f, 7.1f);
    start();
    // The server is stopped only after start, so the results request is the call that finds it
    // down.
    StubServer.stop();
    try {
      click(R.id.btnFindVisibleTimings);
      waitFor(() -> shown(R.id.resultErrorScreen));
      assertFalse(shown(R.id.resultEntriesScreen));
    } finally {
      restartServer();
    }
  }

  @Test
  public void resultsAreServedFromTheCacheWhenOffline() {
    storePlace(AMES, 42.0f, -93.6f);
    start();
    // The first load runs while the server is up. Offline, the test waits for either screen, so an
    // error screen fails the assertion instead of timing out, and the times must equal the first
    // load's.
    click(R.id.btnFindVisibleTimings);
    waitFor(() -> shown(R.id.resultEntriesScreen));
    List<String> times = entryTimes();
    click(R.id.resultsBackBtn);
    StubServer.stop();
    try {
      click(R.id.btnFindVisibleTimings);
      waitFor(() -> shown(R.id.resultEntriesScreen) || shown(R.id.resultErrorScreen));
      assertTrue(shown(R.id.resultEntriesScreen));
      assertEquals(times, entryTimes());
    } finally {
      restartServer();
    }
  }

  @Test
  public void shareSendsALinkToThePlace() {
    storePlace(AMES, 42.0f, -93.6f);
    start();
    click(R.id.btnFindVisibleTimings);
    waitFor(() -> shown(R.id.resultEntriesScreen));
    // Share starts a chooser wrapping a send intent. Its text carries the place name and a link
    // with the coordinates as absolute values, North and West words, and the URL-encoded full
    // name.
    click(R.id.resultsShareBtn);
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("Satellite passes over " + AMES_NAME
        + ": https://satpass.example/#42.0,North,93.6,West;3;Ames%2C%20Iowa%2C%20United%20States",
        share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void mapShowsMyPlaceAndMovesTheSatellitesWhileShown() throws Exception {
    storePlace(AMES, 42.0f, -93.6f);
    start();
    openTab(R.id.navigation_map);
    assertTrue(shown(R.id.mapFragment));
    // getMapAsync hands the map to a callback, so a one-element array carries it out of the
    // lambda.
    GoogleMap[] map = new GoogleMap[1];
    SupportMapFragment mapView = (SupportMapFragment) activity.getSupportFragmentManager()
        .findFragmentById(R.id.mapFragment).getChildFragmentManager().findFragmentById(R.id.map);
    mapView.getMapAsync(googleMap -> map[0] = googleMap);
    // The test waits for 4 polylines and 9 markers. It then expects marker 0 at the stored place,
    // an empty style array, rotation gestures off and a camera target set.
    waitFor(() -> map[0] != null && map[0].polylines.size() == 4 && map[0].markers.size() == 9);
    LatLng mine = map[0].markers.get(0).getPosition();
    assertEquals(42.0, mine.latitude, 1e-5);
    assertEquals(-93.6, mine.longitude, 1e-5);
    assertEquals("[]", map[0].style.json.trim());
    assertFalse(map[0].getUiSettings().rotateGesturesEnabled);
    assertNotNull(map[0].cameraTarget);

    Marker satellite = map[0].markers.get(1);
    LatLng before = satellite.getPosition();
    // Marker 1 moves while the map tab is shown, and the wait ends at its first latitude change.
    waitFor(() -> satellite.getPosition().latitude != before.latitude);

    openTab(R.id.navigation_help);
    LatLng hidden = satellite.getPosition();
    // After switching to help, a real 1.5 s sleep plus 2 s of looper time pass while the marker
    // stays put, so position updates stop while the map is hidden.
    Thread.sleep(1500);
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    assertEquals(hidden.latitude, satellite.getPosition().latitude, 0);
  }

  @Test
  public void helpEmailOpensAMailApp() {
    start();
    openTab(R.id.navigation_help);
    assertTrue(shown(R.id.helpFragment));
    // The help text and the mailto data of the sendto intent must carry the same address.
    assertTrue(text(R.id.helpEmail).contains("contact@mail.example"));
    click(R.id.helpEmail);
    Intent mail = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    assertEquals("mailto:contact@mail.example", mail.getDataString());
  }

  @Test
  public void coffeeIsBoughtOnlyWhenTheStorePays() {
    start();
    // A non-null getCoffeeDetails(1, "US") means the coffee details have loaded. Only then is the
    // country set to US, which gives the 2.99 price.
    waitFor(() -> CoffeeStore.getCoffeeDetails(1, "US") != null);
    setCountryCode("US");
    click(R.id.coffeeButtonFragment);
    Dialog store = ShadowDialog.getLatestDialog();
    assertTrue(store.isShowing());
    // The count starts at 1 and plus makes it 2, so the total is 2 × 2.99 = 5.98.
    assertEquals("1", dialogText(store, R.id.coffeeCount));
    assertEquals("$2.99 per coffee", dialogText(store, R.id.coffeeUnitPrice));
    store.findViewById(R.id.coffeePlus).performClick();
    assertEquals("Total: $5.98", dialogText(store, R.id.coffeeTotalPrice));

    // The first purchase is not approved, so the store contents stay up and no thanks appears.
    // approveNextPurchase lets the next click succeed, the thanks replace the contents, and
    // closing the thanks closes the dialog.
    store.findViewById(R.id.coffeePurchaseBtn).performClick();
    idle();
    assertTrue(store.findViewById(R.id.storeContents).isShown());
    assertFalse(store.findViewById(R.id.storeThanks).isShown());

    BillingClient.approveNextPurchase();
    store.findViewById(R.id.coffeePurchaseBtn).performClick();
    waitFor(() -> store.findViewById(R.id.storeThanks).isShown());
    assertFalse(store.findViewById(R.id.storeContents).isShown());
    store.findViewById(R.id.coffeeThanksDialogClose).performClick();
    idle();
    assertFalse(store.isShowing());
  }

  @Test
  public void backReturnsToThePreviousTabThenLeaves() {
    start();
    openTab(R.id.navigation_help);
    openTab(R.id.navigation_map);
    // Back walks the tab history: from map to help, from help to home, and from home it finishes
    // the activity.
    activity.onBackPressed();
    idle();
    assertTrue(shown(R.id.helpFragment));
    activity.onBackPressed();
    idle();
    assertTrue(shown(R.id.homeFragment));
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void tabOpensAndCoffeeAreLogged() throws Exception {
    start();
    // The mock replaces the static analytics field only after start, so only later events are
    // verified: help_new for the help tab and openedCoffee for the coffee button, each with null
    // parameters.
    FirebaseAnalytics analytics = mock(FirebaseAnalytics.class);
    setStatic(Analytics.class, "firebaseAnalytics", analytics);
    openTab(R.id.navigation_help);
    verify(analytics).logEvent("help_new", null);
    openTab(R.id.navigation_home);
    click(R.id.coffeeButtonFragment);
    verify(analytics).logEvent("openedCoffee", null);
  }

  private static String dialogText(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  private void setDeviceLocation(double latitude, double longitude) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setTime(System.currentTimeMillis());
    LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    // Robolectric's shadow LocationManager returns this as the GPS provider's last known location
    // until it is replaced.
    shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
  }

  private List<String> entryTimes() {
    List<String> times = new ArrayList<>();
    // Collects times from the good, average and poor groups in that order. Two lists are equal
    // only if they hold the same times in the same groups and order.
    for (int group : new int[] { R.id.resultGoodEntries, R.id.resultAvgEntries, R.id.resultPoorEntries }) {
      android.view.ViewGroup entries = view(group);
      for (int i = 0; i < entries.getChildCount(); i++) {
        times.add(((TextView) entries.getChildAt(i).findViewById(R.id.resultEntryTime)).getText().toString());
      }
    }
    return times;
  }

  /**
   * Wraps the checked exception, so the helper can sit in finally blocks of tests that declare no
   * exceptions.
   */
  private static void restartServer() {
    try {
      StubServer.start();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
