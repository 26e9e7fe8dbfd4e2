// Replacement for com.yalantis.guillotine.interfaces.GuillotineListener (Yalantis Guillotine menu,
// not served on Maven Central): told when the menu starts and ends opening or closing.
package com.yalantis.guillotine.interfaces;

public interface GuillotineListener {
    void onGuillotineOpened();

    void onGuillotineClosed();

    void onGuillotineOpening();

    void onGuillotineClosing();
}
