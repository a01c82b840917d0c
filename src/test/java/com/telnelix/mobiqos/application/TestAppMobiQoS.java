package com.telnelix.mobiqos.application;

import org.robolectric.TestLifecycleApplication;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Paths;

import keystore.AndroidKeyStoreProvider;
import server.StubServer;

/**
 * Robolectric uses this in place of AppMobiQoS: before the app starts it registers the device keystore
 * stand-in and starts the stand-in backend with its seed data, and points both hosts of the app at it.
 */
public class TestAppMobiQoS extends AppMobiQoS implements TestLifecycleApplication {
    public static StubServer server;

    @Override
    public void onCreate() {
        AndroidKeyStoreProvider.install();
        try {
            server = new StubServer(Paths.get("stubs/server/seed.json")).start(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("mobiqos.service", server.baseUrl());
        System.setProperty("mobiqos.api", server.baseUrl());
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        server.stop();
    }
}
