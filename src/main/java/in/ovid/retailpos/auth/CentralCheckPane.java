package in.ovid.retailpos.auth;

import in.ovid.retailpos.component.ContentStatePane;
import in.ovid.retailpos.component.FxHelper;
import in.ovid.retailpos.component.UserErrorHandler;

import java.util.function.Consumer;

/**
 * The first window: checks whether OVID Central can be reached (the access-status check, which
 * also refreshes this installation's access) and reports the answer on the FX thread.
 */
public final class CentralCheckPane extends ContentStatePane {

    /**
     * onResult gets true when Central answered, even with a refusal or an error status, and false
     * when no HTTP response came back (a CentralException with status 0).
     */
    public CentralCheckPane(Consumer<Boolean> onResult) {
        showLoading("Checking the connection to OVID Central…");
        // A timeout of 0 waits as long as the check takes. Only a failure whose root cause is a
        // CentralException with status 0 reports false; any other error still means Central
        // answered.
        FxHelper.runAsync(() -> new CentralClient().checkAccess(), 0, (response, error) -> onResult.accept(
                error == null || !(UserErrorHandler.rootCause(error) instanceof CentralClient.CentralException central
                        && central.statusCode == 0)));
    }
}
