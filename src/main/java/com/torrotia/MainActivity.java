/*
 * Runs the app's single activity. It starts the utility singletons, takes four fragments from the
 * layout and switches tabs by showing one fragment's view and hiding the other three, with no
 * fragment transactions. openTab records each tab name on a static back stack and tells the old
 * and new fragments, and their child fragments in turn, that they were hidden or shown.
 * onBackPressed pops that stack to go back. The nav view and fragments live in static fields, so
 * the static methods openTab and showResultsOption only work once onCreate has filled them.
 */
package com.torrotia;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torrotia.data.Places;
import com.torrotia.fragments.AppFragment;
import com.torrotia.util.Analytics;
import com.torrotia.util.CoffeeStore;
import com.torrotia.util.GPS;
import com.torrotia.util.Http;
import com.torrotia.util.LocalStorage;
import com.torrotia.util.Store;
import com.torrotia.util.Strings;
import com.torrotia.util.Window;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.List;
import java.util.Stack;

public class MainActivity extends AppCompatActivity {

  public static final String HELP_TAB = "help";
  public static final String HOME_TAB = "home";
  public static final String RESULT_TAB = "result";
  public static final String MAP_TAB = "map";

  /**
   * Static so that fragments can call openTab and showResultsOption without a reference to the
   * activity; each onCreate sets these again.
   */
  private static BottomNavigationView navView;
  private static FragmentManager fragmentManager;
  /**
   * Tab names in the order they were opened, with the current tab on top. openTab pushes on every
   * call, so opening the same tab twice leaves two copies.
   */
  private static Stack<String> backStack = new Stack<>();
  private static AppFragment homeTab, helpTab, resultTab, mapTab;
  /**
   * Null only until the first openTab; after that it is the fragment last shown.
   */
  private static AppFragment currTab = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The saved state is not handed on, so the activity and its layout fragments always start as
    // if fresh and the tab state is rebuilt by openTab below.
    super.onCreate(null);
    setContentView(R.layout.activity_main);

    // These run before any tab is opened because openTab logs through Analytics and the fragments'
    // onDisplay may use the other utilities.
    Analytics.init(this, getApplication());
    Http.init(this);
    Strings.init(this);
    GPS.init(this, this);
    LocalStorage.init(this);
    Window.init(this);
    Places.init(this);
    Store.init(this, this);
    CoffeeStore.init();

    navView = findViewById(R.id.nav_view);
    navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

    fragmentManager = getSupportFragmentManager();
    // The layout declares all four fragments; each must be an AppFragment, or the cast throws.
    homeTab = (AppFragment) fragmentManager.findFragmentById(R.id.homeFragment);
    resultTab = (AppFragment) fragmentManager.findFragmentById(R.id.resultFragment);
    mapTab = (AppFragment) fragmentManager.findFragmentById(R.id.mapFragment);
    helpTab = (AppFragment) fragmentManager.findFragmentById(R.id.helpFragment);

