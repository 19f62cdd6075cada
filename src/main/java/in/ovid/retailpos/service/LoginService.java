/*
 * Authenticates a username and password by validating input, checking the access guard, then
 * running an ordered chain of checks that share one mutable LoginContext. The built-in lookupUser
 * step loads the user row and stored hash into the context, checkPassword verifies against that
 * hash, and any extra checks supplied by the caller run after both. The first failing check or any
 * exception ends the chain with a failure result. Only when every check passes and a user was
 * identified is the login counted and a success returned.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.auth.AccessGuard;
import in.ovid.retailpos.auth.InputValidator;
import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.database.security.PasswordHasher;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LoginService {

    private final List<LoginCheck> handlers;

    public LoginService() {
        this(List.of());
    }

    /**
     * The order is fixed because checkPassword reads the user and hash that lookupUser stores;
     * extra checks run last and so can rely on both. The list is copied into an unmodifiable one.
     */
    public LoginService(List<LoginCheck> extraChecks) {
        List<LoginCheck> checks = new ArrayList<>();
        checks.add(LoginService::lookupUser);
        checks.add(LoginService::checkPassword);
        checks.addAll(extraChecks);
        this.handlers = List.copyOf(checks);
    }

    public LoginResult authenticate(String username, String password) {
        // Format problems are reported before the access guard or database is touched, and the
        // password is checked only when the username passed.
        String validationMessage = InputValidator.validateEmail(username, false);
        if (validationMessage == null) {
            validationMessage = InputValidator.validatePassword(password, false, false);
        }
        if (validationMessage != null) {
            return LoginResult.failure(validationMessage);
        }
        try {
            if (AccessGuard.isEnforcing()) {
                AccessGuard.getInstance().requireValidAccess();
            }
        } catch (IllegalStateException accessError) {
            return LoginResult.failure(accessError.getMessage());
        }

        // The username is normalized before it reaches the checks, so the database lookup uses the
        // normalized form.
        LoginContext context = new LoginContext(InputValidator.normalizeEmail(username), password);
        for (LoginCheck handler : handlers) {
            try {
                CheckResult result = handler.execute(context);
                if (!result.successful()) {
                    return LoginResult.failure(result.message());
                }
            } catch (Exception error) {
                return LoginResult.failure("Unable to verify login right now.");
            }
        }
        // All checks passing is not enough on its own: a success also requires that some check
        // stored a user in the context.
        if (context.user == null) {
            return LoginResult.failure("Login verification did not identify a user.");
        }
        LocalLoginTracker.recordSuccessfulLogin();
        return LoginResult.success(context.user);
    }

    @FunctionalInterface
    public interface LoginCheck {
        CheckResult execute(LoginContext context) throws SQLException;
    }

    public record CheckResult(boolean successful, String message) {
        public static CheckResult success() {
            return new CheckResult(true, null);
        }

        public static CheckResult failure(String message) {
            return new CheckResult(false, message);
        }
    }

    /**
     * Carries the input, and values produced by earlier checks, on to later ones. user and
     * passwordHash stay null until lookupUser fills them, and only the username and user are
     * exposed to checks outside this class.
     */
    public static final class LoginContext {
        private final String username;
        private final String password;
        private LoginUser user;
        private String passwordHash;

        private LoginContext(String username, String password) {
            this.username = username;
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public LoginUser getUser() {
            return user;
        }
    }

    private static CheckResult lookupUser(LoginContext context) throws SQLException {
        String sql = """
                SELECT user_id, username, display_name, password_hash, active
                FROM app_user
                WHERE username = ? COLLATE NOCASE
                """;

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, context.username);
            try (ResultSet resultSet = statement.executeQuery()) {
                // A missing user and an inactive user get the same message as a wrong password, so
                // the response does not reveal which one failed; COLLATE NOCASE makes the match
                // case-insensitive.
                if (!resultSet.next() || resultSet.getInt("active") != 1) {
                    return CheckResult.failure("Invalid username or password.");
                }
                context.user = new LoginUser(
                        resultSet.getLong("user_id"),
                        resultSet.getString("username"),
                        resultSet.getString("display_name")
                );
                context.passwordHash = resultSet.getString("password_hash");
                return CheckResult.success();
            }
        }
    }

    private static CheckResult checkPassword(LoginContext context) {
        if (context.user != null && PasswordHasher.verify(context.password, context.passwordHash)) {
            return CheckResult.success();
        }
        return CheckResult.failure("Invalid username or password.");
    }

    public static class LoginResult {
        private final boolean successful;
        private final String message;
        private final LoginUser user;

        private LoginResult(boolean successful, String message, LoginUser user) {
            this.successful = successful;
            this.message = message;
            this.user = user;
        }

        public static LoginResult success(LoginUser user) {
            return new LoginResult(true, null, user);
        }

        public static LoginResult failure(String message) {
            return new LoginResult(false, message, null);
        }

        public boolean isSuccessful() {
            return successful;
        }

        public String getMessage() {
            return message;
        }

        public LoginUser getUser() {
            return user;
        }
    }

    public record LoginUser(long userId, String username, String displayName) {
    }
}
