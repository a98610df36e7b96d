/*
 * Drives the wallpaper service, its engine and its renderer under Robolectric, reading the
 * renderer's private state by reflection. Before each test the settings activity is opened, so
 * choose and check can change preferences either before start, setting what the wallpaper starts
 * with, or afterwards, changing a running wallpaper. start builds the engine and makes the surface
 * callbacks by hand on a 1080 x 1920 portrait surface. After that, frames, swipe, sensor events
 * and broadcasts feed the renderer, and get reads its fields.
 */
package org.nortavo.livewallpaperbitcoins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortavo.livewallpapertulips.common.FullModel;
import org.nortavo.livewallpapertulips.common.Point3D;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Each job of the wallpaper, from the service and the settings screen. The tests play the GL
 * thread's part by calling the renderer as GLSurfaceView's thread would.
 */
@RunWith(RobolectricTestRunner.class)
public class BitcoinsWallpaperServiceTest {

	/**
	 * Set by start, so every test that touches them calls start first.
	 */
	private BitcoinsWallpaperService.BitcoinsEngine mEngine;
	private BitcoinsRenderer mRenderer;
	private BitcoinsSettings mSettings;

	@Before
	public void openSettings() {
		mSettings = Robolectric.buildActivity(BitcoinsSettings.class).setup().get();
	}

	private void choose(String pKey, String pValue) {
		((ListPreference) mSettings.findPreference(pKey)).setValue(pValue);
	}

	private void check(String pKey, boolean bChecked) {
		((CheckBoxPreference) mSettings.findPreference(pKey)).setChecked(bChecked);
	}

	/**
	 * mRenderer is read only after onCreate, and the surface callbacks get null GL objects because
	 * the renderer uses static GLES20 calls.
	 */
	private void start() {
		BitcoinsWallpaperService service = Robolectric.buildService(BitcoinsWallpaperService.class).create().get();
		mEngine = (BitcoinsWallpaperService.BitcoinsEngine) service.onCreateEngine();
		mEngine.onCreate(mEngine.getSurfaceHolder());
		mRenderer = get(mEngine, "mRenderer");
		mRenderer.onSurfaceCreated(null, null);
		mRenderer.onSurfaceChanged(null, 1080, 1920);
	}

	/**
	 * Frames spaced as a display's refresh would space them.
	 */
	private void frames(int pCount) throws InterruptedException {
		for (int i = 0; i < pCount; i++) {
			Thread.sleep(20);
			mRenderer.onDrawFrame(null);
		}
	}

