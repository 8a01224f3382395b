/*
 * Logs, on the client, each stage of moving a Factory JEI recipe into a pattern encoding terminal.
 * runtime stores the JEI runtime and, once, registers highest-priority mouse listeners that also
 * receive cancelled events. click then logs left clicks on JEI's recipe screen while a
 * PatternEncodingTermMenu is open, including whether JEI finds a Factory transfer handler for it.
 * listener, handler and sent log the service entry, the handler's preflight or execute call, and
 * the encoder's return. The checkedMenu weak reference limits preflight logging to once per menu
 * without keeping the menu alive.
 */
package com.zendetor.integration.jei;

import appeng.menu.me.items.PatternEncodingTermMenu;

import com.mojang.logging.LogUtils;

import java.lang.ref.WeakReference;
import java.security.CodeSource;
import java.util.Optional;

import mezz.jei.api.recipe.transfer.IRecipeTransferContext;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferListener;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/** Logs events of the JEI-to-encoding-terminal transfer pipeline. */
final class FactoryTransferDiagnostics {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * A null value means no runtime, and click then does nothing.
     */
    private static @Nullable IJeiRuntime runtime;
    /**
     * Makes sure the mouse listeners are added only once; they stay registered after the runtime
     * is cleared.
     */
    private static boolean listening;
    /**
     * Holds the last menu whose preflight was logged, weakly, so a closed menu can still be
     * garbage collected.
     */
    private static WeakReference<PatternEncodingTermMenu> checkedMenu = new WeakReference<>(null);

    static void runtime(@Nullable IJeiRuntime value) {
        runtime = value;
        // Resetting this makes the next preflight for any menu log again under the new runtime.
        checkedMenu.clear();
        if (value != null && !listening) {
            NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true,
                    FactoryTransferDiagnostics::pressed);
            NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true,
                    FactoryTransferDiagnostics::released);
            listening = true;
        }

        CodeSource source = FactoryJeiPlugin.class.getProtectionDomain().getCodeSource();
        if (value != null) {
            LOGGER.info("[Factory JEI] diagnostics active; plugin source={}",
                    source == null ? "unknown" : source.getLocation());
        }
    }

    static IRecipeTransferListener listener() {
        return new IRecipeTransferListener() {
            @Override
            public void beforeRecipeTransfer(IRecipeTransferContext<?, ?> context) {
                // Only transfers into the Factory processing category are logged; other JEI
                // categories pass silently.
                if (FactoryJeiPlugin.PROCESSING_TYPE.equals(context.getRecipeType())) {
                    LOGGER.info("[Factory JEI] service entered; menu={}, recipe={}, shift={}",
                            context.getContainer().getClass().getName(),
                            context.getRecipe() instanceof FactoryProcessingJeiRecipe recipe
                                    ? recipe.id()
                                    : context.getRecipe(),
                            context.isMaxTransfer());
                }
            }
        };
    }

    static void handler(PatternEncodingTermMenu menu, FactoryProcessingJeiRecipe recipe,
            boolean transfer) {
        // Every execute is logged, but repeated preflight calls for the same menu log only the
        // first one.
        if (transfer || checkedMenu.get() != menu) {
            LOGGER.info("[Factory JEI] handler {}; menu={}, recipe={}, mode={}, inputs={}, outputs={}",
                    transfer ? "execute" : "preflight",
                    menu.getClass().getName(),
                    recipe.id(),
                    menu.getMode(),
                    menu.getProcessingInputSlots().length,
                    menu.getProcessingOutputSlots().length);
            checkedMenu = new WeakReference<>(menu);
        }
    }

    static void sent(FactoryProcessingJeiRecipe recipe) {
        LOGGER.info("[Factory JEI] native encoder returned; recipe={}", recipe.id());
    }

    private static void pressed(ScreenEvent.MouseButtonPressed.Pre event) {
        click(event.getScreen(), event.getButton(), event.getMouseX(), event.getMouseY(), "press");
    }

    private static void released(ScreenEvent.MouseButtonReleased.Pre event) {
        click(event.getScreen(), event.getButton(), event.getMouseX(), event.getMouseY(), "release");
    }

    @SuppressWarnings("removal")
    private static void click(Object screen, int button, double x, double y, String phase) {
        IJeiRuntime current = runtime;
        LocalPlayer player = Minecraft.getInstance().player;
        // Only left clicks (button 0) on the current JEI recipe screen are logged, and only while
        // the local player has a pattern encoding terminal open.
        if (current == null || button != 0 || screen != current.getRecipesGui() || player == null
                || !(player.containerMenu instanceof PatternEncodingTermMenu menu)) {
            return;
        }

        // A fresh category instance is built only to ask the transfer manager whether a Factory
        // handler is registered for this menu.
        FactoryProcessingJeiCategory category =
                new FactoryProcessingJeiCategory(current.getJeiHelpers().getGuiHelper());
        Optional<IRecipeTransferHandler<PatternEncodingTermMenu, FactoryProcessingJeiRecipe>> handler =
                current.getRecipeTransferManager().getRecipeTransferHandler(menu, category);
        LOGGER.info("[Factory JEI] GUI {}; x={}, y={}, menu={}, factory handler={}, parent={}",
                phase, x, y, menu.getClass().getName(),
                handler.map(value -> value.getClass().getName()).orElse("MISSING"),
                current.getRecipesGui().getParentScreen()
                        .map(value -> value.getClass().getName())
                        .orElse("MISSING"));
    }
}
