/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

/** A list of tags that all have the type of the first element. */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> elements = new ArrayList<>();

    @Override
    public Tag get(int index) { return elements.get(index); }

    @Override
    public int size() { return elements.size(); }

    @Override
    public void add(int index, Tag tag) {
        if (tag == null) throw new NullPointerException("ListTag element");
        if (tag.getId() == END) throw new IllegalArgumentException("ListTag cannot hold an end tag");
        // A second element type throws here. Minecraft's ListTag accepts mixed element types and
        // wraps them when it writes the list.
        if (!elements.isEmpty() && tag.getId() != elements.get(0).getId()) {
            throw new IllegalArgumentException("ListTag of type " + elements.get(0).getId() + " cannot hold type " + tag.getId());
        }
        elements.add(index, tag);
    }

    /** Type id of the elements, END when empty. */
    public byte elementType() { return elements.isEmpty() ? END : elements.get(0).getId(); }

    private Tag at(int index) { return index >= 0 && index < elements.size() ? elements.get(index) : null; }

    public String getStringOr(int index, String fallback) {
        return at(index) instanceof StringTag tag ? tag.value() : fallback;
    }

    public int getIntOr(int index, int fallback) {
        return at(index) instanceof NumericTag tag ? tag.value().intValue() : fallback;
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return at(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public ListTag getListOrEmpty(int index) {
        return at(index) instanceof ListTag tag ? tag : new ListTag();
    }

    @Override
    public byte getId() { return LIST; }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag element : elements) copy.elements.add(element.copy());
        return copy;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(elementType());
        output.writeInt(elements.size());
        for (Tag element : elements) element.write(output);
    }

    @Override
    public String toString() {
        StringJoiner result = new StringJoiner(",", "[", "]");
        for (Tag element : elements) result.add(element.toString());
        return result.toString();
    }
}
