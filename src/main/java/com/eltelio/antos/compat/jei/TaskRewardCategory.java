/*
 * Presents one task's rewards as a read-only recipe page: setRecipe turns the task's rewards into
 * at most 16 output slots in an 8-column grid, and draw paints the panel, title, category, slot
 * backgrounds, an extras row of coins, experience and levels, and up to two status lines beneath
 * it. getTooltip hit-tests the same regions that draw paints, using the shared layout constants
 * and the same lines() result, so each tooltip lines up with the text under the mouse. Status text
 * comes from the live client state only when the recipe's version is current, and is otherwise
 * shown as locked.
 */
package com.eltelio.antos.compat.jei;

import com.eltelio.antos.content.client.ArchiveLookup;
import com.eltelio.antos.content.client.JeiClientState;
import com.eltelio.antos.content.client.palette.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

final class TaskRewardCategory implements IRecipeCategory<JeiRecipes.TaskRecipe> {
	private static final int HEIGHT = 96;
	private static final int GRID_TOP = 27;
	private static final int COLUMNS = 8;
	private static final int SLOTS = 16;
	/**
	 * The extras row sits 39 pixels below the grid top, two 19-pixel rows plus a gap: 27 + 39 =
	 * 66, so status lines start at 76 and two 10-pixel lines end exactly at HEIGHT 96.
	 */
	private static final int EXTRAS_TOP = GRID_TOP + 39;
	private static final int STATUS_TOP = EXTRAS_TOP + 10;
	private final IDrawable icon;

	TaskRewardCategory(IGuiHelper helper, ItemStack icon) {
		this.icon = helper.createDrawableItemStack(icon);
	}

	@Override
	public IRecipeType<JeiRecipes.TaskRecipe> getRecipeType() {
		return JeiRecipes.TASKS;
	}

	@Override
	public Component getTitle() {
		return Component.translatable("jei.antos.category.task_rewards");
	}

	@Override
	public IDrawable getIcon() {
		return icon;
	}

	@Override
	public int getWidth() {
		return JeiDrawing.WIDTH;
	}

	@Override
	public int getHeight() {
		return HEIGHT;
	}

	@Override
	public void setRecipe(IRecipeLayoutBuilder builder, JeiRecipes.TaskRecipe recipe, IFocusGroup focuses) {
		// Rewards whose stack comes out empty take no slot, so slot positions count only the
		// rewards that can be shown.
		List<JeiClientState.Stack> visible = new ArrayList<>();
		for (JeiClientState.Stack item : recipe.task().items()) {
			if (!JeiDrawing.stack(item.item(), item.count()).isEmpty()) visible.add(item);
		}
		// With 20 visible rewards, count is 16, slots 0 to 14 each get one reward, and slot 15
		// gets entries 15 through 19.
		int count = Math.min(visible.size(), SLOTS);
		for (int index = 0; index < count; index++) {
			int slot = index;
			// The last slot cycles through every reward that does not fit in the grid.
			List<JeiClientState.Stack> group = slot == SLOTS - 1 && visible.size() > SLOTS
					? visible.subList(slot, visible.size())
					: List.of(visible.get(slot));
			List<ItemStack> stacks = new ArrayList<>();
			for (JeiClientState.Stack item : group) stacks.add(JeiDrawing.stack(item.item(), item.count()));
			// Slot position comes from index: index 9 is column 1, row 1, so x = 5 + 19 = 24 and y
			// = 27 + 19 = 46.
			IRecipeSlotBuilder output = builder.addSlot(RecipeIngredientRole.OUTPUT,
					5 + (index % COLUMNS) * 19,
					GRID_TOP + (index / COLUMNS) * 19)
							.addItemStacks(stacks);
			// The displayed stack is matched back to its reward by item type, and the first match
			// wins, so two rewards of the same item in the cycling slot both show the first one's
			// notes.
			output.addRichTooltipCallback((view, tooltip) -> {
				ItemStack hovered = view.getDisplayedItemStack().orElse(ItemStack.EMPTY);
				for (JeiClientState.Stack item : group) {
					if (!hovered.isEmpty() && JeiDrawing.stack(item.item(), 1).is(hovered.getItem())) {
						tooltip.addAll(notes(item));
						return;
					}
				}
			});
		}
	}

