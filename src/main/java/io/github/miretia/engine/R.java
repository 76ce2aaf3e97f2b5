package io.github.miretia.engine;

public final class R {
    private R() {
    }
}
