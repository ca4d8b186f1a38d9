/*
 * Stand-in for the natives of the PROJ.4 bridge org.proj4.Projections (libproj4jni.so): each
 * hands on to Debian's PROJ through its C API, with a PROJ context per call.
 */
#include <ctype.h>
#include <jni.h>
#include <math.h>
#include <string.h>
#include <stdio.h>
#include <stdlib.h>
/* PROJ's unit list, proj_list_units, is what +units names */
#define PROJ_SUPPRESS_DEPRECATION_MESSAGE
#include <proj.h>

static void throwProjection(JNIEnv *env, const char *message)
{
	jclass cls = (*env)->FindClass(env, "com/talmetra/coords/ProjectionException");
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, message);
}

/* A CRS from a PROJ.4 string, or NULL with a Java exception pending. */
static PJ *createCrs(JNIEnv *env, PJ_CONTEXT *ctx, jstring proj4)
{
	const char *chars = (*env)->GetStringUTFChars(env, proj4, NULL);
	size_t length = strlen(chars);
	char *definition = malloc(length + 12);
	char message[512], *title, *end;
	PJ *crs;

	memcpy(definition, chars, length + 1);
	/* PROJ would read the words of +title as parameters: it runs to the next + after white space */
	if ((title = strstr(definition, "+title=")) != NULL) {
		for (end = title; *end != '\0' && !(isspace((unsigned char) end[0]) && end[1] == '+'); end++)
			;
		memmove(title, end, strlen(end) + 1);
	}
	strcat(definition, " +type=crs");
	crs = proj_create(ctx, definition);
	if (crs == NULL) {
		snprintf(message, sizeof message, "PROJ cannot create '%s': %s", chars,
				proj_context_errno_string(ctx, proj_context_errno(ctx)));
		throwProjection(env, message);
	}
	free(definition);
	(*env)->ReleaseStringUTFChars(env, proj4, chars);
	return crs;
}

JNIEXPORT void JNICALL Java_org_proj4_Projections_transform(JNIEnv *env, jclass cls, jdoubleArray x,
		jdoubleArray y, jdoubleArray z, jstring from, jstring to, jint count)
{
	PJ_CONTEXT *ctx = proj_context_create();
	PJ *src = NULL, *dst = NULL, *op = NULL, *norm = NULL;
	char message[512];

	proj_log_level(ctx, PJ_LOG_NONE);
	if (from == NULL && to == NULL) {
		throwProjection(env, "No coordinate system given");
		goto done;
	}
	if (from != NULL && (src = createCrs(env, ctx, from)) == NULL)
		goto done;
	if (to != NULL && (dst = createCrs(env, ctx, to)) == NULL)
		goto done;
	/* null stands for longitude/latitude on the other side's own datum */
	if (src == NULL)
		src = proj_crs_get_geodetic_crs(ctx, dst);
	if (dst == NULL)
		dst = proj_crs_get_geodetic_crs(ctx, src);
	if (src == NULL || dst == NULL
			|| (op = proj_create_crs_to_crs_from_pj(ctx, src, dst, NULL, NULL)) == NULL
			|| (norm = proj_normalize_for_visualization(ctx, op)) == NULL) {
		snprintf(message, sizeof message, "PROJ cannot transform between these systems: %s",
				proj_context_errno_string(ctx, proj_context_errno(ctx)));
		throwProjection(env, message);
		goto done;
	}

	{
		int degreesIn = proj_degree_input(norm, PJ_FWD);
		int degreesOut = proj_degree_output(norm, PJ_FWD);
		jdouble *xs = (*env)->GetDoubleArrayElements(env, x, NULL);
		jdouble *ys = (*env)->GetDoubleArrayElements(env, y, NULL);
		jdouble *zs = (*env)->GetDoubleArrayElements(env, z, NULL);
		int i;

		for (i = 0; i < count; i++) {
			PJ_COORD c = proj_coord(degreesIn ? proj_todeg(xs[i]) : xs[i],
					degreesIn ? proj_todeg(ys[i]) : ys[i], zs[i], 0);
			proj_errno_reset(norm);
			c = proj_trans(norm, PJ_FWD, c);
			if (c.v[0] == HUGE_VAL || !isfinite(c.v[0]) || !isfinite(c.v[1])) {
				snprintf(message, sizeof message, "PROJ cannot transform point %d (%g, %g): %s", i,
						xs[i], ys[i], proj_context_errno_string(ctx, proj_errno(norm)));
				throwProjection(env, message);
				break;
			}
			xs[i] = degreesOut ? proj_torad(c.v[0]) : c.v[0];
			ys[i] = degreesOut ? proj_torad(c.v[1]) : c.v[1];
			zs[i] = c.v[2];
		}
		(*env)->ReleaseDoubleArrayElements(env, x, xs, 0);
		(*env)->ReleaseDoubleArrayElements(env, y, ys, 0);
		(*env)->ReleaseDoubleArrayElements(env, z, zs, 0);
	}

done:
	proj_destroy(norm);
	proj_destroy(op);
	proj_destroy(src);
	proj_destroy(dst);
	proj_context_destroy(ctx);
}

JNIEXPORT jstring JNICALL Java_org_proj4_Projections_getProjectionList(JNIEnv *env, jclass cls)
{
	const PJ_OPERATIONS *op;
	size_t size = 1, length;
	char *list, *end;
	jstring result;

	for (op = proj_list_operations(); op->id != NULL; op++)
		size += strlen(op->id) + strlen(*op->descr) + 2;
	list = end = malloc(size);
	*list = '\0';
	for (op = proj_list_operations(); op->id != NULL; op++) {
		/* the first line of the description is its title */
		length = strcspn(*op->descr, "\n");
		end += sprintf(end, "%s%s:%.*s", end == list ? "" : ";", op->id, (int) length, *op->descr);
	}
	result = (*env)->NewStringUTF(env, list);
	free(list);
	return result;
}

JNIEXPORT jdouble JNICALL Java_org_proj4_Projections_getUnitToMeter(JNIEnv *env, jclass cls, jstring units)
{
	const char *id = (*env)->GetStringUTFChars(env, units, NULL);
	const PJ_UNITS *unit;
	jdouble factor = NAN;

	for (unit = proj_list_units(); unit->id != NULL; unit++)
		if (strcmp(unit->id, id) == 0)
			factor = unit->factor;
	(*env)->ReleaseStringUTFChars(env, units, id);
	return factor;
}
