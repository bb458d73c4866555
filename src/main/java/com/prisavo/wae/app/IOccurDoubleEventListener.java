package com.prisavo.wae.app;

/**
 * Marks the listener WaeActivity keeps for double key presses.
 */
public interface IOccurDoubleEventListener {
}
