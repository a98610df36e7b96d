/*
 * Runs the wallpaper engine, which passes settings, sensor, touch, scroll and battery input to a
 * BitcoinsRenderer that a GLSurfaceView draws on the wallpaper's own surface. onCreate builds the
 * renderer first, replays every stored setting into it, then listens for changes, sets up GL and
 * registers the battery receiver; onDestroy undoes each of these. Visibility drives both the GL
 * thread's pause and resume and the accelerometer listener, which is registered only while the
 * wallpaper is visible and the accelerometer setting is on.
 */
package org.nortavo.livewallpaperbitcoins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewConfiguration;

import org.nortavo.livewallpapertulips.common.IWallpaper;

/**
 * The live wallpaper: each engine draws the coins with a BitcoinsRenderer on its surface.
 */
public class BitcoinsWallpaperService extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		// Each call builds a separate engine, with its own renderer, GL view and listeners.
		return new BitcoinsEngine();
	}

	class BitcoinsEngine extends Engine
			implements IWallpaper, SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {

		private SharedPreferences mPreferences;
		private SensorManager mSensorManager;
		private BitcoinsRenderer mRenderer;
		private WallpaperGLSurfaceView mGLView;
		/**
		 * The last value of the accelerometer setting; together with bVisible it decides whether
		 * the sensor listener is registered.
		 */
		private boolean bAccelerometer;
		private boolean bVisible;
		/**
		 * The minimum finger travel in pixels, scaled for the screen, before a swipe counts.
		 */
		private int mTouchSlop;
		/**
		 * Where the last ACTION_DOWN landed; onTouchEvent measures the swipe from here.
		 */
		private float mTouchX;
		private float mTouchY;

		private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context pContext, Intent pIntent) {
				// Level over scale, with the float cast before dividing so integer division does
				// not round it to 0: a level of 45 on a scale of 100 gives 0.45. The sticky
				// battery broadcast reaches this receiver once it is registered, and again on each
				// change.
				mRenderer.setBatteryLevel((float) pIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
						/ pIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
			}
		};

		@Override
		public Context getContext() {
			return BitcoinsWallpaperService.this;
		}

		@Override
		public void onCreate(SurfaceHolder pSurfaceHolder) {
			super.onCreate(pSurfaceHolder);
			mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			// Read once here, since onTouchEvent compares each release against it.
			mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

			// With readAgain false, the XML defaults are written only the first time, so values
			// the user saved are kept.
			PreferenceManager.setDefaultValues(getContext(), R.xml.preferences, false);
			mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
			// The renderer must exist before the replay below, which calls its setters.
			mRenderer = new BitcoinsRenderer(getContext(), this);
			// Replays each stored value through the change handler, so the renderer starts with
			// the saved settings; keys the switch does not know are passed over.
			for (String key : mPreferences.getAll().keySet()) {
				onSharedPreferenceChanged(mPreferences, key);
			}
			// From here on, each saved change reaches onSharedPreferenceChanged on its own.
			mPreferences.registerOnSharedPreferenceChangeListener(this);

			mGLView = new WallpaperGLSurfaceView();
			// GLSurfaceView needs the client version before setRenderer, which starts the GL
			// thread; version 2 gives the GLES20 context that the shaders use.
			mGLView.setEGLContextClientVersion(2);
			// Asks to keep the EGL context while paused, so showing the wallpaper again may skip
			// onSurfaceCreated and its reloads; the device can still lose the context.
			mGLView.setPreserveEGLContextOnPause(true);
			mGLView.setRenderer(mRenderer);

			// Without this the engine gets no onTouchEvent calls.
			setTouchEventsEnabled(true);
			registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}

		/**
		 * Hands each setting, by its key, to the renderer's setter of the same name.
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences pPreferences, String pKey) {
			// Each case reads with its own default, which is used when the key has no value. speed
			// and cameraMode are stored as strings: speed must parse as a float and cameraMode
			// must name a CameraMode constant, or parseFloat and valueOf throw.
			switch (pKey) {
			case "coinsType":
				mRenderer.setCoinsType(pPreferences.getString(pKey, "1"));
				break;
			case "coinsMaterial":
				mRenderer.setCoinsMaterial(pPreferences.getString(pKey, "gold.png"));
				break;
			case "coinsNormalMap":
				mRenderer.setCoinsNormalMap(pPreferences.getString(pKey, "face1.png"));
				break;
			case "tableTexture":
				mRenderer.setTableTexture(pPreferences.getString(pKey, "wood.pkm"));
				break;
			case "autoRotate":
				mRenderer.setAutoRotate(pPreferences.getBoolean(pKey, false));
				break;
			case "rotation":
				mRenderer.setRotation(pPreferences.getBoolean(pKey, true));
				break;
			case "speed":
				mRenderer.setSpeed(Float.parseFloat(pPreferences.getString(pKey, "1")));
				break;
			case "cameraMode":
				mRenderer.setCameraMode(CameraMode.valueOf(pPreferences.getString(pKey, "Circular")));
				break;
			case "accelerometer":
				// Kept in a field so that listenToAccelerometer, which also runs on visibility
				// changes, can read it.
				bAccelerometer = pPreferences.getBoolean(pKey, false);
				mRenderer.setAccelerometer(bAccelerometer);
				listenToAccelerometer();
				break;
			default:
				break;
			}
		}

		private void listenToAccelerometer() {
			// Unregistering first means repeated calls never register the listener twice, and it
			// leaves the sensor off while the wallpaper is hidden or the setting is disabled.
			mSensorManager.unregisterListener(this);
			if (bVisible && bAccelerometer) {
				mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_UI);
			}
		}

		/**
		 * The device's pitch, -90 degrees (top down) to 90 (upright), becomes 1..0, 0.5 when it lies
		 * level.
		 */
		@Override
		public void onSensorChanged(SensorEvent pEvent) {
			float[] gravity = pEvent.values;
			// hypot is never negative, so atan2 keeps pitch within -90..90 degrees; gravity of (0,
			// 9.81, 0) gives a pitch of 90 and a coefficient of 0.
			double pitch = Math.toDegrees(Math.atan2(gravity[1], Math.hypot(gravity[0], gravity[2])));
			mRenderer.setOrientationCoeffY((float) (0.5 - pitch / 180));
		}

		@Override
		public void onAccuracyChanged(Sensor pSensor, int pAccuracy) {
		}

		/**
		 * A horizontal swipe spins the camera the way it went.
		 */
		@Override
		public void onTouchEvent(MotionEvent pEvent) {
			// Only down and up are read and moves in between are ignored, so the swipe is the
			// straight line from press to release.
			if (pEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
				mTouchX = pEvent.getX();
				mTouchY = pEvent.getY();
			} else if (pEvent.getActionMasked() == MotionEvent.ACTION_UP) {
				float distanceX = pEvent.getX() - mTouchX;
				// The swipe must pass the touch slop and be more horizontal than vertical. Down at
				// (100, 500) and up at (300, 550), with a slop of 16, passes and calls
				// changeSpeed(200); a leftward swipe passes a negative distance.
				if (Math.abs(distanceX) > mTouchSlop && Math.abs(distanceX) > Math.abs(pEvent.getY() - mTouchY)) {
					mRenderer.changeSpeed(distanceX);
				}
			}
		}

		@Override
		public void onOffsetsChanged(float pXOffset, float pYOffset, float pXOffsetStep, float pYOffsetStep,
				int pXPixelOffset, int pYPixelOffset) {
			// The launcher's scroll offsets, each in 0..1, go straight to the renderer.
			mRenderer.setXOffset(pXOffset);
			mRenderer.setYOffset(pYOffset);
		}

		@Override
		public void onVisibilityChanged(boolean pVisible) {
			// Stored before listenToAccelerometer reads it, so the sensor is registered only while
			// the wallpaper is shown.
			bVisible = pVisible;
			if (bVisible) {
				// Resume and pause start and stop the GL thread's drawing, so nothing is drawn
				// while the wallpaper is hidden.
				mGLView.onResume();
			} else {
				mGLView.onPause();
			}
			listenToAccelerometer();
		}

		@Override
		public void onDestroy() {
			// Undoes each registration made in onCreate and onVisibilityChanged; the sensor
			// listener is unregistered whether or not it is currently registered.
			mPreferences.unregisterOnSharedPreferenceChangeListener(this);
			mSensorManager.unregisterListener(this);
			unregisterReceiver(mBatteryReceiver);
			mGLView.onDestroy();
			super.onDestroy();
		}

		/**
		 * A GL view that draws on the engine's surface instead of a window of its own.
		 */
		private class WallpaperGLSurfaceView extends GLSurfaceView {

			WallpaperGLSurfaceView() {
				super(BitcoinsWallpaperService.this);
			}

			@Override
			public SurfaceHolder getHolder() {
				// GLSurfaceView takes its surface from getHolder(), so this override is what
				// points its EGL surface at the wallpaper.
				return getSurfaceHolder();
			}

			/**
			 * Stops the GL thread.
			 */
			void onDestroy() {
				// GLSurfaceView does this when it is detached from a window; this view never has a
				// window, so the engine calls it directly when it is destroyed.
				super.onDetachedFromWindow();
			}
		}
	}
}
