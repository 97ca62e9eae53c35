package com.belberia.traveltickets;

/**
 * Outcome of the database upgrade: the error, if any, and the version reached.
 */
public class UpgradeResult {
	public Exception error = null;
	public int version = -1;
}
