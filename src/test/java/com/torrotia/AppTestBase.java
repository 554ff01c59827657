/*
 * Base for Robolectric tests that run the whole app. It starts the stub server once per class,
 * resets the app's static fields before each test, and waits out open HTTP calls after each one.
 * Each test builds a fresh MainActivity with start() and drives it through view lookups, clicks,
 * tab changes and the place search. waitFor is the shared way to let network answers land: it runs
 * the main looper in 20 ms steps until a condition holds or 20 seconds of real time pass.
 */
package com.torrotia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.torrotia.fragments.CoffeeButtonFragment;
import com.torrotia.stubs.StubServer;
import com.torrotia.util.GPS;
import com.torrotia.util.GeoIP;
import com.torrotia.util.Http;
import com.torrotia.util.LocalStorage;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Stack;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as Android does, with the server stand-ins up, and drives it as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

  /**
   * Place ids that tests compare with the stored placeId. PlacesTest checks that AMES resolves to
   * Ames, Iowa, and JobsTest expects HERTEN after locating near 51.61, 7.13 or through GeoIP.
   */
  public static final int AMES = 4846834, HERTEN = 2905560;
  protected MainActivity activity;

  /**
   * Runs once per test class, so the server stays up across tests. A test that stops it must start
   * it again, as JobsTest's restartServer does.
   */
  @BeforeClass
  public static void startServers() throws Exception {
    StubServer.start();
  }

  /** The app keeps its state in static fields, which outlive each test's activity. */
  @Before
  public void resetStaticState() throws Exception {
    // Each field is found by name through reflection, so renaming any of these fields in the app
    // makes every test fail here with NoSuchFieldException.
    setStatic(MainActivity.class, "backStack", new Stack<String>());
    setStatic(MainActivity.class, "currTab", null);
    setStatic(GeoIP.class, "location", null);
    setStatic(GeoIP.class, "error", null);
    setStatic(GPS.class, "mLocationPermissionGranted", false);
    setStatic(CoffeeButtonFragment.class, "coffeeStoreFragment", null);
  }

  /** Lets the calls a test's start made end in that test, so that no answer lands in the next one. */
  @After
  public void awaitNetworkCalls() throws Exception {
    // httpClient is read by reflection and is still null if no request was ever made, in which
    // case there is nothing to wait for.
    Field field = Http.class.getDeclaredField("httpClient");
    field.setAccessible(true);
    OkHttpClient client = (OkHttpClient) field.get(null);
    if (client != null) {
      // waitFor keeps idling the main looper while this waits, so callbacks that the finishing
      // calls hand back to the main thread can run.
      waitFor(() -> client.dispatcher().runningCallsCount() == 0);
    }
  }

  /**
   * Writes a static field whatever its access modifier. The value must suit the field's type, or
   * Field.set throws IllegalArgumentException; a static final field can't be written this way.
   */
  public static void setStatic(Class<?> owner, String name, Object value) throws Exception {
    Field field = owner.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  /** Stores a place as if it had been chosen before this start. */
  protected static void storePlace(int id, float latitude, float longitude) {
    // commit writes synchronously, so the values are in place before the activity built next reads
    // them.
    SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    prefs.putInt("placeId", id).putFloat("latitude", latitude).putFloat("longitude", longitude).commit();
  }

  /** Sets the country once the start's own GeoIP answer has stored one, so that it can't overwrite this one. */
  protected static void setCountryCode(String code) {
    // Blocks until the start's own country code is stored. Calling this before start(), or when no
    // code ever arrives, fails after 20 seconds.
    waitFor(() -> LocalStorage.getString("countryCode", null) != null);
    LocalStorage.putString("countryCode", code);
  }

  protected MainActivity start() {
    // setup() takes the activity through create, start, resume and visible, and idle then runs
    // what those steps left on the main looper. Each call replaces activity, so later view lookups
    // go to the new one.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    idle();
    return activity;
  }

  protected static void idle() {
    // Runs only tasks already due on the paused main looper; work that waits for a network answer
    // needs waitFor instead.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds, letting network answers land. */
  public static void waitFor(BooleanSupplier condition) {
    // Each round advances the looper clock 20 ms, checks the condition, then sleeps 20 ms of real
    // time so background threads can deliver answers. The 20-second limit is real time and is
    // checked only after the condition fails.
    long end = System.currentTimeMillis() + 20000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        fail("Timed out waiting");
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  @SuppressWarnings("unchecked")
  protected <T extends View> T view(int id) {
    return (T) activity.findViewById(id);
  }

  protected String text(int id) {
    return ((TextView) view(id)).getText().toString();
  }

  protected boolean shown(int id) {
    // isShown is true only when this view and all its ancestors are visible and attached to a
    // window, so a view on a hidden tab counts as not shown.
    return view(id).isShown();
  }

  protected void click(int id) {
    view(id).performClick();
    idle();
  }

  /**
   * Selecting the item by id behaves like a tap, so the app's navigation listener runs.
   */
  protected void openTab(int menuId) {
    ((BottomNavigationView) view(R.id.nav_view)).setSelectedItemId(menuId);
    idle();
  }

  protected AutoCompleteTextView typePlace(String country, String text) {
    // The country is picked by exact match among the spinner items; with no match the selection
    // stays as it was. The typed text then runs the box's filter, and waitFor returns once at
    // least one suggestion is listed.
    Spinner countries = view(R.id.countriesSearchbox);
    for (int i = 0; i < countries.getAdapter().getCount(); i++) {
      if (countries.getAdapter().getItem(i).equals(country)) {
        countries.setSelection(i);
      }
    }
    idle();
    AutoCompleteTextView box = view(R.id.placesSearchbox);
    box.setText(text);
    waitFor(() -> box.getAdapter().getCount() > 0);
    return box;
  }

  protected void choosePlace(String name) {
    choosePlace("United States", name);
  }

  protected void choosePlace(String country, String name) {
    // Only the part before the first comma is typed, so "Ames, Iowa" types "Ames". The suggestion
    // whose toString equals the full name is then picked by calling the item click listener
    // directly with its position.
    AutoCompleteTextView box = typePlace(country, name.split(",")[0]);
    for (int i = 0; i < box.getAdapter().getCount(); i++) {
      if (box.getAdapter().getItem(i).toString().equals(name)) {
        box.setText(name);
        box.getOnItemClickListener().onItemClick(null, null, i, i);
      }
    }
    idle();
  }

  /** The message of the newest alert, once one shows. */
  protected static String alertMessage() {
    // remind() in FragmentsTest calls ShadowDialog.reset() first, so that an older dialog can't be
    // taken for the alert wanted.
    waitFor(() -> ShadowDialog.getLatestDialog() != null);
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Reads android.R.id.message, the view that holds an AlertDialog's message; a dialog without
    // that view makes this throw NullPointerException.
    return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
  }
}
