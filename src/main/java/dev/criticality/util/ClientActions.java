package dev.criticality.util;

public final class ClientActions {

    /**
     * Defaults to a no-op so openManual can be called before install without failing.
     */
    private static Runnable openManual = () -> {};

    private ClientActions() {}

    /** Installs the hook that opens the player manual. */
    public static void install(Runnable manualOpener) {
        openManual = manualOpener;
    }

    public static void openManual() {
        openManual.run();
    }
}
