/*
 * Stand-in for the game's native background-services library libadventuresync.so (not served):
 * every `external` function of com.sytenia.background (ClientKt, ServiceBridgeKt, AwarenessService,
 * ActivityMonitor) logs its name and arguments through android.util.Log.i (tag "adventuresync")
 * and answers success. BGProcessFitnessSamples answers through ServiceBridgeKt's
 * fitnessUpdateCallback with the success status.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define TAG "adventuresync"

/* FitnessUpdateStatus.SUCCESS */
#define FITNESS_UPDATE_SUCCESS 0

/* Logs a printf-style message through android.util.Log.i(TAG, message). */
static void log_info(JNIEnv *env, const char *format, ...) {
    char message[512];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof(message), format, args);
    va_end(args);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) {
        return;
    }
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    if (info == NULL) {
        return;
    }
    jstring tag = (*env)->NewStringUTF(env, TAG);
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* Writes the string's UTF-8 text into buffer ("null" for null). */
static const char *utf(JNIEnv *env, jstring string, char *buffer, size_t size) {
    if (string == NULL) {
        snprintf(buffer, size, "null");
        return buffer;
    }
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    snprintf(buffer, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
    return buffer;
}

/* Writes the result of object.toString() into buffer ("null" for null). */
static const char *describe(JNIEnv *env, jobject object, char *buffer, size_t size) {
    if (object == NULL) {
        return utf(env, NULL, buffer, size);
    }
    jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
    jmethodID toString = (*env)->GetMethodID(env, objectClass, "toString", "()Ljava/lang/String;");
    jstring text = (jstring) (*env)->CallObjectMethod(env, object, toString);
    utf(env, text, buffer, size);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, objectClass);
    return buffer;
}

/* Writes the values of an int array as "[a, b, ...]" into buffer. */
static const char *int_array(JNIEnv *env, jintArray array, char *buffer, size_t size) {
    if (array == NULL) {
        return utf(env, NULL, buffer, size);
    }
    jsize length = (*env)->GetArrayLength(env, array);
    jint *values = (*env)->GetIntArrayElements(env, array, NULL);
    size_t used = (size_t) snprintf(buffer, size, "[");
    for (jsize i = 0; i < length && used < size; i++) {
        used += (size_t) snprintf(buffer + used, size - used, i == 0 ? "%d" : ", %d", values[i]);
    }
    if (used < size) {
        snprintf(buffer + used, size - used, "]");
    }
    (*env)->ReleaseIntArrayElements(env, array, values, JNI_ABORT);
    return buffer;
}

/* com.sytenia.background.ClientKt */

