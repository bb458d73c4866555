package com.prisavo.tools;

public interface IOperaterFinishedNotice {
    /**
     * Called when the operation ends; it carries no result.
     */
    void onOperaterFinish();
}
