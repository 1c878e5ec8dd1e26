/*
 * Stand-in for the app's native library libNotlib, which hides the manifest URL.
 * This one hides nothing: it returns <server>/<versionCode>/manifest.json, where
 * <server> is the Java system property "unpackdata.server" (for example
 * http://127.0.0.1:8080), and NULL when that property is unset.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL
Java_com_an1_unpackdata_MainActivity_yrjrgpenkjzp(JNIEnv *env, jobject self, jlong versionCode)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
                                                     "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "unpackdata.server");
    jstring server = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, key);
    if (server == NULL) return NULL;

    const char *base = (*env)->GetStringUTFChars(env, server, NULL);
    char url[2048];
    snprintf(url, sizeof url, "%s/%lld/manifest.json", base, (long long) versionCode);
    (*env)->ReleaseStringUTFChars(env, server, base);
    return (*env)->NewStringUTF(env, url);
}
