/*
 * Finds places in the CitiesDB tables by linear scans. CitiesIterator walks every name, page by
 * page; each Entry turns its offset into an info record and builds a Place at once.
 * findByNameWildcard, getPlace and getNearestPlace each start a new scan: a prefix match within
 * one country up to a limit, a lookup by id, and the nearest place within a distance.
 * getFormattedCoord needs init to have stored a context first.
 */
package com.torrotia.data;

import android.content.Context;
import android.location.Location;

import com.torrotia.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Places {

  public static final int CUSTOM_PLACE_ID = 1695;
  public static final String CUSTOM_COUNTRY_NAME = "custom";

  /**
   * Read only by getFormattedCoord, which throws if init has not run.
   */
  private static Context _context;

  public static void init(Context context) {
    _context = context;
  }

  /**
   * Walks all names in table order. pageId and pageOffset point at the next name to return.
   */
  static class CitiesIterator implements Iterator<CitiesIterator.Entry> {

    public class Entry {

      public String name;
      public int offset;
      public Place place;

      public Entry(String name, int offset) {
        this.name = name;
        this.offset = offset;
        // The Place is built in the constructor, so each step of a scan decodes a record even when
        // the caller skips it.
        this.place = getPlace();
      }

      /**
       * Coordinates are stored in tenths of a degree: 485 becomes 48.5f, so precision is 0.1°. An
       * admin1 index of -1 leaves the region empty, which getFullname treats as having no region.
       */
      Place getPlace() {
        int[] infoId = getInfoByOffset(offset);
        int page = infoId[0];
        int index = infoId[1];
        int[] info = CitiesDB.infoPages[page];
        int id = info[index];
        int lat = info[index + 1];
        int lon = info[index + 2];
        int countryIndex = info[index + 3];
        int admin1Index = info[index + 4];
        float latDec = lat / 10.0f;
        float lonDec = lon / 10.0f;
        String country = CitiesDB.countries[countryIndex];
        String admin1 = "";
        if (admin1Index != -1) {
          admin1 = CitiesDB.admin1[admin1Index];
        }
        return new Place(id, name, latDec, lonDec, admin1, country);
      }

      /**
       * Example: offset 2345 with pageSize 1000 and 5 fields gives {2, 1725}.
       */
      int[] getInfoByOffset(int offset) {
        // Map offset -> page, index
        return new int[] { (offset / CitiesDB.pageSize), (offset % CitiesDB.pageSize) * CitiesDB.infoFieldCount };
      }

    }

    // Pointer of current item
    int pageId = 0;
    int pageOffset = 0;

    @Override
    public boolean hasNext() {
      // Pages with no names left, empty ones included, are stepped over.
      while (pageId < CitiesDB.citiesPages.length && pageOffset >= CitiesDB.citiesPages[pageId].length) {
        pageId++;
        pageOffset = 0;
      }
      // After the loop either pageOffset is a valid index on pageId or every page is used up.
      return pageId < CitiesDB.citiesPages.length;
    }

    @Override
    public Entry next() {
      // Returns null when exhausted instead of throwing NoSuchElementException; the scans here
      // always check hasNext first.
      if (!hasNext()) {
        return null;
      }
      String[] page = CitiesDB.citiesPages[pageId];
      int[] offsets = CitiesDB.citiesOffsets[pageId];
      String name = page[pageOffset];
      int offset = offsets[pageOffset];
      Entry entry = new Entry(name, offset);
      // Moving to the next page here lets hasNext skip any empty pages that follow.
      if (pageOffset + 1 < page.length) {
        pageOffset++;
      } else {
        pageId++;
        pageOffset = 0;
      }
      return entry;
    }

  }

  public static class Place {
    public int id;
    public String name;
    public float latitude;
    public float longitude;
    public String region;
    public String country;

    public Place(int id, String name, float latitude, float longitude, String region, String country) {
      this.id = id;
      this.name = name;
      this.latitude = latitude;
      this.longitude = longitude;
      this.region = region;
      this.country = country;
    }

    /**
     * Example: name "A", region "B", country "C" gives "A, B", or "A, B, C" with the country. When
     * the region is empty or equal to the name, the region is left out: "A" or "A, C".
     */
    public String getFullname(boolean withCountry) {
      if (this.name.equals(this.region) || this.region.equals("")) {
        return this.name + (withCountry ? ", " + this.country : "");
      }
      return this.name + ", " + this.region + (withCountry ? ", " + this.country : "");
    }

    @Override
    public String toString() {
      return this.getFullname(false);
    }

  }

  /**
   * Matches by prefix: indexOf must be 0, so "par" finds names starting with "par" but not names
   * that only contain it. Results keep table order and stop at max; max 0 returns an empty list.
   */
  public static List<Place> findByNameWildcard(String parsedName, String country, int max) {
    // Lowercase
    parsedName = parsedName.toLowerCase();
    // Trim
    parsedName = parsedName.trim();
    // Search now
    List<Place> result = new ArrayList<>();
    int found = 0;
    Iterator<CitiesIterator.Entry> i = new CitiesIterator();
    while (i.hasNext()) {
      // Checked before taking the next entry, so the scan stops right after the max-th match
      // instead of walking the whole table.
      if (found >= max) {
        return result;
      }
      CitiesIterator.Entry entry = i.next();
      // Get country
      if (!entry.place.country.equals(country)) {
        continue;
      }
      String name = entry.name.toLowerCase();
      int position = name.indexOf(parsedName);
      if (position == 0) {
        // Builds a second Place equal to entry.place, so callers get their own object.
        result.add(entry.getPlace());
        found++;
      }
    }
    return result;
  }

  /**
   * Full scan that decodes every record until one matches; returns the first place with that id,
   * or null when there is none.
   */
  public static Place getPlace(int id) {
    // Search now
    Iterator<CitiesIterator.Entry> i = new CitiesIterator();
    while (i.hasNext()) {
      CitiesIterator.Entry entry = i.next();
      Place place = entry.getPlace();
      if (place.id == id) {
        return place;
      }
    }
    return null;
  }

  public static Place getNearestPlace(float lat, float lon, float minDistanceKm) {
    Place nearestPlace = null;
    // Long.MAX_VALUE as a float (about 9.2e18) is larger than any real distance, so the first
    // place always becomes the nearest so far.
    float minDistance = Long.MAX_VALUE;
    Iterator<CitiesIterator.Entry> i = new CitiesIterator();
    while (i.hasNext()) {
      CitiesIterator.Entry entry = i.next();
      Place place = entry.getPlace();
      float[] distanceResults = new float[1];
      Location.distanceBetween(place.latitude, place.longitude, lat, lon, distanceResults);
      // distanceBetween gives meters; dividing by 1000 turns them into km to compare with
      // minDistanceKm.
      distanceResults[0] /= 1000;
      if (distanceResults[0] < minDistance) {
        minDistance = distanceResults[0];
        nearestPlace = place;
      }
    }
    // A place exactly at the limit is still returned. Example: nearest at 12.3 km with a limit of
    // 10 returns null. Empty tables also give null here.
    if (minDistance > minDistanceKm) {
      return null;
    }
    if (null == nearestPlace) {
      return null;
    }
    return nearestPlace;
  }

  /**
   * Zero counts as south or west because the tests use <= 0. Example: -33.9, 2.0 gives "33.9" with
   * the south string and "2.0" with the east string, placed by the coord_format resource.
   */
  public static String getFormattedCoord(float lat, float lon) {
    int latRef = R.string.north;
    if (lat <= 0.0f) {
      latRef = R.string.south;
    }
    int lonRef = R.string.east;
    if (lon <= 0.0f) {
      lonRef = R.string.west;
    }
    String latStr = Math.abs(lat) + "";
    String lonStr = Math.abs(lon) + "";
    String latRefStr = _context.getString(latRef);
    String lonRefStr = _context.getString(lonRef);
    return _context.getString(R.string.coord_format, latStr, latRefStr, lonStr, lonRefStr);
  }

}
