/*
 * Waits five seconds on the running thread, then calls connect on the given billing object; any
 * exception, including an interrupt, is swallowed.
 */
package app.ads;

class DelayedRetry implements Runnable {
    final GooglePlayBilling target;

    DelayedRetry(GooglePlayBilling billing) {
        super();
        this.target = billing;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(5000L);
            this.target.connect();
        }
        catch(Exception e) {
        }
    }
}
