// Part of the stand-in for the passes and track servers: passes and ground tracks computed with
// predict4java from the TLE file, sunrise, sunset and the sun's height with commons-suncalc.
// The stand-in's own rules: a pass is listed for the part of it where the satellite is sunlit
// while the sun is below -6 degrees at the place; its visibility is "good" from a maximum
// elevation of 40 degrees, "average" from 20, else "poor"; its brightness is a magnitude from the
// nearest range, -1.5 + 5 log10(range / 1000 km), "bright" up to -1; the time zone is the
// longitude's, one hour each 15 degrees, as no time-zone table is at hand.
package com.torrotia.stubs;

import com.github.amsacode.predict4java.AbstractSatellite;
import com.github.amsacode.predict4java.GroundStationPosition;
import com.github.amsacode.predict4java.PassPredictor;
import com.github.amsacode.predict4java.SatPassTime;
import com.github.amsacode.predict4java.SatPos;
import com.github.amsacode.predict4java.SatelliteFactory;
import com.github.amsacode.predict4java.TLE;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.shredzone.commons.suncalc.SunPosition;
import org.shredzone.commons.suncalc.SunTimes;

final class Orbits {

  private static final String[] DIRECTIONS = { "North", "North-East", "East", "South-East",
      "South", "South-West", "West", "North-West" };
  private static final int ISS = 25544;
  private static final long STEP_MS = 10_000;
  private final List<TLE> tles;

  Orbits(Path tleFile) throws Exception {
    try (InputStream in = new FileInputStream(tleFile.toFile())) {
      tles = TLE.importSat(in);
    }
  }

  /** "ISS (ZARYA)" is named "iss", as the strings file names its note. */
  private static String name(TLE tle) {
    return tle.getName().split(" ")[0].toLowerCase(Locale.ROOT);
  }

  JSONObject passes(double lat, double lon, int days) throws Exception {
    ZoneOffset zone = ZoneOffset.ofHours((int) Math.round(lon / 15));
    Date now = new Date();
    GroundStationPosition place = new GroundStationPosition(lat, lon, 0);
    List<JSONObject> timings = new ArrayList<>();
    for (TLE tle : tles) {
      if (!SatelliteFactory.createSatellite(tle).willBeSeen(place)) {
        continue;
      }
      AbstractSatellite satellite = (AbstractSatellite) SatelliteFactory.createSatellite(tle);
      for (SatPassTime pass : new PassPredictor(tle, place).getPasses(now, days * 24, false)) {
        JSONObject timing = visiblePart(tle, satellite, place, pass, zone);
        if (timing != null) {
          timings.add(timing);
        }
      }
    }
    timings.sort(Comparator.comparingLong(timing -> timing.optJSONObject("start").optLong("epoch")));
    SunTimes sun = SunTimes.compute().timezone(zone).on(now).at(lat, lon).execute();
    return new JSONObject()
        .put("sunrise", clock(sun.getRise()))
        .put("sunset", clock(sun.getSet()))
        .put("timezoneOffsetText", "UTC" + (zone.getTotalSeconds() == 0 ? "" : zone.getId()))
        .put("timings", new JSONArray(timings));
  }

  private static JSONObject visiblePart(TLE tle, AbstractSatellite satellite, GroundStationPosition place,
      SatPassTime pass, ZoneOffset zone) throws Exception {
    SatPos first = null, last = null;
    double maxElev = 0, minRange = Double.MAX_VALUE;
    for (long t = pass.getStartTime().getTime(); t <= pass.getEndTime().getTime(); t += STEP_MS) {
      SatPos pos = satellite.getPosition(place, new Date(t));
      boolean sunlit = satellite.getEclipseDepth() < 0;
      double sunAltitude = SunPosition.compute().on(Instant.ofEpochMilli(t))
          .at(place.getLatitude(), place.getLongitude()).execute().getAltitude();
      if (!sunlit || sunAltitude >= -6 || pos.getElevation() < 0) {
        continue;
      }
      first = first == null ? pos : first;
      last = pos;
      maxElev = Math.max(maxElev, Math.toDegrees(pos.getElevation()));
      minRange = Math.min(minRange, pos.getRange());
    }
    if (first == null) {
      return null;
    }
    ZonedDateTime start = first.getTime().toInstant().atZone(zone);
    double magnitude = Math.round((-1.5 + 5 * Math.log10(minRange / 1000)) * 10) / 10.0;
    int startDir = (int) Math.round(Math.toDegrees(first.getAzimuth())) % 360;
    int endDir = (int) Math.round(Math.toDegrees(last.getAzimuth())) % 360;
    return new JSONObject()
        .put("name", name(tle))
        .put("title", tle.getName())
        .put("start", new JSONObject()
            .put("time", clock(start))
            .put("date", start.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.US)))
            .put("epoch", start.toEpochSecond()))
        .put("mins", Math.max(1, Math.round((last.getTime().getTime() - first.getTime().getTime()) / 60000.0)))
        .put("startDir", startDir)
        .put("startDirText", DIRECTIONS[(int) Math.round(startDir / 45.0) % 8])
        .put("endDir", endDir)
        .put("endDirText", DIRECTIONS[(int) Math.round(endDir / 45.0) % 8])
        .put("startElev", Math.round(Math.toDegrees(first.getElevation())))
        .put("maxElev", Math.round(maxElev))
        .put("endElev", Math.round(Math.toDegrees(last.getElevation())))
        .put("brightness", magnitude)
        .put("brightnessText", magnitude <= -1 ? "bright" : "dim")
        .put("visibility", maxElev >= 40 ? "good" : maxElev >= 20 ? "average" : "poor");
  }

  private static String clock(ZonedDateTime time) {
    return time == null ? "--:--" : time.format(DateTimeFormatter.ofPattern("HH:mm"));
  }

  /** Each satellite's ground track from five minutes ago, one point a minute for 100 minutes. */
  JSONObject trackPaths() throws Exception {
    long startEpoch = System.currentTimeMillis() / 60000 * 60 - 5 * 60;
    JSONObject paths = new JSONObject();
    for (TLE tle : tles) {
      AbstractSatellite satellite = (AbstractSatellite) SatelliteFactory.createSatellite(tle);
      JSONArray path = new JSONArray();
      for (int minute = 0; minute < 100; minute++) {
        satellite.calculateSatelliteVectors(new Date((startEpoch + minute * 60) * 1000));
        SatPos pos = satellite.calculateSatelliteGroundTrack();
        double lng = Math.toDegrees(pos.getLongitude());
        path.put(new JSONArray().put(Math.toDegrees(pos.getLatitude())).put(lng > 180 ? lng - 360 : lng));
      }
      paths.put(name(tle), new JSONObject()
          .put("startEpoch", startEpoch)
          .put("title", tle.getName())
          .put("focus", tle.getCatnum() == ISS)
          .put("path", path));
    }
    return paths;
  }
}
