/*
 * Stand-in for libdm, the native game engine and renderer, which can't be had here. It exports
 * every native method of DmActivity, PaceVote and PadSurface, keeps the state the app sets, logs
 * each call that carries something from the app, and gives plain answers computed from that state.
 * The Java class com.elvinex.d2r.stub.Engine (stubs/java) steers its answers, plays the engine's
 * callbacks and reads the log; nothing in src/main uses it.
 */
#include <jni.h>
#include <limits.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define DM(name) Java_com_elvinex_d2r_DmActivity_##name
#define ENGINE(name) Java_com_elvinex_d2r_stub_Engine_##name
#define ANCHORS 4
#define OCCURRENCES 16

static struct {
    int started, focus, surface, width, height, rotation, opmode, hold, cap, drs, drsFps;
    float refresh;
    int forcedStart;            /* INT_MIN: answer from the data directory */
    char detail[256];
    int mapOpen, lookTaken;
    char filesDir[1024];
    int anchorCount[ANCHORS];
    jlong anchorNs[ANCHORS][OCCURRENCES];
    char events[8][64];
    int eventCount;
} s;

static char *logText;
static size_t logLen, logCap;
static jclass activityClass;

static void say(const char *fmt, ...) {
    char line[1024];
    va_list args;
    va_start(args, fmt);
    int n = vsnprintf(line, sizeof line - 1, fmt, args);
    va_end(args);
    if (n < 0) return;
    if (n > (int) sizeof line - 2) n = sizeof line - 2;
    line[n++] = '\n';
    if (logLen + n + 1 > logCap) {
        size_t cap = (logLen + n + 1) * 2;
        char *grown = realloc(logText, cap);
        if (!grown) return;
        logText = grown;
        logCap = cap;
    }
    memcpy(logText + logLen, line, n);
    logLen += n;
    logText[logLen] = 0;
}

static void reset(void) {
    memset(&s, 0, sizeof s);
    s.opmode = 1;
    s.forcedStart = INT_MIN;
    s.lookTaken = 1;
    logLen = 0;
    if (logText) logText[0] = 0;
}

static void remember(JNIEnv *env, jclass cls) {
    if (!activityClass) activityClass = (*env)->NewGlobalRef(env, cls);
}

static const char *chars(JNIEnv *env, jstring text) {
    return text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
}

static void release(JNIEnv *env, jstring text, const char *c) {
    if (text && c) (*env)->ReleaseStringUTFChars(env, text, c);
}

/* The app's own clock, so anchors line up with SystemClock.uptimeMillis. */
static jlong uptimeNs(JNIEnv *env) {
    jclass clock = (*env)->FindClass(env, "android/os/SystemClock");
    if (!clock) return 0;
    jmethodID uptime = (*env)->GetStaticMethodID(env, clock, "uptimeMillis", "()J");
    return uptime ? (*env)->CallStaticLongMethod(env, clock, uptime) * 1000000LL : 0;
}

static void anchor(JNIEnv *env, int which) {
    if (which < 0 || which >= ANCHORS || s.anchorCount[which] >= OCCURRENCES) return;
    s.anchorNs[which][s.anchorCount[which]++] = uptimeNs(env);
}

static const char *envOr(const char *name) {
    const char *v = getenv(name);
    return v ? v : "-";
}

/* ---- DmActivity ---- */

JNIEXPORT void JNICALL DM(nativeContext)(JNIEnv *env, jclass cls, jobject context) {
    remember(env, cls);
    say("nativeContext");
}

