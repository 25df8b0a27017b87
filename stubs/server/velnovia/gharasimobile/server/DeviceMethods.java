package velnovia.gharasimobile.server;

/** The stand-in's methods for SIM numbers, devices, web access, profile. */
final class DeviceMethods {

    private DeviceMethods() {
    }

    static void register(AppServer server) {
    }
}
