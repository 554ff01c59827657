/*
 * Tests result entries, reminders, the coffee store, the search box, map paths and tab back
 * navigation, mostly by handing built answers straight to the app's response handlers. showResults
 * first opens real results for Ames, then passes a built OkHttp Response to a new ResultsHandler,
 * so each test controls what is shown. timing and answer build the JSON that the handler reads.
 * Reminders, the store and the map follow the same pattern: set up through the UI, then drive one
 * handler or control and check views, alarms, notifications or markers.
 */
package com.torrotia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.torrotia.AppTestBase;
import com.torrotia.R;
import com.torrotia.util.Analytics;
import com.torrotia.util.CoffeeStore;
import com.torrotia.util.LocalStorage;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

public class FragmentsTest extends AppTestBase {

  /**
   * Seconds per minute, because pass epochs are in seconds.
   */
  private static final long MINUTE = 60;

  // Results and their entries, from answers given to the app's own response handler.

  private static Response response(int code, String body) {
    // Response.Builder needs a request, so this one only fills that slot; the handler is called
    // with a null call.
    Request request = new Request.Builder().url("https://api.satpass.example/v1.1/passes").build();
    return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(code).message("")
        .body(ResponseBody.create(body, MediaType.get("application/json"))).build();
  }

  /**
   * Builds one pass whose start epoch is in seconds. The name upper-cased becomes the title, so
   * iss gives ISS station, and visibility decides which result group the entry joins.
   */
  private static JSONObject timing(String name, String visibility, long epoch) throws Exception {
    return new JSONObject().put("name", name).put("title", name.toUpperCase() + " station")
        .put("start", new JSONObject().put("time", "21:05").put("date", "Sun 13 Dec").put("epoch", epoch))
        .put("mins", 4).put("startDir", 310).put("startDirText", "North-West").put("endDir", 120)
        .put("endDirText", "South-East").put("startElev", 10).put("maxElev", 60).put("endElev", 15)
        .put("brightness", -2.46).put("brightnessText", "bright").put("visibility", visibility);
  }

  /**
   * Wraps the passes in the top-level answer together with sunrise, sunset and the time zone text.
   */
  private static String answer(JSONObject... timings) throws Exception {
    return new JSONObject().put("sunrise", "07:01").put("sunset", "16:30")
        .put("timezoneOffsetText", "UTC+1").put("timings", new JSONArray(List.of(timings))).toString();
  }

  /** Opens the results as a user would, then hands the app's handler the given answer. */
  private void showResults(int code, String body) throws Exception {
    storePlace(AMES, 42.0f, -93.6f);
    start();
    click(R.id.btnFindVisibleTimings);
    waitFor(() -> shown(R.id.resultEntriesScreen));
    ResultFragment results = (ResultFragment) activity.getSupportFragmentManager().findFragmentById(R.id.resultFragment);
    // ResultsHandler is an inner class, so it is created on the live fragment. onResponse runs
    // directly on the test thread, and idle then runs any work it left on the main looper.
    results.new ResultsHandler().onResponse(null, response(code, body));
    idle();
  }

  private View entry(int group, int index) {
    return ((ViewGroup) view(group)).getChildAt(index);
  }

  private static String text(View entry, int id) {
    return ((TextView) entry.findViewById(id)).getText().toString();
  }

  @Test
  public void passEntryShowsThePassAndRevealsTheAnglesOnDetails() throws Exception {
    showResults(200, answer(timing("iss", "good", System.currentTimeMillis() / 1000 + 3600)));
    // A good pass one hour ahead becomes the first entry of the good group.
    View entry = entry(R.id.resultGoodEntries, 0);
    assertEquals("21:05, Sun 13 Dec", text(entry, R.id.resultEntryTime));
    assertEquals("ISS station", text(entry, R.id.resultEntryTitle));
    assertEquals("bright", text(entry, R.id.resultEntryBrightnessText));
    GradientDrawable label = (GradientDrawable) entry.findViewById(R.id.resultEntryBrightnessText).getBackground();
    assertEquals(activity.getColor(R.color.label_bright), label.getColor().getDefaultColor());
    // Brightness -2.46 shows rounded to one decimal, as (-2.5).
    assertEquals("(-2.5)", text(entry, R.id.resultEntryBrightnessNumber));
    assertEquals("4 min", text(entry, R.id.resultEntryDuration));
    assertEquals("North-West", text(entry, R.id.resultEntryStartDirText));
    // Elevations show as start / max / end.
    assertEquals("Elevation: 10° / 60° / 15°", text(entry, R.id.resultEntryElevation));
    // Direction angles stay hidden until details is tapped. The link then hides itself and the
    // start angle 310° and the end direction show.
    assertFalse(entry.findViewById(R.id.resultEntryStartDir).isShown());
    entry.findViewById(R.id.resultEntryDetailsLink).performClick();
    assertEquals("(310°)", text(entry, R.id.resultEntryStartDir));
    assertTrue(entry.findViewById(R.id.resultEntryEndDir).isShown());
    assertFalse(entry.findViewById(R.id.resultEntryDetailsLink).isShown());
    // The note text is awaited rather than read at once after the tap.
    waitFor(() -> entry.findViewById(R.id.resultEntryNote).isShown());
    assertTrue(text(entry, R.id.resultEntryNote).startsWith("The International Space Station"));
    // The only entry in its group shows no separator line.
    assertFalse(entry.findViewById(R.id.resultSeparatorLine).isShown());
  }

