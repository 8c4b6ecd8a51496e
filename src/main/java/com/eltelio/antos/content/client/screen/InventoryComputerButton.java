/*
 * Defines a fixed 74 by 20 button that takes its label from the translation key
 * button.antos.open_computer, calls AntOSClientHooks.openComputer, and paints itself as a bordered
 * box.
 */
package com.eltelio.antos.content.client.screen;

import com.eltelio.antos.content.client.AntOSClientHooks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public final class InventoryComputerButton extends AbstractButton {
    public InventoryComputerButton(int x, int y) {
        super(x, y, 74, 20, Component.m_237115_("button.antos.open_computer"));
    }

    @Override
    public void m_5691_() {
        AntOSClientHooks.openComputer();
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        m_168802_(output);
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int fill = m_198029_() ? 0xFF173817 : 0xFF102010;
        int text = f_93623_ ? 0xFF65FF65 : 0xFF507750;
        // The whole bounds are filled first, then the area inset by one pixel on each side, which
        // leaves a one-pixel 0xFF65FF65 border around the fill colour.
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, 0xFF65FF65);
        graphics.m_280509_(m_252754_() + 1, m_252907_() + 1, m_252754_() + f_93618_ - 1, m_252907_() + f_93619_ - 1, fill);
        // The x passed is the button's horizontal midpoint, and 6 pixels down places the label
        // near the middle of the 20-pixel height.
        graphics.m_280653_(Minecraft.m_91087_().f_91062_, m_6035_(), m_252754_() + f_93618_ / 2, m_252907_() + 6, text);
    }
}
