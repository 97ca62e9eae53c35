/*
 * Holds a public array of five price multipliers, from 0.8 to 2.5.
 */
package com.belberia.traveltickets;

/**
 * Price multipliers
 */

public class PriceMultipliers {
    public static final double[] MULTIPLIERS = new double[] {0.8,1.2,1.5,2,2.5} ;

}
