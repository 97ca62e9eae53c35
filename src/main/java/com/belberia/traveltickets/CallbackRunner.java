/*
 * Adapts a DayCalculator.CalcTask into a Runnable, so calculate() runs on the executing thread.
 */
package com.belberia.traveltickets;

class CallbackRunner implements Runnable {

	// Task whose calculation is run by this runnable
	final DayCalculator.CalcTask task;

	
	CallbackRunner(DayCalculator calc, DayCalculator.CalcTask cb) {
		task = cb;
	}

	@Override
	public void run() {
		task.calculate();
	}
}
