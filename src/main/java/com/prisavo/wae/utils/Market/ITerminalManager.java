package com.prisavo.wae.utils.Market;

/** The part of the market that carries out the server's orders for this terminal (force installs). */
public interface ITerminalManager {
}
