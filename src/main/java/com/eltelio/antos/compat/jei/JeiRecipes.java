/*
 * Keeps the three AntOS recipe types in JEI in step with the definitions and player state in
 * JeiClientState. Each definition is wrapped in a record stamped with its definitions version and
 * tracked per type. Registration adds only the recipes visible at that moment. Once the runtime is
 * available, every state change reconciles JEI by adding, hiding or unhiding recipes. register
 * comes first, then runtimeAvailable; runtimeUnavailable drops the runtime and clears the tracking
 * flags.
 */
package com.eltelio.antos.compat.jei;

import com.eltelio.antos.AntOS;
import com.eltelio.antos.content.client.JeiClientState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

final class JeiRecipes {
    static final IRecipeType<ListingRecipe> LISTINGS =
            IRecipeType.create("antos", "antazon", ListingRecipe.class);
    static final IRecipeType<SellRecipe> SELL =
            IRecipeType.create("antos", "antazon_sell", SellRecipe.class);
    static final IRecipeType<TaskRecipe> TASKS =
            IRecipeType.create("antos", "task_rewards", TaskRecipe.class);
    private static final Tracked<ListingRecipe> TRACKED_LISTINGS =
            new Tracked<>(LISTINGS, JeiRecipes::listingVisible);
    private static final Tracked<SellRecipe> TRACKED_SELL =
            new Tracked<>(SELL, JeiRecipes::sellVisible);
    private static final Tracked<TaskRecipe> TRACKED_TASKS =
            new Tracked<>(TASKS, JeiRecipes::taskVisible);

    /**
     * Stays null until runtimeAvailable and is cleared again by register and runtimeUnavailable;
     * while it is null, refresh does nothing.
     */
    private static IJeiRuntime runtime;
    /**
     * The definitions version the current recipe objects were built from; -1 means nothing has
     * been built yet.
     */
    private static long version = -1L;
    /**
     * Makes sure the JeiClientState listener is added only once, however many times register runs.
     */
    private static boolean listening;

    private JeiRecipes() {
    }

    /**
     * Clears the runtime so that listener callbacks during registration do nothing, then rebuilds
     * unconditionally by passing a null manager.
     */
    static void register(IRecipeRegistration registration) {
        if (!listening) {
            listening = true;
            JeiClientState.addListener(JeiRecipes::refresh);
        }
        runtime = null;
        rebuild(null);
        TRACKED_LISTINGS.register(registration);
        TRACKED_SELL.register(registration);
        TRACKED_TASKS.register(registration);
    }

    static void runtimeAvailable(IJeiRuntime available) {
        runtime = available;
        refresh();
    }

    static void runtimeUnavailable() {
        runtime = null;
        TRACKED_LISTINGS.forget();
        TRACKED_SELL.forget();
        TRACKED_TASKS.forget();
    }

    /**
     * Runs on every JeiClientState change. Exceptions are logged rather than propagated to the
     * notifier.
     */
    private static void refresh() {
        IJeiRuntime current = runtime;
        if (current == null) {
            return;
        }
        IRecipeManager manager = current.getRecipeManager();
        try {
            rebuild(manager);
            TRACKED_LISTINGS.reconcile(manager);
            TRACKED_SELL.reconcile(manager);
            TRACKED_TASKS.reconcile(manager);
        } catch (RuntimeException exception) {
            AntOS.LOGGER.error("Could not update AntOS JEI recipes", exception);
        }
    }

    // Recreates the recipe objects when the definitions changed; always rebuilds during registration.
    private static void rebuild(IRecipeManager manager) {
        // With a manager present and an unchanged version, the existing recipe objects and their
        // flags are kept.
        JeiClientState.Definitions definitions = JeiClientState.definitions();
        if (definitions.version() == version && manager != null) {
            return;
        }
        version = definitions.version();
        // Copied into a local so the factory lambdas can capture the version each recipe is
        // stamped with.
        long current = version;
        TRACKED_LISTINGS.replace(manager, definitions.listings(),
                listing -> new ListingRecipe(current, listing));
        TRACKED_SELL.replace(manager, definitions.sell(), rule -> new SellRecipe(current, rule));
        TRACKED_TASKS.replace(manager, definitions.tasks(), task -> new TaskRecipe(current, task));
    }

