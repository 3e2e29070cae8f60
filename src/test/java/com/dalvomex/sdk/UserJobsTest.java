/*
 * Drives UserRequests against the local backend: sign-up, log-in by password, by session and by
 * auth data, password reset, email verification, password check and change, save and delete. Each
 * test instance builds a fresh username from System.nanoTime. signUp and logIn wrap Sdk.call, and
 * after each step the tests check the user that MLUser reports as current.
 */
package com.dalvomex.sdk;

import static com.dalvomex.sdk.Sdk.call;
import static com.dalvomex.sdk.Sdk.loggedIn;
import static com.dalvomex.sdk.Sdk.saved;
import static com.dalvomex.sdk.Sdk.signedUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import backend.SdkApi;
import com.dalvomex.MLAnonymousUtils;
import com.dalvomex.MLObject;
import com.dalvomex.MLUser;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLUndefinedException;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserJobsTest {

    /**
     * JUnit creates a new instance for each test method, so each test signs up under its own name.
     */
    private final String name = "user" + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        Sdk.start();
    }

    private static MLUser user(String name, String password) {
        MLUser user = new MLUser();
        user.setUserName(name);
        user.setPassword(password);
        return user;
    }

    private MLUser signUp() throws Exception {
        MLUser user = user(name, "pw");
        user.put("email", name + "@example.org");
        // The same MLUser is returned, so tests can read the objectId and session that sign-up
        // filled in.
        assertNull(call(r -> UserRequests.signUp(user, signedUp(r))).error);
        return user;
    }

    private Sdk.Result logIn(String name, String password) throws Exception {
        return call(r -> UserRequests.logIn(user(name, password), loggedIn(r)));
    }

    @Test
    public void signsUpLogsInAndLogsInWithTheSession() throws Exception {
        MLUser user = signUp();
        assertSame(user, MLUser.getCurrentUser());
        user.put("nickname", "nick");
        assertNull("signing up again saves the changes", call(r -> UserRequests.signUp(user, signedUp(r))).error);

        MLUser loggedIn = (MLUser) logIn(name, "pw").value;
        assertEquals(user.getObjectId(), loggedIn.getObjectId());
        assertEquals("nick", loggedIn.get("nickname"));
        assertSame(loggedIn, MLUser.getCurrentUser());
        // A wrong password for an existing user reports code 210.
        assertEquals(210, logIn(name, "wrong").error.getCode());

        String token = loggedIn.getSessionToken();
        // Only the token from the earlier log-in is sent; the user comes back from the backend.
        MLUser bySession = (MLUser) call(r -> UserRequests.logInWithSession(token, loggedIn(r))).value;
        assertEquals(user.getObjectId(), bySession.getObjectId());
        assertEquals("the token is kept when the answer has none", token, bySession.getSessionToken());
    }

    @Test
    public void logsInWithAuthDataAndMergesTheAnonymousUserOnSignUp() throws Exception {
        // Anonymous authData with a random id; the first log-in with it creates a linked user, and
        // a second log-in with the same authData returns that same user.
        JSONObject authData = new JSONObject().put("anonymous", new JSONObject().put("id", UUID.randomUUID().toString()));
        MLUser anonymous = new MLUser();
        anonymous.setAuthData(authData);
        MLUser current = (MLUser) call(r -> UserRequests.logIn(anonymous, loggedIn(r))).value;
        assertTrue(MLAnonymousUtils.isLinked(MLUser.getCurrentUser()));
        MLUser again = new MLUser();
        again.setAuthData(authData);
        assertEquals(current.getObjectId(), ((MLUser) call(r -> UserRequests.logIn(again, loggedIn(r))).value).getObjectId());

        // Signing up while the anonymous user is current turns it into the named user: the
        // objectId stays the anonymous one, and a later password log-in returns it too.
        MLUser user = user(name, "pw");
        assertNull(call(r -> UserRequests.signUp(user, signedUp(r))).error);
        assertEquals(current.getObjectId(), user.getObjectId());
        assertEquals(current.getObjectId(), ((MLUser) logIn(name, "pw").value).getObjectId());
        assertThrows("a linked user that signed up", IllegalArgumentException.class,
                () -> UserRequests.signUp(MLUser.getCurrentUser(), null));
    }

    @Test
    public void resetsPasswordAndVerifiesEmailWithTheMailedCode() throws Exception {
        MLUser user = signUp();
        String email = name + "@example.org";
        assertNull(call(r -> UserRequests.requestPasswordReset(email, Sdk.resetRequested(r))).error);
        // An unknown email reports code 205.
        assertEquals(205, call(r -> UserRequests.requestPasswordReset("no" + email, Sdk.resetRequested(r))).error.getCode());

        assertNull(call(r -> UserRequests.requestEmailVerify(email, Sdk.verifyRequested(r))).error);
        // The last mail recorded is the verification mail just requested, and it holds the code.
        String code = SdkApi.mails.get(SdkApi.mails.size() - 1).get("code").getAsString();
        // A wrong code reports an MLUndefinedException rather than a coded error.
        assertTrue(call(r -> UserRequests.verifyEmail(email, "x" + code, Sdk.verifyRequested(r))).error
                instanceof MLUndefinedException);
        assertNull(call(r -> UserRequests.verifyEmail(email, code, Sdk.verifyRequested(r))).error);
        // Verification also updates the local user: emailVerified becomes true on it.
        assertEquals(true, user.get("emailVerified"));
    }

    @Test
    public void checksValidatesChangesPasswordSavesAndDeletes() throws Exception {
        MLUser user = signUp();
        assertNull(call(r -> UserRequests.checkPassword(name, "pw", Sdk.checked(r))).error);
        assertTrue(call(r -> UserRequests.checkPassword(name, "bad", Sdk.checked(r))).error instanceof MLUndefinedException);
        // validateUsername reports an error for a name already taken and none for a free one.
        assertNotNull("taken", call(r -> UserRequests.validateUsername(name, Sdk.validated(r))).error);
        assertNull(call(r -> UserRequests.validateUsername(name + "x", Sdk.validated(r))).error);

        user.setPassword("pw2");
        assertNull(call(r -> UserRequests.changePassword(user, Sdk.changed(r))).error);
        assertNull(call(r -> UserRequests.checkPassword(name, "pw2", Sdk.checked(r))).error);

        user.put("city", "Hangzhou");
        assertNull(call(r -> UserRequests.save(user, saved(r))).error);
        // A separate object looked up by class _User and id, so fetching it reads what the backend
        // stored instead of the local user's fields.
        MLObject stored = new ObjectLookup().lookupObject("_User", user.getObjectId());
        call(r -> ObjectRequests.fetch(stored, Sdk.fetched(r)));
        assertEquals("Hangzhou", stored.get("city"));

        assertNull(call(r -> UserRequests.delete(user, Sdk.deleted(r))).error);
        // Deleting the current user also clears the current user, and a later fetch of the stored
        // object reports OBJECT_NOT_FOUND.
        assertNull(MLUser.getCurrentUser());
        assertEquals(MLException.OBJECT_NOT_FOUND, call(r -> ObjectRequests.fetch(stored, Sdk.fetched(r))).error.getCode());
    }
}
