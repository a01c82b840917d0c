// Part of the stand-in backend server (see StubServer): benchmark years, area data, region shapes and the area docs page.
package server;

final class AreaApi {
    private AreaApi() {
    }

    static void register(StubServer server) {
    }
}
