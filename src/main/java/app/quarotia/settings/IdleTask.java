/*
 * A Runnable whose run method does nothing when called.
 */
package app.quarotia.settings;

class IdleTask implements Runnable {

    @Override
    public void run() {
    }
}
