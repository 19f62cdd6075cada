package in.ovid.retailpos.service;

import in.ovid.retailpos.auth.AccessGuard;

/** Reports whether the current session has valid access. */
public class SignInCheck {
    /**
     * Any IllegalStateException from the access check counts as signed out. Other exceptions still
     * propagate.
     */
    public boolean isSignedIn() {
        try {
            AccessGuard.getInstance().requireValidAccess();
            return true;
        } catch (IllegalStateException notSignedIn) {
            return false;
        }
    }
}
