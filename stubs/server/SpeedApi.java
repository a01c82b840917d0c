// Part of the stand-in backend server (see StubServer): speed servers, test files and uploads.
package server;

final class SpeedApi {
    private SpeedApi() {
    }

    static void register(StubServer server) {
    }
}