	@Override
	public void createRecipeExtras(IRecipeExtrasBuilder builder, JeiRecipes.TaskRecipe recipe, IFocusGroup focuses) {
		// The open button is placed from the category width and opens the archive entry of kind
		// "task" for this task's id.
		builder.addGuiEventListener(new JeiOpenButton(getWidth(),
				new ArchiveLookup.Target("task", recipe.task().id())));
	}

	@Override
	public void draw(JeiRecipes.TaskRecipe recipe, IRecipeSlotsView slots, GuiGraphicsExtractor g,
			double mouseX, double mouseY) {
		JeiClientState.Task task = recipe.task();
		JeiDrawing.panel(g, getWidth(), HEIGHT);
		// The title is clipped to a narrower width so it does not run under the open button drawn
		// next.
		int titleWidth = JeiOpenButton.titleWidth(getWidth());
		JeiDrawing.text(g, Component.translatable(task.title()), 5, 5, titleWidth,
				Ui.TEXT_STRONG);
		JeiOpenButton.draw(g, getWidth(), mouseX, mouseY);
		if (!task.category().isBlank()) {
			JeiDrawing.text(g, Component.translatable(task.category()), 5, 15,
					getWidth() - 10, Ui.TEXT_MUTED);
		}
		// Backgrounds are drawn for the slots setRecipe actually built, so grid and items always
		// match in count and position.
		int count = slots.getSlotViews(RecipeIngredientRole.OUTPUT).size();
		for (int index = 0; index < count; index++) JeiDrawing.slot(g,
				5 + (index % COLUMNS) * 19,
				GRID_TOP + (index / COLUMNS) * 19);
		// x moves left to right along the extras row, so each extra that is present pushes the
		// later ones right, and absent ones leave no gap.
		int x = 5;
		if (task.antcoins() > 0) {
			String value = "+" + JeiDrawing.number(task.antcoins());
			g.text(JeiDrawing.font(), value, x, EXTRAS_TOP, Ui.ACCENT, false);
			// The coin icon goes just after the number, with 12 pixels reserved for it before the
			// next extra.
			x += JeiDrawing.font().width(value) + 2;
			JeiDrawing.coin(g, x, EXTRAS_TOP);
			x += 12;
		}
		if (task.experience() > 0) {
			// The value JeiDrawing.text returns plus an 8-pixel gap becomes the next x, so the
			// levels text follows the experience text.
			x = JeiDrawing.text(g, Component.translatable("jei.antos.task.experience",
					JeiDrawing.number(task.experience())), x, EXTRAS_TOP, getWidth() - x - 5, Ui.TEXT) + 8;
		}
		if (task.levels() > 0) {
			JeiDrawing.text(g, Component.translatable("jei.antos.task.levels",
					JeiDrawing.number(task.levels())), x, EXTRAS_TOP, getWidth() - x - 5, Ui.TEXT);
		}
		// Lines are rebuilt on every draw, so status changes in the client state show up without
		// rebuilding the recipe.
		List<JeiDrawing.Line> lines = lines(recipe);
		for (int index = 0; index < lines.size(); index++) {
			JeiDrawing.Line line = lines.get(index);
			JeiDrawing.text(g, line.text(), 5, STATUS_TOP + index * 10,
					getWidth() - 10, line.color());
		}
	}

	@Override
	public void getTooltip(ITooltipBuilder tooltip, JeiRecipes.TaskRecipe recipe, IRecipeSlotsView slots, double mouseX, double mouseY) {
		// The open button's tooltip wins over everything else when the mouse is over it.
		if (JeiOpenButton.tooltip(tooltip, getWidth(), mouseX, mouseY)) return;
		// The 60-pixel-wide box at the extras row covers both the number and the coin, and is only
		// live when antcoins were drawn.
		if (recipe.task().antcoins() > 0 && JeiDrawing.inside(mouseX, mouseY, 4,
				EXTRAS_TOP - 1, 60, 10)) {
			tooltip.add(JeiDrawing.currency(recipe.task().antcoins()));
			return;
		}
		List<JeiDrawing.Line> lines = lines(recipe);
		// Row boxes use the same STATUS_TOP and 10-pixel step as draw, widened by one pixel each
		// side.
		for (int index = 0; index < lines.size(); index++) {
			if (JeiDrawing.inside(mouseX, mouseY, 4,
					STATUS_TOP + index * 10 - 1, getWidth() - 8, 10)) {
				tooltip.addAll(lines.get(index).tooltip());
				return;
			}
		}
	}

