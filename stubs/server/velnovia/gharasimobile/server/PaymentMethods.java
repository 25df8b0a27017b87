package velnovia.gharasimobile.server;

/** The stand-in's methods for payments: balance, units, packages, queries, paying. */
final class PaymentMethods {

    private PaymentMethods() {
    }

    static void register(AppServer server) {
    }
}
