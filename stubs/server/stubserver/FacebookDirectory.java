/*
 * Part of the stand-in for the app's backend (see StubServer): the Facebook accounts the stand-in
 * Graph API knows, in place of asking Facebook to check a user's access token. The first one is the
 * account the app's stand-in Facebook SDK signs in with (com.facebook.StandInAccount: same id,
 * token, name, e-mail, gender and birthday); the others are its Facebook friends, for users that
 * tests register directly against the server.
 */
package stubserver;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class FacebookDirectory {
    static final class Account {
        final String id;
        final String token;
        final String name;
        final String email;
        final String gender;
        /** Graph API format, MM/dd/yyyy. */
        final String birthday;
        final List<String> friends;

        Account(String id, String token, String name, String email, String gender, String birthday,
                String... friends) {
            this.id = id;
            this.token = token;
            this.name = name;
            this.email = email;
            this.gender = gender;
            this.birthday = birthday;
            this.friends = Collections.unmodifiableList(Arrays.asList(friends));
        }
    }

    static final Map<String, Account> ACCOUNTS = new LinkedHashMap<>();

    static {
        add(new Account("100000000000001", "EAAStandInAccessTokenForUser100000000000001", "Alex Chan",
                "alex.chan@facebook.example", "male", "04/15/1998", "100000000000002", "100000000000003"));
        add(new Account("100000000000002", "EAAStandInAccessTokenForUser100000000000002", "Bella Wong",
                "bella.wong@facebook.example", "female", "09/02/1998", "100000000000001", "100000000000003"));
        add(new Account("100000000000003", "EAAStandInAccessTokenForUser100000000000003", "Chris Lee",
                "chris.lee@facebook.example", "male", "12/24/1997", "100000000000001", "100000000000002"));
    }

    private static void add(Account a) {
        ACCOUNTS.put(a.id, a);
    }

    /** The account whose access token this is, if the token belongs to that user id; else null. */
    static Account check(String token, String userId) {
        Account a = userId != null ? ACCOUNTS.get(userId) : null;
        return a != null && a.token.equals(token) ? a : null;
    }

    private FacebookDirectory() {
    }
}
