/* Stand-in for libbbpresent.so, the native presenter behind BbPresent.java: it shows nothing and
 * counts the frames the runtime stand-in (stubs/lib/libbb-run.so) writes to <staging>/frames. */
#include <jni.h>
#include <stdio.h>
#include <sys/stat.h>

static char staging[4096];
static int running, has_surface, rotation, hold;

JNIEXPORT jstring JNICALL Java_com_daldenor_ds3_BbPresent_nativeStart(JNIEnv *env, jclass cls, jstring dir) {
    const char *path = (*env)->GetStringUTFChars(env, dir, NULL);
    char status[4200];
    struct stat st;
    if (stat(path, &st) == 0 && S_ISDIR(st.st_mode)) {
        snprintf(staging, sizeof staging, "%s", path);
        running = 1;
        snprintf(status, sizeof status, "present running");
    } else {
        snprintf(status, sizeof status, "present: no staging folder %s", path);
    }
    (*env)->ReleaseStringUTFChars(env, dir, path);
    return (*env)->NewStringUTF(env, status);
}

JNIEXPORT void JNICALL Java_com_daldenor_ds3_BbPresent_nativeSetSurface(JNIEnv *env, jclass cls, jobject surface) {
    has_surface = surface != NULL;
}

JNIEXPORT void JNICALL Java_com_daldenor_ds3_BbPresent_nativeSetRotation(JNIEnv *env, jclass cls, jint degrees) {
    rotation = degrees;
}

JNIEXPORT void JNICALL Java_com_daldenor_ds3_BbPresent_nativeSetHold(JNIEnv *env, jclass cls, jboolean on) {
    hold = on;
}

/* The runtime's frame counter while running, else 0. */
JNIEXPORT jlong JNICALL Java_com_daldenor_ds3_BbPresent_nativeFrames(JNIEnv *env, jclass cls) {
    char path[4200];
    long long frames = 0;
    FILE *f;
    if (!running) return 0;
    snprintf(path, sizeof path, "%s/frames", staging);
    f = fopen(path, "r");
    if (f == NULL) return 0;
    if (fscanf(f, "%lld", &frames) != 1) frames = 0;
    fclose(f);
    return frames;
}

JNIEXPORT void JNICALL Java_com_daldenor_ds3_BbPresent_nativeShutdown(JNIEnv *env, jclass cls) {
    running = has_surface = hold = 0;
}
