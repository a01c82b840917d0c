/*
 * Repository subclass that adds nothing beyond BaseRepository's construction.
 */
package com.telnelix.mobiqos.data.local.a;

public class CellRepository extends BaseRepository {
    public CellRepository() {
        super();
    }
}
