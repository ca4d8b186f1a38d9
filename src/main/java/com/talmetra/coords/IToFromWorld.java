/*
 * Adapter between values of type T and world-coordinate double arrays.
 */
package com.talmetra.coords;

public interface IToFromWorld<T>
{
	double[] toWC(T t) throws ProjectionException;

	T fromWC(double[] wc) throws ProjectionException;
}
