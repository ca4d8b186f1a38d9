/*
 * Stand-in for GDAL's JNI library (libgdalalljni.so), which the served GDAL Java classes load:
 * only the natives that the called members of org.gdal.osr.SpatialReference reach, each handed on
 * to Debian's GDAL through its OSR C API. What GDAL fails throws a RuntimeException with GDAL's
 * message, as the bindings do with exceptions on.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <cpl_conv.h>
#include <cpl_error.h>
#include <cpl_multiproc.h>
#include <cpl_string.h>
#include <ogr_srs_api.h>

#define SRS(pointer) ((OGRSpatialReferenceH) (intptr_t) (pointer))

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	/* failures reach Java as exceptions, not as lines on stderr */
	CPLSetErrorHandler(CPLQuietErrorHandler);
	return JNI_VERSION_1_6;
}

static const char *const OGR_ERRORS[] = { "None", "Not enough data", "Not enough memory",
		"Unsupported geometry type", "Unsupported operation", "Corrupt data", "Failure",
		"Unsupported SRS", "Invalid handle", "Non existing feature" };

static void throwGdal(JNIEnv *env, OGRErr err)
{
	char message[64];
	const char *gdalMessage = CPLGetLastErrorMsg();

	snprintf(message, sizeof message, "OGR Error: %s", err >= 0 && err < 10 ? OGR_ERRORS[err] : "Unknown");
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"),
			*gdalMessage ? gdalMessage : message);
}

static jint checked(JNIEnv *env, OGRErr err)
{
	if (err != OGRERR_NONE)
		throwGdal(env, err);
	return err;
}

static const char *chars(JNIEnv *env, jstring s)
{
	CPLErrorReset();
	return s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
}

static void release(JNIEnv *env, jstring s, const char *c)
{
	if (s != NULL)
		(*env)->ReleaseStringUTFChars(env, s, c);
}

static jstring newString(JNIEnv *env, const char *s)
{
	return s == NULL ? NULL : (*env)->NewStringUTF(env, s);
}

/* Puts an exported text into out[0] and frees it. */
static jint exported(JNIEnv *env, OGRErr err, char *text, jobjectArray out)
{
	if (out != NULL && (*env)->GetArrayLength(env, out) > 0)
		(*env)->SetObjectArrayElement(env, out, 0, newString(env, text));
	CPLFree(text);
	return checked(env, err);
}

JNIEXPORT jint JNICALL Java_org_gdal_gdal_gdalJNI_HasThreadSupport(JNIEnv *env, jclass cls)
{
	return strcmp(CPLGetThreadingModel(), "stub") != 0;
}

JNIEXPORT jlong JNICALL Java_org_gdal_osr_osrJNI_new_1SpatialReference_1_1SWIG_10(JNIEnv *env, jclass cls,
		jstring wkt)
{
	const char *c = chars(env, wkt);
	OGRSpatialReferenceH srs = OSRNewSpatialReference(c);

	release(env, wkt, c);
	if (srs == NULL)
		throwGdal(env, OGRERR_CORRUPT_DATA);
	return (jlong) (intptr_t) srs;
}

JNIEXPORT void JNICALL Java_org_gdal_osr_osrJNI_delete_1SpatialReference(JNIEnv *env, jclass cls, jlong srs)
{
	OSRRelease(SRS(srs));
}

JNIEXPORT jint JNICALL Java_org_gdal_osr_osrJNI_SpatialReference_1ImportFromProj4(JNIEnv *env, jclass cls,
		jlong srs, jobject self, jstring proj4)
{
	const char *c = chars(env, proj4);
	OGRErr err = OSRImportFromProj4(SRS(srs), c);

	release(env, proj4, c);
	return checked(env, err);
}

