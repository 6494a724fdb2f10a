/*
 * Connects the settings dialog to whatever activity hosts the port. GearSettings reads the
 * activity, the game preferences, the pad and the section list through it. Most members have
 * defaults that return null, false or a fixed value, so a host overrides only the features it has.
 * The driver, safe-mode and log hooks all default to "nothing to report".
 */
package com.elvinex.d2r;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.List;

interface GearHost {
    Activity activity();

    SharedPreferences gamePrefs();

    FrontMenu.Pad pad();

    FrontMenu front();

    void crumb(String s);

    /** whether the port's native code loaded */
    boolean libraryLoaded();

    /** whether the game has been started */
    boolean started();

    default boolean fpsLimitLive() {
        return false;
    }

    default float[] frameStats() { return null; }

    VkDrivers drivers();

    void immersive();

    /** the sections of the gear dialog */
    List<GearSettings.Section> gearSections(GearSettings s);

    default int driverZipRequest() {
        return DriverManager.REQ_ZIP;
    }

    /**
     * The import directory path below is built from this name.
     */
    String dataDirName();

    /** heading of the gear dialog; override to brand it */
    default String gearTitle(GearSettings s) {
        return s.localize("gear_title");
    }

    /** the directory drivers are imported from, under shared storage */
    default File driverImportDir() {
        // Builds Download/<dataDirName>/drivers under shared storage, so overriding dataDirName()
        // moves the import directory too.
        return new File(Environment.getExternalStorageDirectory(),
                "Download/" + dataDirName() + "/drivers");
    }

    default String defaultDriver(VkDrivers v) {
        return v.gpuDefault();
    }

    default String forcedDriver() {
        return null;
    }

    default boolean driverMultiPick() {
        return false;
    }

    default String driverStatus() {
        return null;
    }

    /**
     * The null defaults here and below mean the host has no such status or mode, so callers must
     * accept null.
     */
    default String safeModeStatus() {
        return null;
    }

    default String safeModeEvent() {
        return null;
    }

    default boolean safeModeAnyGpu() {
        return false;
    }

    default SafeMode safeMode() {
        return null;
    }

    default File logsDir() {
        return null;
    }

    /**
     * Empty by default, so a chosen limit has no effect unless a host overrides this.
     */
    default void setFpsLimit(int fps) {
    }

    default String driverManifestUrl() {
        return "https://drivers.example/doom-port/main/drivers/manifest.json";
    }

    default String driverSourcesUrl() {
        return "https://drivers.example/doom-port/main/drivers/sources.json";
    }

    default boolean gearUsesPortResources() {
        return false;
    }

}