JNIEXPORT jint JNICALL DM(nativeStart)(JNIEnv *env, jclass cls, jstring apkDir, jstring externalDir,
                                       jstring dataDir, jstring language) {
    remember(env, cls);
    const char *apk = chars(env, apkDir), *ext = chars(env, externalDir);
    const char *data = chars(env, dataDir), *lang = chars(env, language);
    struct stat st;
    int status = s.forcedStart != INT_MIN ? s.forcedStart
        : data && stat(data, &st) == 0 && S_ISDIR(st.st_mode) ? 0 : -2;
    snprintf(s.filesDir, sizeof s.filesDir, "%s", apk ? apk : "");
    say("nativeStart %s %s %s %s -> %d", apk, ext, data, lang, status);
    say("env DM_PRESENT_MAX_HZ=%s DM_SAFE_MODE=%s DM_VK_DRIVER=%s DM_OPMODE=%s DM_RUMBLE=%s",
        envOr("DM_PRESENT_MAX_HZ"), envOr("DM_SAFE_MODE"), envOr("DM_VK_DRIVER"),
        envOr("DM_OPMODE"), envOr("DM_RUMBLE"));
    release(env, apkDir, apk);
    release(env, externalDir, ext);
    release(env, dataDir, data);
    release(env, language, lang);
    if (status >= 0) {
        s.started = 1;
        const char *hz = getenv("DM_PRESENT_MAX_HZ"), *mode = getenv("DM_OPMODE");
        if (hz) s.cap = atoi(hz);
        if (mode) s.opmode = atoi(mode);
        anchor(env, 0); /* "launch" */
    }
    return status;
}

JNIEXPORT jstring JNICALL DM(nativeStartDetail)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, s.detail);
}

JNIEXPORT void JNICALL DM(nativeFocus)(JNIEnv *env, jclass cls, jint state) {
    s.focus = state;
    say("nativeFocus %d", state);
}

JNIEXPORT void JNICALL DM(nativeSurface)(JNIEnv *env, jclass cls, jobject surface, jint w, jint h) {
    s.surface = surface != NULL;
    s.width = w;
    s.height = h;
    say("nativeSurface %s %dx%d", surface ? "surface" : "null", w, h);
}

JNIEXPORT void JNICALL DM(nativeRefresh)(JNIEnv *env, jclass cls, jfloat rate) {
    if (rate != s.refresh) say("nativeRefresh %.1f", rate);
    s.refresh = rate;
}

JNIEXPORT void JNICALL DM(nativeRotation)(JNIEnv *env, jclass cls, jint rotation) {
    if (rotation != s.rotation) say("nativeRotation %d", rotation);
    s.rotation = rotation;
}

JNIEXPORT void JNICALL DM(nativeFrameStats)(JNIEnv *env, jclass cls, jfloatArray out) {
    if (!out) return;
    jsize n = (*env)->GetArrayLength(env, out);
    float fps = s.started && s.surface ? s.refresh > 0 ? s.refresh : 60.0f : 0.0f;
    if (fps > 0 && s.cap > 0 && s.cap < fps) fps = (float) s.cap;
    float v[3] = {fps, fps > 0 ? 1000.0f / fps : 0.0f, fps > 0 ? 1000.0f / fps : 0.0f};
    (*env)->SetFloatArrayRegion(env, out, 0, n < 3 ? n : 3, v);
}

JNIEXPORT jint JNICALL DM(nativeGetDrs)(JNIEnv *env, jclass cls) {
    return s.drs;
}

