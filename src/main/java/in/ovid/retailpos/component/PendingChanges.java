package in.ovid.retailpos.component;

/**
 * A screen controller that can hold work not yet saved or completed (an open bill, an unsaved
 * entry); tabs holding one are checked before they close and before an update installs.
 */
public interface PendingChanges {
    /**
     * True while closing the tab would lose work; asked on every close request.
     */
    boolean hasPendingChanges();
}
