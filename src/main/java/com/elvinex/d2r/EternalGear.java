package com.elvinex.d2r;

import java.util.ArrayList;
import java.util.List;

/** The game settings (gear) dialog of this port: its sections and its default Vulkan driver. */
final class EternalGear {
    private EternalGear() {}

    /**
     * New sections on every call, since each keeps its own dialog state; the same list serves the
     * dialog and GearSettings.applyEnv.
     */
    static List<GearSettings.Section> sections(DmActivity host, GearSettings g) {
        List<GearSettings.Section> out = new ArrayList<>();
        out.add(GearPages.fpsLimit());
        out.add(GearPages.safeMode(host));
        out.add(GearPages.driver(host.drivers()));
        out.add(GearPages.opmode(host, null, null));
        out.add(GearPages.sharpen());
        out.add(GearPages.upscale());
        out.add(GearPages.rumble());
        out.add(GearPages.fpsCounter());
        out.add(GearPages.look(null));
        out.add(GearPages.deadzone());
        out.add(GearPages.gearButton());
        out.add(GearPages.menuLanguage());
        out.add(GearPages.updates(host.notice));
        return out;
    }

    /** The GPU's own default ("" is the system driver); never d.defaultDriver(), which asks the host. */
    static String defaultDriver(VkDrivers d) {
        return d.gpuDefault();
    }
}
