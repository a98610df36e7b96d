/*
 * Mutable point with public float coordinates that start at zero.
 */
package org.nortavo.livewallpapertulips.common;

public class Point3D {

	public float x;
	public float y;
	public float z;

	public Point3D() {
	}
}
