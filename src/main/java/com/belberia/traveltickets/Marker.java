/*
 * Empty interface; implementing it adds no methods or behaviour.
 */
package com.belberia.traveltickets;

public interface Marker {

}
