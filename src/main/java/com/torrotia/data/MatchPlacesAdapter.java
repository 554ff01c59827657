/*
 * Supplies autocomplete suggestions for place names. The filter keeps the text before the first
 * comma, asks Places for names starting with it in the adapter's country, and the adapter shows at
 * most five of them as HTML in the given row layout. When nothing matches, two placeholder rows
 * whose text comes from string resources are shown instead. Filter runs performFiltering off the
 * UI thread and publishResults on it, which is where the list is swapped.
 */
package com.torrotia.data;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.torrotia.R;

import java.util.ArrayList;
import java.util.List;

public class MatchPlacesAdapter extends BaseAdapter implements Filterable {

  /**
   * Names that mark the two placeholder rows; FailPlace compares its name with them to pick a
   * string resource.
   */
  public static final String FAIL1 = "fail1";
  public static final String FAIL2 = "fail2";

  static final int MAX_AUTOCOMPLETE_ITEMS = 5;

  private int layoutResource;
  private List<Places.Place> filteredItems;
  private Context context;
  /**
   * Must equal a place's country string exactly (the comparison is case-sensitive) for that place
   * to be suggested; set it before filtering.
   */
  public String country = "";

  public MatchPlacesAdapter(Context context, int layoutResource) {
    super();
    this.context = context;
    this.layoutResource = layoutResource;
    filteredItems = new ArrayList<>(MAX_AUTOCOMPLETE_ITEMS);
  }

  @Override
  public int getCount() {
    return filteredItems.size();
  }

  @Override
  public Places.Place getItem(int position) {
    return filteredItems.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * The row layout's root must be a TextView, since convertView is cast to one. Names pass through
   * Html.fromHtml, so markup characters in them are read as HTML.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    Places.Place place = getItem(position);

    if (convertView == null) {
      convertView = inflater.inflate(layoutResource, parent, false);
    }

    String text = "";
    if (place != null) {
      text = place.getFullname(false);
    }

    TextView textView = (TextView) convertView;
    textView.setText(Html.fromHtml(text));

    return convertView;
  }

  @Override
  public Filter getFilter() {
    return new PlaceNameFilter();
  }

  private class PlaceNameFilter extends Filter {

    @Override
    protected FilterResults performFiltering(CharSequence prefix) {
      FilterResults results = new FilterResults();
      // No prefix = no entries
      if (prefix != null && prefix.length() != 0) {

        // Example: "Par, France" becomes "par". Text that starts with a comma leaves an empty
        // prefix, and every name in the country matches an empty prefix.
        String prefixStr = prefix.toString().toLowerCase();
        // Take only the part BEFORE any comma
        String[] prefixStrSplit = prefixStr.split(",");
        prefixStr = prefixStrSplit[0];
        prefixStr = prefixStr.trim();

        // findByNameWildcard returns a new ArrayList, so the placeholders below can be added to
        // it.
        List<Places.Place> matchingPlaces = Places.findByNameWildcard(prefixStr, country, MAX_AUTOCOMPLETE_ITEMS);
        // If we don't find any item, return our sample fail1 and fail2 items
        if (matchingPlaces.size() == 0) {
          matchingPlaces.add(new FailPlace(FAIL1));
          matchingPlaces.add(new FailPlace(FAIL2));
        }
        results.values = matchingPlaces;
        results.count = matchingPlaces.size();
      }
      else {
        results.values = new ArrayList<Places.Place>();
        results.count = 0;
      }
      return results;
    }

    @Override
    protected void publishResults(CharSequence prefix, FilterResults results) {
      // The list is swapped even when empty. A zero count calls notifyDataSetInvalidated, which
      // tells the view that no data is left.
      filteredItems = (List<Places.Place>) results.values;
      if (results.count > 0) {
        notifyDataSetChanged();
      }
      else {
        notifyDataSetInvalidated();
      }
    }

    /**
     * A Place with id 0 and zero coordinates used only to carry a message. toString is empty
     * because Filter's default convertResultToString uses toString, so picking a placeholder puts
     * empty text in the field.
     */
    public class FailPlace extends Places.Place {
      public FailPlace(String name) {
        super(0, name, 0, 0, "", "");
      }
      @Override
      public String getFullname(boolean withCountry) {
        if (name.equals(FAIL1)) {
          return context.getString(R.string.autocomplete_fail1);
        }
        if (name.equals(FAIL2)) {
          return context.getString(R.string.autocomplete_fail2);
        }
        return "";
      }
      @Override
      public String toString() {
        return "";
      }
    }
  }
}