    /**
     * A recipe counts as current only when its version matches both the definitions and the player
     * state, so hidden recipes stay out while the two disagree.
     */
    static boolean current(long recipeVersion) {
        return recipeVersion == JeiClientState.definitions().version()
                && JeiClientState.state().version() == recipeVersion;
    }

    /**
     * Listings that are not hidden always show; hidden ones appear only when current and not
     * locked.
     */
    private static boolean listingVisible(ListingRecipe recipe) {
        JeiClientState.Listing listing = recipe.listing();
        if (!listing.hidden()) {
            return true;
        }
        return current(recipe.version())
                && !JeiClientState.state().listingLocked(listing);
    }

    private static boolean sellVisible(SellRecipe recipe) {
        if (!recipe.rule().hidden()) {
            return true;
        }
        return current(recipe.version())
                && !JeiClientState.state().sellLocked(recipe.rule());
    }

    /**
     * Tasks have no hidden flag: they need to be current and to have a non-negative status.
     */
    private static boolean taskVisible(TaskRecipe recipe) {
        return current(recipe.version())
                && JeiClientState.state().taskStatus(recipe.task()) >= 0;
    }

    record ListingRecipe(long version, JeiClientState.Listing listing) {
    }

    record SellRecipe(long version, JeiClientState.Sell rule) {
    }

    record TaskRecipe(long version, JeiClientState.Task task) {
    }

    /**
     * Mirrors what JEI holds for one type. "added" means the recipe was given to JEI, and "hidden"
     * means it was hidden there afterwards.
     */
    private static final class Tracked<T> {
        private final IRecipeType<T> type;
        private final Predicate<T> visible;
        private List<Entry<T>> entries = List.of();

        private Tracked(IRecipeType<T> type, Predicate<T> visible) {
            this.type = type;
            this.visible = visible;
        }

        /**
         * When a manager is present, every old recipe still shown in JEI is hidden before the list
         * is swapped. The new entries start unflagged and are added later by reconcile.
         */
        private <S> void replace(IRecipeManager manager, List<S> sources, Function<S, T> factory) {
            if (manager != null) {
                List<T> shown = new ArrayList<>();
                for (Entry<T> entry : entries) {
                    if (entry.added && !entry.hidden) {
                        shown.add(entry.recipe);
                    }
                }
                if (!shown.isEmpty()) {
                    manager.hideRecipes(type, shown);
                }
            }
            List<Entry<T>> replaced = new ArrayList<>(sources.size());
            for (S source : sources) {
                replaced.add(new Entry<>(factory.apply(source)));
            }
            entries = replaced;
        }

        /**
         * Resets the flags and registers only the recipes visible now; the rest wait for
         * reconcile.
         */
        private void register(IRecipeRegistration registration) {
            List<T> shown = new ArrayList<>();
            for (Entry<T> entry : entries) {
                entry.added = false;
                entry.hidden = false;
                if (visible.test(entry.recipe)) {
                    entry.added = true;
                    shown.add(entry.recipe);
                }
            }
            if (!shown.isEmpty()) {
                registration.addRecipes(type, shown);
            }
        }

        private void forget() {
            for (Entry<T> entry : entries) {
                entry.added = false;
                entry.hidden = false;
            }
        }

        /**
         * Visible entries never added are added, visible hidden ones are unhidden, and invisible
         * shown ones are hidden. For example, a locked listing that unlocks is added, and if it
         * locks again it is hidden. Empty batches are skipped.
         */
        private void reconcile(IRecipeManager manager) {
            List<T> add = new ArrayList<>();
            List<T> hide = new ArrayList<>();
            List<T> unhide = new ArrayList<>();
            for (Entry<T> entry : entries) {
                boolean show = visible.test(entry.recipe);
                if (show && !entry.added) {
                    entry.added = true;
                    add.add(entry.recipe);
                } else if (show && entry.hidden) {
                    entry.hidden = false;
                    unhide.add(entry.recipe);
                } else if (!show && entry.added && !entry.hidden) {
                    entry.hidden = true;
                    hide.add(entry.recipe);
                }
            }
            if (!add.isEmpty()) {
                manager.addRecipes(type, add);
            }
            if (!unhide.isEmpty()) {
                manager.unhideRecipes(type, unhide);
            }
            if (!hide.isEmpty()) {
                manager.hideRecipes(type, hide);
            }
        }
    }

    private static final class Entry<T> {
        private final T recipe;
        private boolean added;
        private boolean hidden;

        private Entry(T recipe) {
            this.recipe = recipe;
        }
    }
}