  @Test
  public void resultsAreGroupedByVisibility() throws Exception {
    long soon = System.currentTimeMillis() / 1000 + 3600;
    // Four passes: one good, two poor, one unknown. None of the counted groups takes the unknown
    // pass, the average header stays hidden, and the poor group keeps answer order with a
    // separator only under its first entry.
    showResults(200, answer(timing("hst", "poor", soon), timing("iss", "good", soon),
        timing("css", "poor", soon), timing("noaa", "unknown", soon)));
    assertEquals("Sunrise: 07:01", text(R.id.resultSunrise));
    assertEquals(1, ((ViewGroup) view(R.id.resultGoodEntries)).getChildCount());
    assertFalse(shown(R.id.resultErrorNoGoodTimings));
    assertFalse(shown(R.id.resultAvgTimingsHeader));
    assertTrue(shown(R.id.resultPoorTimingsHeader));
    assertEquals(2, ((ViewGroup) view(R.id.resultPoorEntries)).getChildCount());
    assertEquals("HST station", text(entry(R.id.resultPoorEntries, 0), R.id.resultEntryTitle));
    assertTrue(entry(R.id.resultPoorEntries, 0).findViewById(R.id.resultSeparatorLine).isShown());
    assertFalse(entry(R.id.resultPoorEntries, 1).findViewById(R.id.resultSeparatorLine).isShown());
    assertFalse(entry(R.id.resultPoorEntries, 0).findViewById(R.id.resultEntryNote).isShown());

    ResultFragment results = (ResultFragment) activity.getSupportFragmentManager().findFragmentById(R.id.resultFragment);
    // A second answer replaces the first. With only an average pass, the good group is empty and
    // shows its no-good message, and a single entry fragment remains, so old entries are removed
    // rather than added to.
    results.new ResultsHandler().onResponse(null, response(200, answer(timing("hst", "average", soon))));
    idle();
    assertTrue(shown(R.id.resultErrorNoGoodTimings));
    assertEquals(0, ((ViewGroup) view(R.id.resultGoodEntries)).getChildCount());
    assertTrue(shown(R.id.resultAvgTimingsHeader));
    assertFalse(shown(R.id.resultPoorTimingsHeader));
    assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
        .filter(fragment -> fragment instanceof ResultEntryFragment).count());
  }

  @Test
  public void failedAnswersShowTheErrorScreen() throws Exception {
    // Each case must show the error screen: a 500 status, a body that is not JSON, and JSON
    // without timings.
    for (String[] failure : new String[][] { { "500", "{}" }, { "200", "not json" }, { "200", "{\"sunrise\":\"07:01\"}" } }) {
      showResults(Integer.parseInt(failure[0]), failure[1]);
      assertTrue(failure[1], shown(R.id.resultErrorScreen));
      assertFalse(shown(R.id.resultEntriesScreen));
    }
    // The mock is set after the loop, so only the event from the 503 answer is verified.
    FirebaseAnalytics analytics = mock(FirebaseAnalytics.class);
    setStatic(Analytics.class, "firebaseAnalytics", analytics);
    ResultFragment results = (ResultFragment) activity.getSupportFragmentManager().findFragmentById(R.id.resultFragment);
    results.new ResultsHandler().onResponse(null, response(503, "{}"));
    idle();
    verify(analytics).logEvent("error_load_res_new", null);
  }

  // Reminders: the largest lead of 30, 10 or 0 minutes that is still to come.

  private String remind(long minutesAhead) throws Exception {
    // The pass starts minutesAhead minutes plus 20 seconds from now. The extra seconds keep
    // whole-minute divisions in the checks from dropping below the expected value as the test
    // runs; 45 minutes ahead gives an alarm 15 minutes from now.
    showResults(200, answer(timing("iss", "good", System.currentTimeMillis() / 1000 + minutesAhead * MINUTE + 20)));
    // Clears earlier dialogs such as the welcome alert, so alertMessage reads the reminder's
    // alert.
    ShadowDialog.reset();
    entry(R.id.resultGoodEntries, 0).findViewById(R.id.remindButton).performClick();
    return alertMessage();
  }

  private ShadowAlarmManager alarms() {
    return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
  }

  @Test
  public void reminderAlarmShowsANotificationBeforeThePass() throws Exception {
    // 45 minutes ahead allows the 30-minute lead, so the alarm falls 45 − 30 = 15 minutes from
    // now. Sending its operation posts the notification.
    assertEquals("We will remind you 30 minutes before the pass.", remind(45));
    ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
    long inMinutes = (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000;
    assertEquals(15, inMinutes);
    alarm.operation.send();
    idle();
    NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = shadowOf(notifications).getAllNotifications().get(0);
    assertEquals("A satellite pass is coming", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("The pass starts in 30 minutes.", notification.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void reminderLeadShrinksAsThePassNears() throws Exception {
    // 20 minutes ahead is under 30, so the 10-minute lead puts the alarm 10 minutes out. At 5
    // minutes ahead only the 0 lead is left, so the alarm falls at the pass start, 5 minutes out.
    assertEquals("We will remind you 10 minutes before the pass.", remind(20));
    assertEquals(10, (alarms().getNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis()) / 60000);
    assertEquals("We will remind you when the pass starts.", remind(5));
    assertEquals(5, (alarms().getNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis()) / 60000);
  }

  @Test
  public void pastPassGetsNoReminder() throws Exception {
    // A pass that started 10 minutes ago gets the already-over message and no alarm.
    assertEquals("This pass is already over.", remind(-10));
    assertNull(alarms().getNextScheduledAlarm());
  }

  // The coffee store: the country's tier and a count from 1 to 10.

  private Dialog openStore(String countryCode) {
    // The country is set only after the coffee details have loaded and the start's own country
    // code is stored, so nothing overwrites it.
    start();
    waitFor(() -> CoffeeStore.getCoffeeDetails(1, "US") != null);
    setCountryCode(countryCode);
    click(R.id.coffeeButtonFragment);
    return ShadowDialog.getLatestDialog();
  }

  @Test
  public void coffeeCountStaysWithinOneToTen() {
    // Minus at 1 stays at 1, and twelve pluses stop at 10. GB is priced at 2.99 like US, so the
    // total is 10 × 2.99 = 29.90.
    Dialog store = openStore("GB");
    store.findViewById(R.id.coffeeMinus).performClick();
    assertEquals("1", ((TextView) store.findViewById(R.id.coffeeCount)).getText().toString());
    for (int i = 0; i < 12; i++) {
      store.findViewById(R.id.coffeePlus).performClick();
    }
    assertEquals("10", ((TextView) store.findViewById(R.id.coffeeCount)).getText().toString());
    assertEquals("Total: $29.90", ((TextView) store.findViewById(R.id.coffeeTotalPrice)).getText().toString());
  }

  @Test
  public void quickSecondTapOnCoffeeOpensTheOneStore() {
    start();
    // Two taps before the looper runs still leave a store whose contents show.
    view(R.id.coffeeButtonFragment).performClick();
    view(R.id.coffeeButtonFragment).performClick();
    idle();
    assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.storeContents).isShown());
  }

  @Test
  public void otherCountriesGetTheSecondTier() {
    // BR gets the second tier at 0.99, and with the starting count of 1 the total equals the unit
    // price.
    Dialog store = openStore("BR");
    assertEquals("$0.99 per coffee", ((TextView) store.findViewById(R.id.coffeeUnitPrice)).getText().toString());
    assertEquals("Total: $0.99", ((TextView) store.findViewById(R.id.coffeeTotalPrice)).getText().toString());
  }

  // The search box: coordinates and the recent places.

  @Test
  public void badLongitudeIsRejectedAndWestIsNegative() throws Exception {
    start();
    ((Spinner) view(R.id.inputLongitudeDir)).setSelection(1);
    idle();
    Thread.sleep(300);
    ((TextView) view(R.id.inputLatitude)).setText("12.25");
    ((TextView) view(R.id.inputLongitude)).setText("45.5");
    idle();
    assertEquals(-45.5f, LocalStorage.getFloat("longitude", 0), 0);
    assertEquals(12.25f, LocalStorage.getFloat("latitude", 0), 0);
    Thread.sleep(300);
    ((TextView) view(R.id.inputLongitude)).setText("4x");
    assertTrue(alertMessage().startsWith("Invalid longitude"));
    assertEquals("", text(R.id.inputLongitude));
  }

  @Test
  public void recentPlacesKeepTheThreeNewestWithoutRepeats() {
    start();
    choosePlace("Ames, Iowa");
    choosePlace("Shawnee, Kansas");
    choosePlace("Ames, Iowa");
    choosePlace("Broomfield, Colorado");
    choosePlace("Schenectady, New York");
    // The repeated Ames adds nothing, so the list stays Shawnee, Ames. Broomfield and Schenectady
    // then push Ames out, leaving the three newest, newest first, as comma-separated name|id
    // entries.
    assertTrue(LocalStorage.getString("recentPlaces", "").matches("Schenectady\\|\\d+,Broomfield\\|\\d+,Shawnee\\|\\d+"));
    view(R.id.placesSearchbox).requestFocus();
    idle();
    // Entries show newest first, so Broomfield is second and a third entry is present.
    assertEquals("Broomfield", text(R.id.recentPlace2));
    assertTrue(shown(R.id.recentPlace3));
  }

  @Test
  public void recentPlaceWithACommaInItsNameShowsAfterARestart() {
    start();
    // Recent entries are separated by commas, and this name itself holds a comma. Reading the list
    // after a second start() must still show the name whole, after Ames, which is newest.
    choosePlace("Spain", "Sant Pere, Santa Caterina i La Ribera, Catalonia");
    choosePlace("Ames, Iowa");
    start();
    view(R.id.placesSearchbox).requestFocus();
    idle();
    assertEquals("Ames", text(R.id.recentPlace1));
    assertEquals("Sant Pere, Santa Caterina i La Ribera", text(R.id.recentPlace2));
  }

  // The map: markers between the path's minute points.

  @Test
  public void satelliteMarkersAreInterpolatedAlongTheirPath() throws Exception {
    storePlace(AMES, 42.0f, -93.6f);
    start();
    openTab(R.id.navigation_map);
    GoogleMap[] map = new GoogleMap[1];
    MapFragment mapTab = (MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapFragment);
    ((SupportMapFragment) mapTab.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
    // Waits for the 9 markers from the start's own load, so the built answer's markers are counted
    // on top of them: 11 means two more.
    waitFor(() -> map[0] != null && map[0].markers.size() == 9);
    long now = System.currentTimeMillis() / 1000;
    // Path points are one per minute. Sat started 90 s ago, so its marker sits halfway between
    // [10,20] and [20,40], at 15, 30, and on this path the longitude is always twice the latitude.
    // The polylines drop from 4 to 3, one per entry in the answer.
    JSONArray path = new JSONArray("[[0,0],[10,20],[20,40]]");
    String body = new JSONObject()
        .put("sat", new JSONObject().put("startEpoch", now - 90).put("title", "Sat").put("focus", true).put("path", path))
        .put("later", new JSONObject().put("startEpoch", now + 600).put("title", "Later").put("path", path))
        .put("ended", new JSONObject().put("startEpoch", now - 3600).put("title", "Ended").put("path", path))
        .toString();
    // OnPathResponse is an inner class created on the live map fragment and handed the built
    // answer directly.
    mapTab.new OnPathResponse().onResponse(null, response(200, body));
    waitFor(() -> map[0].markers.size() == 11);
    assertEquals(3, map[0].polylines.size());
    LatLng sat = map[0].markers.get(9).getPosition();
    assertEquals(15, sat.latitude, 1);
    assertEquals(2 * sat.latitude, sat.longitude, 1e-9);
  }

  // Back to a tab shows it as it was, without loading it again.

  @Test
  public void backToTheResultsKeepsTheirEntries() throws Exception {
    // The ISS entry from the handed-in answer still shows after going to the map and back.
    showResults(200, answer(timing("iss", "good", System.currentTimeMillis() / 1000 + 3600)));
    openTab(R.id.navigation_map);
    activity.onBackPressed();
    idle();
    assertTrue(shown(R.id.resultEntriesScreen));
    assertEquals("ISS station", text(entry(R.id.resultGoodEntries, 0), R.id.resultEntryTitle));
  }
}
