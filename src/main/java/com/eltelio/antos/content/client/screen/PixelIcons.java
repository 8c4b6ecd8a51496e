/*
 * Turns textures from the resource manager into lists of single-colour rectangles and draws them
 * with fills, so every colour goes through the palette. draw fetches a Sprite from a static cache
 * keyed by identifier, building it on first use: load splits each row into runs, and merge stacks
 * matching runs into taller rectangles. desktop wraps draw with a 1.15 scale for 24-pixel desktop
 * icons. Failed loads are cached as empty sprites, so a missing texture keeps drawing the fallback
 * square until clear empties the cache.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.AntOS;
import com.eltelio.antos.content.client.ThemedGraphics;
import com.eltelio.antos.content.client.palette.Ui;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/**
 * Draws pixel sprites as solid rectangles: each row of the texture is split
 * into horizontal runs of one colour, vertically adjacent runs with the same
 * extent and colour are merged, and each colour is mapped through {@code Ui.icon}.
 */
final class PixelIcons {
	/** {@code 1.15} of the {@code 24px} bitmap. */
	static final float DESKTOP_SIZE = 27.599998F;

	/**
	 * Also holds failed loads, stored as empty sprites.
	 */
	private static final Map<Identifier, Sprite> CACHE = new HashMap<>();
	/**
	 * Caches the identifier built from each type string, which is lower-cased for the path.
	 */
	private static final Map<String, Identifier> DESKTOP_IDS = new HashMap<>();

	private PixelIcons() {
	}

	/** Drops cached sprites. */
	static void clear() {
		CACHE.clear();
	}

	static void desktop(ThemedGraphics g, String type, float x, float y) {
		Identifier id = DESKTOP_IDS.computeIfAbsent(type, key -> Identifier.fromNamespaceAndPath(
				"antos", "textures/gui/desktop/" + key.toLowerCase(Locale.ROOT) + ".png"));
		g.pose().pushPose();
		try {
			g.pose().translate(x, y, 0.0F);
			g.pose().scale(1.15F, 1.15F, 1.0F);
			draw(g, id, 0, 0, 24);
		} finally {
			g.pose().popPose();
		}
	}

	/**
	 * Draws the sprite scaled to {@code size}. A missing or unreadable sprite
	 * falls back to an inset accent square on a dark plate.
	 */
	static void draw(ThemedGraphics g, Identifier id, int x, int y, int size) {
		Sprite sprite = CACHE.computeIfAbsent(id, PixelIcons::load);
		if (sprite.runs().isEmpty()) {
			// e.g. size 16: inset 2, dark plate from 2 to 14, accent square from 4 to 12.
			int inset = Math.max(1, size / 8);
			g.fill(x + inset, y + inset, x + size - inset, y + size - inset, Ui.BACKGROUND);
			g.fill(x + inset + 2, y + inset + 2, x + size - inset - 2, y + size - inset - 2, Ui.ACCENT);
			return;
		}
		// Scaling applies only when the texture size differs; e.g. a 32-pixel texture drawn at 16
		// scales by 0.5, so runs stay in texture pixels.
		boolean scaled = sprite.width() != size || sprite.height() != size;
		g.pose().pushPose();
		try {
			g.pose().translate(x, y, 0.0F);
			if (scaled) g.pose().scale(size / (float) sprite.width(), size / (float) sprite.height(), 1.0F);
			// Each run holds x, y, width, colour and height.
			for (int[] run : sprite.runs()) g.fill(run[0], run[1], run[0] + run[2], run[1] + run[4], Ui.icon(run[3]));
		} finally {
			g.pose().popPose();
		}
	}

	private static Sprite load(Identifier id) {
		Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(id);
		if (resource.isEmpty()) return new Sprite(1, 1, List.of());
		try (InputStream input = resource.get().open(); NativeImage image = NativeImage.read(input)) {
			List<int[]> runs = new ArrayList<>();
			for (int y = 0; y < image.getHeight(); y++) {
				int start = -1;
				int color = 0;
				// The loop runs one pixel past the width and treats it as transparent, so a run
				// touching the right edge still closes.
				for (int x = 0; x <= image.getWidth(); x++) {
					int pixel = x < image.getWidth() ? image.getPixel(x, y) : 0;
					// Pixels with alpha below 16 count as transparent.
					boolean visible = pixel >>> 24 >= 16;
					// A run ends at a transparent pixel or at any change of the full pixel value,
					// alpha included.
					if (start >= 0 && (!visible || pixel != color)) {
						runs.add(new int[]{start, y, x - start, color});
						start = -1;
					}
					if (visible && start < 0) {
						start = x;
						color = pixel;
					}
				}
			}
			return new Sprite(image.getWidth(), image.getHeight(), merge(runs));
		} catch (Exception exception) {
			AntOS.LOGGER.warn("Could not read icon {}", id, exception);
			return new Sprite(1, 1, List.of());
		}
	}

	/** Coalesces vertically adjacent runs with identical horizontal extent and colour. */
	private static List<int[]> merge(List<int[]> runs) {
		List<int[]> merged = new ArrayList<>();
		Map<Long, int[]> previousRow = new HashMap<>();
		Map<Long, int[]> currentRow = new HashMap<>();
		int row = Integer.MIN_VALUE;
		for (int[] run : runs) {
			// On a new row the maps swap; if the row is not directly below the previous one,
			// previousRow is cleared so runs never merge across a gap.
			if (run[1] != row) {
				Map<Long, int[]> swap = previousRow;
				previousRow = currentRow;
				currentRow = swap;
				currentRow.clear();
				if (run[1] != row + 1) previousRow.clear();
				row = run[1];
			}
			// The key packs x, width and colour, but the fields are still compared in full below.
			long key = ((long) run[0] << 48) ^ ((long) run[2] << 32) ^ (run[3] & 0xFFFFFFFFL);
			int[] previous = previousRow.get(key);
			// A run extends the rectangle above only if that rectangle's bottom reaches this row;
			// the rectangle is then carried into currentRow so the next row can extend it as well.
			if (previous != null && previous[0] == run[0] && previous[2] == run[2] && previous[3] == run[3]
					&& previous[1] + previous[4] == run[1]) {
				previous[4]++;
				currentRow.put(key, previous);
				continue;
			}
			int[] rect = {run[0], run[1], run[2], run[3], 1};
			merged.add(rect);
			currentRow.put(key, rect);
		}
		return List.copyOf(merged);
	}

	private record Sprite(int width, int height, List<int[]> runs) {
	}
}
