package org.corebounce.video;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the host framework's video frame: only the members this plug-in calls. Pixels
 * lie row by row, each of channelCount channels, pixelSize bytes in all, in the machine's byte
 * order as the native library reads and writes them.
 */
public class Frame {

	public int dimI;
	public int dimJ;
	public final int channelCount;
	public final int pixelSize;
	public ByteBuffer pixels;
	private final double[] noData;

	public Frame(int channelCount, int pixelSize, double[] noData) {
		this.channelCount = channelCount;
		this.pixelSize = pixelSize;
		this.noData = noData;
	}

	/**
	 * A new frame of the same pixel format, without pixels until {@link #init}.
	 */
	public Frame alloc() {
		return new Frame(channelCount, pixelSize, noData);
	}

	public void init(int dimI, int dimJ, int dimK) {
		this.dimI = dimI;
		this.dimJ = dimJ;
		pixels = ByteBuffer.allocate(dimI * dimJ * dimK * pixelSize).order(ByteOrder.nativeOrder());
	}

	public double[] getNoDataValue() {
		return noData;
	}
}
