package com.belberia.traveltickets;

import com.evvinia.lib.utility.TaskMessage;

/**
 * Runs on its own thread. mainHandler is read after the 800 ms pause, so the result goes to
 * whichever screen set it last.
 */
class DelayedResult implements Runnable
   {
     final BaseActivity screen;
    final TaskMessage result;
    DelayedResult(BaseActivity activity,TaskMessage result) {
      screen=activity;
      this.result=result;
    }
    @Override
    public void run () {
//short pause before posting the result to the main handler
      try {
        Thread.sleep(800);
      }
      catch (Exception ex) { }
      result.dispatchTo(BaseActivity.mainHandler);
    }
   }
