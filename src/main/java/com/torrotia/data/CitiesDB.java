/*
 * Gathers the precomputed place tables into paged arrays for Places to walk. There are 25 name
 * pages, each with a parallel int array of offsets, 25 int info pages, and tables of country and
 * admin1 names. The offset of name citiesPages[p][k] is citiesOffsets[p][k]; Places splits it by
 * pageSize into an info page and a record of infoFieldCount ints: id, latitude×10, longitude×10,
 * country index and admin1 index (-1 for none). Example: offset 2345 gives info page 2 and record
 * 345, which starts at int 1725.
 */
package com.torrotia.data;

import com.torrotia.data.raw.Admin1;
import com.torrotia.data.raw.Cities0;
import com.torrotia.data.raw.Cities1;
import com.torrotia.data.raw.Cities10;
import com.torrotia.data.raw.Cities11;
import com.torrotia.data.raw.Cities12;
import com.torrotia.data.raw.Cities13;
import com.torrotia.data.raw.Cities14;
import com.torrotia.data.raw.Cities15;
import com.torrotia.data.raw.Cities16;
import com.torrotia.data.raw.Cities17;
import com.torrotia.data.raw.Cities18;
import com.torrotia.data.raw.Cities19;
import com.torrotia.data.raw.Cities2;
import com.torrotia.data.raw.Cities20;
import com.torrotia.data.raw.Cities21;
import com.torrotia.data.raw.Cities22;
import com.torrotia.data.raw.Cities23;
import com.torrotia.data.raw.Cities24;
import com.torrotia.data.raw.Cities3;
import com.torrotia.data.raw.Cities4;
import com.torrotia.data.raw.Cities5;
import com.torrotia.data.raw.Cities6;
import com.torrotia.data.raw.Cities7;
import com.torrotia.data.raw.Cities8;
import com.torrotia.data.raw.Cities9;
import com.torrotia.data.raw.Countries;
import com.torrotia.data.raw.Info0;
import com.torrotia.data.raw.Info1;
import com.torrotia.data.raw.Info10;
import com.torrotia.data.raw.Info11;
import com.torrotia.data.raw.Info12;
import com.torrotia.data.raw.Info13;
import com.torrotia.data.raw.Info14;
import com.torrotia.data.raw.Info15;
import com.torrotia.data.raw.Info16;
import com.torrotia.data.raw.Info17;
import com.torrotia.data.raw.Info18;
import com.torrotia.data.raw.Info19;
import com.torrotia.data.raw.Info2;
import com.torrotia.data.raw.Info20;
import com.torrotia.data.raw.Info21;
import com.torrotia.data.raw.Info22;
import com.torrotia.data.raw.Info23;
import com.torrotia.data.raw.Info24;
import com.torrotia.data.raw.Info3;
import com.torrotia.data.raw.Info4;
import com.torrotia.data.raw.Info5;
import com.torrotia.data.raw.Info6;
import com.torrotia.data.raw.Info7;
import com.torrotia.data.raw.Info8;
import com.torrotia.data.raw.Info9;

public class CitiesDB {

  /**
   * Must equal the records per info page; it is public and not final, so changing it changes every
   * lookup.
   */
  public static int pageSize = 1000;
  /**
   * Ints per info record; multiplying a record number by it gives that record's first int.
   */
  public static int infoFieldCount = 5;

  /**
   * Iteration goes through these pages in this order, which fixes the order of search results.
   * Name page p need not match info page p, because the offset chooses the info page.
   */
  static String[][] citiesPages = {
      Cities0.data, Cities1.data, Cities2.data, Cities3.data, Cities4.data, Cities5.data,
      Cities6.data, Cities7.data, Cities8.data, Cities9.data, Cities10.data,
      Cities11.data, Cities12.data, Cities13.data, Cities14.data, Cities15.data, Cities16.data,
      Cities17.data, Cities18.data, Cities19.data, Cities20.data, Cities21.data, Cities22.data,
      Cities23.data, Cities24.data
  };
  /**
   * Each array must be as long as the name page with the same index, one offset per name.
   */
  static int[][] citiesOffsets = {
      Cities0.offsets, Cities1.offsets, Cities2.offsets, Cities3.offsets, Cities4.offsets, Cities5.offsets,
      Cities6.offsets, Cities7.offsets, Cities8.offsets, Cities9.offsets, Cities10.offsets,
      Cities11.offsets, Cities12.offsets, Cities13.offsets, Cities14.offsets, Cities15.offsets, Cities16.offsets,
      Cities17.offsets, Cities18.offsets, Cities19.offsets, Cities20.offsets, Cities21.offsets, Cities22.offsets,
      Cities23.offsets, Cities24.offsets
  };

  /**
   * Indexed by offset / pageSize, so it needs a page for every offset that any name carries.
   */
  static int[][] infoPages = {
      Info0.data, Info1.data, Info2.data, Info3.data, Info4.data, Info5.data,
      Info6.data, Info7.data, Info8.data, Info9.data, Info10.data,
      Info11.data, Info12.data, Info13.data, Info14.data, Info15.data, Info16.data,
      Info17.data, Info18.data, Info19.data, Info20.data, Info21.data, Info22.data,
      Info23.data, Info24.data
  };

  /**
   * Indexed by the fourth field of a record; admin1 below by the fifth field when that is not -1.
   */
  public static String[] countries = Countries.data;
  public static String[] admin1 = Admin1.data;

}