    // Starts with Home visible in the bottom bar and Results hidden.
    showResultsOption(false);
    // Open the default tab
    openTab(HOME_TAB);
  }

  /**
   * Example: after opening home and then map the stack is [home, map]. Back pops map, then pops
   * home and reopens it without refresh, which pushes it again and leaves [home]. The next back
   * empties the stack and exits.
   */
  @Override
  public void onBackPressed() {

    // If back stack is empty, just exit the app directly
    if (backStack.empty()) {
      super.onBackPressed();
      return;
    }

    // Else, try to return to the previous tab: drop the current one first
    backStack.pop();

    // If we reach empty stack, it means that we back on the initial tab
    // so we exit the app directly
    if (backStack.empty()) {
      super.onBackPressed();
      return;
    }

    // If back stack is not empty, get past element from top
    String backTab = backStack.pop();
    // Open that tab back
    openTab(backTab, false);
  }

  @Override
  protected void onStop() {
    super.onStop();
    Store.disconnect();
  }

  /**
   * Maps each bottom-bar item to its tab name. Returning true lets the bar show the item as
   * selected; false leaves any other id unselected.
   */
  private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
      = new BottomNavigationView.OnNavigationItemSelectedListener() {

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
      switch (item.getItemId()) {
        case R.id.navigation_help:
          openTab(HELP_TAB);
          return true;
        case R.id.navigation_home:
          openTab(HOME_TAB);
          return true;
        case R.id.navigation_results:
          openTab(RESULT_TAB);
          return true;
        case R.id.navigation_map:
          openTab(MAP_TAB);
          return true;
      }
      return false;
    }
  };

  /**
   * Relies on the menu order, with item 0 as Home and item 1 as Results. The two swap so that
   * exactly one of them is visible.
   */
  public static void showResultsOption(boolean visible) {
    MenuItem home = navView.getMenu().getItem(0);
    MenuItem results = navView.getMenu().getItem(1);
    home.setVisible(!visible);
    results.setVisible(visible);
  }

  public static void openTab(String tab) {
    openTab(tab, true);
  }

  /**
   * Visibility is chosen with ==, a reference comparison, so tab must be one of the four constants
   * and not an equal string built at runtime. The back stack stores those same references, so
   * reopening from it still matches.
   */
  public static void openTab(String tab, boolean refresh) {
    AppFragment fragment;
    switch (tab) {
      case HELP_TAB:
        fragment = helpTab;
        break;
      case RESULT_TAB:
        fragment = resultTab;
        break;
      case HOME_TAB:
        fragment = homeTab;
        break;
      case MAP_TAB:
        fragment = mapTab;
        break;
      default:
        fragment = null;
    }
    homeTab.getView().setVisibility((tab == HOME_TAB) ? View.VISIBLE : View.GONE);
    resultTab.getView().setVisibility((tab == RESULT_TAB) ? View.VISIBLE : View.GONE);
    mapTab.getView().setVisibility((tab == MAP_TAB) ? View.VISIBLE : View.GONE);
    helpTab.getView().setVisibility((tab == HELP_TAB) ? View.VISIBLE : View.GONE);
    // Pushed before the callbacks run, so the back stack already holds this tab while onHide and
    // onDisplay execute.
    backStack.push(tab);
    // The old tab is told it is hidden before the new one is told it is shown; on the first call
    // there is no old tab.
    if (currTab != null) {
      notifyFragmentVisibility(currTab, false, refresh);
    }
    notifyFragmentVisibility(fragment, true, refresh);
    currTab = fragment;
    // Logs, for example, "map_new" for the map tab, whether it was opened from the bar or by going
    // back.
    Analytics.logEvent(tab + "_new");
  }

  /**
   * onDisplay or onHide runs before visible and refresh are stored, so during the callback the
   * fragment still sees its previous flags. Child fragments are visited recursively whatever their
   * type, but only AppFragments get the callbacks.
   */
  private static void notifyFragmentVisibility(Fragment fragment, boolean visible, boolean refresh) {
    if (fragment instanceof AppFragment) {
      AppFragment appFragment = (AppFragment) fragment;
      if (visible) {
        appFragment.onDisplay(refresh);
      } else {
        appFragment.onHide();
      }
      appFragment.visible = visible;
      appFragment.refresh = refresh;
    }
    // getChildFragmentManager throws on a fragment that is not attached, so unattached fragments
    // stop the recursion here.
    if (!fragment.isAdded()) {
      return;
    }
    try {
      List<Fragment> childFragments = fragment.getChildFragmentManager().getFragments();
      for (int i=0; i<childFragments.size(); i++) {
        Fragment childFragment = childFragments.get(i);
        notifyFragmentVisibility(childFragment, visible, refresh);
      }
    }
    catch (Exception e) {
      // A failure in a subtree is logged and skipped, so one bad child does not stop the tab
      // switch.
      Log.w(C.TAG, "Error calling child fragments: ", e);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // Delegate appropriately this event to registered interested classes
    if (requestCode == GPS.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
      GPS.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Opens the user's mail app on a fixed address through ACTION_SENDTO with a mailto: URI. If no
   * app handles it, the exception is swallowed and the click does nothing.
   */
  public static class OnEmailClick implements View.OnClickListener {

    private Context context;

    public OnEmailClick(Context context) {
      this.context = context;
    }

    @Override
    public void onClick(View view) {
      Intent intent = new Intent(Intent.ACTION_SENDTO);
      intent.setData(Uri.parse("mailto:contact@mail.example"));
      try {
        context.startActivity(intent);
      }
      catch (ActivityNotFoundException e) {
        // ignore
      }
    }
  }

}
