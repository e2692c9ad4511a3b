/*
 * Stand-in for the app's native library (libkkyh.so), which can't be had.
 * JNI_OnLoad registers the natives of com.welmelor.nv.KkyhNativeService that the app calls;
 * each one hands its arguments to the static method of the same name in the Java class
 * kkyh.KkyhNative (stubs/java), which does the work and talks to the server stand-in.
 */
#include <jni.h>

static JavaVM *vm;
static jclass impl;

static JNIEnv *env_of(void) {
	JNIEnv *env;
	(*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6);
	return env;
}

static jstring call(const char *name, const char *sig, ...) {
	JNIEnv *env = env_of();
	jmethodID m = (*env)->GetStaticMethodID(env, impl, name, sig);
	va_list args;
	va_start(args, sig);
	jstring r = (jstring) (*env)->CallStaticObjectMethodV(env, impl, m, args);
	va_end(args);
	return r;
}

#define S "Ljava/lang/String;"
#define NATIVE0(n) static jstring n(JNIEnv *e, jobject t) { return call(#n, "()" S); }
#define NATIVE1(n) static jstring n(JNIEnv *e, jobject t, jstring a) { return call(#n, "(" S ")" S, a); }
#define NATIVE2(n) static jstring n(JNIEnv *e, jobject t, jstring a, jstring b) { return call(#n, "(" S S ")" S, a, b); }
#define NATIVE3(n) static jstring n(JNIEnv *e, jobject t, jstring a, jstring b, jstring c) { return call(#n, "(" S S S ")" S, a, b, c); }

NATIVE0(serviceInit)
NATIVE0(getCurrentServer)
NATIVE0(createDataProvider)
NATIVE1(v4callInit)
NATIVE1(createV4Call)
NATIVE1(v4CallFlatten)
NATIVE1(translateCloudsURL)
NATIVE2(v4CallUnFlatten)
NATIVE2(v4CallGetVal)
NATIVE2(dataProviderGetVal)
NATIVE3(pushReqVar)
NATIVE3(copyDataProviderFromV4Call)

static jstring v4callSend(JNIEnv *e, jobject t, jstring a, jint b) {
	return call("v4callSend", "(" S "I)" S, a, b);
}

#define REG(n, sig) { #n, sig, (void *) n }

JNIEXPORT jint JNI_OnLoad(JavaVM *jvm, void *reserved) {
	JNINativeMethod methods[] = {
		REG(serviceInit, "()" S),
		REG(getCurrentServer, "()" S),
		REG(createDataProvider, "()" S),
		REG(v4callInit, "(" S ")" S),
		REG(createV4Call, "(" S ")" S),
		REG(v4CallFlatten, "(" S ")" S),
		REG(translateCloudsURL, "(" S ")" S),
		REG(v4CallUnFlatten, "(" S S ")" S),
		REG(v4CallGetVal, "(" S S ")" S),
		REG(dataProviderGetVal, "(" S S ")" S),
		REG(pushReqVar, "(" S S S ")" S),
		REG(copyDataProviderFromV4Call, "(" S S S ")" S),
		REG(v4callSend, "(" S "I)" S),
	};
	JNIEnv *env;
	vm = jvm;
	if ((*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
		return JNI_ERR;
	}
	impl = (jclass) (*env)->NewGlobalRef(env, (*env)->FindClass(env, "kkyh/KkyhNative"));
	jclass service = (*env)->FindClass(env, "com/welmelor/nv/KkyhNativeService");
	if (impl == NULL || service == NULL
			|| (*env)->RegisterNatives(env, service, methods, sizeof(methods) / sizeof(methods[0])) != 0) {
		return JNI_ERR;
	}
	return JNI_VERSION_1_6;
}
