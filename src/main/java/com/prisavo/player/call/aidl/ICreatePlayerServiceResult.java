package com.prisavo.player.call.aidl;

/**
 * What BasePrisavoPlayer.create tells its caller: the player service is bound and ready to take
 * calls, binding failed (or the player must be installed first), or a new try may be made now.
 */
public interface ICreatePlayerServiceResult {

    void onCreateSuccess(BasePrisavoPlayer player);

    void onCreateFailure();

    /**
     * Only says a new try may be made; no player comes with it.
     */
    void onCanCreateNow();
}
