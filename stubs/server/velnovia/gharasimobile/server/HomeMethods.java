package velnovia.gharasimobile.server;

/** The stand-in's methods for the home screen's figures and ads. */
final class HomeMethods {

    private HomeMethods() {
    }

    static void register(AppServer server) {
    }
}
