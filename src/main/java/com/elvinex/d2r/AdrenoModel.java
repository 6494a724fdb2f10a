package com.elvinex.d2r;

/** The Adreno generation from the kgsl gpu_model line. */
final class AdrenoModel {
    private AdrenoModel() {}

    /**
     * The number after "Adreno", as in "Adreno740v2" or "Adreno (TM) 740"; 0 when the line names
     * no Adreno number.
     */
    static int of(String gpu) {
        if (gpu == null) return 0;
        int at = gpu.toLowerCase(java.util.Locale.ROOT).indexOf("adreno");
        if (at < 0) return 0;
        int i = at + 6;
        while (i < gpu.length() && !Character.isDigit(gpu.charAt(i))) i++;
        int model = 0;
        for (; i < gpu.length() && Character.isDigit(gpu.charAt(i)) && model < 100000; i++)
            model = model * 10 + (gpu.charAt(i) - '0');
        return model;
    }

    /** Turnip is for Adreno 6xx and newer. */
    static boolean tooOldForTurnip(int model) {
        return model < 600;
    }
}
