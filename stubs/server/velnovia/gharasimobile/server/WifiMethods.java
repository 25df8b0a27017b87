package velnovia.gharasimobile.server;

/** The stand-in's methods for Wi-Fi networks and cards, transfer, bank cards, location. */
final class WifiMethods {

    private WifiMethods() {
    }

    static void register(AppServer server) {
    }
}
