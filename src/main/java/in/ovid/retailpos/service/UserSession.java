/*
 * Holds the single process-wide record of the logged-in user. startSession overwrites the id and
 * both names, and endSession clears AccessGuard's cache and then nulls all three.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.auth.AccessGuard;

/** Singleton tracking the currently logged-in POS user. */
public class UserSession {
    private static final UserSession INSTANCE = new UserSession();
    private Long userId;
    private String userName;
    private String displayName;

    private UserSession() {}

    public static UserSession getInstance() {
        return INSTANCE;
    }

    public void startSession(Long userId, String userName, String displayName) {
        this.userId = userId;
        this.userName = userName;
        this.displayName = displayName;
    }

    public void endSession() {
        // The access cache is cleared as part of ending the session, ahead of the user fields.
        AccessGuard.getInstance().clearCache();
        this.userId = null;
        this.userName = null;
        this.displayName = null;
    }

    /**
     * Only userId decides the login state; the names are not checked.
     */
    public boolean isLoggedIn() {
        return userId != null;
    }

    public Long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
