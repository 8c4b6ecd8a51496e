/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.resources.Identifier;

/** One word read as an identifier ("path" alone means minecraft:path). */
public final class IdentifierArgument implements ArgumentType<Identifier> {
    private IdentifierArgument() {}

    public static IdentifierArgument id() { return new IdentifierArgument(); }

    public static Identifier getId(CommandContext<?> context, String name) {
        return context.getArgument(name, Identifier.class);
    }

    @Override
    public Identifier parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readToken();
        Identifier id = Identifier.tryParse(text);
        if (id == null) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid identifier '" + text + "'", reader.getString(), start);
        }
        return id;
    }
}
