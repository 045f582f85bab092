/*
 * Stand-in for libecglib, the native library that ECGTestActivity loads in its static block.
 * The work it held (com.selbetor.ecg.jni: EcgFilter, EcgHRDetect, EcgAnalyse) is written in Java,
 * which declares no native methods, so the library only has to load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	return JNI_VERSION_1_6;
}