JNIEXPORT jint JNICALL Java_org_gdal_osr_osrJNI_SpatialReference_1ImportFromESRI(JNIEnv *env, jclass cls,
		jlong srs, jobject self, jobject lines)
{
	jclass vector = (*env)->GetObjectClass(env, lines);
	jmethodID size = (*env)->GetMethodID(env, vector, "size", "()I");
	jmethodID get = (*env)->GetMethodID(env, vector, "get", "(I)Ljava/lang/Object;");
	jint i, n = (*env)->CallIntMethod(env, lines, size);
	char **prj = NULL;
	OGRErr err;

	for (i = 0; i < n; i++) {
		jstring line = (jstring) (*env)->CallObjectMethod(env, lines, get, i);
		const char *c = chars(env, line);
		prj = CSLAddString(prj, c);
		release(env, line, c);
	}
	CPLErrorReset();
	err = OSRImportFromESRI(SRS(srs), prj);
	CSLDestroy(prj);
	return checked(env, err);
}

JNIEXPORT jint JNICALL Java_org_gdal_osr_osrJNI_SpatialReference_1ExportToWkt_1_1SWIG_11(JNIEnv *env, jclass cls,
		jlong srs, jobject self, jobjectArray out)
{
	char *wkt = NULL;
	OGRErr err;

	CPLErrorReset();
	err = OSRExportToWkt(SRS(srs), &wkt);
	return exported(env, err, wkt, out);
}

JNIEXPORT jint JNICALL Java_org_gdal_osr_osrJNI_SpatialReference_1ExportToProj4(JNIEnv *env, jclass cls,
		jlong srs, jobject self, jobjectArray out)
{
	char *proj4 = NULL;
	OGRErr err;

	CPLErrorReset();
	err = OSRExportToProj4(SRS(srs), &proj4);
	return exported(env, err, proj4, out);
}

JNIEXPORT jint JNICALL Java_org_gdal_osr_osrJNI_SpatialReference_1MorphToESRI(JNIEnv *env, jclass cls,
		jlong srs, jobject self)
{
	CPLErrorReset();
	return checked(env, OSRMorphToESRI(SRS(srs)));
}

JNIEXPORT jint JNICALL Java_org_gdal_osr_osrJNI_SpatialReference_1IsProjected(JNIEnv *env, jclass cls,
		jlong srs, jobject self)
{
	return OSRIsProjected(SRS(srs));
}

JNIEXPORT jstring JNICALL Java_org_gdal_osr_osrJNI_SpatialReference_1GetAttrValue_1_1SWIG_10(JNIEnv *env,
		jclass cls, jlong srs, jobject self, jstring name, jint child)
{
	const char *c = chars(env, name);
	jstring value = newString(env, OSRGetAttrValue(SRS(srs), c, child));

	release(env, name, c);
	return value;
}

JNIEXPORT jint JNICALL Java_org_gdal_osr_osrJNI_SpatialReference_1SetAttrValue(JNIEnv *env, jclass cls,
		jlong srs, jobject self, jstring name, jstring value)
{
	const char *n = chars(env, name);
	const char *v = value == NULL ? NULL : (*env)->GetStringUTFChars(env, value, NULL);
	OGRErr err = OSRSetAttrValue(SRS(srs), n, v);

	release(env, value, v);
	release(env, name, n);
	return checked(env, err);
}

JNIEXPORT jstring JNICALL Java_org_gdal_osr_osrJNI_SpatialReference_1GetAuthorityName(JNIEnv *env, jclass cls,
		jlong srs, jobject self, jstring key)
{
	const char *c = chars(env, key);
	jstring name = newString(env, OSRGetAuthorityName(SRS(srs), c));

	release(env, key, c);
	return name;
}

JNIEXPORT jstring JNICALL Java_org_gdal_osr_osrJNI_SpatialReference_1GetAuthorityCode(JNIEnv *env, jclass cls,
		jlong srs, jobject self, jstring key)
{
	const char *c = chars(env, key);
	jstring code = newString(env, OSRGetAuthorityCode(SRS(srs), c));

	release(env, key, c);
	return code;
}
