/*
 * Runs the account flows end to end through RunnerHarness. Each step sends a request from the
 * client side with AnternetAccountNetworking, then last() flushes the game and reads the reply
 * kept in AnternetAccountClientState. Some steps also check the server-side session for the
 * player. The handshake test runs the harness twice in the same folder, the second time with a
 * client hook that also sends a protocol payload with version 2. The other tests each open a Game
 * on a temp folder, and one reopens the same folder to check that accounts and passwords persist.
 */
package com.eltelio.antos.content.network;

import static com.eltelio.antos.content.network.AnternetAccountHandler.*;
import static org.junit.jupiter.api.Assertions.*;

import com.eltelio.antos.RunnerHarness;
import com.eltelio.antos.content.client.AnternetAccountClientState;
import com.eltelio.antos.fabric.network.AntOSProtocolPayload;
import java.nio.file.Path;
import java.util.UUID;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccountJobsTest {
    /** A version the client answers with on top of its own reply, or null for none. */
    private static volatile Integer otherVersion;
    /**
     * A registered Fabric listener stays for the rest of the JVM, so this flag keeps the hook from
     * being added twice if the test runs again.
     */
    private static boolean otherClientRegistered;

    /**
     * Flushes pending game work before reading the client's stored result, so each assertion sees
     * the reply to the request just sent.
     */
    private static AnternetAccountResultPayload last(RunnerHarness.Game game) {
        game.flush();
        return AnternetAccountClientState.last();
    }

    @Test
    void handshakeLetsMatchingClientInAndDisconnectsMismatch(@TempDir Path dir) {
        // The first run sends no extra payload, so the client with the matching version joins.
        assertTrue(RunnerHarness.run(dir).contains("joined as Dev"));
        // The lock plus the flag make the check and the registration one step, so two concurrent
        // runs cannot both register the listener.
        synchronized (AccountJobsTest.class) {
            if (!otherClientRegistered) {
                ClientConfigurationConnectionEvents.START.register((handler, client) -> {
                    Integer version = otherVersion;
                    // When a version is set, the client also sends a protocol payload carrying it.
                    // Here that is 2 against the server's 3, which the server answers with the
                    // mismatch disconnect.
                    if (version != null) handler.getConnection().send(new AntOSProtocolPayload(version), false);
                });
                otherClientRegistered = true;
            }
        }
        otherVersion = 2;
        try {
            String out = RunnerHarness.run(dir);
            assertTrue(out.contains("disconnected: AntOS version mismatch: the server uses network protocol 3 but your client uses 2."), out);
            assertFalse(out.contains("joined as"), out);
        } finally {
            // Cleared in finally so that a failed assertion does not leave later harness runs in
            // this JVM sending version 2.
            otherVersion = null;
        }
    }

    @Test
    void accountCreatedLoggedInOutAndPasswordChanged(@TempDir Path dir) {
        try (RunnerHarness.Game game = RunnerHarness.connect(dir, "Dev", false)) {
            AnternetAccountNetworking.createAccount("alice", "secret1");
            AnternetAccountResultPayload created = last(game);
            assertEquals(SIGNED_IN, created.result());
            assertEquals("alice", created.username());
            // The server's session for the player holds the same account id that the reply
            // carried.
            assertEquals(created.accountId(), session(game.player()).accountId());

            AnternetAccountNetworking.logout();
            assertEquals(SIGNED_OUT, last(game).result());
            // After logout the client holds no current account and the server keeps no session.
            assertNull(AnternetAccountClientState.latest());
            assertNull(session(game.player()));

            AnternetAccountNetworking.login("alice", "secret1");
            // Logging in again returns the workspace the account was given when it was created.
            assertEquals(created.workspaceId(), last(game).workspaceId());
            AnternetAccountNetworking.changePassword("secret1", "secret2");
            assertEquals(PASSWORD_CHANGED, last(game).result());
            assertEquals(PASSWORD_CHANGED, AnternetAccountClientState.passwordChangeResult());

            // The old password is refused once the change has gone through.
            AnternetAccountNetworking.login("alice", "secret1");
            assertEquals(LOGIN_DENIED, last(game).result());
            AnternetAccountNetworking.login("alice", "secret2");
            assertEquals(SIGNED_IN, last(game).result());
        }
    }

    @Test
    void accountAndPasswordKeptAcrossRestart(@TempDir Path dir) {
        UUID account;
        try (RunnerHarness.Game game = RunnerHarness.connect(dir, "Dev", false)) {
            AnternetAccountNetworking.createAccount("Bertha", "first1");
            account = last(game).accountId();
            AnternetAccountNetworking.changePassword("first1", "second2");
            assertEquals(PASSWORD_CHANGED, last(game).result());
        }
        // A second connect on the same folder acts as a restart, so the account and its changed
        // password must have been stored.
        try (RunnerHarness.Game game = RunnerHarness.connect(dir, "Dev", false)) {
            // The lower-case name reaches the account made as Bertha, while the reply keeps the
            // stored capitalisation. Creating "bertha" is then refused as taken, so name matching
            // ignores case.
            AnternetAccountNetworking.login("bertha", "second2");
            AnternetAccountResultPayload in = last(game);
            assertEquals(SIGNED_IN, in.result());
            assertEquals(account, in.accountId());
            assertEquals("Bertha", in.username());
            AnternetAccountNetworking.createAccount("bertha", "other1");
            assertEquals(USERNAME_TAKEN, last(game).result());
        }
    }

    @Test
    void wrongPasswordRefusedWithHintThenLockedOut(@TempDir Path dir) {
        try (RunnerHarness.Game game = RunnerHarness.connect(dir, "Dev", false)) {
            AnternetAccountNetworking.createAccount("carol", "tulip77");
            // A hint that contains the password, even in another case ("TULIP77"), gets
            // HINT_INVALID. A hint without it is saved.
            AnternetAccountNetworking.setHint("tulip77", "my TULIP77 flower");
            assertEquals(HINT_INVALID, last(game).result());
            AnternetAccountNetworking.setHint("tulip77", "a flower");
            assertEquals(HINT_SAVED, last(game).result());
            AnternetAccountNetworking.logout();

            AnternetAccountNetworking.login("carol", "rose");
            AnternetAccountResultPayload denied = last(game);
            assertEquals(LOGIN_DENIED, denied.result());
            // A refused login carries the saved hint in the username field of the reply.
            assertEquals("a flower", denied.username());
            assertNull(AnternetAccountClientState.latest());
            // This is the second and third wrong try, whose results are not checked. The fourth
            // try uses the right password and is still refused as rate limited, so three failures
            // are enough to lock the account.
            AnternetAccountNetworking.login("carol", "rose");
            AnternetAccountNetworking.login("carol", "rose");
            AnternetAccountNetworking.login("carol", "tulip77");
            assertEquals(LOGIN_RATE_LIMITED, last(game).result());
        }
    }

    @Test
    void adminResetForcesPasswordChange(@TempDir Path dir) {
        try (RunnerHarness.Game game = RunnerHarness.connect(dir, "Dev", false)) {
            AnternetAccountNetworking.createAccount("dave", "secret1");
            UUID account = last(game).accountId();
            // A one-element array lets the lambda record the callback's value. The assertion below
            // needs the callback to have run with true before adminResetPassword returns.
            boolean[] saved = new boolean[1];
            adminResetPassword(game.server(), account, "temp1234", true, ok -> saved[0] = ok);
            assertTrue(saved[0]);
            // The reset also signs out the player who was using the account, on both client and
            // server.
            assertEquals(SIGNED_OUT, last(game).result());
            assertNull(session(game.player()));

            AnternetAccountNetworking.login("dave", "temp1234");
            assertEquals(SIGNED_IN_MUST_CHANGE, last(game).result());
            // The must-change login sets the client's flag, and the successful change on the next
            // lines clears it.
            assertTrue(AnternetAccountClientState.mustChangePassword());
            AnternetAccountNetworking.changePassword("temp1234", "new5678");
            assertEquals(PASSWORD_CHANGED, last(game).result());
            assertFalse(AnternetAccountClientState.mustChangePassword());
            AnternetAccountNetworking.login("dave", "new5678");
            assertEquals(SIGNED_IN, last(game).result());
        }
    }

    @Test
    void faceIdSignsInLinkedAccountAndStaysWithIt(@TempDir Path dir) {
        try (RunnerHarness.Game game = RunnerHarness.connect(dir, "Dev", false)) {
            AnternetAccountNetworking.faceIdLogin();
            // Face ID login is refused while no account is linked.
            assertEquals(FACE_ID_NOT_LINKED, last(game).result());
            AnternetAccountNetworking.createAccount("erin", "secret1");
            UUID erin = last(game).accountId();
            AnternetAccountNetworking.linkFaceId();
            // Linking records the account signed in at that moment, erin.
            assertEquals(FACE_ID_STATUS, last(game).result());
            assertEquals(erin, AnternetAccountClientState.faceIdAccount());

            AnternetAccountNetworking.createAccount("frank", "secret1");
            // Linking again while frank is signed in still reports erin, so an existing link is
            // kept rather than moved.
            AnternetAccountNetworking.linkFaceId();
            assertEquals(erin, last(game).accountId());
            AnternetAccountNetworking.logout();
            // With no one signed in, Face ID signs in erin, not the last account used.
            AnternetAccountNetworking.faceIdLogin();
            AnternetAccountResultPayload in = last(game);
            assertEquals(SIGNED_IN, in.result());
            assertEquals(erin, in.accountId());
        }
    }
}
