/*
 * Thread-safe counter that counts as locked while above zero; set assigns the count and decrease
 * lowers it by one, each synchronized on the instance.
 */
package net.obveno.android.tools;

public class Semaphore {

    private int counter = 0;

    public boolean isLocked() {
        synchronized (this) {
            return (counter > 0);
        }
    }

    public void decrease() {
        synchronized (this) {
            counter--;
        }
    }

    public void set(int count) {
        synchronized (this) {
            counter = count;
        }
    }
}