	/**
	 * A reward can get both a group note and a chance note; an "option:" group shows the
	 * translated key that follows the prefix.
	 */
	private static List<Component> notes(JeiClientState.Stack reward) {
		List<Component> notes = new ArrayList<>();
		if (reward.group().startsWith("option:")) {
			notes.add(Component.translatable("jei.antos.task.option", Component.translatable(reward.group().substring("option:".length()))));
		} else if (reward.group().equals("choice")) {
			notes.add(Component.translatable("jei.antos.task.choice"));
		} else if (reward.group().equals("random")) {
			notes.add(Component.translatable("jei.antos.task.random"));
		}
		if (reward.chance() < 1.0) {
			notes.add(Component.translatable("jei.antos.task.chance", chance(reward.chance())));
		}
		return notes;
	}

	/**
	 * 0.25 gives 25.0 and prints "25%", while 0.05 gives 5.0 and prints "5.0%", keeping one
	 * decimal only below ten percent.
	 */
	private static String chance(double probability) {
		double percent = probability * 100.0;
		return percent >= 10.0
				? String.format(Locale.ROOT, "%.0f%%", percent)
				: String.format(Locale.ROOT, "%.1f%%", percent);
	}

	private static List<JeiDrawing.Line> lines(JeiRecipes.TaskRecipe recipe) {
		JeiClientState.Task task = recipe.task();
		JeiClientState.State state = JeiClientState.state();
		// When the recipe's version is not current, status is -1 and the switch falls to the
		// locked branch.
		boolean live = JeiRecipes.current(recipe.version());
		int status = live ? state.taskStatus(task) : -1;
		List<JeiDrawing.Line> lines = new ArrayList<>();
		JeiClientState.Definitions definitions = JeiClientState.definitions();
		// The requirement list only reaches the screen as the tooltip of the locked line.
		List<Component> requirements = new ArrayList<>();
		if (!task.requires().isEmpty()) {
			requirements.add(Component.translatable("jei.antos.requirements.all"));
			for (String id : task.requires()) {
				requirements.add(Component.translatable("jei.antos.requirement.task",
						JeiDrawing.taskTitle(definitions, id)));
			}
		}
		if (!task.requiresAny().isEmpty()) {
			requirements.add(Component.translatable("jei.antos.requirements.any"));
			for (String id : task.requiresAny()) {
				requirements.add(Component.translatable("jei.antos.requirement.task",
						JeiDrawing.taskTitle(definitions, id)));
			}
		}
		// Exactly one status line is always added: 1 is available, 2 is done (worded by whether an
		// account is present), 3 is claimed, and any other value is locked.
		switch (status) {
			case 1 -> lines.add(new JeiDrawing.Line(
					Component.translatable("jei.antos.task.status.available"), Ui.TEXT_STRONG, List.of()));
			case 2 -> lines.add(new JeiDrawing.Line(Component.translatable(state.account()
					? "jei.antos.task.status.complete" : "jei.antos.task.status.done"), Ui.ACCENT, List.of()));
			case 3 -> lines.add(new JeiDrawing.Line(
					Component.translatable("jei.antos.task.status.claimed"), Ui.TEXT_MUTED, List.of()));
			default -> {
				// The locked line names the first entry of requires, else the first of
				// requiresAny, else uses a generic locked text.
				Component first = !task.requires().isEmpty() ? JeiDrawing.taskTitle(definitions, task.requires().get(0))
						: !task.requiresAny().isEmpty() ? JeiDrawing.taskTitle(definitions, task.requiresAny().get(0)) : null;
				lines.add(new JeiDrawing.Line(first == null ? Component.translatable("jei.antos.task.status.locked")
						: Component.translatable("jei.antos.locked_by", first), Ui.ERROR, requirements));
			}
		}
		if (task.items().stream().anyMatch(reward -> reward.group().equals("choice") || reward.group().startsWith("option:"))) {
			lines.add(new JeiDrawing.Line(Component.translatable("jei.antos.task.choose_one"), Ui.TEXT, List.of()));
		}
		if (live && !state.account()) {
			lines.add(new JeiDrawing.Line(Component.translatable("jei.antos.signed_out"), Ui.TEXT_MUTED,
					List.of(Component.translatable("jei.antos.signed_out.tooltip"))));
		}
		// Since the status line is always first, at most three lines exist, and when the
		// choose-one line is present the signed-out line is the one cut.
		return lines.size() > 2 ? lines.subList(0, 2) : lines;
	}

}