JNIEXPORT jboolean JNICALL DM(nativeSetDrs)(JNIEnv *env, jclass cls, jboolean on) {
    s.drs = on;
    say("nativeSetDrs %d", on);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL DM(nativeSetDrsFps)(JNIEnv *env, jclass cls, jint fps) {
    s.drsFps = fps;
    say("nativeSetDrsFps %d", fps);
}

JNIEXPORT void JNICALL DM(nativeHold)(JNIEnv *env, jclass cls, jboolean held) {
    s.hold = held;
    say("nativeHold %d", held);
}

JNIEXPORT jboolean JNICALL DM(nativeLookDelta)(JNIEnv *env, jclass cls, jfloat dx, jfloat dy, jfloat gain) {
    say("nativeLookDelta %.1f %.1f %.2f -> %d", dx, dy, gain, s.lookTaken);
    return s.lookTaken ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL DM(nativeMapOpen)(JNIEnv *env, jclass cls) {
    return s.mapOpen ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL DM(nativeOpmode)(JNIEnv *env, jclass cls) {
    return s.opmode;
}

JNIEXPORT void JNICALL DM(nativeSetOpmode)(JNIEnv *env, jclass cls, jint mode) {
    s.opmode = mode;
    say("nativeSetOpmode %d", mode);
}

JNIEXPORT void JNICALL DM(nativePadAxes)(JNIEnv *env, jclass cls, jint device, jfloat lx, jfloat ly,
                                         jfloat rx, jfloat ry, jfloat lt, jfloat rt, jfloat hx, jfloat hy) {
    say("nativePadAxes %d %.2f %.2f %.2f %.2f %.2f %.2f %.2f %.2f", device, lx, ly, rx, ry, lt, rt, hx, hy);
}

JNIEXPORT jboolean JNICALL DM(nativePadKey)(JNIEnv *env, jclass cls, jint device, jint key, jboolean down) {
    say("nativePadKey %d %d %s -> %d", device, key, down ? "down" : "up", s.started);
    return s.started ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL DM(nativePadRemoved)(JNIEnv *env, jclass cls, jint device) {
    say("nativePadRemoved %d", device);
}

JNIEXPORT void JNICALL DM(nativeQuit)(JNIEnv *env, jclass cls) {
    s.started = 0;
    say("nativeQuit");
}

JNIEXPORT void JNICALL DM(nativeReplayDone)(JNIEnv *env, jclass cls, jboolean ended) {
    say("nativeReplayDone %d", ended);
}

JNIEXPORT jlong JNICALL DM(nativeAnchor)(JNIEnv *env, jclass cls, jint which, jint occurrence) {
    if (which < 0 || which >= ANCHORS) return -1;
    if (occurrence == 0) return s.anchorCount[which];
    return occurrence <= s.anchorCount[which] ? s.anchorNs[which][occurrence - 1] : -1;
}

/* "eligible step schedule family count pid set", as SafeMode reads it; "" before the start. */
JNIEXPORT jstring JNICALL DM(nativeSafeModeStatus)(JNIEnv *env, jclass cls) {
    if (!s.started) return (*env)->NewStringUTF(env, "");
    char path[1100], line[256], family[64] = "", out[256];
    int count = 0, pid = 0;
    snprintf(path, sizeof path, "%s/gfx-safe-mode", s.filesDir);
    FILE *marker = fopen(path, "r");
    if (marker) {
        while (fgets(line, sizeof line, marker)) {
            line[strcspn(line, "\r\n")] = 0;
            if (!strncmp(line, "count=", 6)) count = atoi(line + 6);
            else if (!strncmp(line, "pid=", 4)) pid = atoi(line + 4);
            else if (!strncmp(line, "family=", 7)) snprintf(family, sizeof family, "%s", line + 7);
        }
        fclose(marker);
    }
    const char *set = getenv("DM_SAFE_MODE");
    int off = set && !strcmp(set, "0"), on = set && !strcmp(set, "on");
    int step = off ? 0 : count > 3 ? 3 : count;
    if (on && step < 1) step = 1;
    snprintf(out, sizeof out, "1\t%d\t%s\t%s\t%d\t%d\t%s", step, off ? "off" : on ? "on" : "counted",
             family, count, pid, set ? set : "");
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL DM(nativeSafeModeEvent)(JNIEnv *env, jclass cls) {
    if (s.eventCount == 0) return NULL;
    jstring first = (*env)->NewStringUTF(env, s.events[0]);
    memmove(s.events[0], s.events[1], sizeof s.events[0] * (--s.eventCount));
    return first;
}

JNIEXPORT void JNICALL DM(nativeTextResult)(JNIEnv *env, jclass cls, jlong request, jboolean accepted, jstring text) {
    const char *t = chars(env, text);
    say("nativeTextResult %lld %s \"%s\"", (long long) request, accepted ? "ok" : "refused", t ? t : "");
    release(env, text, t);
}

JNIEXPORT void JNICALL DM(nativeTouch)(JNIEnv *env, jclass cls, jint phase, jintArray ids, jfloatArray x, jfloatArray y) {
    say("nativeTouch %d %d", phase, ids ? (*env)->GetArrayLength(env, ids) : 0);
}

/* ---- PaceVote ---- */

JNIEXPORT void JNICALL Java_com_elvinex_d2r_PaceVote_nativeSetCap(JNIEnv *env, jclass cls, jint cap) {
    s.cap = cap;
    say("nativeSetCap %d", cap);
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_PaceVote_nativeNote(JNIEnv *env, jclass cls, jstring text) {
    const char *t = chars(env, text);
    say("nativeNote %s", t ? t : "");
    release(env, text, t);
}

/* The stored cap is the vote; no cap, no request. */
JNIEXPORT jfloat JNICALL Java_com_elvinex_d2r_PaceVote_nativeVote(JNIEnv *env, jclass cls, jfloatArray rates) {
    return s.cap > 0 ? (jfloat) s.cap : -1.0f;
}

/* ---- PadSurface: no wrapping, the pad draws on the SurfaceView's own Surface ---- */

JNIEXPORT jobject JNICALL Java_com_elvinex_d2r_PadSurface_nativeWrap(JNIEnv *env, jclass cls, jobject real) {
    return NULL;
}

/* ---- com.elvinex.d2r.stub.Engine: the steering side ---- */

JNIEXPORT void JNICALL ENGINE(reset)(JNIEnv *env, jclass cls) {
    reset();
}

JNIEXPORT jstring JNICALL ENGINE(log)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, logText ? logText : "");
}

JNIEXPORT jstring JNICALL ENGINE(state)(JNIEnv *env, jclass cls) {
    char out[256];
    snprintf(out, sizeof out, "started=%d focus=%d surface=%d %dx%d refresh=%.1f rotation=%d opmode=%d hold=%d cap=%d",
             s.started, s.focus, s.surface, s.width, s.height, s.refresh, s.rotation, s.opmode, s.hold, s.cap);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT void JNICALL ENGINE(startWith)(JNIEnv *env, jclass cls, jint status, jstring detail) {
    const char *d = chars(env, detail);
    s.forcedStart = status;
    snprintf(s.detail, sizeof s.detail, "%s", d ? d : "");
    release(env, detail, d);
}

JNIEXPORT void JNICALL ENGINE(mapOpen)(JNIEnv *env, jclass cls, jboolean open) {
    s.mapOpen = open;
}

JNIEXPORT void JNICALL ENGINE(lookTaken)(JNIEnv *env, jclass cls, jboolean taken) {
    s.lookTaken = taken;
}

JNIEXPORT void JNICALL ENGINE(anchor)(JNIEnv *env, jclass cls, jint which) {
    anchor(env, which);
}

JNIEXPORT void JNICALL ENGINE(safeModeEvent)(JNIEnv *env, jclass cls, jstring event) {
    const char *e = chars(env, event);
    if (e && s.eventCount < 8) snprintf(s.events[s.eventCount++], sizeof s.events[0], "%s", e);
    release(env, event, e);
}

/* The engine's callbacks into the app: a failure after the start, and a text request. */
JNIEXPORT void JNICALL ENGINE(failure)(JNIEnv *env, jclass cls, jint code) {
    if (!activityClass) return;
    jmethodID m = (*env)->GetStaticMethodID(env, activityClass, "showNativeFailure", "(I)V");
    if (m) (*env)->CallStaticVoidMethod(env, activityClass, m, code);
}

JNIEXPORT void JNICALL ENGINE(input)(JNIEnv *env, jclass cls, jlong request, jstring title, jstring summary,
                                     jstring hint, jstring initial, jint maximum, jint quantity, jint moneyCap) {
    if (!activityClass) return;
    jmethodID m = (*env)->GetStaticMethodID(env, activityClass, "showNativeInput",
        "(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;III)V");
    if (m) (*env)->CallStaticVoidMethod(env, activityClass, m, request, title, summary, hint, initial,
                                        maximum, quantity, moneyCap);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    reset();
    return JNI_VERSION_1_6;
}
