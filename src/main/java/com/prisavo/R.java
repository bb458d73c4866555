package com.prisavo;

public final class R {
    private R() {
    }
}
