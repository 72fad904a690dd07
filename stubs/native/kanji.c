/*
 * Stand-in for the game engine's native library (libkanji, loaded by KanjiActivity): the engine is
 * not part of this project. It implements the engine's side of the JNI calls the Java wrappers make
 * (BfgLibWrapper.onBfgSdkMethodResponse, MgAndroidTools.onMgAndroidToolsMethodResponse) and hands
 * each call it receives to Java's System.out.println, so a run shows what the engine was told. It
 * writes nothing to stdout itself: printf would corrupt surefire's channel.
 */
#include <jni.h>
#include <stdio.h>

static void tell_java(JNIEnv *env, const char *text)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID out_id = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, out_id);
    jclass stream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V");
    jstring line = (*env)->NewStringUTF(env, text);
    (*env)->CallVoidMethod(env, out, println, line);
    (*env)->DeleteLocalRef(env, line);
    (*env)->DeleteLocalRef(env, stream);
    (*env)->DeleteLocalRef(env, out);
    (*env)->DeleteLocalRef(env, system);
}

JNIEXPORT void JNICALL Java_com_telvator_kanji_BfgLibWrapper_onBfgSdkMethodResponse(
    JNIEnv *env, jclass cls, jobject instance, jint slot, jint default_return_value, jint data)
{
    char text[160];
    snprintf(text, sizeof text, "[engine] BfgLibWrapper.onBfgSdkMethodResponse(slot=%d, defaultReturnValue=%d, data=%d)",
             (int) slot, (int) default_return_value, (int) data);
    tell_java(env, text);
}

JNIEXPORT void JNICALL Java_com_telvator_kanji_MgAndroidTools_onMgAndroidToolsMethodResponse(
    JNIEnv *env, jclass cls, jobject instance, jint method_id, jint return_type, jint return_value)
{
    char text[160];
    snprintf(text, sizeof text, "[engine] MgAndroidTools.onMgAndroidToolsMethodResponse(methodId=%d, returnType=%d, returnValue=%d)",
             (int) method_id, (int) return_type, (int) return_value);
    tell_java(env, text);
}
