package velnovia.gharasimobile.server;

/** The stand-in's methods for operations: list, detail, add, edit, delete, chat, notes. */
final class OperationMethods {

    private OperationMethods() {
    }

    static void register(AppServer server) {
    }
}
