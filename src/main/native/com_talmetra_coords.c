/*
 * Native part of com.talmetra.coords: RasterProjection.project warps a raster with GDAL.
 */
#include <jni.h>
#include <string.h>
#include <cpl_conv.h>
#include <cpl_error.h>
#include <cpl_string.h>
#include <gdal.h>
#include <gdal_alg.h>
#include <gdalwarper.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	GDALAllRegister();
	return JNI_VERSION_1_6;
}

static void throwNew(JNIEnv *env, const char *className, const char *message)
{
	jclass cls = (*env)->FindClass(env, className);
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, message);
}

static void throwGdal(JNIEnv *env, const char *fallback)
{
	const char *message = CPLGetLastErrorMsg();
	throwNew(env, "com/talmetra/coords/ProjectionException", *message ? message : fallback);
}

/* Copies pixels between a buffer (row by row, channels interleaved) and all bands. */
static CPLErr rasterIO(GDALDatasetH ds, GDALRWFlag flag, void *pixels, int width, int height, int channels,
		GDALDataType type, int bytes)
{
	return GDALDatasetRasterIO(ds, flag, 0, 0, width, height, pixels, width, height, type, channels, NULL,
			channels * bytes, width * channels * bytes, bytes);
}

JNIEXPORT jbyteArray JNICALL Java_com_talmetra_coords_RasterProjection_project(JNIEnv *env, jclass cls,
		jstring inProjection, jstring outProjection, jbyteArray data, jdoubleArray outGeoTransform,
		jintArray outSizes, jdoubleArray nodata)
{
	GDALDriverH mem = GDALGetDriverByName("MEM");
	GDALDatasetH src = NULL, dst = NULL;
	GDALWarpOptions *options = NULL;
	GDALDataType type;
	void *transformer = NULL;
	const char *inWkt = NULL, *outWkt = NULL;
	jbyteArray result = NULL;
	jint sizes[4];
	double geoTransform[6];
	int width, height, channels, i;

	if (inProjection == NULL || outProjection == NULL || data == NULL || outGeoTransform == NULL
			|| outSizes == NULL) {
		throwNew(env, "java/lang/NullPointerException", "RasterProjection.project");
		return NULL;
	}
	(*env)->GetIntArrayRegion(env, outSizes, 0, 4, sizes);
	(*env)->GetDoubleArrayRegion(env, outGeoTransform, 0, 6, geoTransform);
	channels = sizes[2];
	switch (sizes[3]) {
	case 1: type = GDT_Byte; break;
	case 2: type = GDT_UInt16; break;
	case 4: type = GDT_Float32; break;
	case 8: type = GDT_Float64; break;
	default:
		throwNew(env, "java/lang/IllegalArgumentException", "Bytes per channel must be 1, 2, 4 or 8.");
		return NULL;
	}
	if (nodata != NULL && (*env)->GetArrayLength(env, nodata) < channels) {
		throwNew(env, "java/lang/IllegalArgumentException", "No-data needs a value per channel.");
		return NULL;
	}
	inWkt = (*env)->GetStringUTFChars(env, inProjection, NULL);
	outWkt = (*env)->GetStringUTFChars(env, outProjection, NULL);
	CPLErrorReset();

	src = GDALCreate(mem, "", sizes[0], sizes[1], channels, type, NULL);
	if (src == NULL) {
		throwGdal(env, "Cannot create the source raster");
		goto done;
	}
	GDALSetGeoTransform(src, geoTransform);
	if (GDALSetProjection(src, inWkt) != CE_None) {
		throwGdal(env, "Cannot set the source projection");
		goto done;
	}
	{
		jbyte *pixels = (*env)->GetByteArrayElements(env, data, NULL);
		CPLErr err = rasterIO(src, GF_Write, pixels, sizes[0], sizes[1], channels, type, sizes[3]);
		(*env)->ReleaseByteArrayElements(env, data, pixels, JNI_ABORT);
		if (err != CE_None) {
			throwGdal(env, "Cannot write the source raster");
			goto done;
		}
	}

	/* the output grid that GDAL suggests for the source in the output projection */
	transformer = GDALCreateGenImgProjTransformer(src, inWkt, NULL, outWkt, FALSE, 0, 1);
	if (transformer == NULL
			|| GDALSuggestedWarpOutput(src, GDALGenImgProjTransform, transformer, geoTransform, &width, &height)
					!= CE_None) {
		throwGdal(env, "Cannot find the output grid");
		goto done;
	}
	dst = GDALCreate(mem, "", width, height, channels, type, NULL);
	if (dst == NULL) {
		throwGdal(env, "Cannot create the output raster");
		goto done;
	}
	GDALSetGeoTransform(dst, geoTransform);
	GDALSetProjection(dst, outWkt);

	options = GDALCreateWarpOptions();
	if (nodata != NULL) {
		jdouble *values = (*env)->GetDoubleArrayElements(env, nodata, NULL);
		options->nBandCount = channels;
		options->panSrcBands = CPLMalloc(sizeof(int) * channels);
		options->panDstBands = CPLMalloc(sizeof(int) * channels);
		options->padfSrcNoDataReal = CPLMalloc(sizeof(double) * channels);
		options->padfDstNoDataReal = CPLMalloc(sizeof(double) * channels);
		for (i = 0; i < channels; i++) {
			options->panSrcBands[i] = options->panDstBands[i] = i + 1;
			options->padfSrcNoDataReal[i] = options->padfDstNoDataReal[i] = values[i];
			GDALSetRasterNoDataValue(GDALGetRasterBand(dst, i + 1), values[i]);
		}
		(*env)->ReleaseDoubleArrayElements(env, nodata, values, JNI_ABORT);
		options->papszWarpOptions = CSLSetNameValue(options->papszWarpOptions, "INIT_DEST", "NO_DATA");
	}
	if (GDALReprojectImage(src, inWkt, dst, outWkt, GRA_NearestNeighbour, 0, 0, NULL, NULL, options) != CE_None) {
		throwGdal(env, "Cannot reproject the raster");
		goto done;
	}

	result = (*env)->NewByteArray(env, width * height * channels * sizes[3]);
	if (result != NULL) {
		jbyte *pixels = (*env)->GetByteArrayElements(env, result, NULL);
		CPLErr err = rasterIO(dst, GF_Read, pixels, width, height, channels, type, sizes[3]);
		(*env)->ReleaseByteArrayElements(env, result, pixels, 0);
		if (err != CE_None) {
			throwGdal(env, "Cannot read the output raster");
			result = NULL;
			goto done;
		}
		sizes[0] = width;
		sizes[1] = height;
		(*env)->SetIntArrayRegion(env, outSizes, 0, 2, sizes);
		(*env)->SetDoubleArrayRegion(env, outGeoTransform, 0, 6, geoTransform);
	}

done:
	if (options != NULL)
		GDALDestroyWarpOptions(options);
	if (transformer != NULL)
		GDALDestroyGenImgProjTransformer(transformer);
	if (dst != NULL)
		GDALClose(dst);
	if (src != NULL)
		GDALClose(src);
	(*env)->ReleaseStringUTFChars(env, inProjection, inWkt);
	(*env)->ReleaseStringUTFChars(env, outProjection, outWkt);
	return result;
}
