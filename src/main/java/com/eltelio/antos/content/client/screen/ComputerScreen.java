/*
 * The AntOS computer: one screen holding the login and lock screen, the first-run onboarding, and
 * the desktop with its icons, top taskbar, notification bell and windows. Everything is drawn in UI
 * coordinates: the origin is the screen centre and GUI pixels are divided by uiScale(), which the
 * DesktopViewport picks from the UI scale and full-screen preferences. The desktop spans
 * -desktopWidth()/2 .. desktopWidth()/2 and the same for the height; its top 36 units are the
 * taskbar, and windows stay below it. Each window's app is driven in the form that app declares
 * (ComputerApp's common form unless the app has its own). The session keeps the apps and the
 * windows of this visit; when the resumeSession preference is on, the windows and app state are
 * captured on leaving and restored after the next sign-in to the same workspace, for as long as
 * the game runs. new ComputerScreen(true) is an embedded host that is never shown: it only lends
 * its helpers and its display viewer to another screen, and sends nothing.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.config.AntOSSettings;
import com.eltelio.antos.content.client.AntOSPlayerText;
import com.eltelio.antos.content.client.AntOSToast;
import com.eltelio.antos.content.client.AntOSUiSounds;
import com.eltelio.antos.content.client.AnternetAccountClientState;
import com.eltelio.antos.content.client.ArchiveLookup;
import com.eltelio.antos.content.client.ArchiveRecipeClientState;
import com.eltelio.antos.content.client.ComputerArchiveUnlockClientState;
import com.eltelio.antos.content.client.ComputerDesktopClientState;
import com.eltelio.antos.content.client.ComputerWorkspaceClientKey;
import com.eltelio.antos.content.client.DiskRewardsClientState;
import com.eltelio.antos.content.client.JeiBridge;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.game.GameRewardClientState;
import com.eltelio.antos.content.client.palette.Ui;
import com.eltelio.antos.content.computer.ArchiveRecipeData;
import com.eltelio.antos.content.guide.ComputerGuideData;
import com.eltelio.antos.content.network.AnternetAccountHandler;
import com.eltelio.antos.content.network.AnternetAccountNetworking;
import com.eltelio.antos.content.network.AnternetAccountResultPayload;
import com.eltelio.antos.content.network.ComputerNetworking;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector2f;

/**
 * A Minecraft Screen whose drawing and input are all in UI coordinates; the client-state classes
 * are read in poll() every frame and in tick() every tick, and app(type) is the one place that
 * turns a window's type into the app that draws it.
 */
public final class ComputerScreen extends Screen {
    /** Desktop icon order; WALLPAPERS opens from Settings and Disks only. */
    private static final List<String> DESKTOP = List.of("TERMINAL", "FILES", "TEXT", "PAINT", "ANTMAIL", "ANTAZON",
            "MERCHANT", "ARCHIVE", "TASKS", "DISKS", "GAMES", "SETTINGS");
    /**
     * Height of the taskbar strip in UI units; windows, cascades and pointer hit tests all stay
     * below top() + TASKBAR.
     */
    private static final int TASKBAR = 36;
    /**
     * Height of a window's title bar; the content area starts one unit below it.
     */
    private static final int TITLE = 14;
    /**
     * Always first in workspaceDiskIds, whether activated or not.
     */
    private static final Identifier INTRODUCTION = Identifier.fromNamespaceAndPath("antos", "introduction");
    /** The resume text of the last visit per workspace, kept while the game runs. */
    private static final Map<String, String> RESUMES = new HashMap<>();

    /**
     * One Session per screen object; a newly opened computer starts a fresh one, and only the
     * resume text carries state over.
     */
    final Session session;
    /**
     * Games and Tasks are held here, outside Session, and attached in the constructor like the
     * rest.
     */
    final GamesApp games = new GamesApp();
    final TasksApp tasks = new TasksApp();
    final CustomDisplayViewer displays;
    /**
     * The window that gets typed keys and a highlighted taskbar button; null when every window is
     * closed or minimised.
     */
    Window activeWindow;
    /**
     * When set and the terminal look is active, renderArchiveAsset tints items in the accent
     * colour.
     */
    boolean archiveGreenTint;
    boolean loggedIn;
    /**
     * Shown on the login screen and as the bottom status bar on the desktop until
     * loginMessageTicks runs out.
     */
    String loginMessage = "";
    int loginMessageTicks;
    /**
     * Face ID state: waiting while a link or unlink request is out, the result expected, and the
     * status revision seen when it was sent.
     */
    String faceIdMessage = "";
    boolean faceIdWaiting;
    boolean faceIdExpectedLinked;
    long faceIdRevisionAtRequest;

    /**
     * An embedded host skips init, polling, ticking and every network call.
     */
    private final boolean embedded;
    private final NotificationPanel notifications = new NotificationPanel();
    /** The screen's own widgets: login, onboarding, icons and taskbar. */
    private final ComputerApp shell = new ComputerApp() {};
    private final AppKit kit = new AppKit(shell);
    /**
     * Placeholder at the minimum size until init or the first frame fits it to the real screen.
     */
    private DesktopViewport viewport = new DesktopViewport(DesktopViewport.MINIMUM_WIDTH, DesktopViewport.MINIMUM_HEIGHT, 1f);
    /**
     * Set on the first init, since init runs again on every resize and the account setup must
     * happen only once.
     */
    private boolean started;
    /**
     * The workspace key taken at sign-in, so remember() saves under the workspace that was signed
     * into.
     */
    private String workspace = "";
    private String username = "";
    /**
     * Cleared after every sign-in reply.
     */
    private String password = "";
    private boolean passwordFocused;
    /**
     * Account state revision at the last request; -1 while no sign-in reply is awaited.
     */
    private long loginRevision = -1;
    /**
     * Starts at the current reward revision, so rewards from before the screen opened are never
     * toasted.
     */
    private long rewardRevision;
    /**
     * Tick counter for the five-second draft checkpoint.
     */
    private int ticks;
    /**
     * The window being dragged by its title bar, with the pointer's offset from its top-left
     * corner.
     */
    private Window moving;
    private double moveX;
    private double moveY;
    /**
     * The window that took the press, so drags and the release go to it even after the pointer
     * leaves it.
     */
    private Window pressed;
    private int pressedButton;
    /**
     * noted is set while a frame draws; each new frame moves it into lookupStack and clears it, so
     * tick sees the item under the pointer in the last whole frame.
     */
    private ItemStack noted;
    private ItemStack lookupStack;
    /**
     * The activated-disk collection last seen, compared by identity to reuse workspaceDisks.
     */
    private Collection<Identifier> diskSource;
    /**
     * Replaced only when the disk list changes, so its identity tells DisksApp whether anything
     * changed.
     */
    private List<Identifier> physical = List.of();
    private List<Identifier> workspaceDisks = List.of();

    public ComputerScreen() {
        // A normal, shown computer.
        this(false);
    }

    public ComputerScreen(boolean embedded) {
        super(Component.translatable("computer.antos.screen.title"));
        this.embedded = embedded;
        // Set here rather than left to init, so the embedded host, which never gets init, can
        // still measure and draw text.
        font = Minecraft.getInstance().font;
        // Every hosted app is made here and in Session, and nowhere else.
        session = new Session(this);
        games.attach(this);
        tasks.attach(this);
        notifications.attach(this);
        shell.attach(this);
        // The viewer takes this screen, which already holds its session by now.
        displays = new CustomDisplayViewer(this);
        GameRewardClientState.Update reward = GameRewardClientState.get();
        // A null reward state counts as revision 0.
        rewardRevision = reward == null ? 0 : reward.revision();
    }

    public static void openComputer() {
        Minecraft minecraft = Minecraft.getInstance();
        // Does nothing while a computer is already showing, so its windows and session are kept.
        if (!(minecraft.gui.screen() instanceof ComputerScreen)) minecraft.gui.setScreen(new ComputerScreen());
    }

    /** The phone opens the same computer. */
    public static void openPhone() {
        openComputer();
    }

