/*
 * Returns the HostApp injected at construction, the same object on every call, to code that takes
 * the factory instead of HostApp itself.
 */
package org.obredor.atlaskerb.hostapp;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Hands out the plug-in's one HostApp.
 */
@Component
public class HostAppFactory {
    private final HostApp hostApp;

    @Inject
    public HostAppFactory(HostApp hostApp) {
        this.hostApp = hostApp;
    }

    public HostApp getInstance() {
        return hostApp;
    }
}
