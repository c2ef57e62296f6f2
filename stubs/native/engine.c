/* Stand-in for the engine's native side (C++, not in this repository): the four JNI callbacks
 * that the Java code calls. The engine would react on its screens; here each call is accepted
 * and does nothing. Loaded by the ActivityResultNotifier stand-in. */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_galnetro_commons_DebugHelper_notifyImportSuccess(JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL Java_com_galnetro_commons_DebugHelper_notifyImportFailure(JNIEnv *env, jclass cls, jstring reason) {}

JNIEXPORT void JNICALL Java_com_galnetro_commons_dataSharing_GenericDataClient_notifyClientOutdated(JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL Java_com_galnetro_commons_dataSharing_GenericDataClient_notifyProviderOutdated(JNIEnv *env, jclass cls, jstring packageName, jstring applicationName) {}
