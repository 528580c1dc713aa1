/*
 * Base of menu entries: a fixed level, plus a label and an apply action.
 */
package com.obnoro.tvbrowser.play.menu;

abstract class OptionItem {

    private int level = -1;

    protected OptionItem(int level) {
        this.level = level;
    }

    int getLevel() {
        return level;
    }

    abstract String label();

    abstract void apply();
}
