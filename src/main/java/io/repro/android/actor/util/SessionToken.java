/*
 * Identifies one session by a random UUID and the time the token was created, both fixed at
 * construction, plus a first-launch flag given by the caller. Equality compares only the UUID, so
 * start time and flag never affect it.
 */
package io.repro.android.actor.util;

import java.util.Date;
import java.util.UUID;

public class SessionToken {
    private UUID sessionId = UUID.randomUUID();
    private Date startedAt = new Date();
    private boolean firstLaunch;

    public SessionToken(boolean firstLaunch) {
        this.firstLaunch = firstLaunch;
    }

    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    public UUID sessionId() {
        return sessionId;
    }

    public Date startedAt() {
        return startedAt;
    }

    public String toString(){
        return "Session: '" + sessionId.toString() + "', started at: " + startedAt.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (!(obj instanceof SessionToken)) return false;
        return sessionId.equals(((SessionToken) obj).sessionId());
    }
}
