/*
 * Stand-in for the app's native library "Utility" (libUtility.so), which can't be had.
 * URLUtils.getAPI() returns the base URL of the backend. Here that is the stub server
 * (stubs/server): the Java system property "schoolmates.api", else the environment variable
 * SCHOOLMATES_API, else http://127.0.0.1:8080/ on this machine.
 */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL
Java_es_fenralio_schoolmates_URLUtils_getAPI(JNIEnv *env, jclass cls) {
    const char *fallback = getenv("SCHOOLMATES_API");
    jstring def = (*env)->NewStringUTF(env, fallback && *fallback ? fallback : "http://127.0.0.1:8080/");
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "schoolmates.api");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, get, key, def);
}
