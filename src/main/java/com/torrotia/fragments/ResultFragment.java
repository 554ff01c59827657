/*
 * Fetches upcoming passes for the stored coordinates and shows them grouped by visibility. Each
 * refreshing onDisplay shows the loading screen and sends the request. ResultsHandler parses the
 * reply, then on the main thread calls renderResults. That fills the place, sun and time zone
 * labels, builds the share link, and adds one ResultEntryFragment per timing to the good, average
 * or poor list. A failed request, a bad status or a parse error switches to the error screen. The
 * announcement text is fetched once, when the view is created.
 */
package com.torrotia.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torrotia.C;
import com.torrotia.MainActivity;
import com.torrotia.R;
import com.torrotia.data.Places;
import com.torrotia.util.Analytics;
import com.torrotia.util.Http;
import com.torrotia.util.LocalStorage;
import com.torrotia.util.Strings;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultFragment extends AppFragment {

  /**
   * 24 * 3600 = 86400, the number of seconds in a day. It is passed to Http.get with the results
   * request.
   */
  private static final int MAX_OFFLINE_DURATION = 24 * 3600;
  /**
   * These are the screen names passed to showScreen; after each call, exactly one of the three
   * views is visible.
   */
  private static final String SCREEN_LOADING = "loading";
  private static final String SCREEN_ERROR = "error";
  private static final String SCREEN_ENTRIES = "entries";
  /**
   * The key under which Strings holds the announcement text shown on the results screen.
   */
  private static final String STRING_ANNOUNCEMENT_RESULTS = "announcementResults";

  private Context context = null;

  private View loadingView = null;
  private View errorView = null;
  private View entriesView = null;

  private TextView placeNameLabel;
  private TextView sunriseLabel;
  private TextView sunsetLabel;
  private TextView timezoneLabel;
  private TextView announcementResults = null; // results screen announcement

  private LinearLayout goodEntries = null;
  private LinearLayout avgEntries = null;
  private LinearLayout poorEntries = null;
  private TextView goodTimingsHeader = null;
  private TextView avgTimingsHeader = null;
  private TextView poorTimingsHeader = null;

  private TextView errorNoGoodTimings = null; // shown if there are no "good" visibility timings

  private View backButton = null;
  private View shareButton = null;

  /**
   * Stays empty until renderMetadata builds it; while it is empty, the share button does nothing.
   */
  private String sharePath = "";

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Log.v(C.TAG, "ResultFragment");
    context = view.getContext();
    loadingView = view.findViewById(R.id.resultLoadingScreen);
    errorView = view.findViewById(R.id.resultErrorScreen);
    entriesView = view.findViewById(R.id.resultEntriesScreen);
    placeNameLabel = view.findViewById(R.id.resultPlaceName);
    sunriseLabel = view.findViewById(R.id.resultSunrise);
    sunsetLabel = view.findViewById(R.id.resultSunset);
    timezoneLabel = view.findViewById(R.id.resultTimezone);
    announcementResults = view.findViewById(R.id.announcementResults);
    announcementResults.setMovementMethod(LinkMovementMethod.getInstance());
    goodEntries = view.findViewById(R.id.resultGoodEntries);
    avgEntries = view.findViewById(R.id.resultAvgEntries);
    poorEntries = view.findViewById(R.id.resultPoorEntries);
    goodTimingsHeader = view.findViewById(R.id.resultGoodTimingsHeader);
    avgTimingsHeader = view.findViewById(R.id.resultAvgTimingsHeader);
    poorTimingsHeader = view.findViewById(R.id.resultPoorTimingsHeader);
    errorNoGoodTimings = view.findViewById(R.id.resultErrorNoGoodTimings);
    backButton = view.findViewById(R.id.resultsBackBtn);
    backButton.setOnClickListener(new BackButtonClick());
    shareButton = view.findViewById(R.id.resultsShareBtn);
    shareButton.setOnClickListener(new ShareButtonClick());
    TextView errorEmail = view.findViewById(R.id.resultContactEmail);
    errorEmail.setMovementMethod(LinkMovementMethod.getInstance());
    // Runs once per view creation, not on each refresh.
    fetchAnnouncement();
  }

  @Override
  public void onDisplay(boolean refresh) {
    super.onDisplay(refresh);
    // Without a refresh, the previous screen and entries stay as they were.
    if (!refresh) {
      return;
    }
    showScreen(SCREEN_LOADING);
    // try to find results by talking to server
    float lat = LocalStorage.getFloat(C.LATITUDE, 0f);
    float lng = LocalStorage.getFloat(C.LONGITUDE, 0f);
    String latitudeParam = "latitude=" + lat;
    String longitudeParam = "longitude=" + lng;
    String url = "https://api.satpass.example/v1.1/passes?" + latitudeParam + "&" + longitudeParam +
        "&numDays=5&client=new_v2_android";
    // The reply, or a network failure, arrives in ResultsHandler.
    Http.get(url, new ResultsHandler(), MAX_OFFLINE_DURATION);

    MainActivity.showResultsOption(false);
  }

  private void showScreen(String name) {
    // Posting to the main looper lets this be called from the network callbacks as well as from
    // the UI thread. The change happens later, in post order, so the last posted screen wins. For
    // example, an error posted by renderEntries runs after the entries screen posted just before
    // it.
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new Runnable() {
      @Override
      public void run() {
        loadingView.setVisibility(name == SCREEN_LOADING ? View.VISIBLE : View.GONE);
        errorView.setVisibility(name == SCREEN_ERROR ? View.VISIBLE : View.GONE);
        entriesView.setVisibility(name == SCREEN_ENTRIES ? View.VISIBLE : View.GONE);
        if (name.equals(SCREEN_ERROR)) {
          Analytics.logEvent("error_load_res_new");
        }
      }
    });
  }

  private void renderResults(JSONObject res) {
    renderMetadata(res);
    // Metadata comes first because renderMetadata sets sharePath, which ShareButtonClick needs.
    renderEntries(res);
  }

  private void renderMetadata(JSONObject res) {
    int placeId = LocalStorage.getInt(C.PLACE_ID, -1);
    float lat = LocalStorage.getFloat(C.LATITUDE, 0f);
    float lng = LocalStorage.getFloat(C.LONGITUDE, 0f);

    String placeName;
    // The custom place id stands for the user's own position, so raw coordinates are shown instead
    // of a place name.
    if (placeId == Places.CUSTOM_PLACE_ID) { // "my location"
      placeName = Places.getFormattedCoord(lat, lng);
    } else {
      Places.Place place = Places.getPlace(placeId);
      // An unknown id gives an empty name, which also stops the share button from acting.
      placeName = place == null ? "" : place.getFullname(true);
    }
    placeNameLabel.setText(placeName);

    try { // generate share path
      String shareLat = getLatStr(lat);
      String shareLng = getLonStr(lng);
      // URLEncoder writes spaces as "+", and each "+" is swapped for "%20", so "New York" becomes
      // "New%20York". The link joins the strings from getLatStr and getLonStr, a fixed 3, and the
      // encoded name.
      String encodedPlaceName = URLEncoder.encode(placeName, "UTF-8").replaceAll("\\+","%20");
      sharePath = "https://satpass.example/#" + shareLat + "," + shareLng + ";3;" + encodedPlaceName;
    } catch (Exception e) {
      Log.w(C.TAG, "error parsing share URL");
    }

    String sunrise, sunset, timezoneOffsetText;
    // A missing sun or time zone field is only logged. The three labels then keep their earlier
    // text, which may come from a previous result.
    try {
      sunrise = res.getString(C.API_SUNRISE);
      sunset = res.getString(C.API_SUNSET);
      timezoneOffsetText = res.getString(C.API_TZ_OFFSET_TEXT);

      String sunriseMsg = context.getString(R.string.result_sunrise, sunrise);
      String sunsetMsg = context.getString(R.string.result_sunset, sunset);
      String tzMsg = context.getString(R.string.result_tz_offset, timezoneOffsetText);

      sunriseLabel.setText(sunriseMsg);
      sunsetLabel.setText(sunsetMsg);
      timezoneLabel.setText(tzMsg);
    } catch (Exception e) {
      Log.e(C.TAG, "Error rendering: " + e.getMessage());
    }
  }

  private void renderEntries(JSONObject res) {
    // remove entries
    goodEntries.removeAllViews();
    avgEntries.removeAllViews();
    poorEntries.removeAllViews();

    FragmentManager fragmentMgr = getFragmentManager();
    // The old entry fragments leave the manager too, so they can't pile up or come back later.
    FragmentTransaction removal = fragmentMgr.beginTransaction();
    for (Fragment fragment : fragmentMgr.getFragments()) {
      if (fragment instanceof ResultEntryFragment) removal.remove(fragment);
    }
    removal.commit();

    try {
      JSONArray timings = res.getJSONArray(C.API_TIMINGS);
      // Each call scans the whole array, keeping the server's order. An entry whose visibility
      // matches none of the three values appears in no list. An entry with no visibility field
      // throws, which ends in the error screen.
      JSONArray goodTimings = filterTimings(timings, C.API_VISIBILITY_GOOD);
      JSONArray avgTimings = filterTimings(timings, C.API_VISIBILITY_AVERAGE);
      JSONArray poorTimings = filterTimings(timings, C.API_VISIBILITY_POOR);

      Log.v(C.TAG, "good: " + goodTimings.length() + ", avg: " +
          avgTimings.length() + ", poor: " + poorTimings.length());

      // When there are no good timings, the notice shows in their place.
      if (goodTimings.length() > 0) {
        errorNoGoodTimings.setVisibility(View.GONE);
        renderTimings(goodTimings, fragmentMgr, goodEntries);
      } else {
        errorNoGoodTimings.setVisibility(View.VISIBLE);
      }

      if (avgTimings.length() > 0) {
        avgTimingsHeader.setVisibility(View.VISIBLE);
        renderTimings(avgTimings, fragmentMgr, avgEntries);
      } else {
        avgTimingsHeader.setVisibility(View.GONE);
      }

      if (poorTimings.length() > 0) {
        poorTimingsHeader.setVisibility(View.VISIBLE);
        renderTimings(poorTimings, fragmentMgr, poorEntries);
      } else {
        poorTimingsHeader.setVisibility(View.GONE);
      }
    } catch (Exception e) {
      Log.e(C.TAG, "Error parsing entries: " + e.getMessage());
      showScreen(SCREEN_ERROR);
    }
  }

  private void renderTimings(JSONArray timings, FragmentManager fragmentMgr, View container)
      throws JSONException {
    for (int i = 0; i < timings.length(); i++) {
      JSONObject timing = timings.getJSONObject(i);
      ResultEntryFragment fragment = new ResultEntryFragment(timing);
      // Every entry but the last gets a divider, so with 3 timings, entries 0 and 1 show one and
      // entry 2 does not. This is set before the add because the entry reads it when its view is
      // created.
      fragment.setShowDivider(i < timings.length() - 1);
      // Each entry gets its own transaction, added in array order to the given container. commit
      // only schedules it, so the entry renders after this method returns.
      fragmentMgr.beginTransaction()
        .add(container.getId(), fragment)
        .commit();
    }
  }

  private JSONArray filterTimings(JSONArray timings, String visibility) throws JSONException {
    List<JSONObject> list = new ArrayList<>();
    for (int i = 0; i < timings.length(); i++) {
      JSONObject entry = timings.getJSONObject(i);
      if (entry.getString(C.API_VISIBILITY).equals(visibility)) {
        list.add(entry);
      }
    }
    return new JSONArray(list);
  }

  private void fetchAnnouncement() {
    Strings.get(ResultFragment.STRING_ANNOUNCEMENT_RESULTS, new Strings.Callback() {
      @Override
      public void onSuccess(String str) {
        announcementResults.setText(Html.fromHtml(str));
      }
    });
  }

  /**
   * Gives the magnitude plus a hemisphere word, so -33.5 gives "33.5,South". Only positive values
   * count as North, so 0 also gives "South"; getLonStr likewise gives "West" for 0.
   */
  private String getLatStr(float lat) {
    return Math.abs(lat) + "," + (lat > 0 ? "North" : "South");
  }

  private String getLonStr(float lon) {
    return Math.abs(lon) + "," + (lon > 0 ? "East" : "West");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_result, container, false);
  }

  class ResultsHandler implements Callback {
    @Override
    public void onFailure(Call call, IOException e) {
      Log.e(C.TAG, "Error getting results", e);
      showScreen(SCREEN_ERROR);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
      Log.v(C.TAG, "Got res " + response.isSuccessful() + ", " + response.code());
      // A status outside the success range closes the response without reading the body and shows
      // the error screen.
      if (!response.isSuccessful()) {
        Log.e(C.TAG, "Error fetching results: " + response.code());
        response.close();
        showScreen(SCREEN_ERROR);
        return;
      }
      // The body is read and parsed on the calling thread; only the rendering is posted to the
      // main looper, because it touches views.
      String resStr = response.body().string();
      try {
        JSONObject json = new JSONObject(resStr);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
          @Override
          public void run() {
            // showScreen posts again, so the entries screen switch runs after renderResults
            // finishes in this same task.
            showScreen(SCREEN_ENTRIES);
            renderResults(json);
          }
        });
      } catch (Exception e) {
        Log.e(C.TAG, "Error parsing results: ", e);
        showScreen(SCREEN_ERROR);
      }
    }
  }

  class BackButtonClick implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      MainActivity.openTab(MainActivity.HOME_TAB);
    }
  }

  class ShareButtonClick implements View.OnClickListener {

    @Override
    public void onClick(View view) {
      // Sharing needs both a built link and a non-empty place name; otherwise the tap is ignored.
      if (sharePath.isEmpty() || placeNameLabel == null ||
            placeNameLabel.getText().equals("")) return;
      String shareTitle = context.getString(R.string.result_share_msg, placeNameLabel.getText());
      String shareMessage = shareTitle + ": " + sharePath;
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
      startActivity(Intent.createChooser(shareIntent, "Share link using"));
    }
  }
}
