// Part of the stand-in backend server (see StubServer): sites, site search, cell locations and dead points on the map.
package server;

final class MapApi {
    private MapApi() {
    }

    static void register(StubServer server) {
    }
}
