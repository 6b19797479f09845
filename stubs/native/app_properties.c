/*
 * Stand-in for the app's missing native library "app-properties" (the six native getters of
 * com.obteza.smrtconnect.Helpers.AppProperties). Each returns a JVM system property that the
 * run's configuration supplies (appprops.*), or "" when it is not set. No value is held here.
 */
#include <jni.h>

static jstring property(JNIEnv *env, const char *name) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, name), (*env)->NewStringUTF(env, ""));
}

#define GETTER(method, name) \
    JNIEXPORT jstring JNICALL Java_com_obteza_smrtconnect_Helpers_AppProperties_##method( \
            JNIEnv *env, jobject thiz) { return property(env, name); }

GETTER(getFlurryApiKey, "appprops.flurryApiKey")
GETTER(getDBKey, "appprops.dbKey")
GETTER(getHawkKey, "appprops.hawkKey")
GETTER(getHawkKey2, "appprops.hawkKey2")
GETTER(getHawkID, "appprops.hawkId")
GETTER(getHawkID2, "appprops.hawkId2")
