/*
 * Stand-in for the game's native library libSyteNiaPlugin.so (not served): WebsocketController's
 * native callbacks. Each one logs its name and arguments through android.util.Log.i with the tag
 * "SyteNiaPlugin".
 */
#include <jni.h>
#include <stdio.h>

static void log_i(JNIEnv *env, const char *message) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) {
        return;
    }
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    if (info != NULL) {
        jstring tag = (*env)->NewStringUTF(env, "SyteNiaPlugin");
        jstring text = (*env)->NewStringUTF(env, message);
        (*env)->CallStaticIntMethod(env, log, info, tag, text);
        (*env)->DeleteLocalRef(env, text);
        (*env)->DeleteLocalRef(env, tag);
    }
    (*env)->DeleteLocalRef(env, log);
}

JNIEXPORT void JNICALL
Java_com_sytenia_nia_network_WebsocketController_nativeOnDidClose(JNIEnv *env, jobject self, jint code) {
    char message[64];
    snprintf(message, sizeof message, "nativeOnDidClose(code=%d)", (int) code);
    log_i(env, message);
}

JNIEXPORT void JNICALL
Java_com_sytenia_nia_network_WebsocketController_nativeOnDidFail(JNIEnv *env, jobject self, jboolean retryable) {
    char message[64];
    snprintf(message, sizeof message, "nativeOnDidFail(retryable=%s)", retryable ? "true" : "false");
    log_i(env, message);
}

JNIEXPORT void JNICALL
Java_com_sytenia_nia_network_WebsocketController_nativeOnDidOpen(JNIEnv *env, jobject self) {
    log_i(env, "nativeOnDidOpen()");
}

JNIEXPORT void JNICALL
Java_com_sytenia_nia_network_WebsocketController_nativeOnDidReceiveData(JNIEnv *env, jobject self, jobject data, jint bytesRead) {
    char message[96];
    void *address = data != NULL ? (*env)->GetDirectBufferAddress(env, data) : NULL;
    snprintf(message, sizeof message, "nativeOnDidReceiveData(bytesRead=%d, direct=%s)",
             (int) bytesRead, address != NULL ? "true" : "false");
    log_i(env, message);
}
