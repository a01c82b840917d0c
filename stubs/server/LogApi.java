// Part of the stand-in backend server (see StubServer): ping servers and the measurement logs the app posts.
package server;

final class LogApi {
    private LogApi() {
    }

    static void register(StubServer server) {
    }
}
