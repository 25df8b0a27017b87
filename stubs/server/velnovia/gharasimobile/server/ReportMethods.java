package velnovia.gharasimobile.server;

/** The stand-in's methods for reports and account lists. */
final class ReportMethods {

    private ReportMethods() {
    }

    static void register(AppServer server) {
    }
}
