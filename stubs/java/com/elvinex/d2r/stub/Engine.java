package com.elvinex.d2r.stub;

/**
 * Steers the engine stand-in (stubs/engine/dm.c, loaded as libdm) and reads what it received. For
 * tests and the start command only; nothing in src/main uses it.
 */
public final class Engine {
    static {
        System.loadLibrary("dm");
    }

    private Engine() {}

    /** Forgets all state, the log and any steering. */
    public static native void reset();

    /** Every call from the app that carried something, one line each. */
    public static native String log();

    /** started, focus, surface and size, refresh, rotation, opmode, hold and cap. */
    public static native String state();

    /** The next nativeStart answers this status, and nativeStartDetail this detail. */
    public static native void startWith(int status, String detail);

    public static native void mapOpen(boolean open);

    public static native void lookTaken(boolean taken);

    /** One more occurrence of anchor {@code which} (TouchReplay.ANCHOR_NAMES), now. */
    public static native void anchor(int which);

    /** Queues a live safe-mode event, "kind\tat". */
    public static native void safeModeEvent(String event);

    /** The engine reports a failure: DmActivity.showNativeFailure. */
    public static native void failure(int code);

    /** The engine asks for text: DmActivity.showNativeInput. */
    public static native void input(long request, String title, String summary, String hint,
            String initial, int maximum, int quantity, int moneyCap);
}