    /** Half-open on both axes, like WindowBounds. */
    static boolean inside(int x, int y, int w, int h, double px, double py) {
        // Half-open: with x = 0 and w = 10, px 0 and 9.5 are inside and px 10 is not.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    @Override
    protected void init() {
        // Refits the viewport on every init, which includes resizes.
        viewport();
        // Account setup happens only on the first init of a shown screen.
        if (embedded || started) return;
        started = true;
        AnternetAccountResultPayload account = AnternetAccountClientState.latest();
        // A signed-in account shows the lock screen: its own password or Face ID opens it again.
        username = account == null ? "" : account.username();
        // The lock screen has no username field to type in, so the password field starts focused.
        passwordFocused = account != null;
        // Asks whether Face ID is linked, which enables or disables the Face ID button.
        AnternetAccountNetworking.checkFaceId();
    }

    @Override
    public boolean isPauseScreen() {
        // The computer pauses the game only if the pauseWhileOpen preference says so.
        return AntOSSettings.preferences().pauseWhileOpen;
    }

    // region Layout

    private void viewport() {
        // The UI scale preference is a percent: 150 passes 1.5f.
        viewport = DesktopViewport.fit(width, height, AntOSSettings.uiScalePercent() / 100f,
                AntOSSettings.preferences().fullscreenDesktop);
    }

    /**
     * Desktop size in UI units, as fitted by DesktopViewport.
     */
    int desktopWidth() { return viewport.width(); }
    int desktopHeight() { return viewport.height(); }
    float uiScale() { return viewport.scale(); }
    /**
     * Desktop edges: the origin is the screen centre, so left and top are negative.
     */
    private int left() { return -desktopWidth() / 2; }
    private int top() { return -desktopHeight() / 2; }
    /**
     * GUI pixel to UI unit: width 480, scale 2 and x 300 give (300 - 240) / 2 = 30.
     */
    private double uiX(double x) { return (x - width / 2.0) / uiScale(); }
    private double uiY(double y) { return (y - height / 2.0) / uiScale(); }

    /** Window sizes per app, cut to the desktop. */
    private int[] size(String type) {
        // Preferred size per type before cutting to the desktop.
        int[] size = switch (type) {
            case "TERMINAL" -> new int[] {300, 190};
            case "FILES", "TEXT", "PAINT" -> new int[] {336, 220};
            case "WALLPAPERS" -> new int[] {320, 200};
            case "DISKS", "GAMES", "SETTINGS" -> new int[] {380, 240};
            default -> new int[] {400, 246};
        };
        // Cut to the desktop: on a 360-wide desktop a 400-wide window becomes 352, and heights
        // leave the taskbar plus 6 units.
        return new int[] {Math.min(size[0], desktopWidth() - 8), Math.min(size[1], desktopHeight() - TASKBAR - 6)};
    }

    /** Null while minimised; keeps a window's title bar on the desktop and below the taskbar. */
    private WindowBounds bounds(Window w) {
        // Minimised windows have no bounds, so they are neither drawn nor hit.
        if (w.minimized) return null;
        int left = left(), top = top();
        // Maximised windows fill the desktop below the taskbar with a 2-unit margin and leave w.x
        // and w.y untouched.
        if (w.maximized) return new WindowBounds(left + 2, top + TASKBAR, desktopWidth() - 4, desktopHeight() - TASKBAR - 2);
        int[] size = size(w.type);
        // The clamp is written back to w.x and w.y, so a window dragged off the desktop, or left
        // outside after it shrank, is pulled back here.
        w.x = Math.max(left + 2, Math.min(left + desktopWidth() - size[0] - 2, w.x));
        w.y = Math.max(top + TASKBAR, Math.min(top + desktopHeight() - size[1] - 2, w.y));
        return new WindowBounds(w.x, w.y, size[0], size[1]);
    }

    /** The content rectangle of a window as x, y, width, height. */
    private static int[] content(WindowBounds b) {
        // Inside the 1-unit border and below the title bar: a 400 × 246 window at 0, 0 gives
        // content at 2, 15, 396 wide and 229 high.
        return new int[] {b.x() + 2, b.y() + TITLE + 1, b.width() - 4, b.height() - TITLE - 3};
    }

    private int[] cascade(String type, int index) {
        int[] size = size(type);
        // Windows step 14 right and 12 down per index, starting over every 6: index 7 lands where
        // index 1 does.
        return new int[] {-size[0] / 2 - 40 + index % 6 * 14, top() + TASKBAR + 4 + index % 6 * 12};
    }

    void resetWindowLayout() {
        // Cascades in stacking order and clears minimised and maximised on every window.
        for (int i = 0; i < session.windows.size(); i++) {
            Window w = session.windows.get(i);
            int[] at = cascade(w.type, i);
            w.x = at[0];
            w.y = at[1];
            w.minimized = false;
            w.maximized = false;
        }
    }

    // endregion
    // region Windows

    /** The app drawing a window type: the single place that maps types to apps. */
    private ComputerApp app(String type) {
        // Anything not listed here has no app, and open refuses it.
        return switch (type) {
            case "TERMINAL" -> session.terminal;
            case "FILES" -> session.files;
            case "TEXT" -> session.text;
            case "PAINT" -> session.paint;
            case "SETTINGS" -> session.settings;
            case "DISKS" -> session.disks;
            case "GAMES" -> games;
            case "MERCHANT" -> session.merchant;
            case "ANTMAIL" -> session.antmail;
            case "ANTAZON" -> session.antazon;
            case "ARCHIVE" -> session.archive;
            case "TASKS" -> tasks;
            case "WALLPAPERS" -> session.wallpaperPicker;
            default -> null;
        };
    }

    private Window find(String type) {
        // open reuses an existing window, so there is at most one window per type and the first
        // match is the only one.
        for (Window w : session.windows) if (w.type.equals(type)) return w;
        return null;
    }

    /** Opens the app's window, or brings it back to the front, and makes it the active window at once. */
    void open(String type) {
        // Unknown types and apps switched off in Settings never open.
        if (app(type) == null || !AntOSSettings.appEnabled(type)) return;
        Window w = find(type);
        if (w == null) {
            // A new window cascades from the current window count.
            int[] at = cascade(type, session.windows.size());
            w = new Window(type, title(type), at[0], at[1]);
            session.windows.add(w);
            // Only a new window triggers windowOpened; bringing one back does not refresh it.
            windowOpened(type);
        }
        AntOSUiSounds.play(AntOSUiSounds.Cue.OPEN);
        // Focusing also restores a minimised window and moves it to the front.
        focus(w);
    }

    /** Work an app needs whenever its window appears, opened or restored. */
    void windowOpened(String type) {
        // The embedded host sends no requests.
        if (embedded) return;
        switch (type) {
            case "FILES" -> ComputerNetworking.listFiles();
            case "MERCHANT" -> session.merchant.refresh();
            default -> { }
        }
    }

    private static String title(String type) {
        // FILES becomes computer.antos.app.files.window_title.
        return Component.translatable("computer.antos.app." + type.toLowerCase(Locale.ROOT) + ".window_title").getString();
    }

    private void focus(Window w) {
        w.minimized = false;
        // List order is stacking order and the last window is drawn on top, so moving it to the
        // end brings it to the front.
        session.windows.remove(w);
        session.windows.add(w);
        activeWindow = w;
    }

    private void close(Window w) {
        session.windows.remove(w);
        AntOSUiSounds.play(AntOSUiSounds.Cue.CLOSE);
        // The active window passes to the topmost window that is not minimised.
        if (activeWindow == w) activeWindow = frontmost();
    }

    private void minimize(Window w) {
        w.minimized = true;
        AntOSUiSounds.play(AntOSUiSounds.Cue.MINIMIZE);
        // Minimising the active window passes activity on the same way as closing it.
        if (activeWindow == w) activeWindow = frontmost();
    }

    private void toggleMaximized(Window w) {
        // Keeps the position when maximising and puts it back on restore; bounds clamps it again
        // if the desktop shrank meanwhile.
        if (!w.maximized) {
            w.restoreX = w.x;
            w.restoreY = w.y;
        } else {
            w.x = w.restoreX;
            w.y = w.restoreY;
        }
        w.maximized = !w.maximized;
        AntOSUiSounds.play(AntOSUiSounds.Cue.MAXIMIZE);
    }

    private Window frontmost() {
        // Searches from the top of the stack; null when every window is minimised or none is open.
        for (int i = session.windows.size() - 1; i >= 0; i--) if (!session.windows.get(i).minimized) return session.windows.get(i);
        return null;
    }

    void openNotifications() {
        notifications.open();
    }

    void openNotificationSettings() {
        open("SETTINGS");
        // Opens or focuses Settings first, then switches it to its notification page.
        session.settings.openNotifications();
    }

    private void openLookup(ArchiveLookup.Target target) {
        // Tasks get the Tasks app; listings and sell targets get Antazon; any other kind is read
        // as the id of an Archive page.
        if (target.kind().equals("task")) {
            open("TASKS");
            tasks.select(target.id());
            return;
        }
        if (target.kind().equals("listing") || target.kind().equals("sell")) {
            open("ANTAZON");
            if (target.kind().equals("sell")) session.antazon.showPrices();
            else session.antazon.openProduct(target.id(), "catalog");
            return;
        }
        // A page this workspace may not read opens nothing.
        ComputerGuideData.Entry entry = ComputerGuideData.availableEntry(workspaceDiskIds(), ComputerArchiveUnlockClientState.get(),
                Identifier.tryParse(target.id()));
        if (entry == null) return;
        open("ARCHIVE");
        // select adds the page to the recent list as if it had been clicked.
        session.archive.select(entry);
    }

    // endregion
    // region Account

    String workspaceKey() {
        return ComputerWorkspaceClientKey.of();
    }

    boolean faceIdLinkedToCurrentAccount() {
        AnternetAccountResultPayload account = AnternetAccountClientState.latest();
        // False while signed out.
        return account != null && account.accountId().equals(AnternetAccountClientState.faceIdAccount());
    }

    void submitFaceIdLink() {
        // A second request is ignored until the first one settles.
        if (faceIdWaiting) return;
        faceIdWaiting = true;
        faceIdExpectedLinked = true;
        // settleFaceId waits for a status revision newer than this one.
        faceIdRevisionAtRequest = AnternetAccountClientState.faceIdStatusRevision();
        faceIdMessage = tr("settings.face_id.linking");
        AnternetAccountNetworking.linkFaceId();
    }

    /** Settles a Face ID link or unlink once a newer status arrives. */
    private void settleFaceId() {
        // Nothing happens until a Face ID status newer than the one seen at request time arrives.
        if (!faceIdWaiting || AnternetAccountClientState.faceIdStatusRevision() == faceIdRevisionAtRequest) return;
        faceIdWaiting = false;
        boolean linked = faceIdLinkedToCurrentAccount();
        // The message depends on whether the new status matches the one expected: expecting linked
        // and seeing unlinked gives "failed".
        faceIdMessage = tr(linked == faceIdExpectedLinked ? linked ? "settings.face_id.linked" : "settings.face_id.unlinked"
                : "settings.face_id.failed");
    }

    private void signIn(boolean create) {
        // Only the name is stripped; the password is sent as typed.
        String name = username.strip();
        if (name.isEmpty()) {
            status(tr("login.need_username"));
            return;
        }
        // pollLogin reacts only to replies that arrive after this point.
        loginRevision = AnternetAccountClientState.revision();
        status(tr("login.waiting"));
        // Create and log in send the same name and password, to different requests.
        if (create) AnternetAccountNetworking.createAccount(name, password);
        else AnternetAccountNetworking.login(name, password);
    }

    private void faceIdLogin() {
        // Face ID sign-in waits for its reply the same way as a password sign-in.
        loginRevision = AnternetAccountClientState.revision();
        status(tr("login.waiting"));
        AnternetAccountNetworking.faceIdLogin();
    }

    private void switchUser() {
        // Signs out on the server, forgets the local account, and checks Face ID again for the
        // next user.
        AnternetAccountNetworking.logout();
        AnternetAccountClientState.clear();
        AnternetAccountNetworking.checkFaceId();
        // Empties the fields so the next user starts blank.
        username = "";
        password = "";
        passwordFocused = false;
    }

    /** Takes the reply to a sign-in request; replies of other kinds leave it waiting. */
    private void pollLogin() {
        // Nothing to do while no reply is awaited or no new account state has come in.
        if (loginRevision < 0 || AnternetAccountClientState.revision() == loginRevision) return;
        AnternetAccountResultPayload reply = AnternetAccountClientState.last();
        // The revision moves on, so the same reply is never read twice.
        loginRevision = AnternetAccountClientState.revision();
        // SIGNED_OUT, and results above FACE_ID_NOT_LINKED, are not answers to a sign-in, so the
        // wait goes on for a later reply.
        if (reply == null || reply.result() == AnternetAccountHandler.SIGNED_OUT
                || reply.result() > AnternetAccountHandler.FACE_ID_NOT_LINKED) return;
        // A real answer ends the wait.
        loginRevision = -1;
        int result = reply.result();
        if (result == AnternetAccountHandler.SIGNED_IN || result == AnternetAccountHandler.SIGNED_IN_MUST_CHANGE) {
            signedIn();
            return;
        }
        String message = tr("login.result." + result);
        // A denied login that names a username adds the hint with that name.
        if (result == AnternetAccountHandler.LOGIN_DENIED && !reply.username().isBlank()) message += " " + tr("login.hint", reply.username());
        password = "";
        status(message);
        AntOSUiSounds.play(AntOSUiSounds.Cue.ERROR);
    }

    private void signedIn() {
        loggedIn = true;
        session.authenticated = true;
        password = "";
        status("");
        // The key is kept so remember() later saves under the workspace signed into.
        workspace = workspaceKey();
        AntOSUiSounds.play(AntOSUiSounds.Cue.LOGIN);
        String resume = RESUMES.get(workspace);
        // Restores only with resumeSession on and a saved text for this workspace; the front
        // window becomes active.
        if (resume != null && AntOSSettings.preferences().resumeSession) {
            ComputerResume.restore(this, session, resume);
            activeWindow = frontmost();
        }
        // An account that must change its password gets Settings opened at once.
        if (AnternetAccountClientState.mustChangePassword()) open("SETTINGS");
    }

    /** Keeps this visit's windows for the next one, or forgets them when resuming is off. */
    private void remember() {
        // Only a signed-in visit has windows to keep.
        if (!loggedIn || workspace.isEmpty()) return;
        if (AntOSSettings.preferences().resumeSession) RESUMES.put(workspace, ComputerResume.capture(session));
        else RESUMES.remove(workspace);
    }

    private void status(String message) {
        loginMessage = message;
        // 200 ticks is ten seconds at 20 ticks a second; an empty message ends the countdown at
        // once.
        loginMessageTicks = message.isEmpty() ? 0 : 200;
    }

    // endregion
    // region Frame

    @Override
    public void extractRenderState(GuiGraphicsExtractor source, int mouseX, int mouseY, float delta) {
        // The palette is refreshed and the viewport refitted each frame, so look and scale changes
        // apply at once.
        Ui.refresh();
        viewport();
        // Replies and pushes are read before drawing, so this frame shows them.
        poll();
        // The item noted during the last frame becomes the look-up item, and noting starts over
        // for this one.
        lookupStack = noted;
        noted = null;
        displays.beginFrame();
        kit.begin();
        ThemedGraphics g = new ThemedGraphics(source);
        // Floor, not a cast, so negative UI positions round down: -0.5 becomes -1, not 0.
        int mx = (int) Math.floor(uiX(mouseX)), my = (int) Math.floor(uiY(mouseY));
        int left = left(), top = top(), dw = desktopWidth(), dh = desktopHeight();
        // Origin moved to the screen centre and scaled, so everything below draws in UI units.
        g.pose().pushPose();
        g.pose().translate(width / 2f, height / 2f, 0);
        g.pose().scale(uiScale(), uiScale(), 1);
        try {
            // The background and the login screen see the pointer.
            hover(true, mx, my);
            g.fill(left, top, left + dw, top + dh, Ui.DESKTOP);
            // Returning still runs the finally block, which pops the pose.
            if (!loggedIn) {
                renderLogin(g);
                return;
            }
            if (!session.wallpaperId.isBlank()) session.wallpaperPicker.drawWallpaperPreview(g, left, top, dw, dh, session.wallpaperId);
            boolean onboarding = !session.onboardingCompleted;
            // Onboarding, a modal display, or the pointer over the notification panel hide the
            // pointer from icons and windows.
            boolean blocked = onboarding || displays.modal() || notifications.contains(mx, my);
            // Only the topmost window under the pointer, outside the taskbar strip, gets hover, so
            // covered windows do not highlight.
            Window hoverWindow = blocked || my < top + TASKBAR ? null : WindowBounds.topmost(session.windows, this::bounds, mx, my);
            // Icons see the pointer only when no window covers it.
            hover(!blocked && hoverWindow == null, mx, my);
            renderIcons(g, left, top, dw, dh);
            // Draws a copy, so an app that opens or closes a window while drawing does not break
            // the loop.
            for (Window w : List.copyOf(session.windows)) {
                WindowBounds b = bounds(w);
                if (b == null) continue;
                hover(w == hoverWindow, mx, my);
                renderWindow(g, w, b);
            }
            // Flushed so the taskbar layers over the windows.
            g.flush();
            // The taskbar stays hoverable over windows, but not during onboarding or a modal
            // display.
            hover(!onboarding && !displays.modal(), mx, my);
            renderTaskbar(g, left, top, dw);
            // Status messages show as a bar at the bottom of the desktop.
            if (loginMessageTicks > 0 && !loginMessage.isEmpty()) {
                int w = Math.min(dw - 24, font.width(loginMessage) + 12);
                g.fill(-w / 2, top + dh - 22, w / 2, top + dh - 8, Ui.PANEL);
                box(g, -w / 2, top + dh - 22, w / 2, top + dh - 8, Ui.BORDER_STRONG);
                g.drawCenteredString(font, trimToWidth(loginMessage, w - 8), 0, top + dh - 19, Ui.TEXT);
            }
            notifications.render(g, left, top);
            if (onboarding) {
                g.flush();
                // The onboarding panel sees the pointer wherever it is.
                hover(true, mx, my);
                // The onboarding is modal: only its own hits take clicks and keys.
                kit.begin();
                renderOnboarding(g);
            }
            // The display overlay is drawn last, over everything, and always sees the pointer.
            hover(true, mx, my);
            displays.renderOverlay(g);
        } finally {
            g.pose().popPose();
            g.flush();
        }
    }

    /** Layers the pointer cannot reach see it at -10000, which every app reads as "no hover". */
    private void hover(boolean reachable, int mx, int my) {
        // Both coordinates change together, so a hidden layer reads -10000 for x and y.
        session.mouseX = reachable ? mx : -10000;
        session.mouseY = reachable ? my : -10000;
    }

    private void poll() {
        // The embedded host polls nothing.
        if (embedded) return;
        // Sign-in and Face ID replies are handled even before signing in.
        pollLogin();
        settleFaceId();
        if (!loggedIn) return;
        if (AnternetAccountClientState.latest() == null) {
            // Signed out from elsewhere: back to the login screen.
            remember();
            loggedIn = false;
            session.authenticated = false;
            // Windows are dropped once their state is saved, so a later sign-in can restore them.
            session.windows.clear();
            activeWindow = null;
            return;
        }
        // take hands over a pending desktop push, if any.
        String desktop = ComputerDesktopClientState.take();
        if (desktop != null) desktop(desktop);
        DiskRewardsClientState.Award award = DiskRewardsClientState.poll();
        if (award != null) {
            toast(Component.translatable("computer.antos.disks.rewards_toast", Component.translatable(award.title())),
                    award.rewards().stream().map(DiskRewardsClientState::label).collect(Collectors.joining(", ")));
            AntOSUiSounds.play(AntOSUiSounds.Cue.DISK);
        }
        gameReward();
        // A pending look-up waits until onboarding is finished, then opens once.
        ArchiveLookup.Target target = session.onboardingCompleted ? ArchiveLookup.pending() : null;
        if (target != null) {
            ArchiveLookup.finishPending();
            openLookup(target);
        }
    }

    /**
     * A desktop-state push is a JSON object with the selected "wallpaper", the unlocked "wallpapers"
     * and the inserted "disks"; a wallpaper push is the bare id.
     */
    private void desktop(String text) {
        // A text not starting with { is a bare wallpaper id.
        if (!text.startsWith("{")) {
            session.wallpaperId = text.strip();
            return;
        }
        try {
            // The whole object is kept for the wallpaper picker.
            session.desktopState = JsonParser.parseString(text).getAsJsonObject();
            if (session.desktopState.has("wallpaper")) session.wallpaperId = session.desktopState.get("wallpaper").getAsString();
            List<Identifier> disks = new ArrayList<>();
            // Only a JSON array counts; ids that do not parse are skipped.
            if (session.desktopState.get("disks") instanceof JsonArray ids) {
                // Identifiers are built with tryParse, so a bad id drops only that id.
                for (JsonElement id : ids) if (Identifier.tryParse(id.getAsString()) instanceof Identifier disk) disks.add(disk);
            }
            // The list keeps its object while the disks stay the same, as DisksApp compares by identity.
            if (!disks.equals(physical)) physical = List.copyOf(disks);
        } catch (RuntimeException ignored) {
        }
    }

    /** A daily game reward whose reply came after its game was left is shown as a toast. */
    private void gameReward() {
        GameRewardClientState.Update update = GameRewardClientState.get();
        // Only a reward revision not seen before is handled, once.
        if (update == null || update.revision() == rewardRevision) return;
        rewardRevision = update.revision();
        Window w = find("GAMES");
        // Nothing is toasted while a game is open in the Games window (it shows the reward itself)
        // or when the reply carries an error.
        if (w != null && w.gameOpen || !update.error().isBlank()) return;
        // The amount follows the first |; "x|25" gives 25, and data without a | gives 0, so no
        // toast.
        String[] parts = update.data().split("[|]", 2);
        try {
            // A non-numeric amount is ignored by the catch below.
            long amount = parts.length > 1 ? Long.parseLong(parts[1]) : 0;
            if (amount > 0) toast(Component.translatable("computer.antos.screen.title"),
                    Component.translatable("computer.antos.games.reward", amount, AntOSPlayerText.currencyName()).getString());
        } catch (NumberFormatException ignored) {
        }
    }

    private static void toast(Component title, String message) {
        // Shown through the game's own toast manager, so it stays visible even after the computer
        // closes.
        Minecraft.getInstance().gui.toastManager().addToast(new AntOSToast(title, Component.literal(message)));
    }

    private void renderLogin(ThemedGraphics g) {
        AnternetAccountResultPayload account = AnternetAccountClientState.latest();
        // A known account means the lock screen, with its username shown and not editable.
        boolean locked = account != null;
        // The name is re-read every frame so it follows the latest account state.
        if (locked) username = account.username();
        g.fill(-110, -75, 110, 75, Ui.PANEL);
        box(g, -110, -75, 110, 75, Ui.BORDER_STRONG);
        g.drawString(font, "AntOS", -100, -66, Ui.TEXT_STRONG, false);
        g.drawString(font, trimToWidth(locked ? tr("login.locked", username) : tr("login.title"), 200), -100, -54, Ui.TEXT_MUTED, false);
        if (locked) {
            g.drawString(font, trimToWidth(username, 200), -96, -34, Ui.TEXT, false);
        } else {
            // The username field has focus whenever the password field does not.
            kit.field(g, -100, -38, 200, 16, username, username.length(), !passwordFocused, tr("login.username"));
            kit.hit(-100, -38, 200, 16, () -> passwordFocused = false);
        }
        // The password is drawn as stars, one per char.
        kit.field(g, -100, -16, 200, 16, "*".repeat(password.length()), password.length(), passwordFocused, tr("login.password"));
        kit.hit(-100, -16, 200, 16, () -> passwordFocused = true);
        // Log in is always offered; the second button is Switch user when locked and Create
        // account otherwise.
        kit.button(g, -100, 6, 96, 18, tr("login.log_in"), true, true, () -> signIn(false));
        if (locked) kit.button(g, 4, 6, 96, 18, tr("login.switch_user"), false, true, this::switchUser);
        else kit.button(g, 4, 6, 96, 18, tr("login.create"), false, true, () -> signIn(true));
        // The Face ID button is active only while the client knows of a link.
        kit.button(g, -100, 28, 200, 18, tr("login.face_id"), false, AnternetAccountClientState.faceIdLinked(), this::faceIdLogin);
        // Messages wrap inside the panel and stop before y 74.
        if (loginMessageTicks > 0) wrapLimited(g, loginMessage, -100, 52, 200, 74, Ui.ERROR);
    }

    private void renderOnboarding(ThemedGraphics g) {
        // Dims the whole desktop behind the panel.
        g.fill(left(), top(), left() + desktopWidth(), top() + desktopHeight(), Ui.alpha(Ui.SHADOW, 0xA0));
        g.fill(-130, -80, 130, 80, Ui.PANEL);
        box(g, -130, -80, 130, 80, Ui.BORDER_STRONG);
        // Step 0 picks a look; step 1 explains the desktop.
        if (session.onboardingStep == 0) {
            g.drawString(font, trimToWidth(tr("onboarding.welcome"), 244), -122, -72, Ui.TEXT_STRONG, false);
            wrap(g, tr("onboarding.look"), -122, -58, 244, Ui.TEXT);
            // No look is shown as chosen until one has been picked.
            String chosen = AntOSSettings.preferences().lookChosen ? AntOSSettings.preferences().displayLook : "";
            String[] looks = {"terminal", "graphite"};
            for (int i = 0; i < looks.length; i++) {
                String look = looks[i];
                // Two 118-wide previews at x = -122 and x = 4.
                int x = -122 + i * 126;
                // Each preview is drawn in its own look's colours, not the current ones.
                Ui.Preview preview = Ui.preview(look);
                g.fill(x, -34, x + 118, 34, preview.desktop());
                g.fill(x + 8, -26, x + 110, 14, preview.window());
                g.fill(x + 8, -26, x + 110, -18, preview.titleBar());
                g.drawString(font, trimToWidth(tr("onboarding.look_" + look), 96), x + 12, -12, preview.text(), false);
                g.fill(x + 12, 2, x + 60, 6, preview.accent());
                box(g, x, -34, x + 118, 34, look.equals(chosen) ? Ui.FOCUS : hovered(x, -34, 118, 68) ? Ui.ACCENT : Ui.LINE);
                // Clicking a preview sets that look and marks a look as chosen.
                kit.hit(x, -34, 118, 68, () -> AntOSUiSounds.action(() -> AntOSSettings.updatePreferences(p -> {
                    p.displayLook = look;
                    p.lookChosen = true;
                })));
            }
            // Next is shown whether or not a look was picked.
            kit.button(g, 62, 50, 60, 18, tr("onboarding.next"), true, true, this::onboardingNext);
        } else {
            g.drawString(font, trimToWidth(tr("onboarding.desktop"), 244), -122, -72, Ui.TEXT_STRONG, false);
            wrap(g, tr("onboarding.desktop_text"), -122, -58, 244, Ui.TEXT);
            kit.button(g, 62, 50, 60, 18, tr("onboarding.start"), true, true, this::onboardingNext);
        }
    }

    private void onboardingNext() {
        // From step 0 Next only moves on to step 1.
        if (session.onboardingStep == 0) {
            session.onboardingStep = 1;
            return;
        }
        // Finishing keeps the current look as the chosen one.
        AntOSSettings.updatePreferences(p -> p.lookChosen = true);
        // Finishing ends onboarding for this session and resets the step.
        session.onboardingCompleted = true;
        session.onboardingStep = 0;
    }

    private void renderIcons(ThemedGraphics g, int left, int top, int dw, int dh) {
        // The fullscreenDesktop preference changes how icons are laid out.
        boolean fill = AntOSSettings.preferences().fullscreenDesktop;
        // Counts only enabled apps, so the icons pack with no gaps.
        int ordinal = 0;
        for (String type : DESKTOP) {
            if (!AntOSSettings.appEnabled(type)) continue;
            DesktopIconLayout layout = DesktopIconLayout.at(dw, dh, ordinal++, fill);
            float s = layout.scale();
            int x = left + layout.x(), y = top + layout.y();
            // The hit area is DesktopIconLayout.contains' box, from -8 to 76 by -8 to 53 unscaled.
            int hx = x - Math.round(8 * s), hy = y - Math.round(8 * s), hw = Math.round(84 * s), hh = Math.round(61 * s);
            // Hover uses the scaled hit box; at scale 1.5 it starts 12 left of x and is 126 wide.
            boolean hover = hovered(hx, hy, hw, hh);
            g.pose().pushPose();
            try {
                g.pose().translate(x, y, 0);
                g.pose().scale(s, s, 1);
                // The hover plate is drawn in unscaled icon units inside the scaled pose.
                if (hover) g.fill(-4, -4, 72, 49, Ui.HOVER);
                // The icon is centred in the 68-unit icon width.
                PixelIcons.desktop(g, type, (68 - PixelIcons.DESKTOP_SIZE) / 2, 0);
                g.drawCenteredString(font, trimToWidth(title(type), 68), 34, 33, hover ? Ui.ACCENT : Ui.TEXT);
            } finally {
                g.pose().popPose();
            }
            // Hits are added in UI units, outside the scaled pose.
            kit.hit(hx, hy, hw, hh, () -> AntOSUiSounds.action(() -> open(type)));
        }
    }

    private void renderWindow(ThemedGraphics g, Window w, WindowBounds b) {
        // Flushed so each window layers over the ones drawn before it.
        g.flush();
        boolean active = w == activeWindow;
        int x = b.x(), y = b.y(), right = x + b.width(), bottom = y + b.height();
        g.fill(x + 2, y + 2, right + 2, bottom + 2, Ui.alpha(Ui.SHADOW, 0x60));
        g.fill(x, y, right, bottom, Ui.BACKGROUND);
        // The active window gets the strong border and title bar.
        box(g, x, y, right, bottom, active ? Ui.BORDER_STRONG : Ui.BORDER_INACTIVE);
        g.fill(x + 1, y + 1, right - 1, y + TITLE, active ? Ui.TITLE_BAR : Ui.PANEL);
        g.drawString(font, trimToWidth(w.title, b.width() - 50), x + 5, y + 4, active ? Ui.TEXT_STRONG : Ui.TEXT_MUTED, false);
        // Minimise, maximise and close, 11 px squares at 40, 27 and 14 px from the right edge.
        String[] glyphs = {"_", w.maximized ? "o" : "O", "x"};
        for (int i = 0; i < 3; i++) {
            // Buttons at right - 40, right - 27 and right - 14, 11 wide with 2 between them.
            int bx = right - 40 + i * 13;
            boolean hover = hovered(bx, y + 2, 11, 11);
            g.fill(bx, y + 2, bx + 11, y + 13, hover ? Ui.HOVER : Ui.SURFACE);
            g.drawCenteredString(font, glyphs[i], bx + 6, y + 3, hover ? Ui.ACCENT : Ui.TEXT);
        }
        int[] c = content(b);
        // The app can only draw inside its content area.
        enableComputerScissor(g, c[0], c[1], c[0] + c[2], c[1] + c[3]);
        try {
            ComputerApp app = app(w.type);
            // GamesApp also gets the window and the pointer; every other app gets only the content
            // rectangle.
            if (app instanceof GamesApp) app.render(g, w, c[0], c[1], c[2], c[3], session.mouseX, session.mouseY);
            else app.render(g, c[0], c[1], c[2], c[3]);
        } finally {
            g.disableScissor();
        }
    }

    private void renderTaskbar(ThemedGraphics g, int left, int top, int dw) {
        g.fill(left + 6, top + 6, left + dw - 6, top + TASKBAR - 2, Ui.PANEL);
        box(g, left + 6, top + 6, left + dw - 6, top + TASKBAR - 2, Ui.LINE);
        g.drawString(font, "AntOS", left + 12, top + 16, Ui.ACCENT, false);
        // Window buttons run from 50 units in up to 6 before the bell.
        int x = left + 50, end = NotificationPanel.bellX(left, dw) - 6;
        int count = session.windows.size();
        // Each button is at most 64 wide and shrinks with the count: 300 units shared by 10
        // windows gives 27 each.
        int buttonWidth = count == 0 ? 0 : Math.min(64, (end - x) / count - 3);
        for (Window w : List.copyOf(session.windows)) {
            // A click brings a hidden or inactive window to the front, and minimises the active
            // one.
            kit.button(g, x, top + 11, buttonWidth, 17, w.title, w == activeWindow && !w.minimized, true, () -> {
                if (w.minimized || w != activeWindow) focus(w);
                else minimize(w);
            });
            x += buttonWidth + 3;
        }
        notifications.renderBell(g, left, top);
        // Local time as 24-hour hours and minutes.
        g.drawString(font, String.format(Locale.ROOT, "%tR", LocalTime.now()), left + dw - 54, top + 16, Ui.TEXT_MUTED, false);
        // Closes the whole computer through onClose.
        kit.button(g, left + dw - 24, top + 11, 17, 17, "X", false, true, tr("taskbar.close"), this::onClose);
        // The tooltip is kept 9 units inside the desktop edges.
        kit.drawTooltip(g, left + 9, top + 9, left + dw - 9, top + desktopHeight() - 9);
    }

    // endregion
    // region Input

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double x = uiX(event.x()), y = uiY(event.y());
        int button = event.button();
        // On the login screen and during onboarding only the shell's widgets take clicks.
        if (!loggedIn || !session.onboardingCompleted) {
            kit.click(x, y, button);
            return true;
        }
        // A modal display takes every click.
        if (displays.modal()) {
            displays.click(x, y, button);
            return true;
        }
        // The open notification panel and the bell come before windows and icons.
        if (notifications.click(x, y, button) || notifications.bellClicked(left(), top(), x, y)) return true;
        // The taskbar strip is never a window hit.
        Window w = y < top() + TASKBAR ? null : WindowBounds.topmost(session.windows, this::bounds, x, y);
        // Desktop icons and taskbar buttons are shell widgets.
        if (w == null) {
            kit.click(x, y, button);
            return true;
        }
        // Any click on a window brings it to the front first.
        focus(w);
        WindowBounds b = bounds(w);
        int right = b.x() + b.width();
        if (b.title(x, y, TITLE)) {
            // Close, maximise and minimise from the right edge; clicks between the buttons fall
            // through to double-click or a drag.
            if (x >= right - 14) close(w);
            else if (x >= right - 27 && x < right - 16) toggleMaximized(w);
            else if (x >= right - 40 && x < right - 29) minimize(w);
            else if (doubleClick) toggleMaximized(w);
            else if (!w.maximized) {
                moving = w;
                moveX = x - w.x;
                moveY = y - w.y;
            }
            return true;
        }
        int[] c = content(b);
        // Clicks on the border outside the content only focus.
        if (!inside(c[0], c[1], c[2], c[3], x, y)) return true;
        // The window and button are kept for the drag and the release.
        pressed = w;
        pressedButton = button;
        ComputerApp app = app(w.type);
        switch (app) {
            // Disks and Merchant take their own click shapes; the others get the common one.
            case DisksApp disks -> disks.click(x, y, button);
            // The merchant clicks as the left button only.
            case MerchantApp merchant -> { if (button == 0) merchant.click(x, y); }
            default -> app.click(w, x, y, button, c[0], c[1], c[2], c[3]);
        }
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        double x = uiX(event.x()), y = uiY(event.y());
        // A title-bar drag comes first; moving is only ever set after signing in.
        if (moving != null) {
            // Only the position is set here; bounds clamps it on the next frame.
            moving.x = (int) Math.round(x - moveX);
            moving.y = (int) Math.round(y - moveY);
            return true;
        }
        if (!loggedIn) return false;
        // Displays and the notification panel take drags before the window that was pressed.
        if (displays.drag(x, y) || notifications.drag(y)) return true;
        // Stops if the pressed window has since closed.
        if (pressed == null || !session.windows.contains(pressed)) return false;
        ComputerApp app = app(pressed.type);
        // The drag shape follows the app type, as for clicks.
        switch (app) {
            case PaintApp paint -> paint.drag(x, y, pressedButton);
            case DisksApp disks -> disks.drag(y);
            case GamesApp gamesApp -> gamesApp.drag(y);
            case MerchantApp merchant -> merchant.drag(y);
            default -> app.drag(x, y);
        }
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        double x = uiX(event.x()), y = uiY(event.y());
        // Any release ends a window drag, even before sign-in.
        moving = null;
        if (!loggedIn) return false;
        // Displays and notifications are released even if no window was pressed.
        displays.release();
        notifications.release();
        Window w = pressed;
        pressed = null;
        // A window that closed during the press gets no release.
        if (w == null || !session.windows.contains(w)) return true;
        ComputerApp app = app(w.type);
        switch (app) {
            case PaintApp paint -> paint.release(event.button());
            case TerminalApp terminal -> terminal.release();
            case TextEditorApp text -> text.release();
            case SettingsApp settings -> settings.release();
            case DisksApp disks -> disks.release();
            case GamesApp gamesApp -> gamesApp.release();
            case MerchantApp merchant -> merchant.release();
            default -> app.release(x, y);
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        double x = uiX(mouseX), y = uiY(mouseY);
        // No scrolling on the login screen or during onboarding.
        if (!loggedIn || !session.onboardingCompleted) return false;
        // A modal display takes every scroll.
        if (displays.modal()) return displays.scroll(x, y, scrollY);
        if (notifications.scroll(x, y, scrollY)) return true;
        // Scrolling goes to the window under the pointer, not the active one.
        Window w = y < top() + TASKBAR ? null : WindowBounds.topmost(session.windows, this::bounds, x, y);
        if (w == null) return false;
        ComputerApp app = app(w.type);
        return switch (app) {
            // Disks converts screen coordinates itself.
            case DisksApp disks -> disks.scroll(w, mouseX, mouseY, scrollY);
            case MerchantApp merchant -> merchant.scroll(x, y, scrollY);
            // Every other app takes the common scroll shape in UI units.
            default -> app.scroll(w, x, y, scrollY);
        };
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        int codePoint = event.codepoint();
        if (!loggedIn) {
            // Control characters are dropped on the login screen.
            if (Character.isISOControl(codePoint)) return false;
            String typed = Character.toString(codePoint);
            // The password takes up to 128 chars; the username up to 32, and only while no account
            // is locked in.
            if (passwordFocused && password.length() < 128) password += typed;
            else if (!passwordFocused && AnternetAccountClientState.latest() == null && username.length() < 32) username += typed;
            return true;
        }
        // Nothing is typed during onboarding.
        if (!session.onboardingCompleted) return false;
        if (displays.modal()) {
            // Character.toChars splits a code point outside the basic plane into two chars, fed
            // one by one.
            for (char c : Character.toChars(codePoint)) displays.charTyped(c);
            return true;
        }
        Window w = activeWindow;
        // Only the active, visible window gets typed text.
        if (w == null || w.minimized) return false;
        ComputerApp app = app(w.type);
        // The merchant takes the whole code point.
        if (app instanceof MerchantApp merchant) return merchant.type(codePoint);
        boolean used = false;
        for (char c : Character.toChars(codePoint)) {
            // Reported as used if any char was.
            used |= app instanceof DisksApp disks ? disks.type(c) : app.type(w, c, event.modifiers());
        }
        return used;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key(), modifiers = event.modifiers();
        // Login keys first; anything else goes to Screen's own handling.
        if (!loggedIn) return loginKey(key, modifiers) || super.keyPressed(event);
        if (!session.onboardingCompleted) {
            // Keys 40 and 88 go to the next onboarding step.
            if (key == 40 || key == 88) AntOSUiSounds.action(this::onboardingNext);
            // During onboarding every key but 41 is swallowed; 41 goes on to Screen's own
            // handling.
            return key != 41 || super.keyPressed(event);
        }
        if (displays.modal()) {
            // A modal display takes every key.
            displays.key(key);
            return true;
        }
        // Key 41 closes an open notification panel before it reaches any window.
        if (key == 41 && notifications.isOpen()) {
            notifications.close();
            return true;
        }
        Window w = activeWindow;
        if (w != null && !w.minimized) {
            ComputerApp app = app(w.type);
            // Disks and Merchant take their own key shapes.
            boolean used = switch (app) {
                case DisksApp disks -> disks.key(key, modifiers);
                case MerchantApp merchant -> merchant.key(key);
                default -> app.key(w, key, event.scancode(), modifiers);
            };
            if (used) return true;
        }
        // JEI is asked only when no text field has the keyboard; a null answer means the key is
        // not a JEI key.
        Boolean usages = typing() ? null : JeiBridge.usesFor(event);
        // noted holds the item under the pointer in the last drawn frame.
        if (usages != null && JeiBridge.show(noted, usages)) return true;
        return super.keyPressed(event);
    }

    private boolean loginKey(int key, int modifiers) {
        // While locked, the username cannot be edited and key 43 always focuses the password.
        boolean locked = AnternetAccountClientState.latest() != null;
        switch (key) {
            // Key 43 toggles the focused field unless locked.
            case 43 -> passwordFocused = locked || !passwordFocused;
            // Keys 40 and 88 sign in.
            case 40, 88 -> signIn(false);
            case 42 -> {
                boolean all = hasControl(modifiers);
                // offsetByCodePoints removes a whole code point, including both halves of a
                // surrogate pair, and Ctrl or Command clears the field.
                if (passwordFocused && !password.isEmpty()) password = all ? "" : password.substring(0, password.offsetByCodePoints(password.length(), -1));
                else if (!passwordFocused && !locked && !username.isEmpty()) username = all ? "" : username.substring(0, username.offsetByCodePoints(username.length(), -1));
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Ctrl, or Command on macOS, in the SDL modifier bits. */
    boolean hasControl(int modifiers) {
        // The Command test is used only when os.name starts with Mac.
        return (modifiers & 0x00C0) != 0 || System.getProperty("os.name", "").startsWith("Mac") && (modifiers & 0x0C00) != 0;
    }

    @Override
    public void tick() {
        // AntOSUiSounds.tick runs from the client tick (AntOSFabricClient), not here.
        if (embedded) return;
        // The status message is cleared on the tick its countdown reaches 0.
        if (loginMessageTicks > 0 && --loginMessageTicks == 0) loginMessage = "";
        // App ticks only run while signed in.
        if (!loggedIn) return;
        // Games and Merchant are left out here and ticked below with their windows.
        for (ComputerApp app : List.of(session.terminal, session.files, session.text, session.paint, session.settings,
                session.disks, session.antmail, session.antazon, session.archive, session.wallpaperPicker, tasks)) {
            app.tick();
        }
        Window gamesWindow = find("GAMES");
        // Games ticks only while its window exists.
        if (gamesWindow != null) games.tick(gamesWindow);
        Window merchantWindow = find("MERCHANT");
        // Merchant ticks every time, told whether its window is the active, visible one.
        session.merchant.tick(true, merchantWindow != null && merchantWindow == activeWindow && !merchantWindow.minimized);
        // Drafts are checkpointed every five seconds, so a crash loses little.
        if (++ticks % 100 == 0) {
            // Every 100 ticks, five seconds at 20 a second, both drafts are checkpointed.
            session.text.checkpoint();
            session.paint.checkpoint();
        }
        // Holding the look-up key over an item drawn in a window opens its Archive entry or task.
        ArchiveLookup.Target target = ArchiveLookup.inside(lookupStack);
        // insideTick decides when the hold has lasted long enough, and is told whether a text
        // field has the keyboard.
        if (ArchiveLookup.insideTick(target, typing())) openLookup(target);
    }

    /** A text field has the keyboard: the Terminal or Text window in front, or the Merchant's typing. */
    private boolean typing() {
        // The merchant reports its own typing state.
        return activeWindow != null && (activeWindow.type.equals("TERMINAL") || activeWindow.type.equals("TEXT")
                || session.merchant.typing());
    }

    @Override
    public void onClose() {
        // The embedded host never saves or stops anything when it closes.
        if (!embedded) {
            if (loggedIn) {
                // Drafts are checkpointed before leaving.
                session.text.checkpoint();
                session.paint.checkpoint();
            }
            // Saved, or forgotten when resuming is off, before the screen goes.
            remember();
            AntOSUiSounds.stopPreview();
            // The display viewer is closed too.
            displays.close();
        }
        // A look-up that opened the computer returns to the screen it came from.
        Minecraft.getInstance().gui.setScreen(ArchiveLookup.takeReturn());
    }

    // endregion
    // region Drawing helpers for the apps

    boolean hovered(int x, int y, int w, int h) {
        // Uses the pointer set by hover(), so a hidden layer at -10000 never hovers.
        return inside(x, y, w, h, session.mouseX, session.mouseY);
    }

    boolean caretVisible() {
        // The caret is on for 500 ms, then off for 500 ms.
        return System.currentTimeMillis() / 500 % 2 == 0;
    }

    String trimToWidth(String text, int width) {
        // Text that fits comes back as it is.
        if (font.width(text) <= width) return text;
        // Room is kept for the "..." so the result fits the width; a width below that gives just
        // "...".
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    /** A one-pixel outline inside the corners x1, y1 and x2, y2. */
    void box(ThemedGraphics g, int x1, int y1, int x2, int y2, int color) {
        // Top, bottom, left and right one-unit strips inside the corners.
        g.fill(x1, y1, x2, y1 + 1, color);
        g.fill(x1, y2 - 1, x2, y2, color);
        g.fill(x1, y1, x1 + 1, y2, color);
        g.fill(x2 - 1, y1, x2, y2, color);
    }

    int scrollbarThumbHeight(int h, int viewport, int content) {
        // Thumb in proportion to viewport over content, at least 10 (or h when smaller); long
        // keeps the product from overflowing, and h 100 with 100 of 400 gives 25.
        return Math.max(Math.min(h, 10), Math.min(h, (int) ((long) h * viewport / Math.max(1, content))));
    }

    void drawScrollbar(ThemedGraphics g, int x, int y, int h, int viewport, int content, int scroll, int maximum) {
        g.fill(x, y, x + 3, y + h, Ui.SURFACE);
        int thumb = scrollbarThumbHeight(h, viewport, content);
        // Thumb top in proportion to scroll: h 100, thumb 25 and scroll 150 of 300 give y + 37.
        int top = y + (int) ((long) (h - thumb) * Math.max(0, Math.min(scroll, maximum)) / Math.max(1, maximum));
        g.fill(x, top, x + 3, top + thumb, Ui.BORDER_STRONG);
    }

    /** A scissor given in UI coordinates; the caller ends it with g.disableScissor(). */
    void enableComputerScissor(ThemedGraphics g, int x1, int y1, int x2, int y2) {
        // A thin wrapper, so apps always go through the screen for scissors.
        g.enableScissor(x1, y1, x2, y2);
    }

    /** Draws the text wrapped to width, 11 px a line, and returns the y below it. */
    int wrap(ThemedGraphics g, String text, int x, int y, int width, int color) {
        // Plain text is wrapped as a literal Component.
        return wrap(g, Component.literal(text), x, y, width, color);
    }

    int wrap(ThemedGraphics g, Component text, int x, int y, int width, int color) {
        // The line height is 11, a fixed constant and not the font's.
        for (FormattedCharSequence line : wrapLines(text, width)) {
            g.drawString(font, line, x, y, color, false);
            y += 11;
        }
        return y;
    }

    List<FormattedCharSequence> wrapLines(Component text, int width) {
        // A width of at least 1 keeps split from getting 0 or less.
        return font.split(text, Math.max(1, width));
    }

    /** Like wrap, but stops at the last line that ends above bottom. */
    void wrapLimited(ThemedGraphics g, String text, int x, int y, int width, int bottom, int color) {
        for (FormattedCharSequence line : wrapLines(Component.literal(text), width)) {
            // A line whose 9-unit glyph height would pass bottom stops the drawing.
            if (y + 9 > bottom) return;
            g.drawString(font, line, x, y, color, false);
            y += 11;
        }
    }

    /** A 17 px tall filter chip. */
    void drawFilterButton(ThemedGraphics g, int x, int y, int w, boolean active, String label) {
        boolean hover = hovered(x, y, w, 17);
        // Active wins over hover for both the fill and the border.
        g.fill(x, y, x + w, y + 17, active ? Ui.SELECTED_FILL : hover ? Ui.HOVER : Ui.PANEL);
        box(g, x, y, x + w, y + 17, active ? Ui.ACCENT : hover ? Ui.BORDER_STRONG : Ui.LINE);
        g.drawCenteredString(font, trimToWidth(label, w - 6), x + w / 2, y + 5, active ? Ui.ACCENT : Ui.TEXT);
    }

    /** A label centred in a 20 px tab. */
    void drawTabLabel(ThemedGraphics g, String label, int x, int y, int w, int color) {
        // The label is drawn 6 below the tab's top.
        g.drawCenteredString(font, trimToWidth(label, w - 6), x + w / 2, y + 6, color);
    }

    /** Starts the layer of a modal overlay: above everything drawn so far, with the desktop dimmed. */
    void beginLayer(ThemedGraphics g) {
        // Flushed so the overlay layers over everything drawn so far.
        g.flush();
        g.fill(left(), top(), left() + desktopWidth(), top() + desktopHeight(), Ui.alpha(Ui.SHADOW, 0x90));
    }

    String parentDirectory(String path) {
        // Null or blank gives "".
        if (path == null || path.isBlank()) return "";
        // One trailing slash is dropped; "/" stays as it is.
        String trimmed = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        int slash = trimmed.lastIndexOf('/');
        // "/a/b/" gives "/a", "/a" and "a" give "/".
        return slash <= 0 ? "/" : trimmed.substring(0, slash);
    }

    /** The disks inserted in this workspace's computer, from the latest desktop state. */
    List<Identifier> physicalDisks() {
        // Returns the same list object until the disks change.
        return physical;
    }

    /** The disks whose Archive entries this workspace reads: the introduction disk and the activated ones. */
    List<Identifier> workspaceDiskIds() {
        Collection<Identifier> source = ComputerArchiveUnlockClientState.activatedDisks();
        // Recomputed only when activatedDisks hands back a different collection object.
        if (source == diskSource) return workspaceDisks;
        diskSource = source;
        List<Identifier> ids = new ArrayList<>();
        ids.add(INTRODUCTION);
        // The introduction disk is listed only once, first.
        for (Identifier id : source) if (!id.equals(INTRODUCTION)) ids.add(id);
        workspaceDisks = List.copyOf(ids);
        return workspaceDisks;
    }

    // endregion
    // region Items, entities and recipes

    boolean renderArchiveAsset(ThemedGraphics g, String item, String entity, String enchantment, String potion,
            int x, int y, int size, float rotation, float scale) {
        // No spawn-egg mode and no extra scale.
        return renderArchiveAsset(g, item, entity, enchantment, potion, x, y, size, rotation, scale, false, 1f);
    }

    boolean renderArchiveAsset(ThemedGraphics g, String item, String entity, String enchantment, String potion,
            int x, int y, int size, float rotation, float scale, boolean spawnEggMob) {
        // The overload with a spawn-egg flag, extra scale 1.
        return renderArchiveAsset(g, item, entity, enchantment, potion, x, y, size, rotation, scale, spawnEggMob, 1f);
    }

    /**
     * Draws an item, an entity (as its spawn egg), an enchantment (as an enchanted book) or a potion
     * centred on x, y. Items are clamp(size - 4, 16, 32) px times extraScale; entities without a
     * spawn egg get a lettered tile. Returns false when nothing could be drawn.
     */
    boolean renderArchiveAsset(ThemedGraphics g, String item, String entity, String enchantment, String potion,
            int x, int y, int size, float rotation, float scale, boolean spawnEggMob, float extraScale) {
        // The size is clamped to 16..32, then scaled: size 52 gives 32, which 1.5 makes 48.
        float px = Math.min(32, Math.max(16, size - 4)) * extraScale;
        // The first non-blank of item, entity (as its spawn egg), enchantment and potion picks the
        // item.
        String id = !item.isBlank() ? item : !entity.isBlank() ? entity + "_spawn_egg"
                : !enchantment.isBlank() ? "minecraft:enchanted_book" : !potion.isBlank() ? "minecraft:potion" : "";
        ItemStack stack = stack(id);
        if (stack.isEmpty()) {
            // The letter tile is only for an entity with no spawn egg and no item; anything else
            // unknown draws nothing.
            if (entity.isBlank() || !item.isBlank()) return false;
            int half = Math.round(px / 2);
            g.fill(x - half, y - half, x + half, y + half, Ui.SURFACE);
            Identifier type = Identifier.tryParse(entity);
            String name = type == null ? entity : type.getPath();
            // The tile shows the first letter of the entity path, upper-cased.
            g.drawCenteredString(font, name.substring(0, 1).toUpperCase(Locale.ROOT), x, y - 4, Ui.ACCENT);
            return true;
        }
        g.pose().pushPose();
        try {
            // The 16-unit item is moved so its centre lands on x, y, and scaled to px.
            g.pose().translate(x - px / 2, y - px / 2, 0);
            g.pose().scale(px / 16, px / 16, 1);
            if (archiveGreenTint && Ui.terminal()) {
                // The green look tints items in the accent colour.
                float[] tint = Ui.tint(Ui.ACCENT);
                g.setColor(tint[0], tint[1], tint[2], 1f);
            }
            // Noted in item units, which the pose maps to screen pixels.
            noteItem(g, stack, 0, 0, 16);
            g.renderItem(stack, 0, 0);
        } finally {
            // The colour is reset in finally, so the tint never leaks onto later drawing.
            g.setColor(1f, 1f, 1f, 1f);
            g.pose().popPose();
        }
        return true;
    }

    /** A large preview: 60 px high for an item, 108 px with an entity. */
    void renderArchivePreview(ThemedGraphics g, String item, String entity, String enchantment, int x, int y, int width) {
        // Entities are drawn at three times their size, centred 54 down; items at 1.5 times, 30
        // down.
        if (!entity.isBlank()) renderArchiveAsset(g, "", entity, "", "", x + width / 2, y + 54, 100, 0f, 1f, true, 3f);
        else renderArchiveAsset(g, item, "", enchantment, "", x + width / 2, y + 30, 52, 0f, 1f, false, 1.5f);
    }

    void renderArchiveRecipe(ThemedGraphics g, String recipeId, int x, int y, int w) {
        Optional<ArchiveRecipeData> reply = ArchiveRecipeClientState.request(recipeId);
        // null means still loading, an empty Optional means missing.
        if (reply == null || reply.isEmpty()) {
            g.drawString(font, trimToWidth(tr(reply == null ? "recipe.loading" : "recipe.missing"), w), x, y + 4, Ui.TEXT_MUTED, false);
            return;
        }
        ArchiveRecipeData recipe = reply.get();
        // At least one column, so a zero count cannot divide by zero.
        int columns = Math.max(1, recipe.columns());
        // Slots with several options show each in turn, one a second.
        int second = (int) (System.currentTimeMillis() / 1000);
        // Each slot cycles through its options by the second: 3 options at second 7 shows option
        // 1.
        for (int i = 0; i < recipe.ingredients().size(); i++) {
            List<ItemStack> options = recipe.ingredients().get(i);
            slot(g, options.isEmpty() ? ItemStack.EMPTY : options.get(second % options.size()), x + i % columns * 18, y + i / columns * 18);
        }
        int rows = (recipe.ingredients().size() + columns - 1) / columns;
        // Results sit 22 right of the grid and are centred on its rows: 3 rows move them 18 down.
        int resultX = x + columns * 18 + 22, resultY = y + Math.max(0, rows - 1) * 9;
        g.drawString(font, "->", resultX - 16, resultY + 5, Ui.TEXT_MUTED, false);
        for (int i = 0; i < recipe.results().size(); i++) slot(g, recipe.results().get(i), resultX + i * 18, resultY);
        // The station slot sits 20 below the first result.
        if (!recipe.station().isEmpty()) slot(g, recipe.station(), resultX, resultY + 20);
    }

    private void slot(ThemedGraphics g, ItemStack stack, int x, int y) {
        // An empty slot draws only its frame.
        g.fill(x, y, x + 18, y + 18, Ui.PANEL);
        box(g, x, y, x + 18, y + 18, Ui.LINE);
        if (stack.isEmpty()) return;
        // Items in slots are noted so the look-up and JEI can find them.
        noteItem(g, stack, x + 1, y + 1, 16);
        g.renderItem(stack, x + 1, y + 1);
        // Counts and other decorations are drawn on top.
        g.renderItemDecorations(font, stack, x + 1, y + 1, null);
    }

    private static ItemStack stack(String id) {
        Identifier key = Identifier.tryParse(id);
        // An unparsable or unknown id gives an empty stack.
        return key == null ? ItemStack.EMPTY : BuiltInRegistries.ITEM.getOptional(key).map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    /** Notes an item drawn at x, y (size px, in the current pose) as hovered when the pointer is on it. */
    void noteItem(ThemedGraphics g, ItemStack stack, int x, int y, int size) {
        // Item corners are mapped through the current pose to GUI pixels, so scaled drawing is
        // caught too.
        Vector2f from = g.pose().matrix().transformPosition(x, y, new Vector2f());
        Vector2f to = g.pose().matrix().transformPosition(x + size, y + size, new Vector2f());
        // The UI pointer is mapped back to GUI pixels to compare with those corners.
        double mx = session.mouseX * (double) uiScale() + width / 2.0, my = session.mouseY * (double) uiScale() + height / 2.0;
        // A hidden pointer (-10000) is never inside.
        if (session.mouseX > -9999 && mx >= Math.min(from.x, to.x) && mx < Math.max(from.x, to.x)
                && my >= Math.min(from.y, to.y) && my < Math.max(from.y, to.y)) noteHovered(stack);
    }

    void noteHovered(ItemStack stack) {
        // The last item noted in a frame wins.
        noted = stack;
    }

    /** The look-up hint for the item under the pointer this frame, "" when it has none. */
    String lookupHint() {
        ArchiveLookup.Target target = ArchiveLookup.inside(noted);
        // "" when the item has no look-up target.
        return target == null ? "" : ArchiveLookup.insideHint(target);
    }

    void openInJei(String itemId, boolean usages) {
        ItemStack stack = stack(itemId);
        // A failed JEI hand-off plays the error sound.
        if (!JeiBridge.show(stack, usages)) AntOSUiSounds.play(AntOSUiSounds.Cue.ERROR);
    }

    // endregion

    private static String tr(String key, Object... arguments) {
        // Every screen text key lives under computer.antos.
        return Component.translatable("computer.antos." + key, arguments).getString();
    }

    /** An open window; its size follows from its type and the desktop. */
    static final class Window {
        /**
         * The type chooses the app and the size.
         */
        final String type;
        final String title;
        /**
         * Top-left in UI units; bounds clamps it onto the desktop.
         */
        int x;
        int y;
        /**
         * Position to go back to when leaving maximised.
         */
        int restoreX;
        int restoreY;
        boolean minimized;
        boolean maximized;
        /**
         * Read by gameReward to leave toasts to an open game.
         */
        boolean gameOpen;
        boolean programOpen;
        String gameId;

        Window(String type, String title, int x, int y) {
            this.type = type;
            this.title = title;
            this.x = x;
            this.y = y;
        }
    }

    /** The apps and windows of one visit, and the pointer in UI coordinates. */
    static final class Session {
        /**
         * Stacking order: the last window is on top.
         */
        final List<Window> windows = new ArrayList<>();
        /**
         * No hover until the first frame sets the pointer.
         */
        int mouseX = -10000;
        int mouseY = -10000;
        final TerminalApp terminal = new TerminalApp();
        final FileExplorerApp files = new FileExplorerApp();
        final TextEditorApp text = new TextEditorApp();
        final PaintApp paint = new PaintApp();
        final SettingsApp settings = new SettingsApp();
        final DisksApp disks = new DisksApp();
        final MerchantApp merchant = new MerchantApp();
        final AntmailApp antmail = new AntmailApp();
        final AntazonApp antazon = new AntazonApp();
        final ArchiveApp archive = new ArchiveApp();
        final WallpapersApp wallpaperPicker = new WallpapersApp();
        /**
         * Blank means no wallpaper is drawn.
         */
        String wallpaperId = "";
        /** The latest desktop-state push, for the wallpaper picker. */
        JsonObject desktopState = new JsonObject();
        boolean gamesGallery;
        /**
         * Kept in step with loggedIn by signedIn and poll.
         */
        boolean authenticated;
        /**
         * Onboarding counts as done if a look was chosen before.
         */
        boolean onboardingCompleted = AntOSSettings.preferences().lookChosen;
        int onboardingStep;

        Session(ComputerScreen screen) {
            // Attaches every Session app to the screen that owns this session.
            for (ComputerApp app : List.of(terminal, files, text, paint, settings, disks, merchant, antmail, antazon, archive,
                    wallpaperPicker)) {
                app.attach(screen);
            }
        }
    }
}
