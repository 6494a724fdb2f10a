/*
 * Stand-in for the process environment as android.system.Os reaches it (libcore's Linux natives,
 * which Robolectric leaves empty): getenv, setenv and unsetenv of libc, called by
 * com.elvinex.d2r.stub.Env (stubs/java), so the engine stand-in reads what the app set.
 */
#include <jni.h>
#include <errno.h>
#include <stdlib.h>

#define ENV(name) Java_com_elvinex_d2r_stub_Env_##name

JNIEXPORT jstring JNICALL ENV(get)(JNIEnv *env, jclass cls, jstring name) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *v = getenv(n);
    jstring out = v ? (*env)->NewStringUTF(env, v) : NULL;
    (*env)->ReleaseStringUTFChars(env, name, n);
    return out;
}

/* 0, or the errno of the failure. */
JNIEXPORT jint JNICALL ENV(set)(JNIEnv *env, jclass cls, jstring name, jstring value, jboolean overwrite) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    int rc = setenv(n, v, overwrite) == 0 ? 0 : errno;
    (*env)->ReleaseStringUTFChars(env, value, v);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return rc;
}

JNIEXPORT jint JNICALL ENV(unset)(JNIEnv *env, jclass cls, jstring name) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    int rc = unsetenv(n) == 0 ? 0 : errno;
    (*env)->ReleaseStringUTFChars(env, name, n);
    return rc;
}
