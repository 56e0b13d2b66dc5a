/*
 * Stand-in for libmjpegdec, the app's FFmpeg video decoder and recorder, which can't be had here.
 * Built by the pom with gcc for this machine's JVM. It does the work plainly: startDec reads the
 * stream through the activity's syncStream on the calling thread until stopDec or endFFmpeg and
 * splits it into whole JPEG frames (FF D8 .. FF D9); rotateBitmap turns a bitmap 180 degrees by
 * reversing its pixels; capture writes the next frame to a file;
 * startRecode writes every following frame to a file until stopRecode, which then calls the
 * activity's saveFile. The recording holds the frames as they came (motion JPEG), not MP4.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define READ_SIZE 65536

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static volatile int alive, running;
static unsigned char *buf;
static size_t len, cap;
static char *capture_path, *record_path;
static FILE *record_file;
static jobject surface;

static char *copy_path(JNIEnv *env, jstring path) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return copy;
}

/* Hands one whole frame to a pending capture and to the running recording. */
static void on_frame(const unsigned char *frame, size_t size) {
    pthread_mutex_lock(&lock);
    if (capture_path) {
        FILE *f = fopen(capture_path, "wb");
        if (f) {
            fwrite(frame, 1, size, f);
            fclose(f);
        }
        free(capture_path);
        capture_path = NULL;
    }
    if (record_file) fwrite(frame, 1, size, record_file);
    pthread_mutex_unlock(&lock);
}

/* Takes every whole frame out of buf; bytes before a start marker are dropped. */
static void split_frames(void) {
    size_t start = 0, i;
    for (;;) {
        while (start + 1 < len && !(buf[start] == 0xFF && buf[start + 1] == 0xD8)) start++;
        for (i = start + 2; i + 1 < len && !(buf[i] == 0xFF && buf[i + 1] == 0xD9); i++);
        if (i + 1 >= len) break;
        on_frame(buf + start, i + 2 - start);
        start = i + 2;
    }
    memmove(buf, buf + start, len - start);
    len -= start;
}

JNIEXPORT void JNICALL Java_com_lg_vibratingspear_activity_MainActivityDecode_initFFmpeg(JNIEnv *env, jobject obj) {
    alive = 1;
}

JNIEXPORT void JNICALL Java_com_lg_vibratingspear_activity_MainActivityDecode_endFFmpeg(JNIEnv *env, jobject obj) {
    alive = 0;
    running = 0;
    if (surface) (*env)->DeleteGlobalRef(env, surface);
    surface = NULL;
}

JNIEXPORT void JNICALL Java_com_lg_vibratingspear_activity_MainActivityDecode_startDec(JNIEnv *env, jobject obj) {
    jmethodID sync = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "syncStream", "([BI)I");
    jbyteArray chunk = (*env)->NewByteArray(env, READ_SIZE);
    running = 1;
    len = 0;
    while (running && alive) {
        jint n = (*env)->CallIntMethod(env, obj, sync, chunk, READ_SIZE);
        if ((*env)->ExceptionCheck(env)) break;
        if (n <= 0) {
            usleep(10000);
            continue;
        }
        if (len + n > cap) {
            cap = (len + n) * 2;
            buf = realloc(buf, cap);
        }
        (*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *) buf + len);
        len += n;
        split_frames();
    }
    (*env)->DeleteLocalRef(env, chunk);
}

JNIEXPORT void JNICALL Java_com_lg_vibratingspear_activity_MainActivityDecode_stopDec(JNIEnv *env, jobject obj) {
    running = 0;
}

/* Turns the bitmap 180 degrees: the same pixels in reverse order. */
JNIEXPORT jobject JNICALL Java_com_lg_vibratingspear_activity_MainActivityDecode_rotateBitmap(JNIEnv *env, jobject obj, jobject bitmap) {
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jint width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    jobject config = (*env)->CallObjectMethod(env, bitmap,
            (*env)->GetMethodID(env, bitmapClass, "getConfig", "()Landroid/graphics/Bitmap$Config;"));
    jintArray pixels = (*env)->NewIntArray(env, width * height);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"),
            pixels, 0, width, 0, 0, width, height);
    jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (jint i = 0, j = width * height - 1; i < j; i++, j--) {
        jint t = p[i];
        p[i] = p[j];
        p[j] = t;
    }
    (*env)->ReleaseIntArrayElements(env, pixels, p, 0);
    jmethodID create = (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
            "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    return (*env)->CallStaticObjectMethod(env, bitmapClass, create, pixels, width, height, config);
}

JNIEXPORT void JNICALL Java_com_lg_vibratingspear_activity_MainActivityDecode_capture(JNIEnv *env, jobject obj, jstring path) {
    char *copy = copy_path(env, path);
    pthread_mutex_lock(&lock);
    free(capture_path);
    capture_path = copy;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_lg_vibratingspear_activity_MainActivityDecode_startRecode(JNIEnv *env, jobject obj, jstring path) {
    char *copy = copy_path(env, path);
    pthread_mutex_lock(&lock);
    if (record_file) fclose(record_file);
    free(record_path);
    record_path = copy;
    record_file = fopen(copy, "wb");
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_lg_vibratingspear_activity_MainActivityDecode_stopRecode(JNIEnv *env, jobject obj) {
    pthread_mutex_lock(&lock);
    char *path = record_path;
    if (record_file) fclose(record_file);
    record_file = NULL;
    record_path = NULL;
    pthread_mutex_unlock(&lock);
    if (!path) return;
    jmethodID save = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "saveFile", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, obj, save, (*env)->NewStringUTF(env, path));
    free(path);
}

JNIEXPORT void JNICALL Java_com_lg_vibratingspear_activity_MainActivityDecode_setSurface(JNIEnv *env, jobject obj, jobject s) {
    if (surface) (*env)->DeleteGlobalRef(env, surface);
    surface = s ? (*env)->NewGlobalRef(env, s) : NULL;
}
