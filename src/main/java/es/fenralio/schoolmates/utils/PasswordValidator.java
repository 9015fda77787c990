/*
 * Accepts a password only if it has 6 to 20 ASCII letters or digits, including at least one of
 * each.
 */
package es.fenralio.schoolmates.utils;

import java.util.regex.Pattern;

public final class PasswordValidator {
    private final Pattern pattern = Pattern.compile("((?=.*\\d)(?=.*[a-zA-Z])(?!.*_)\\w{6,20})");

    private PasswordValidator() {
    }

    public static boolean isValidPassword(String password) {
        // A null password throws NullPointerException.
        if (password.length() < 6 || password.length() > 20 || !new PasswordValidator().pattern.matcher(password).matches()) {
            return false;
        }
        return true;
    }
}
