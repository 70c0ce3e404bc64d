/*
 * Stand-in for the native game engine libCocos, which is not rebuilt here. Each native method that
 * the Java side declares logs one line through android.util.Log.d with tag "Cocos": the class and
 * method name, then its arguments. getViewSettings answers with the Java default view settings, and
 * callOnBackKeyPressed answers with system command 7, since the stand-in has no screen of its own
 * to go back from.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void logLine(JNIEnv *env, const char *format, ...)
{
    char line[2048];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "Cocos"), (*env)->NewStringUTF(env, line));
}

static void copyString(JNIEnv *env, jstring s, char *buffer, size_t size)
{
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buffer, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* MainActivity */

JNIEXPORT void JNICALL Java_com_jaltatec_engine_MainActivity_setAssetManager(JNIEnv *env, jclass cls, jobject assetMgr, jstring documentPath, jstring language)
{
    char path[1024], lang[64];
    copyString(env, documentPath, path, sizeof path);
    copyString(env, language, lang, sizeof lang);
    logLine(env, "MainActivity.setAssetManager %s %s", path, lang);
}

/* GL2JNILib */

JNIEXPORT void JNICALL Java_com_jaltatec_engine_GL2JNILib_init(JNIEnv *env, jclass cls)
{
    logLine(env, "GL2JNILib.init");
}

JNIEXPORT void JNICALL Java_com_jaltatec_engine_GL2JNILib_step(JNIEnv *env, jclass cls)
{
    logLine(env, "GL2JNILib.step");
}

JNIEXPORT void JNICALL Java_com_jaltatec_engine_GL2JNILib_destroy(JNIEnv *env, jclass cls)
{
    logLine(env, "GL2JNILib.destroy");
}

JNIEXPORT void JNICALL Java_com_jaltatec_engine_GL2JNILib_stateChanged(JNIEnv *env, jclass cls, jboolean paused)
{
    logLine(env, "GL2JNILib.stateChanged %s", paused ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_jaltatec_engine_GL2JNILib_getViewSettings(JNIEnv *env, jclass cls)
{
    logLine(env, "GL2JNILib.getViewSettings");
    jmethodID setViewSettings = (*env)->GetStaticMethodID(env, cls, "setViewSettings", "(IIIII)V");
    (*env)->CallStaticVoidMethod(env, cls, setViewSettings, 16, 16, 0, 0, 0);
}

JNIEXPORT void JNICALL Java_com_jaltatec_engine_GL2JNILib_initGL(JNIEnv *env, jclass cls)
{
    logLine(env, "GL2JNILib.initGL");
}

JNIEXPORT void JNICALL Java_com_jaltatec_engine_GL2JNILib_orientationChanged(JNIEnv *env, jclass cls, jint orientation)
{
    logLine(env, "GL2JNILib.orientationChanged %d", orientation);
}

JNIEXPORT void JNICALL Java_com_jaltatec_engine_GL2JNILib_touchEvent(JNIEnv *env, jclass cls, jint action, jint x, jint y, jint id)
{
    logLine(env, "GL2JNILib.touchEvent %d %d %d %d", action, x, y, id);
}

JNIEXPORT void JNICALL Java_com_jaltatec_engine_GL2JNILib_resize(JNIEnv *env, jclass cls, jint w, jint h)
{
    logLine(env, "GL2JNILib.resize %d %d", w, h);
}

/* GameUtils */

JNIEXPORT void JNICALL Java_com_jaltatec_engine_GameUtils_initJNI(JNIEnv *env, jclass cls)
{
    logLine(env, "GameUtils.initJNI");
}

JNIEXPORT void JNICALL Java_com_jaltatec_engine_GameUtils_callOnPause(JNIEnv *env, jclass cls)
{
    logLine(env, "GameUtils.callOnPause");
}

JNIEXPORT void JNICALL Java_com_jaltatec_engine_GameUtils_callOnResume(JNIEnv *env, jclass cls)
{
    logLine(env, "GameUtils.callOnResume");
}

JNIEXPORT void JNICALL Java_com_jaltatec_engine_GameUtils_callOnBuyProductSucceed(JNIEnv *env, jclass cls, jstring SKU)
{
    char sku[256];
    copyString(env, SKU, sku, sizeof sku);
    logLine(env, "GameUtils.callOnBuyProductSucceed %s", sku);
}

JNIEXPORT void JNICALL Java_com_jaltatec_engine_GameUtils_callSystemCommand(JNIEnv *env, jclass cls, jstring cmd, jstring args)
{
    char command[256], arguments[1024];
    copyString(env, cmd, command, sizeof command);
    copyString(env, args, arguments, sizeof arguments);
    logLine(env, "GameUtils.callSystemCommand %s %s", command, arguments);
}

JNIEXPORT void JNICALL Java_com_jaltatec_engine_GameUtils_releaseJNI(JNIEnv *env, jclass cls)
{
    logLine(env, "GameUtils.releaseJNI");
}

JNIEXPORT jboolean JNICALL Java_com_jaltatec_engine_GameUtils_callOnBackKeyPressed(JNIEnv *env, jclass cls)
{
    logLine(env, "GameUtils.callOnBackKeyPressed");
    jmethodID handleSystemCmd = (*env)->GetStaticMethodID(env, cls, "handleSystemCmd", "(ILjava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, cls, handleSystemCmd, 7, (*env)->NewStringUTF(env, ""));
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_jaltatec_engine_GameUtils_addGamePromotion(JNIEnv *env, jclass cls, jint gameID, jstring gameName, jint priority, jstring urlString)
{
    char name[256], url[1024];
    copyString(env, gameName, name, sizeof name);
    copyString(env, urlString, url, sizeof url);
    logLine(env, "GameUtils.addGamePromotion %d %s %d %s", gameID, name, priority, url);
}

JNIEXPORT void JNICALL Java_com_jaltatec_engine_GameUtils_clearAllGamePromotion(JNIEnv *env, jclass cls)
{
    logLine(env, "GameUtils.clearAllGamePromotion");
}

JNIEXPORT void JNICALL Java_com_jaltatec_engine_GameUtils_setAdStep(JNIEnv *env, jclass cls, jint initStep, jint validStep)
{
    logLine(env, "GameUtils.setAdStep %d %d", initStep, validStep);
}

/* AudioEngine */

JNIEXPORT void JNICALL Java_com_jaltatec_engine_AudioEngine_onAudioOver(JNIEnv *env, jclass cls, jint handle)
{
    logLine(env, "AudioEngine.onAudioOver %d", handle);
}

JNIEXPORT void JNICALL Java_com_jaltatec_engine_AudioEngine_initJNI(JNIEnv *env, jclass cls)
{
    logLine(env, "AudioEngine.initJNI");
}

JNIEXPORT void JNICALL Java_com_jaltatec_engine_AudioEngine_releaseJNI(JNIEnv *env, jclass cls)
{
    logLine(env, "AudioEngine.releaseJNI");
}
