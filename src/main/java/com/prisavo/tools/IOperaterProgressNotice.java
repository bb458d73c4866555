package com.prisavo.tools;

public interface IOperaterProgressNotice extends IOperaterFinishedNotice {
    /**
     * Adds the outcome to the finish notice, so implementers must also provide onOperaterFinish.
     */
    void onOperaterSuccess();

    void onOperaterFailure();
}
