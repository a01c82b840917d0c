// Part of the stand-in backend server (see StubServer): site information, VLR, KPI and site-loss reports.
package server;

final class SiteApi {
    private SiteApi() {
    }

    static void register(StubServer server) {
    }
}
