package velnovia.gharasimobile.server;

/** The stand-in's methods for login, register, password reset, logout, places, push token. */
final class AccountMethods {

    private AccountMethods() {
    }

    static void register(AppServer server) {
    }
}
