/*
 * Registers the built-in games with ComputerGameRegistry: Chess, Minesweeper, Fliptris, Cake Stack
 * and Nether Breakout. None comes from a disk, so every one is listed by default; each title is
 * translated when it is read, so a language change shows at once. The client start calls register.
 */
package com.eltelio.antos.content.client.game;

import com.eltelio.antos.AntOS;
import com.eltelio.antos.api.client.game.ComputerGame;
import com.eltelio.antos.api.client.game.ComputerGameRegistry;
import com.eltelio.antos.api.client.game.GameIcon;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class AntOSComputerGames {
    private AntOSComputerGames() {
    }

    public static void register() {
        add("chess", GameIcons.CHESS, ChessSession::new);
        add("minesweeper", GameIcons.MINESWEEPER, MinesweeperSession::new);
        add("fliptris", GameIcons.FLIPTRIS, FliptrisProgram::new);
        add("cake_stack", GameIcons.CAKE_STACK, CakeStackProgram::new);
        add("nether_breakout", GameIcons.NETHER_BREAKOUT, NetherBreakoutSession::new);
    }

    private static void add(String name, GameIcon icon, Supplier<ComputerGame.Session> sessions) {
        ComputerGameRegistry.register(new Game(Identifier.fromNamespaceAndPath(AntOS.MODID, name), icon, sessions));
    }

    /** The title key is computer.antos.<path>.title, the prefix each game's own texts use. */
    private record Game(Identifier id, GameIcon icon, Supplier<ComputerGame.Session> sessions) implements ComputerGame {
        @Override
        public Identifier diskId() {
            return null;
        }

        @Override
        public boolean includedByDefault() {
            return true;
        }

        @Override
        public String title() {
            return Component.translatable("computer.antos." + id.getPath() + ".title").getString();
        }

        @Override
        public Session create() {
            return sessions.get();
        }
    }
}
