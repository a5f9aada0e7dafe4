/*
 * Mutable boolean holder whose checkAndClear() reads and resets the value in one call, so a flag
 * that was set once reports true only once.
 */
package net.obveno.android.tools;

public class Flag {
    
    boolean value;

    public Flag(boolean flagged) {
        value = flagged;
    }

    public void clear() {
        value = false;
    }
    
    public void set() {
        value = true;
    }
    
    public boolean checkAndClear() {
        if (value) {
            value = false;
            return true;
        } else {
            return false;
        }
    }
    
    public boolean check() {
        return value;
    }

}
