/*
 * Undo and redo for AntPaint. record keeps a copy of the canvas as it was before a change and
 * drops the redo steps; undo and redo swap the current canvas with the stored one. At most 64
 * undo steps are kept, the oldest going first.
 */
package com.eltelio.antos.content.computer.paint;

import java.util.ArrayDeque;
import java.util.Deque;

public final class AntPaintHistory {
    private static final int LIMIT = 64;

    private final Deque<AntPaintCanvas> undo = new ArrayDeque<>();
    private final Deque<AntPaintCanvas> redo = new ArrayDeque<>();

    public void record(AntPaintCanvas before) {
        undo.push(before.copy());
        if (undo.size() > LIMIT) {
            undo.removeLast();
        }
        redo.clear();
    }

    public boolean canUndo() {
        return !undo.isEmpty();
    }

    public boolean canRedo() {
        return !redo.isEmpty();
    }

    /** Returns the canvas before the last change, or current when there is nothing to undo. */
    public AntPaintCanvas undo(AntPaintCanvas current) {
        if (undo.isEmpty()) {
            return current;
        }
        redo.push(current.copy());
        return undo.pop();
    }

    /** Returns the canvas undo last stepped away from, or current when there is nothing to redo. */
    public AntPaintCanvas redo(AntPaintCanvas current) {
        if (redo.isEmpty()) {
            return current;
        }
        undo.push(current.copy());
        return redo.pop();
    }

    public void clear() {
        undo.clear();
        redo.clear();
    }
}
