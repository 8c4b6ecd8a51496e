/*
 * Sends the client's computer requests. Each method builds one AnternetComputerPayload with its
 * action number (the constants of ComputerAccessHandler) and a value: empty, one path or id, or a
 * JSON object when the request has more than one field. The platform's client networking installs
 * the sender; until then requests go nowhere.
 */
package com.eltelio.antos.content.network;

import com.google.gson.JsonObject;

import java.util.function.Consumer;

import net.minecraft.resources.Identifier;

public final class ComputerNetworking {
    private static Consumer<? super AnternetComputerPayload> sender = payload -> {
    };

    private ComputerNetworking() {
    }

    public static void setSender(Consumer<? super AnternetComputerPayload> value) {
        sender = value == null ? payload -> {
        } : value;
    }

    public static void logout() {
        send(ComputerAccessHandler.LOGOUT, "");
    }

    public static void listFiles() {
        send(ComputerAccessHandler.LIST_FILES, "");
    }

    public static void openFile(String path) {
        send(ComputerAccessHandler.OPEN_FILE, path);
    }

    /** Paintings are saved as Base64 text. */
    public static void saveFile(String path, String contents) {
        send(ComputerAccessHandler.SAVE_FILE, json("path", path, "contents", contents));
    }

    public static void createFile(String path, String contents) {
        send(ComputerAccessHandler.CREATE_FILE, json("path", path, "contents", contents));
    }

    public static void createDirectory(String path) {
        send(ComputerAccessHandler.CREATE_DIRECTORY, path);
    }

    public static void moveFile(String from, String to) {
        send(ComputerAccessHandler.MOVE_FILE, json("from", from, "to", to));
    }

    public static void deleteFile(String path) {
        send(ComputerAccessHandler.DELETE_FILE, path);
    }

    public static void deleteTree(String path) {
        send(ComputerAccessHandler.DELETE_TREE, path);
    }

    public static void terminalCommand(String directory, String input) {
        send(ComputerAccessHandler.TERMINAL_COMMAND, json("directory", directory, "input", input));
    }

    /** terminal tells whether the answer is printed by the terminal or shown by the Disks app. */
    public static void decryptDisk(Identifier disk, String password, boolean terminal) {
        JsonObject value = new JsonObject();
        value.addProperty("disk", disk.toString());
        value.addProperty("password", password);
        value.addProperty("terminal", terminal);
        send(ComputerAccessHandler.DECRYPT_DISK, value.toString());
    }

    public static void eject(Identifier disk) {
        send(ComputerAccessHandler.EJECT_DISK, disk.toString());
    }

    public static void startProgram(Identifier program) {
        send(ComputerAccessHandler.START_PROGRAM, program.toString());
    }

    /** ComputerPrograms reads the choice as JSON with run, choice and sequence. */
    public static void chooseProgram(String run, int sequence, int choice) {
        JsonObject value = new JsonObject();
        value.addProperty("run", run);
        value.addProperty("choice", choice);
        value.addProperty("sequence", sequence);
        send(ComputerAccessHandler.CHOOSE_PROGRAM, value.toString());
    }

    public static void requestProgramState() {
        send(ComputerAccessHandler.PROGRAM_STATE, "");
    }

    public static void claimGameReward(String mode) {
        send(ComputerAccessHandler.CLAIM_GAME_REWARD, mode);
    }

    public static void merchant(String json) {
        send(ComputerAccessHandler.MERCHANT, json);
    }

    public static void requestAntazonWallet() {
        send(ComputerAccessHandler.ANTAZON_WALLET, "");
    }

    public static void resetAntazonOnboarding() {
        send(ComputerAccessHandler.RESET_ANTAZON_ONBOARDING, "");
    }

    public static void requestAntazonCatalog() {
        send(ComputerAccessHandler.ANTAZON_CATALOG, "");
    }

    /** payment is the index of the product's payment option; variant is the chosen variant item, or null. */
    public static void buyAntazon(Identifier product, int payment, int quantity, Identifier variant) {
        JsonObject value = new JsonObject();
        value.addProperty("product", product.toString());
        value.addProperty("payment", payment);
        value.addProperty("quantity", quantity);
        if (variant != null) value.addProperty("variant", variant.toString());
        send(ComputerAccessHandler.ANTAZON_BUY, value.toString());
    }

    public static void sellAntazon(Identifier item, int count) {
        JsonObject value = new JsonObject();
        value.addProperty("item", item.toString());
        value.addProperty("count", count);
        send(ComputerAccessHandler.ANTAZON_SELL, value.toString());
    }

    public static void selectWallpaper(Identifier wallpaper) {
        send(ComputerAccessHandler.SELECT_WALLPAPER, wallpaper.toString());
    }

    /** The task snapshot answers with this token, so the client can tell which request it answers. */
    public static void requestTasks(long token) {
        send(ComputerAccessHandler.REQUEST_TASKS, Long.toString(token));
    }

    public static void setTaskPinned(Identifier task, boolean pinned) {
        JsonObject value = new JsonObject();
        value.addProperty("task", task.toString());
        value.addProperty("pinned", pinned);
        send(ComputerAccessHandler.PIN_TASK, value.toString());
    }

    public static void claimTask(Identifier task) {
        send(ComputerAccessHandler.CLAIM_TASK, task.toString());
    }

    /** An empty id ends the preview. */
    public static void previewDisplay(String id) {
        send(ComputerAccessHandler.PREVIEW_DISPLAY, id);
    }

    private static String json(String firstKey, String first, String secondKey, String second) {
        JsonObject value = new JsonObject();
        value.addProperty(firstKey, first);
        value.addProperty(secondKey, second);
        return value.toString();
    }

    private static void send(int action, String value) {
        sender.accept(new AnternetComputerPayload(action, value));
    }
}
