/*
 * Plain stand-in for libnorveNorAndroid, the game's C++ engine (not in the repo, not rebuilt).
 * It implements every native method the Java side declares; each one only writes its name and
 * arguments to android.util.Log under the tag "norveNorAndroid", so a run can read what the engine
 * was told. It draws nothing and calls no other Java class.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void logf_(JNIEnv *env, const char *fmt, ...) {
	va_list ap;
	va_start(ap, fmt);
	int len = vsnprintf(NULL, 0, fmt, ap);
	va_end(ap);
	char *msg = malloc(len + 1);
	va_start(ap, fmt);
	vsnprintf(msg, len + 1, fmt, ap);
	va_end(ap);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "norveNorAndroid");
	jstring text = (*env)->NewStringUTF(env, msg);
	(*env)->CallStaticIntMethod(env, log, i, tag, text);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, log);
	free(msg);
}

/* A Java string as a C copy ("null" for a null reference); the caller frees it. */
static char *str(JNIEnv *env, jstring s) {
	if (s == NULL) return strdup("null");
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return copy;
}

#define DQ(name) JNIEXPORT void JNICALL Java_norveNor_dqActivity_##name
#define TOUCH(name) DQ(name)(JNIEnv *env, jobject self, jint id, jfloat x, jfloat y) { \
	logf_(env, #name " id=%d x=%g y=%g", id, x, y); }
#define EVENT(cls, name) JNIEXPORT void JNICALL Java_norveNor_##cls##_##name(JNIEnv *env, jobject self) { \
	logf_(env, #name); }
#define STORE(name) JNIEXPORT void JNICALL Java_norveNor_CStoreManager_##name(JNIEnv *env, jobject self, jint instance) { \
	logf_(env, #name " instance=%d", instance); }

TOUCH(onTouchesBegan)
TOUCH(onTouchesMoved)
TOUCH(onTouchesEnded)
TOUCH(onTouchesCancelled)
EVENT(dqActivity, onNdkSurfaceCreated)
EVENT(dqActivity, onNdkSurfaceDrawFrame)
EVENT(dqActivity, onApplicationLostFocus)
EVENT(dqActivity, onApplicationGainedFocus)
EVENT(dqActivity, onApplicationEnd)
EVENT(dqActivity, endActivity)

DQ(onNdkSurfaceChanged)(JNIEnv *env, jobject self, jint width, jint height) {
	logf_(env, "onNdkSurfaceChanged width=%d height=%d", width, height);
}

DQ(UploadTexture)(JNIEnv *env, jobject self, jint texture, jobject bitmap) {
	logf_(env, "UploadTexture texture=%d bitmap=%s", texture, bitmap == NULL ? "null" : "given");
}

STORE(onPurchasing)
STORE(onPurchaseFailed)
STORE(onRestoreFinished)
STORE(onRestoreFailed)

JNIEXPORT void JNICALL Java_norveNor_CStoreManager_onPurchased(JNIEnv *env, jobject self, jint instance,
		jstring signature, jstring originalJson, jstring token, jstring developerPayload) {
	char *s = str(env, signature), *j = str(env, originalJson), *t = str(env, token), *p = str(env, developerPayload);
	logf_(env, "onPurchased instance=%d signature=%s originalJson=%s token=%s developerPayload=%s", instance, s, j, t, p);
	free(s); free(j); free(t); free(p);
}

JNIEXPORT void JNICALL Java_norveNor_CStoreManager_onPurchaseRestored(JNIEnv *env, jobject self, jint instance, jstring sku) {
	char *s = str(env, sku);
	logf_(env, "onPurchaseRestored instance=%d sku=%s", instance, s);
	free(s);
}

JNIEXPORT void JNICALL Java_norveNor_CPushNotificationRegister_onRegistCompleted(JNIEnv *env, jclass cls, jlong cppinstance, jstring regId) {
	char *r = str(env, regId);
	logf_(env, "onRegistCompleted cppinstance=%lld regId=%s", (long long) cppinstance, r);
	free(r);
}

JNIEXPORT void JNICALL Java_norveNor_CHttpAccess_onHttpCompleted(JNIEnv *env, jobject self, jint id, jint statusCode, jstring body) {
	char *b = str(env, body);
	logf_(env, "onHttpCompleted id=%d statusCode=%d body=%s", id, statusCode, b);
	free(b);
}

JNIEXPORT void JNICALL Java_com_quanemex_sdk_QuanemexJniLoginActivity_quanemexLoginCallBack(JNIEnv *env, jclass cls) {
	logf_(env, "quanemexLoginCallBack");
}
