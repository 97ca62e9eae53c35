/*
 * Public class whose constructor builds a string-to-string HashMap without storing it.
 */
package com.belberia.traveltickets;

import java.util.HashMap;

public class MapHolder {
  public MapHolder() {
    new HashMap<String,String>();
  }
}
