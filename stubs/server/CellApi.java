// Part of the stand-in backend server (see StubServer): cell look-ups.
package server;

final class CellApi {
    private CellApi() {
    }

    static void register(StubServer server) {
    }
}
