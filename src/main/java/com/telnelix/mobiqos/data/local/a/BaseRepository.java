/*
 * Common superclass of the repositories; its constructor builds an ExecutorHolder without storing
 * it.
 */
package com.telnelix.mobiqos.data.local.a;

import c.g.a.prefs.ExecutorHolder;

public class BaseRepository {

    public BaseRepository() {
        new ExecutorHolder();
    }
}
