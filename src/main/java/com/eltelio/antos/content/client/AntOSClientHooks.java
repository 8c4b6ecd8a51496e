/*
 * Client hooks that shared code calls: the computer and phone openers, which the client start
 * sets to the screens that open them, and clearConnectionState, which forgets what the client kept
 * for the server it is leaving so nothing carries over into the next one.
 */
package com.eltelio.antos.content.client;

import com.eltelio.antos.content.client.game.GameRewardClientState;

public final class AntOSClientHooks {
    private static Runnable computerOpener = () -> {
    };
    private static Runnable phoneOpener = () -> {
    };

    private AntOSClientHooks() {
    }

    public static void setComputerOpener(Runnable opener) {
        computerOpener = opener == null ? () -> {
        } : opener;
    }

    public static void setPhoneOpener(Runnable opener) {
        phoneOpener = opener == null ? () -> {
        } : opener;
    }

    public static void openComputer() {
        computerOpener.run();
    }

    public static void openPhone() {
        phoneOpener.run();
    }

    public static void clearConnectionState() {
        AnternetAccountClientState.clear();
        ComputerProgramClientState.clearAll();
        ArchiveLookup.clear();
        TaskTrackerHud.clear();
        ComputerAccessClientState.clear();
        ComputerTasksClientState.clear();
        ComputerArchiveUnlockClientState.clear();
        DisplaySyncClientState.clear();
        ComputerNotificationClientState.clearConnection();
        ComputerDesktopClientState.clearAll();
        DiskRewardsClientState.clearAll();
        GameRewardClientState.clearAll();
        MerchantClientState.clearAll();
        AntazonClientState.clear();
        ArchiveRecipeClientState.clear();
        JeiClientState.clear();
        AntmailClientState.clear();
    }
}