	/**
	 * The pointer goes down at pFromX and up at pToX 100 ms later, drifting only 20 pixels in y,
	 * so the gesture is horizontal.
	 */
	private void swipe(float pFromX, float pToX) {
		long now = SystemClock.uptimeMillis();
		mEngine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pFromX, 500, 0));
		mEngine.onTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, pToX, 520, 0));
	}

	/**
	 * Cache keys are the asset paths uploaded since the loader last cleared its cache.
	 */
	private Set<String> loadedTextures() {
		Map<String, Integer> cache = get(get(mRenderer, "mGLLoader"), "mCache");
		return cache.keySet();
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object pObject, String pName) {
		for (Class<?> type = pObject.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(pName);
				field.setAccessible(true);
				return (T) field.get(pObject);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + pName);
	}

	@Test
	public void startLoadsTheSceneOfTheSavedSettingsAndDraws() throws Exception {
		start();
		frames(3);

		// The default settings load exactly these five paths, and the coin and table models report
		// 8 and 2 indices.
		assertEquals(Set.of("textures/faces/face1.png", "textures/coin1_lm.pkm", "textures/spheres/gold.png",
				"textures/table/wood.pkm", "textures/table/table_lm_coin1.pkm"), loadedTextures());
		assertEquals(8, ((FullModel) get(mRenderer, "fmCoins")).getNumIndeces());
		assertEquals(2, ((FullModel) get(mRenderer, "fmTable")).getNumIndeces());
		assertEquals(3, (int) get(mRenderer, "framesCount"));
	}

	@Test
	public void framesTurnTheCameraOnItsOrbitAtMostMaxFps() throws Exception {
		check("autoRotate", true);
		start();
		frames(2);
		float yaw = get(mRenderer, "angleYaw");
		assertTrue(yaw > 0);
		assertTrue((float) get(mRenderer, "anglePitch") > 0);
		Point3D camera = get(mRenderer, "pointCameraPosition");
		// The camera orbits at radius 180 in the x-y plane with yaw in degrees, so a yaw of 30
		// puts x at 180 * 0.5 = 90.
		assertEquals(180, Math.hypot(camera.x, camera.y), 0.01);
		assertEquals(180 * Math.sin(Math.toRadians(yaw)), camera.x, 0.01);
		assertTrue(camera.z >= 100 && camera.z <= 300);

		long begin = System.currentTimeMillis();
		for (int i = 0; i < 8; i++) {
			mRenderer.onDrawFrame(null);
		}
		// Eight back-to-back frames leave seven gaps, and 7 * 1000 / 35 = 200 ms is what those
		// gaps must take at 35 frames a second or fewer.
		assertTrue(System.currentTimeMillis() - begin >= 7 * 1000 / 35);
	}

	@Test
	public void projectionIsWiderInPortrait() {
		start();
		float[] projection = get(mRenderer, "mProjMatrix");
		// projection[5] is the cotangent of half the vertical field of view, so portrait uses 40
		// degrees. Landscape and square surfaces both use 25 degrees, and projection[0] is
		// projection[5] divided by width / height.
		assertEquals(1 / Math.tan(Math.toRadians(20)), projection[5], 1e-4);

		mRenderer.onSurfaceChanged(null, 1920, 1080);
		assertEquals(1 / Math.tan(Math.toRadians(12.5)), projection[5], 1e-4);
		assertEquals(projection[5] * 1080 / 1920, projection[0], 1e-4);
		mRenderer.onSurfaceChanged(null, 800, 800);
		assertEquals(1 / Math.tan(Math.toRadians(12.5)), projection[5], 1e-4);

		// The full-screen quad's corner at z = -5 lands on the screen's corner.
		float[] corner = new float[4];
		// Dividing by w gives normalized device coordinates, where 1 is the screen edge and a
		// depth strictly between -1 and 1 is not clipped.
		android.opengl.Matrix.multiplyMV(corner, 0, get(mRenderer, "mOrthoMatrix"), 0, new float[] { 1, 1, -5, 1 }, 0);
		assertEquals(1, corner[0] / corner[3], 1e-6);
		assertEquals(1, corner[1] / corner[3], 1e-6);
		assertTrue(Math.abs(corner[2] / corner[3]) < 1);
	}

	@Test
	public void swipesSpinTheCameraTheirWayAndTheSpinDecays() throws Exception {
		start();
		// A left-to-right swipe gives a positive impulse. One frame turns the yaw and shrinks the
		// impulse, and an opposite swipe makes it negative. A later 5-pixel swipe to the right
		// does not bring it back above zero.
		swipe(300, 800);
		float impulse = get(mRenderer, "rotationImpulse");
		frames(1);
		assertTrue((float) get(mRenderer, "angleYaw") > 0);
		assertTrue((float) get(mRenderer, "rotationImpulse") < impulse);

		swipe(800, 300);
		frames(3);
		assertTrue((float) get(mRenderer, "rotationImpulse") < 0);

		swipe(300, 305);
		assertTrue((float) get(mRenderer, "rotationImpulse") < 0);
	}

	@Test
	public void swipesDoNotSpinWithRotationOff() throws Exception {
		// With rotation off, the same swipe leaves the yaw at exactly 0.
		check("rotation", false);
		start();
		swipe(300, 800);
		frames(2);
		assertEquals(0, (float) get(mRenderer, "angleYaw"), 0);
	}

	@Test
	public void changedLooksLoadOnTheNextFrame() throws Exception {
		start();
		frames(1);
		FullModel table = get(mRenderer, "fmTable");

		// These changes take effect on the next frame. The cache then holds only the five new
		// paths and the coin model has 6 indices, while the table model is the same object as
		// before.
		choose("coinsType", "2");
		choose("coinsMaterial", "silver.png");
		choose("coinsNormalMap", "face2.png");
		choose("tableTexture", "marble.pkm");
		frames(1);

		assertEquals(Set.of("textures/faces/face2.png", "textures/coin2_lm.pkm", "textures/spheres/silver.png",
				"textures/table/marble.pkm", "textures/table/table_lm_coin2.pkm"), loadedTextures());
		assertEquals(6, ((FullModel) get(mRenderer, "fmCoins")).getNumIndeces());
		assertSame(table, get(mRenderer, "fmTable"));
	}

	@Test
	public void motionSettingsReachTheRenderer() throws Exception {
		start();
		frames(2);
		// With the default camera mode the yaw stays at 0 across frames.
		assertEquals(0, (float) get(mRenderer, "angleYaw"), 0);

		// Cinematic turns by itself, at the impulse floor 1 / speed.
		choose("speed", "2");
		choose("cameraMode", "Cinematic");
		frames(2);
		// At speed 2 the floor is 1 / 2 = 0.5.
		assertEquals(0.5f, (float) get(mRenderer, "rotationImpulse"), 0);
		assertTrue((float) get(mRenderer, "angleYaw") > 0);
	}

	@Test
	public void accelerometerTiltReachesTheRendererAndLevelsTheCamera() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowSensors.addSensor(accelerometer);
		start();
		// No listener is registered while the accelerometer setting is off, even when the
		// wallpaper is visible; turning it on registers one.
		mEngine.onVisibilityChanged(true);
		assertFalse(shadowSensors.hasListener(mEngine));

		check("accelerometer", true);
		assertTrue(shadowSensors.hasListener(mEngine, accelerometer));
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 0, 9.81f, 0 }).build());
		assertEquals(0, (float) get(mRenderer, "orientationCoeffY"), 1e-6);
		assertEquals(85, (float) get(mRenderer, "anglePitch"), 1e-4);

		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 0, 0, 9.81f }).build());
		assertEquals(0.5f, (float) get(mRenderer, "orientationCoeffY"), 1e-6);
		frames(1);
		assertEquals(0, ((Point3D) get(mRenderer, "pointCameraPosition")).z, 0);
	}

	@Test
	public void offsetsAndBatteryReachTheRenderer() {
		start();
		// The second argument is the y offset, which the renderer stores unchanged.
		mEngine.onOffsetsChanged(0.25f, 0.75f, 0.25f, 0, 0, 0);
		assertEquals(0.75f, (float) get(mRenderer, "yOffset"), 0);

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 80));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0.5f, (float) get(mRenderer, "batteryLevel"), 0);
	}

	@Test
	public void hidingPausesSensorsAndDestroyStopsEverything() throws Exception {
		// Hiding the wallpaper unregisters the sensor listener and showing it registers the
		// listener again. onDestroy stops the GL thread and removes the sensor listener and every
		// broadcast receiver. A settings change made afterwards no longer sets the renderer's
		// reset flag.
		check("accelerometer", true);
		ShadowSensorManager shadowSensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE));
		shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		start();
		Thread glThread = get(get(mEngine, "mGLView"), "mGLThread");
		assertTrue(glThread.isAlive());

		mEngine.onVisibilityChanged(true);
		assertTrue(shadowSensors.hasListener(mEngine));
		mEngine.onVisibilityChanged(false);
		assertFalse(shadowSensors.hasListener(mEngine));
		mEngine.onVisibilityChanged(true);

		mEngine.onDestroy();
		assertFalse(glThread.isAlive());
		assertFalse(shadowSensors.hasListener(mEngine));
		choose("coinsType", "2");
		assertFalse((boolean) get(mRenderer, "bResetScene"));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
	}
}
