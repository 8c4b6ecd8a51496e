/*
 * Tests DiskFeatures parsing from lenient JSON, which Gson's string parser accepts with single
 * quotes and bare names. The cases cover bad definitions that must throw, the size caps and
 * deduplication, and password checks. The parse helper turns each text into a JsonObject, so every
 * test reads as JSON in and record or exception out. The last test also round-trips the client
 * encoding to show that no password reaches it.
 */
package com.eltelio.antos.content.guide;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.List;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class DiskFeaturesTest {
    private static DiskFeatures parse(String json) {
        return DiskFeatures.parse(JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * Builds a JSON array literal of count distinct namespaced ids. For count 3 it gives
     * ['a:p0','a:p1','a:p2'], which lets the tests go just past or just up to a list limit.
     */
    private static String ids(int count) {
        return "['" + String.join("','", java.util.stream.IntStream.range(0, count).mapToObj(i -> "a:p" + i).toList()) + "']";
    }

    @Test
    void parseRejectsBadDefinitions() {
        String longPath = "a".repeat(65), longPassword = "p".repeat(129);
        // Each input must throw IllegalArgumentException; the JSON text is also the assertion
        // message, so a failure names the case that slipped through.
        for (String json : List.of("{files:[{path:' ',source:'a:b'}]}", "{files:[{path:'" + longPath + "',source:'a:b'}]}",
                "{files:[{path:'x',source:'Bad Id'}]}", "{encryption:{hint:'h'}}", "{encryption:{password:''}}",
                "{encryption:{password:'" + longPassword + "'}}", "{encryption:{password_any:['1','2','3','4','5','6','7','8','9']}}",
                "{programs:" + ids(65) + "}", "{subscribe:" + ids(65) + "}"))
            assertThrows(IllegalArgumentException.class, () -> parse(json), json);
        // 64 ids parse while the 65-id case above throws, which pins the program limit at exactly
        // 64.
        assertEquals(64, parse("{programs:" + ids(64) + "}").programs().size());
    }

    @Test
    void parseLimitsAndDeduplicates() {
        StringBuilder files = new StringBuilder("[");
        for (int i = 0; i < 32; i++) files.append("{path:'f").append(i).append("',source:'a:b'},");
        // The input has 33 file entries, the last with an empty path and no source, plus a
        // duplicate program, an unnamespaced program and consumable given as the string 'true'.
        DiskFeatures disk = parse("{files:" + files + "{path:''}],programs:['a:x','a:x','b'],subscribe:['a:s'],consumable:'true'}");
        // Only 32 files are kept, and the pathless 33rd entry does not fail the whole parse.
        assertEquals(32, disk.files().size());
        // The repeated 'a:x' is kept once in first-seen order, and the bare 'b' gains the
        // minecraft namespace.
        assertEquals(List.of(Identifier.parse("a:x"), Identifier.parse("minecraft:b")), disk.programs());
        // The string 'true' does not switch consumable on; only the JSON boolean in the next line
        // does.
        assertFalse(disk.consumable());
        assertTrue(parse("{consumable:true}").consumable());
        assertEquals(DiskFeatures.EMPTY, parse("{}"));
    }

    @Test
    void encryptionChecksGuessesAndEncodingHidesPasswords() {
        DiskFeatures disk = parse("{encryption:{password:'Secret',password_any:['two'],hint:'h'},consumable:true}");
        DiskFeatures.Encryption lock = disk.encryption();
        // Guesses match case-insensitively by default, and any entry of password_any is accepted
        // as well.
        assertTrue(lock.accepts("SECRET") && lock.accepts("two"));
        // A null guess and a 129-character guess are both refused outright.
        assertFalse(lock.accepts("nope") || lock.accepts(null) || lock.accepts("s".repeat(129)));
        assertFalse(parse("{encryption:{password:'Secret',case_sensitive:true}}").encryption().accepts("secret"));
        JsonObject encoded = new JsonObject();
        // The client encoding is reparsed below; it keeps the hint and the consumable flag, but
        // its password list comes back empty, so the client copy accepts no guess, not even the
        // real password.
        disk.encodeClient(encoded);
        assertFalse(encoded.toString().contains("Secret"));
        DiskFeatures client = DiskFeatures.parse(encoded);
        assertEquals(new DiskFeatures.Encryption(true, List.of(), "h", false), client.encryption());
        assertTrue(client.consumable());
        assertFalse(client.encryption().accepts("Secret"));
    }
}
