/*
 * Stand-in for the game engine libfortboyard.so, not the real engine: each native method of
 * com.prinenor.engine.BulkyEngineJNI writes one line (its name, its int arguments, the values of
 * a SensorEvent argument and the elements of an Object[] argument) to the file named by the
 * environment variable BULKYENGINE_TRACE, or to stderr when that is unset, and does nothing else.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static void trace(JNIEnv *env, const char *name, int count, const jint *ints, jobjectArray items)
{
	const char *path = getenv("BULKYENGINE_TRACE");
	FILE *out = path ? fopen(path, "a") : stderr;
	if (out == NULL)
		return;
	fputs(name, out);
	for (int i = 0; i < count; i++)
		fprintf(out, " %d", (int) ints[i]);
	if (items != NULL) {
		jclass object = (*env)->FindClass(env, "java/lang/Object");
		jmethodID toString = (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;");
		jsize length = (*env)->GetArrayLength(env, items);
		for (jsize i = 0; i < length; i++) {
			jobject item = (*env)->GetObjectArrayElement(env, items, i);
			if (item == NULL) {
				fputs(" null", out);
				continue;
			}
			jstring text = (jstring) (*env)->CallObjectMethod(env, item, toString);
			const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
			fprintf(out, " %s", chars);
			(*env)->ReleaseStringUTFChars(env, text, chars);
			(*env)->DeleteLocalRef(env, text);
			(*env)->DeleteLocalRef(env, item);
		}
	}
	fputc('\n', out);
	if (out == stderr)
		fflush(out);
	else
		fclose(out);
}

/* The values of a SensorEvent follow the method's name: "onSensorAccelerometerEvent 2 -1 3". */
static void trace_values(JNIEnv *env, const char *name, jobject event)
{
	jclass type = (*env)->GetObjectClass(env, event);
	jfloatArray values = (jfloatArray) (*env)->GetObjectField(env, event, (*env)->GetFieldID(env, type, "values", "[F"));
	jsize length = (*env)->GetArrayLength(env, values);
	jfloat *floats = (*env)->GetFloatArrayElements(env, values, NULL);
	char line[512];
	int used = snprintf(line, sizeof line, "%s", name);
	for (jsize i = 0; i < length && used < (int) sizeof line; i++)
		used += snprintf(line + used, sizeof line - used, " %g", floats[i]);
	(*env)->ReleaseFloatArrayElements(env, values, floats, JNI_ABORT);
	trace(env, line, 0, NULL, NULL);
}

#define JNI_NAME(method) Java_com_prinenor_engine_BulkyEngineJNI_##method

#define NO_ARGS(method) \
	JNIEXPORT void JNICALL JNI_NAME(method)(JNIEnv *env, jclass cls) \
	{ trace(env, #method, 0, NULL, NULL); }

#define INT_ARG(method) \
	JNIEXPORT void JNICALL JNI_NAME(method)(JNIEnv *env, jclass cls, jint a) \
	{ trace(env, #method, 1, &a, NULL); }

#define OBJECT_ARG(method) \
	JNIEXPORT void JNICALL JNI_NAME(method)(JNIEnv *env, jclass cls, jobject event) \
	{ trace(env, #method, 0, NULL, NULL); }

#define SENSOR_ARG(method) \
	JNIEXPORT void JNICALL JNI_NAME(method)(JNIEnv *env, jclass cls, jobject event) \
	{ trace_values(env, #method, event); }

#define INT_OBJECT_ARGS(method) \
	JNIEXPORT void JNICALL JNI_NAME(method)(JNIEnv *env, jclass cls, jint a, jobject event) \
	{ trace(env, #method, 1, &a, NULL); }

NO_ARGS(onCreate)
INT_ARG(onCurrencyRedeemed)
NO_ARGS(onDemoUnlocked)
NO_ARGS(onDestroy)
NO_ARGS(onDrawFrame)
INT_ARG(onItemBought)
INT_OBJECT_ARGS(onKeyDownEvent)
INT_OBJECT_ARGS(onKeyUpEvent)
NO_ARGS(onPause)
NO_ARGS(onRestart)
NO_ARGS(onResume)
INT_ARG(onScreenOrientationChanged)
SENSOR_ARG(onSensorAccelerometerEvent)
SENSOR_ARG(onSensorGyroscopeEvent)
SENSOR_ARG(onSensorMagneticFieldEvent)
SENSOR_ARG(onSensorOrientationEvent)
NO_ARGS(onStart)
NO_ARGS(onStop)
NO_ARGS(onSurfaceCreated)
OBJECT_ARG(onTouchEvent)
OBJECT_ARG(onTrackballEvent)
NO_ARGS(onTweetSuccessful)

JNIEXPORT void JNICALL JNI_NAME(onSurfaceChanged)(JNIEnv *env, jclass cls, jint width, jint height)
{
	jint sizes[] = { width, height };
	trace(env, "onSurfaceChanged", 2, sizes, NULL);
}

JNIEXPORT void JNICALL JNI_NAME(onInAppItemInfoRetrieved)(JNIEnv *env, jclass cls, jobjectArray items)
{
	trace(env, "onInAppItemInfoRetrieved", 0, NULL, items);
}
