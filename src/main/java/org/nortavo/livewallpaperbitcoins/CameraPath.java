package org.nortavo.livewallpaperbitcoins;

import org.nortavo.livewallpapertulips.common.Point3D;

/**
 * A camera flight: where the camera is and where it looks, each a smooth curve over a phase 0..1.
 */
public class CameraPath {

	private final Spline mCameraSpline;
	private final Spline mLookatSpline;

	public CameraPath(Point3D[] pCameraPoints, Point3D[] pLookatPoints) {
		mCameraSpline = new Spline(pCameraPoints);
		mLookatSpline = new Spline(pLookatPoints);
	}

	public Spline getCameraSpline() {
		return mCameraSpline;
	}

	public Spline getLookatSpline() {
		return mLookatSpline;
	}

	/**
	 * A Catmull-Rom curve through its control points, at least two; phase 0 is the first point
	 * and 1 the last.
	 */
	public static class Spline {

		private final Point3D[] mPoints;

		public Spline(Point3D[] pPoints) {
			mPoints = pPoints;
		}

		public Point3D getCurrentPoint(double pPhase) {
			int segments = mPoints.length - 1;
			double position = Math.max(0, Math.min(1, pPhase)) * segments;
			int i = Math.min((int) position, segments - 1);
			float t = (float) (position - i);
			Point3D p0 = mPoints[Math.max(i - 1, 0)];
			Point3D p1 = mPoints[i];
			Point3D p2 = mPoints[i + 1];
			Point3D p3 = mPoints[Math.min(i + 2, segments)];

			Point3D point = new Point3D();
			point.x = interpolate(p0.x, p1.x, p2.x, p3.x, t);
			point.y = interpolate(p0.y, p1.y, p2.y, p3.y, t);
			point.z = interpolate(p0.z, p1.z, p2.z, p3.z, t);
			return point;
		}

		private static float interpolate(float p0, float p1, float p2, float p3, float t) {
			return 0.5f * (2 * p1 + (p2 - p0) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t * t
					+ (3 * p1 - p0 - 3 * p2 + p3) * t * t * t);
		}
	}
}
