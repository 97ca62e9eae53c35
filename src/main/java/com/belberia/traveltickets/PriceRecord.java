/*
 * Plain holder for one price row; id defaults to -1, the others to zero, empty or false.
 */
package com.belberia.traveltickets;

public class PriceRecord {

	
	public double amount = 0 ;
	public String code = "";
	public int months = 0 ;
	public int days = 0 ;
	public boolean isUsed = false ;
	public long id = -1 ;
}
