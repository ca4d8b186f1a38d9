/*
 * Reprojects a video Frame's pixels from one coordinate system to another. project flattens the
 * frame into a byte array and a four-entry size vector, and passes them with the geotransform to
 * RasterProjection. It then copies the returned bytes into a newly allocated frame and pairs that
 * frame with the output geotransform.
 */
package com.talmetra.coords;

import java.nio.ByteBuffer;

import org.corebounce.math.Vector2D;
import org.corebounce.video.Frame;

/**
 * Convenience object for straight forward camera producers.
 *
 */
public class ProjectedFrame {

    public final Frame frame;

    // Only 2D. TODO: Make the representation more efficient.
    public final double[] geotransform;

    private ProjectedFrame(Frame frame, double[] geotransform) {
        this.frame = frame;
        this.geotransform = geotransform;
    }

    public static ProjectedFrame project(CoordSys src, CoordSys dst, Frame frame, double[] geotransform) throws ProjectionException {
        // The four-argument form takes its no-data values from the frame itself.
        return ProjectedFrame.project(src, dst, frame, geotransform, frame.getNoDataValue());
    }
    
    public static ProjectedFrame project(CoordSys src, CoordSys dst, Frame frame, double[] geotransform, double[] nodata) throws ProjectionException {
    	RasterProjection proj = RasterProjection.project(src, dst, getData(frame), geotransform, getSizes(frame), nodata);
    	Frame newFrame = createFrame(frame, proj.sizes, proj.data);
    	return new ProjectedFrame(newFrame, proj.geotransform);
    }
    
    private static byte[] getData(Frame frame) {
        ByteBuffer buffer = frame.pixels;
        // An array-backed buffer hands over its backing array directly; any other buffer is
        // rewound and its contents are copied into a new array.
        if (buffer.hasArray()) {
            return buffer.array();
        }
        buffer.rewind();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return data;
    }

    private static int[] getSizes(Frame frame) {
        // Order is width, height, channel count, then pixelSize divided by channelCount. When
        // pixelSize is a multiple of channelCount, the four multiply to dimI*dimJ*pixelSize, which
        // RasterProjection checks against the data length.
        return new int[] {frame.dimI, frame.dimJ, frame.channelCount, frame.pixelSize / frame.channelCount};
    }

    private static Frame createFrame(Frame frame, int[] sizes, byte[] data) throws ProjectionException {
        int dimI = sizes[0];
        int dimJ = sizes[1];
        Frame reprojected = frame.alloc();
        reprojected.init(dimI, dimJ, 1);
        reprojected.pixels.put(data);
        return reprojected;
    }

    public static double[] getGeoTransform(Vector2D origin, Vector2D size) {
        // Uses GDAL's six-value layout: x origin, pixel width, row rotation, y origin, column
        // rotation, pixel height. Origin (100, 200) with size (2, -2) gives {100, 2, 0, 200, 0,
        // -2}.
        return new double[] {
            origin.x(), size.x(), 0,
            origin.y(), 0, size.y()
        };
    }

}
