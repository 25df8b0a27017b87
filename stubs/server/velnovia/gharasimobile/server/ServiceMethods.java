package velnovia.gharasimobile.server;

/** The stand-in's methods for service groups, services and the lists the full version prefetches. */
final class ServiceMethods {

    private ServiceMethods() {
    }

    static void register(AppServer server) {
    }
}