JNIEXPORT jboolean JNICALL
Java_com_sytenia_background_ClientKt_getServiceDebugNotificationFlag(JNIEnv *env, jclass clazz) {
    log_info(env, "getServiceDebugNotificationFlag()");
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL
Java_com_sytenia_background_ClientKt_bgPermissionsRequestCallback(JNIEnv *env, jclass clazz) {
    log_info(env, "bgPermissionsRequestCallback()");
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_sytenia_background_ClientKt_initializeClient(JNIEnv *env, jclass clazz, jobject context) {
    char text[256];
    log_info(env, "initializeClient(context=%s)", describe(env, context, text, sizeof(text)));
    return 0;
}

/* com.sytenia.background.ServiceBridgeKt */

JNIEXPORT jboolean JNICALL
Java_com_sytenia_background_ServiceBridgeKt_BGInitServiceController(
        JNIEnv *env, jclass clazz, jobject context, jboolean shutdownAfterSettingsDownload) {
    char text[256];
    log_info(env, "BGInitServiceController(context=%s, shutdownAfterSettingsDownload=%s)",
             describe(env, context, text, sizeof(text)),
             shutdownAfterSettingsDownload ? "true" : "false");
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_sytenia_background_ServiceBridgeKt_BGStopServiceController(JNIEnv *env, jclass clazz) {
    log_info(env, "BGStopServiceController()");
}

JNIEXPORT void JNICALL
Java_com_sytenia_background_ServiceBridgeKt_BGProcessFitnessSamples(
        JNIEnv *env, jclass clazz, jobjectArray samples) {
    jsize count = samples == NULL ? 0 : (*env)->GetArrayLength(env, samples);
    log_info(env, "BGProcessFitnessSamples(samples=%d)", (int) count);

    /* Answers with the success status through the private static fitnessUpdateCallback(int). */
    jmethodID callback = (*env)->GetStaticMethodID(env, clazz, "fitnessUpdateCallback", "(I)V");
    if (callback == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, clazz, callback, (jint) FITNESS_UPDATE_SUCCESS);
}

/* com.sytenia.background.awareness.AwarenessService */

JNIEXPORT jboolean JNICALL
Java_com_sytenia_background_awareness_AwarenessService_StartAwarenessController(
        JNIEnv *env, jobject thiz) {
    log_info(env, "StartAwarenessController()");
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_sytenia_background_awareness_AwarenessService_StopAwarenessController(
        JNIEnv *env, jobject thiz) {
    log_info(env, "StopAwarenessController()");
}

JNIEXPORT void JNICALL
Java_com_sytenia_background_awareness_AwarenessService_ConfigureAwarenessService(
        JNIEnv *env, jobject thiz, jobject helpers) {
    char text[256];
    log_info(env, "ConfigureAwarenessService(helpers=%s)", describe(env, helpers, text, sizeof(text)));
}

JNIEXPORT void JNICALL
Java_com_sytenia_background_awareness_AwarenessService_FitnessUpdateReceived(
        JNIEnv *env, jobject thiz) {
    log_info(env, "FitnessUpdateReceived()");
}

JNIEXPORT void JNICALL
Java_com_sytenia_background_awareness_AwarenessService_SetupAwarenessController(
        JNIEnv *env, jobject thiz) {
    log_info(env, "SetupAwarenessController()");
}

JNIEXPORT void JNICALL
Java_com_sytenia_background_awareness_AwarenessService_LocationVisit(
        JNIEnv *env, jobject thiz, jobject visitEvent) {
    char name[64];
    /* VisitEvent's toString() is its name */
    log_info(env, "LocationVisit(visitEvent=%s)", describe(env, visitEvent, name, sizeof(name)));
}

JNIEXPORT void JNICALL
Java_com_sytenia_background_awareness_AwarenessService_GeofenceWakeup(
        JNIEnv *env, jobject thiz, jstring wakeupId, jint geofenceEvent,
        jdouble latitude, jdouble longitude) {
    char id[128];
    log_info(env, "GeofenceWakeup(wakeupId=%s, geofenceEvent=%d, latitude=%f, longitude=%f)",
             utf(env, wakeupId, id, sizeof(id)), (int) geofenceEvent, latitude, longitude);
}

JNIEXPORT void JNICALL
Java_com_sytenia_background_awareness_AwarenessService_ResetAwarenessController(
        JNIEnv *env, jobject thiz) {
    log_info(env, "ResetAwarenessController()");
}

JNIEXPORT void JNICALL
Java_com_sytenia_background_awareness_AwarenessService_ClearAllGeofences(
        JNIEnv *env, jobject thiz) {
    log_info(env, "ClearAllGeofences()");
}

/* com.sytenia.background.awareness.ActivityMonitor */

JNIEXPORT void JNICALL
Java_com_sytenia_background_awareness_ActivityMonitor_updateActivities(
        JNIEnv *env, jobject thiz, jlong handle, jintArray keys, jintArray confidence) {
    char keysText[200];
    char confidenceText[200];
    log_info(env, "updateActivities(handle=%lld, keys=%s, confidence=%s)",
             (long long) handle,
             int_array(env, keys, keysText, sizeof(keysText)),
             int_array(env, confidence, confidenceText, sizeof(confidenceText)));
}
