/*
 * Callback contract for a background task: progress reports, finish and calculate.
 */
package com.belberia.traveltickets;

public interface TaskCallback extends Marker {
	void reportProgress(int target, int max, String label);
	void finish();
	void calculate();
}
