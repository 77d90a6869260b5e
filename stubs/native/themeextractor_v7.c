/*
 * Stand-in for the native theme extractor library themeextractor_v7 (engine/ThemeExtract).
 * A theme package (.sga) is a plain zip of a theme folder, theme.ini at its root; it is
 * unpacked into the target folder through the project's own com.sohu.util.ZipUtil.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define F(t, n) JNIEXPORT t JNICALL Java_com_sohu_inputmethod_engine_ThemeExtract_##n

static jobject blob, path;
static char target[512];

static int zip(const char *p, jlong n) {
    return n >= 4 && p[0] == 'P' && p[1] == 'K';
}

static void release(JNIEnv *env) {
    if (blob) (*env)->DeleteGlobalRef(env, blob);
    if (path) (*env)->DeleteGlobalRef(env, path);
    blob = path = NULL;
}

F(jboolean, nativeOpenThemeData___3BJJJ)(JNIEnv *env, jclass c, jbyteArray data, jlong size, jlong w, jlong h) {
    jbyte head[4];
    release(env);
    if (!data || (*env)->GetArrayLength(env, data) < 4) return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, data, 0, 4, head);
    if (!zip((char *) head, size)) return JNI_FALSE;
    blob = (*env)->NewGlobalRef(env, data);
    return JNI_TRUE;
}

F(jboolean, nativeOpenThemePackage)(JNIEnv *env, jclass c, jstring file, jlong w, jlong h) {
    char head[4] = "";
    const char *p = (*env)->GetStringUTFChars(env, file, NULL);
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, file, p);
    release(env);
    if (!f) return JNI_FALSE;
    jlong n = fread(head, 1, 4, f);
    fclose(f);
    if (!zip(head, n)) return JNI_FALSE;
    path = (*env)->NewGlobalRef(env, file);
    return JNI_TRUE;
}

F(jboolean, nativeSetTargetPath)(JNIEnv *env, jclass c, jstring filesDir, jstring dir) {
    const char *p = (*env)->GetStringUTFChars(env, dir, NULL);
    snprintf(target, sizeof target, "%s", p);
    (*env)->ReleaseStringUTFChars(env, dir, p);
    return JNI_TRUE;
}

F(jboolean, nativeThemeIsOK)(JNIEnv *env, jclass c) {
    char ini[600];
    snprintf(ini, sizeof ini, "%s/theme.ini", target);
    return access(ini, R_OK) == 0;
}

F(jboolean, nativeBeginExtract)(JNIEnv *env, jclass c) {
    jclass z = (*env)->FindClass(env, "com/sohu/util/ZipUtil");
    jstring dir = (*env)->NewStringUTF(env, target);
    jboolean ok = JNI_FALSE;
    if (path) {
        ok = (*env)->CallStaticBooleanMethod(env, z,
                (*env)->GetStaticMethodID(env, z, "UnZipFile", "(Ljava/lang/String;Ljava/lang/String;)Z"), path, dir);
    } else if (blob) {
        jclass b = (*env)->FindClass(env, "java/io/ByteArrayInputStream");
        jobject in = (*env)->NewObject(env, b, (*env)->GetMethodID(env, b, "<init>", "([B)V"), blob);
        ok = (*env)->CallStaticBooleanMethod(env, z,
                (*env)->GetStaticMethodID(env, z, "UnZipFile", "(Ljava/io/InputStream;Ljava/lang/String;)Z"), in, dir);
    }
    return ok && Java_com_sohu_inputmethod_engine_ThemeExtract_nativeThemeIsOK(env, c);
}

F(void, nativeRelease)(JNIEnv *env, jclass c) { release(env); }
