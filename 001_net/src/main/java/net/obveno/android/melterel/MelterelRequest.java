/*
 * Two-step request: execute performs the service call, then getResult returns its outcome.
 */
package net.obveno.android.melterel;

import de.melterel.framework.MelterelServiceException;

public interface MelterelRequest<T> {
    void execute() throws MelterelServiceException;
    T getResult();
}
