/*
 * Draws an OpenGL ES 2.0 live-wallpaper scene of a coin model lying on a table model, on top of a
 * shared base renderer whose matrices, timers and flags it reuses. Asset setters store file-name
 * parts and raise a reset flag. The next onDrawFrame sees that flag and reloads every model and
 * texture through loadGLData. Each frame, onDrawFrame turns a decaying rotation impulse into yaw
 * and advances the pitch phase; drawObjects then orbits the camera around the origin and draws the
 * coins, then the table. The draw helpers all overwrite the same shared model and MVP matrices, so
 * each one must upload its matrix right after computing it. Bloom framebuffer setup, separable
 * blur passes over a full-screen quad and helpers for several other vertex layouts are included as
 * well.
 */
package org.nortavo.livewallpaperbitcoins;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.nortavo.livewallpaperbitcoins.shaders.DiffuseShader;
import org.nortavo.livewallpaperbitcoins.shaders.DirectionalDiffuseNormalSpecularShader;
import org.nortavo.livewallpaperbitcoins.shaders.FastBlurShader;
import org.nortavo.livewallpaperbitcoins.shaders.GlassShader;
import org.nortavo.livewallpaperbitcoins.shaders.IDiffuseScaledLMShader;
import org.nortavo.livewallpaperbitcoins.shaders.IDiffuseShader;
import org.nortavo.livewallpaperbitcoins.shaders.INormalShader;
import org.nortavo.livewallpaperbitcoins.shaders.LMTableShader;
import org.nortavo.livewallpaperbitcoins.shaders.PistolShader;
import org.nortavo.livewallpaperbitcoins.shaders.ShadowShader;
import org.nortavo.livewallpaperbitcoins.shaders.SphericalMapLMShader;
import org.nortavo.livewallpaperbitcoins.shaders.SphericalMapShader;
import org.nortavo.livewallpaperbitcoins.shaders.StoneShader;
import org.nortavo.livewallpaperbitcoins.shaders.VertexVignetteShader;
import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.nortavo.livewallpapertulips.common.DummyShader;
import org.nortavo.livewallpapertulips.common.FullModel;
import org.nortavo.livewallpapertulips.common.IWallpaper;
import org.nortavo.livewallpapertulips.common.Point3D;

public class BitcoinsRenderer extends BaseRenderer {

	/**
	 * Period in milliseconds of the 0..1 ramp returned by getBaseRotation; the slow and fast
	 * variants below use 30000 ms and 180 ms the same way.
	 */
	protected long rotationSpeed = 2000;
	protected long slowRotationSpeed = 30000;
	/**
	 * Start time of the current slow or fast ramp cycle; zero means no cycle has started yet, so
	 * the next query starts one.
	 */
	protected long slowRotationTimer = 0;
	protected long fastRotationTimer = 0;
	protected long fastRotationSpeed = 180;

	private int screenWidth;
	private int screenHeight;

	/**
	 * Multiplies the base vertical angle of 25 degrees (landscape) or 40 degrees (portrait) when
	 * the projection is rebuilt.
	 */
	private static final float FOV_NORMAL = 1.0f;
	private static final float FOV_WIDE = 2.5f;

	private float batteryLevel = 1.0f;

	/**
	 * Holds a different kind of value depending on the writer: updateRotations keeps it as a phase
	 * in the 0..1 range, while setOrientationCoeffY writes degrees clamped to -10..85.
	 */
	private float anglePitch;

	/**
	 * Upper bound on the magnitude of rotationImpulse, applied every frame after the decay step.
	 */
	private static final float ROTATION_IMPULSE = 40.0f;
	/**
	 * Impulse that changeSpeed applies, divided by autoRotationSpeed, so faster auto speeds give a
	 * weaker fling.
	 */
	private static final float CAMERA_ROTATION_IMPULSE = 15f;
	private static final float CAMERA_ROTATION_IMPULSE_CINEMATIC = -6f;


	private DiffuseShader shaderDiffuse;
	private FastBlurShader shaderFastBlur;

	private LMTableShader shaderLMTable;
	private SphericalMapShader shaderSphericalMap;
	private SphericalMapLMShader shaderSphericalMapLM;
	private PistolShader shaderPistol;
	private ShadowShader shaderShadow;
	private DirectionalDiffuseNormalSpecularShader shaderDirectional;
	private GlassShader shaderGlass;
	private VertexVignetteShader shaderVertexVignette;

	/**
	 * The bloom offscreen targets are square, 256 by 256, and m_fTexelOffset is one texel of that
	 * size in texture coordinates.
	 */
	private int mBloomFBWidth;
	private int mBloomFBHeight;
	private int mBloomTextureID;
	private int mBloomVertTextureID;
	private float m_fTexelOffset;
	/**
	 * framebufferHandle renders into mBloomTextureID and framebufferVertHandle into
	 * mBloomVertTextureID; the blur passes ping-pong between the two.
	 */
	private int framebufferHandle;
	private int depthbufferHandle;
	private int framebufferVertHandle;
	private int depthbufferVertHandle;

	private FullModel fmCoins;
	private FullModel fmTable;

	/**
	 * Texture handle of the sphere map that gives the coins their material look; it is reloaded
	 * with the other assets.
	 */
	private int mSphericalMapID;

	/**
	 * File-name parts set by the setters and joined into asset paths in loadGLData; all four need
	 * values before the first load.
	 */
	private String coinsType;
	private String coinsMaterial;
	private String coinsNormalMap;
	private String tableTexture;

	private float[] mInvMatrix = new float[16];
	private float[] mProjInvMatrix = new float[16];

	/**
	 * Milliseconds of elapsed time that advance the pitch phase by one full unit; for example,
	 * 30550 ms adds 0.5.
	 */
	private float rotationSpeedPitch = 61100.0f;

	private long startTimeMillis;
	private long memoryUsed;

	/**
	 * Boxed flag checked by onSurfaceCreated and initBloom; whichever runs first clears the cache
	 * and resets the flag.
	 */
	private Boolean bCleanUpCache = false;
	private Boolean bRotation = true;
	private boolean bResetScene = false;

	private boolean bAutoRotate = false;
	private float autoRotationSpeed = 1f;
	/**
	 * Signed yaw speed multiplier; values of exactly 1 or -1 are held steady, and any other value
	 * decays toward the auto-rotation floor each frame.
	 */
	private float rotationImpulse;

	private CameraMode cameraMode = CameraMode.Circular;
	/**
	 * Milliseconds per degree per unit of impulse: a 30 ms frame with impulse 15 turns 30 / 150 *
	 * 15 = 3 degrees in circular mode, or 9 degrees in cinematic mode.
	 */
	private static final float YAW_COEFF_NORMAL = 150.0f;
	private static final float YAW_COEFF_CINEMATIC_CAMERA = 50.0f;


	private int currentCameraPathIndex = 0;
	private boolean bFlipPath = false;

	private float currentPitch;



	// //////////////////////////////////////////////////////////////////////
	// Quad for bloom
	private FloatBuffer mTriangleVerticesVignette;
	/**
	 * Four vertices of five floats each (x, y, z, u, v) at z = -5, spanning -1..1, drawn as a
	 * triangle strip with a 20-byte stride.
	 */
	private float mQuadTriangles[] = { -1.f, -1.f, -5.0f, 0.f, 0.f, 1.f,
			-1.f, -5.0f, 1.f, 0.f, -1.f, 1.f, -5.0f, 0.f, 1.f, 1.f, 1.f,
			-5.0f, 1.f, 1.f };


	private Random random = new Random();

	// //////////////////////////////////////////////////////////////////////
	// Spline
	private static final float PATH_COEFF_TINY_VALUE = 0.01f;
	/**
	 * Evaluates to 0.98, and the start coefficient below to 0.02.
	 */
	private static final float PATH_END_COEFFICIENT = 1.f
			- PATH_COEFF_TINY_VALUE * 2.f;
	private static final float PATH_START_COEFFICIENT = PATH_COEFF_TINY_VALUE
			* 2.f;
	private Point3D pointCameraPosition = new Point3D();
	private float[] mInvTrMatrix = new float[16];
	private boolean bAccelerometer;

	/**
	 * The 35 FPS cap and the tilt flag live in the base class; the accelerometer starts off, so
	 * positionCamera uses the oscillating camera height.
	 */
	public BitcoinsRenderer(Context context, IWallpaper pWallpaper) {
		super(context, pWallpaper);
		yOffset = 0.5f;
		bDebug = false;
		maxFPS = 35;
		anglePitch = 0;
		bAccelerometer = false;
		bTilt = true;
		bVignette = false;
	}

	@Override
	protected void createShaders() {
		// Only these four shader fields are created here; drawObjects needs shaderSphericalMapLM
		// and shaderLMTable, and blurBloomHQ needs shaderFastBlur.
		shaderLMTable = new LMTableShader();
		shaderFastBlur = new FastBlurShader();
		shaderSphericalMap = new SphericalMapShader();
		shaderSphericalMapLM = new SphericalMapLMShader();
	}

	@Override
	public void freeGLResources() {
	}

	@Override
	protected void clearCache() {
		super.clearCache();
		// Asks the VM to reclaim the memory the base cache just released before new assets are
		// loaded.
		System.gc();
	}

	@Override
	protected void loadGLData() {

		// memoryUsed is added to the loader's own count in the debug log below.
		memoryUsed = 0;
		long startTime = System.currentTimeMillis();

		// On a reset, the old coin model's GL resources are freed and its reference dropped before
		// reloading, and the flag is cleared so the reload runs once per change.
		if (bResetScene) {
			clearCache();
			if (fmCoins != null) {
				fmCoins.freeGLResources();
			}
			fmCoins = null;
			bResetScene = false;
		}

		Boolean bFlipHorizontally = false;

		// Paths are built by concatenation; for example, coinsType "1" selects "models/coins1",
		// "textures/coin1_lm.pkm" and "textures/table/table_lm_coin1.pkm", so the coin and table
		// light maps follow the chosen coin.
		fmCoins = FullModel.loadModel(fmCoins, mWallpaper.getContext(),
				"models/coins" + coinsType);
		// Normal map loaded without premultiplied alpha and without flipping, so the stored
		// vectors reach the shader unchanged.
		fmCoins.setNormalMapID(getGLLoader().loadTextureNonPremultiplied(
				"textures/faces/" + coinsNormalMap, bFlipHorizontally, false,
				false));
		// Light maps are ETC1-compressed .pkm files.
		fmCoins.setLightMapID(getGLLoader().loadETC1Texture("textures/coin" + coinsType + "_lm.pkm"));
		
		mSphericalMapID = getGLLoader().loadTextureNonPremultiplied("textures/spheres/" + coinsMaterial, bFlipHorizontally, false, false);

		fmTable = FullModel.loadModel(fmTable, mWallpaper.getContext(),
				"models/table");
		// tableTexture is used as a whole file name under textures/table/, so it must include its
		// extension.
		fmTable.setDiffuseID(getGLLoader().loadETC1Texture("textures/table/" + tableTexture));
		fmTable.setLightMapID(getGLLoader().loadETC1Texture("textures/table/table_lm_coin" + coinsType + ".pkm"));

		// Logs load time in milliseconds and texture memory in kB only when bDebug is set, which
		// the constructor turns off.
		if (bDebug) {
			Log.d(TAG,
					"============================================ Loading time:"
							+ (System.currentTimeMillis() - startTime) + " ms.");
			Log.d(TAG,
					"Memory used for textures:"
							+ (getGLLoader().getMemoryUsed() + memoryUsed)
							/ 1024 + " kB");
		}

		checkGlError("loadGLData");
	}

	@Override
	protected void loadModels() {
	}

	@Override
	protected void loadTextures() {
	}

    /**
     * Binds the model's vertex and index buffer objects; every helper that follows passes byte
     * offsets to glVertexAttribPointer and glDrawElements, and those offsets point into these
     * bound buffers.
     */
    @Override
    protected void bindBuffers(FullModel pModel)
    {
    	// Set the buffers
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, pModel.getBufferCoordsID());
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, pModel.getBufferIndecesID());
    }
    

	@Override
	public void onDrawFrame(GL10 gl) {

		// The asset setters only flag a reset; the new assets load here, on the GL thread.
		if (bResetScene) {
			loadGLData();
		}

		// Yaw rotation driven by the impulse
		if (bRotation || bAutoRotate) {
			// With manual rotation off and auto-rotation on, the impulse is reset to the base auto
			// speed each frame, so any fling is ignored.
			if (!bRotation && bAutoRotate) {
				rotationImpulse = 1f / autoRotationSpeed;
			}

			// Decay factor is 1 - elapsed/600; a 30 ms frame multiplies the impulse by 0.95.
			if (rotationImpulse != 1 && rotationImpulse != -1) {
				rotationImpulse *= 1 - ((float) (System.currentTimeMillis() - lastFrameTime) / 600f);
				// Floor of 1/autoRotationSpeed: with auto-rotation the impulse snaps to it with
				// its sign kept; without auto-rotation it stops at zero. For speed 2 the floor is
				// 0.5.
				if (Math.abs(rotationImpulse) < (1f / autoRotationSpeed)) {
					if (bAutoRotate) {
						if (rotationImpulse < 0) {
							rotationImpulse = -1f / autoRotationSpeed;
						} else {
							rotationImpulse = 1f / autoRotationSpeed;
						}
					} else {
						rotationImpulse = 0;
					}
				}
			}

			// Clamps to plus or minus 40 while keeping the sign.
			if (Math.abs(rotationImpulse) > ROTATION_IMPULSE) {
				if (rotationImpulse < 0) {
					rotationImpulse = -ROTATION_IMPULSE;
				} else {
					rotationImpulse = ROTATION_IMPULSE;
				}
			}

			if (cameraMode == CameraMode.Circular) {
				angleYaw += ((float) (System.currentTimeMillis() - lastFrameTime)) / YAW_COEFF_NORMAL * rotationImpulse;
			} else {
				angleYaw += ((float) (System.currentTimeMillis() - lastFrameTime)) / YAW_COEFF_CINEMATIC_CAMERA * rotationImpulse;
			}


			// The remainder keeps the sign, so yaw stays within -360..360 in either direction.
			angleYaw = angleYaw % 360.0f;

		} else {
			// With both rotation modes off, the camera returns to yaw zero.
			angleYaw = 0;
		}

		// Vary the angle
		float angleDiff = anglePitch - currentPitch;
		if (Math.abs(angleDiff) > 0.5) {

			currentPitch += ((float) (System.currentTimeMillis() - lastFrameTime))
					/ (1000f / Math.abs(angleDiff)) * Math.signum(angleDiff);
		}

		// Runs before super.onDrawFrame, so every elapsed-time delta in this method is measured
		// from the same lastFrameTime.
		updateRotations();

		super.onDrawFrame(gl);
	}

	/**
	 * Advances the pitch phase by elapsed/61100 and wraps it with the remainder; when both
	 * rotation modes are off, the phase is held at 0.5.
	 */
	private void updateRotations() {
		if (bRotation || bAutoRotate) {
			anglePitch += ((float) (System.currentTimeMillis() - lastFrameTime))
					/ rotationSpeedPitch;

			anglePitch %= 1.0f;
		} else {
			anglePitch = 0.5f;
		}
	}

	/**
	 * Returns how far into the current rotationSpeed window the clock is, from 0 to 1; 500 ms into
	 * a 2000 ms window gives 0.25, and any time past the window restarts it.
	 */
	double getBaseRotation() {
		long time = System.currentTimeMillis();

		// in case we return from the pause, last mPosition was lost,
		// this would prevent glitches
		if (lastFrameTime == 0) {
			lastFrameTime = time;
		}

		// reversing trigger
		if ((cameraTimer == 0)
				|| ((time - cameraTimer) > rotationSpeed)) {
			cameraTimer = time;
		}

		return (double) (time - cameraTimer) / rotationSpeed;
	}

	/**
	 * Same ramp over a 30000 ms window, for example 0.5 at 15 seconds.
	 */
	double getSlowRotation() {
		long time = System.currentTimeMillis();

		// reversing trigger
		if ((slowRotationTimer == 0)
				|| ((time - slowRotationTimer) > slowRotationSpeed)) {
			slowRotationTimer = time;
		}

		return (double) (time - slowRotationTimer) / slowRotationSpeed;
	}

	/**
	 * Same ramp over a 180 ms window.
	 */
	double getFastRotation() {
		long time = System.currentTimeMillis();

		// reversing trigger
		if ((fastRotationTimer == 0)
				|| ((time - fastRotationTimer) > fastRotationSpeed)) {
			fastRotationTimer = time;
		}

		return (double) (time - fastRotationTimer) / fastRotationSpeed;
	}

	@Override
	protected void drawObjects() {

		// Restarts the frame counter every 3,000,000 ms so the FPS average covers a bounded span.
		if (System.currentTimeMillis() - startTimeMillis > 3000000) {
			startTimeMillis = System.currentTimeMillis();
			framesCount = 0;
		}

		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		// Set basic state
		GLES20.glDepthMask(true);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDisable(GLES20.GL_BLEND);

		// Cull face
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_BACK);

		// During auto-rotation the pitch phase drives the camera height; otherwise phase 0 gives a
		// fixed height of 200.
		positionCamera(bAutoRotate ? anglePitch : 0);
		// Rebuilds the projection each frame from the stored screen size; FOV_NORMAL keeps it
		// equal to the one set in onSurfaceChanged.
		setCameraFOV(FOV_NORMAL);

		{
			shaderSphericalMapLM.use();

			// Texture units 0, 1 and 2 carry the normal map, sphere map and coin light map; each
			// unit is tied to its sampler in the same call.
			setTexture2D(0, fmCoins.getNormalMapID(), shaderSphericalMapLM.getNormalMap());
			setTexture2D(1, mSphericalMapID, shaderSphericalMapLM.getSphereMap());
			setTexture2D(2, fmCoins.getLightMapID(), shaderSphericalMapLM.getAoMap());

			// The coins are drawn at the origin with no rotation and unit scale; the table uses
			// the same transform, so both models share one coordinate frame.
			drawCoinVBOTranslatedRotatedScaled(shaderSphericalMapLM, fmCoins, 0.0f, 0.0f, 0f, 0, 0, 0f, 1, 1, 1);
		}

		{
			shaderLMTable.use();
			setTexture2D(0, fmTable.getDiffuseID(), shaderLMTable.getSTexture());
			setTexture2D(1, fmTable.getLightMapID(), shaderLMTable.getSLM());

			// Diffuse scale uniform fixed at 8 for the table's LMTableShader.
			GLES20.glUniform1f(shaderLMTable.getDiffuseScale(), 8);

			drawLMVBOTranslatedRotatedScaled(shaderLMTable, fmTable,
					0.0f, 0.0f, 0f, 0, 0, 0f, 1, 1, 1);

		}

	}

	/**
	 * Draws the full-screen quad with shaderDiffuse using the client-side quad buffer that
	 * initBloom builds; the buffer position selects the xyz floats, then the uv floats at float
	 * index 3, both with a 20-byte stride.
	 */
	@Override
	protected void drawVignette() {
		 // Draw fullscreen
		 mTriangleVerticesVignette.position(0);
		 GLES20.glVertexAttribPointer(shaderDiffuse.getRm_Vertex(),
		 3, GLES20.GL_FLOAT, false, 5 * 4, mTriangleVerticesVignette);
	
		 mTriangleVerticesVignette.position(3);
		 GLES20.glEnableVertexAttribArray(shaderDiffuse.getRm_Vertex());
		 GLES20.glVertexAttribPointer(shaderDiffuse.getRm_TexCoord0(),
		 2, GLES20.GL_FLOAT, false, 5 * 4, mTriangleVerticesVignette);
		 GLES20.glEnableVertexAttribArray(shaderDiffuse.getRm_TexCoord0());
		
		 GLES20.glUniformMatrix4fv(shaderDiffuse.getView_proj_matrix(),
		 1, false, mOrthoMatrix, 0);
		
		 GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		 checkGlError("glDrawArrays");
	}
	
	/**
	 * Separable blur between the two 256-by-256 targets: horizontal into the vertical-side
	 * texture, vertical back into the bloom texture, a half-offset diagonal pass, then passcount
	 * horizontal-and-vertical pairs with offsets scaled by stimuli. The third pass and each loop
	 * iteration both end on framebufferVertHandle, so the result is always left in
	 * mBloomVertTextureID.
	 */
	private void blurBloomHQ(float overbright, int passcount, float stimuli) {
		{
			shaderFastBlur.use();
			GLES20.glUniform1i(shaderFastBlur.getsTexture(), 0);
			GLES20.glUniform1f(shaderFastBlur.getBloomFactor(), overbright);

			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,
					framebufferVertHandle);
			// The viewport must match the 256-square target, or the pass would cover only part of
			// it or spill outside it.
			GLES20.glViewport(0, 0, mBloomFBWidth, mBloomFBHeight);

			GLES20.glUniform1f(shaderFastBlur.getTexelOffsetX(), m_fTexelOffset);
			GLES20.glUniform1f(shaderFastBlur.getTexelOffsetY(), 0.0f);

			setTexture2D(0, mBloomTextureID, shaderFastBlur.getsTexture());

			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
					| GLES20.GL_DEPTH_BUFFER_BIT);
			drawBloom();

			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			GLES20.glViewport(0, 0, screenWidth, screenHeight);

			// ////////////////////////////////////////////////////////////////////

			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferHandle);
			GLES20.glViewport(0, 0, mBloomFBWidth, mBloomFBHeight);

			GLES20.glUniform1f(shaderFastBlur.getTexelOffsetX(), 0.0f);
			GLES20.glUniform1f(shaderFastBlur.getTexelOffsetY(), m_fTexelOffset);

			setTexture2D(0, mBloomVertTextureID, shaderFastBlur.getsTexture());

			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
					| GLES20.GL_DEPTH_BUFFER_BIT);
			drawBloom();

			// /////////////////////////////////////////////////////////////////////////

			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,
					framebufferVertHandle);
			GLES20.glViewport(0, 0, mBloomFBWidth, mBloomFBHeight);

			GLES20.glUniform1f(shaderFastBlur.getTexelOffsetX(),
					m_fTexelOffset / 2.0f);
			GLES20.glUniform1f(shaderFastBlur.getTexelOffsetY(),
					m_fTexelOffset / 2.0f);

			setTexture2D(0, mBloomTextureID, shaderFastBlur.getsTexture());

			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
					| GLES20.GL_DEPTH_BUFFER_BIT);
			drawBloom();

			// ///
			GLES20.glUniform1f(shaderFastBlur.getBloomFactor(), 1.0f);

			// With stimuli 2 each pass samples 2/256 apart; passcount 0 skips the loop entirely.
			for (int i = 0; i < passcount; i++) {
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferHandle);
				GLES20.glViewport(0, 0, mBloomFBWidth, mBloomFBHeight);

				GLES20.glUniform1f(shaderFastBlur.getTexelOffsetX(), 0.0f);
				GLES20.glUniform1f(shaderFastBlur.getTexelOffsetY(), m_fTexelOffset
						* stimuli);

				setTexture2D(0, mBloomVertTextureID, shaderFastBlur.getsTexture());

				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
				drawBloom();

				// /////////////////////////////////////////////////////////////////////////

				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferVertHandle);
				GLES20.glViewport(0, 0, mBloomFBWidth, mBloomFBHeight);

				GLES20.glUniform1f(shaderFastBlur.getTexelOffsetX(), m_fTexelOffset
						* stimuli);
				GLES20.glUniform1f(shaderFastBlur.getTexelOffsetY(), 0.0f);

				setTexture2D(0, mBloomTextureID, shaderFastBlur.getsTexture());

				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
						| GLES20.GL_DEPTH_BUFFER_BIT);
				drawBloom();
			}

			// Restore
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			GLES20.glViewport(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Overwrites the shared view matrix with a look-at from the origin along +Z; the quad itself
	 * is drawn with mOrthoMatrix, so any scene drawing afterwards needs the camera set again.
	 */
	private void drawBloom() {

		Matrix.setLookAtM(mVMatrix, 0, 0.0f, 0.0f, 0, 0f, 0f, 10f, 0.0f, 1, 0f);

		mTriangleVerticesVignette.position(0);
		GLES20.glVertexAttribPointer(shaderFastBlur.getA_position(), 3,
				GLES20.GL_FLOAT, false, 5 * 4, mTriangleVerticesVignette);

		mTriangleVerticesVignette.position(3);
		GLES20.glEnableVertexAttribArray(shaderFastBlur.getA_position());
		GLES20.glVertexAttribPointer(shaderFastBlur.getA_texCoord(), 2,
				GLES20.GL_FLOAT, false, 5 * 4, mTriangleVerticesVignette);
		GLES20.glEnableVertexAttribArray(shaderFastBlur.getA_texCoord());

		GLES20.glUniformMatrix4fv(shaderFastBlur.getuMVPMatrix(), 1, false,
				mOrthoMatrix, 0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		checkGlError("glDrawArrays");
	}

	/**
	 * Reads a 14-float interleaved vertex of 56 bytes: position at byte 0, normal at 12, uv at 24,
	 * tangent at 32 and binormal at 44.
	 */
	protected void drawPistol(FullModel pModel, float pTx, float pTy, float pTz, float pScale)
    {
		bindBuffers(pModel);
		// Attributes 
		GLES20.glEnableVertexAttribArray(shaderPistol.getRm_TexCoord0());
		GLES20.glEnableVertexAttribArray(shaderPistol.getRm_Vertex());
		GLES20.glEnableVertexAttribArray(shaderPistol.getRm_Normal());
		GLES20.glEnableVertexAttribArray(shaderPistol.getRm_Binormal());
		GLES20.glEnableVertexAttribArray(shaderPistol.getRm_Tangent());

		GLES20.glVertexAttribPointer(shaderPistol.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 14*4, 0);
		GLES20.glVertexAttribPointer(shaderPistol.getRm_Normal(), 3, GLES20.GL_FLOAT, false, 14*4, 12);
		GLES20.glVertexAttribPointer(shaderPistol.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, 14*4, 24);
		GLES20.glVertexAttribPointer(shaderPistol.getRm_Tangent(), 3, GLES20.GL_FLOAT, false, 14*4, 32);
		GLES20.glVertexAttribPointer(shaderPistol.getRm_Binormal(), 3, GLES20.GL_FLOAT, false, 14*4, 44);
		
		// Model matrix 
		Matrix.setIdentityM(mMMatrix, 0);
		// setRotateM with a zero angle yields the identity matrix again.
		Matrix.setRotateM(mMMatrix, 0, 0.0f, 1.0f, 0.0f, 0.0f);
		rotateMatrix(mMMatrix, 0, 0.0f, 0,1,0);
        
        
		// Translation is divided by 2.54 before scaling, so pTx = 25.4 moves the model 10 units.
		Matrix.translateM(mMMatrix, 0, pTx / 2.54f, pTy / 2.54f,
				pTz / 2.54f);
		Matrix.scaleM(mMMatrix, 0, pScale, pScale, pScale);
		
        // Builds projection * view * model in two steps; reversing either multiply would apply the
        // transforms in the wrong order.
        Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
    	Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);
    	GLES20.glUniformMatrix4fv(shaderPistol.getView_proj_matrix(), 1, false, mMVPMatrix, 0);
    	
		GLES20.glDrawElements(GLES20.GL_TRIANGLES,
				pModel.getNumIndeces() * 3, GLES20.GL_UNSIGNED_SHORT, 0);
		checkGlError("glDrawElements");
    	
    }

	/**
	 * Uses the same 56-byte layout and transform as drawPistol, and also uploads matViewInverse.
	 */
	protected void drawPartDirectional(FullModel pModel, float pTx, float pTy, float pTz, float pScale) {

		bindBuffers(pModel);

		// Attributes
		GLES20.glEnableVertexAttribArray(shaderDirectional.getRm_TexCoord0());
		GLES20.glEnableVertexAttribArray(shaderDirectional.getRm_Vertex());
		GLES20.glEnableVertexAttribArray(shaderDirectional.getRm_Normal());
		GLES20.glEnableVertexAttribArray(shaderDirectional.getRm_Binormal());
		GLES20.glEnableVertexAttribArray(shaderDirectional.getRm_Tangent());

		GLES20.glVertexAttribPointer(shaderDirectional.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 14 * 4, 0);
		GLES20.glVertexAttribPointer(shaderDirectional.getRm_Normal(), 3, GLES20.GL_FLOAT, false, 14 * 4, 12);
		GLES20.glVertexAttribPointer(shaderDirectional.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, 14 * 4, 24);
		GLES20.glVertexAttribPointer(shaderDirectional.getRm_Tangent(), 3, GLES20.GL_FLOAT, false, 14 * 4, 32);
		GLES20.glVertexAttribPointer(shaderDirectional.getRm_Binormal(), 3, GLES20.GL_FLOAT, false, 14 * 4, 44);

		// Model matrix
		Matrix.setIdentityM(mMMatrix, 0);
		Matrix.setRotateM(mMMatrix, 0, 0.0f, 1.0f, 0.0f, 0.0f);
		rotateMatrix(mMMatrix, 0, 0.0f, 0, 1, 0);

		Matrix.translateM(mMMatrix, 0, pTx / 2.54f, pTy / 2.54f, pTz / 2.54f);
		Matrix.scaleM(mMMatrix, 0, pScale, pScale, pScale);

		Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
		Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);

		// mInvMatrix is reset, then filled from the current view matrix by the base invertMatrix
		// helper before upload.
		Matrix.setIdentityM(mInvMatrix, 0);
		invertMatrix(mInvMatrix, 0, mVMatrix, 0);
		GLES20.glUniformMatrix4fv(shaderDirectional.getMatViewInverse(), 1, false, mInvMatrix, 0);

		GLES20.glUniformMatrix4fv(shaderDirectional.getView_proj_matrix(), 1, false, mMVPMatrix, 0);

		GLES20.glDrawElements(GLES20.GL_TRIANGLES, pModel.getNumIndeces() * 3, GLES20.GL_UNSIGNED_SHORT, 0);
		checkGlError("glDrawElements");

	}

	/**
	 * Identical in layout and matrices to drawPartDirectional, but bound to shaderGlass uniforms.
	 */
	protected void drawPartGlass(FullModel pModel, float pTx, float pTy, float pTz, float pScale) {

		bindBuffers(pModel);

		// Attributes
		GLES20.glEnableVertexAttribArray(shaderGlass.getRm_TexCoord0());
		GLES20.glEnableVertexAttribArray(shaderGlass.getRm_Vertex());
		GLES20.glEnableVertexAttribArray(shaderGlass.getRm_Normal());
		GLES20.glEnableVertexAttribArray(shaderGlass.getRm_Binormal());
		GLES20.glEnableVertexAttribArray(shaderGlass.getRm_Tangent());

		GLES20.glVertexAttribPointer(shaderGlass.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 14 * 4, 0);
		GLES20.glVertexAttribPointer(shaderGlass.getRm_Normal(), 3, GLES20.GL_FLOAT, false, 14 * 4, 12);
		GLES20.glVertexAttribPointer(shaderGlass.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, 14 * 4, 24);
		GLES20.glVertexAttribPointer(shaderGlass.getRm_Tangent(), 3, GLES20.GL_FLOAT, false, 14 * 4, 32);
		GLES20.glVertexAttribPointer(shaderGlass.getRm_Binormal(), 3, GLES20.GL_FLOAT, false, 14 * 4, 44);

		// Model matrix
		Matrix.setIdentityM(mMMatrix, 0);
		Matrix.setRotateM(mMMatrix, 0, 0.0f, 1.0f, 0.0f, 0.0f);
		rotateMatrix(mMMatrix, 0, 0.0f, 0, 1, 0);

		Matrix.translateM(mMMatrix, 0, pTx / 2.54f, pTy / 2.54f, pTz / 2.54f);
		Matrix.scaleM(mMMatrix, 0, pScale, pScale, pScale);

		Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
		Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);

		Matrix.setIdentityM(mInvMatrix, 0);
		invertMatrix(mInvMatrix, 0, mVMatrix, 0);
		GLES20.glUniformMatrix4fv(shaderGlass.getMatViewInverse(), 1, false, mInvMatrix, 0);

		GLES20.glUniformMatrix4fv(shaderGlass.getView_proj_matrix(), 1, false, mMVPMatrix, 0);

		GLES20.glDrawElements(GLES20.GL_TRIANGLES, pModel.getNumIndeces() * 3, GLES20.GL_UNSIGNED_SHORT, 0);
		checkGlError("glDrawElements");

	}


	/**
	 * Shadow geometry uses the 5-float position-plus-uv layout set by setAttribsIDiffuseVT.
	 */
	protected void drawShadow(FullModel pModel, float pTx, float pTy, float pTz, float pScale) {
		bindBuffers(pModel);

		// Attributes
		setAttribsIDiffuseVT(shaderShadow);

		// Model matrix
		Matrix.setIdentityM(mMMatrix, 0);
		Matrix.setRotateM(mMMatrix, 0, 0.0f, 1.0f, 0.0f, 0.0f);
		rotateMatrix(mMMatrix, 0, 0.0f, 0, 1, 0);

		Matrix.translateM(mMMatrix, 0, pTx / 2.54f, pTy / 2.54f, pTz / 2.54f);
		Matrix.scaleM(mMMatrix, 0, pScale, pScale, pScale);

		Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
		Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);

		GLES20.glUniformMatrix4fv(shaderShadow.getView_proj_matrix(), 1, false, mMVPMatrix, 0);

		GLES20.glDrawElements(GLES20.GL_TRIANGLES,
				pModel.getNumIndeces() * 3, GLES20.GL_UNSIGNED_SHORT, 0);
		checkGlError("glDrawElements");

	}

	/**
	 * Reads a 9-float, 36-byte vertex: position at byte 0 and one AO float at byte 32; the
	 * orthographic matrix places the model directly in screen space.
	 */
	protected void drawVertexColorVignette(FullModel pModel) {

		bindBuffers(pModel);

		// Attributes
		GLES20.glEnableVertexAttribArray(shaderVertexVignette.getRm_Vertex());
		GLES20.glEnableVertexAttribArray(shaderVertexVignette.getRM_AO());

	    GLES20.glVertexAttribPointer(shaderVertexVignette.getRm_Vertex(), 3, GLES20.GL_FLOAT, false,
                9*4, 0);
	    GLES20.glVertexAttribPointer(shaderVertexVignette.getRM_AO(), 1, GLES20.GL_FLOAT, false,
                9*4, 32);

	    GLES20.glUniformMatrix4fv(shaderVertexVignette.getView_proj_matrix(), 1, false, mOrthoMatrix, 0);

		GLES20.glDrawElements(GLES20.GL_TRIANGLES,
				pModel.getNumIndeces() * 3, GLES20.GL_UNSIGNED_SHORT, 0);
		checkGlError("glDrawElements");
	}


	/**
	 * Position plus uv, 20-byte stride, uv at byte 12.
	 */
	protected void setAttribsIDiffuseVT(IDiffuseShader pShader) {
		GLES20.glEnableVertexAttribArray(pShader.getRm_Vertex());
		GLES20.glEnableVertexAttribArray(pShader.getRm_TexCoord0());
		GLES20.glVertexAttribPointer(pShader.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 5 * 4, 0);
		GLES20.glVertexAttribPointer(pShader.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, 5 * 4, 12);
	}

	/**
	 * 32-byte stride with room for a normal, but only position and uv are bound.
	 */
	protected void setAttribsIDiffuseVTN(IDiffuseShader pShader) {
		GLES20.glEnableVertexAttribArray(pShader.getRm_Vertex());
		GLES20.glEnableVertexAttribArray(pShader.getRm_TexCoord0());
		GLES20.glVertexAttribPointer(pShader.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, (3 + 3 + 2) * 4, 0);
		GLES20.glVertexAttribPointer(pShader.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, (3 + 3 + 2) * 4, 12);
	}

	/**
	 * The stone layout places the normal after the uv, at byte 20, in a 32-byte vertex.
	 */
	protected void setAttribsIDiffuseVTN(StoneShader pShader) {
		GLES20.glEnableVertexAttribArray(pShader.getRm_Vertex());
		GLES20.glEnableVertexAttribArray(pShader.getRm_TexCoord0());
		GLES20.glEnableVertexAttribArray(pShader.getRm_Normal());
		GLES20.glVertexAttribPointer(pShader.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 8 * 4, 0);
		GLES20.glVertexAttribPointer(pShader.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, 8 * 4, 12);
		GLES20.glVertexAttribPointer(pShader.getRm_Normal(), 3, GLES20.GL_FLOAT, false, 8 * 4, 20);
	}

	/**
	 * Same 32-byte layout as the StoneShader overload, for any INormalShader.
	 */
	protected void setAttribsINormalVTN(INormalShader pShader) {
		GLES20.glEnableVertexAttribArray(pShader.getRm_Vertex());
		GLES20.glEnableVertexAttribArray(pShader.getRm_TexCoord0());
		GLES20.glEnableVertexAttribArray(pShader.getRm_Normal());
		GLES20.glVertexAttribPointer(pShader.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 8 * 4, 0);
		GLES20.glVertexAttribPointer(pShader.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, 8 * 4, 12);
		GLES20.glVertexAttribPointer(pShader.getRm_Normal(), 3, GLES20.GL_FLOAT, false, 8 * 4, 20);
	}
	
	/**
	 * The coin vertex is 10 floats, or 40 bytes: position at 0, first uv at 12, second uv at 20
	 * and normal at 28; the coin model file must use this order.
	 */
	protected void setAttribsCoin(SphericalMapLMShader pShader) {
		GLES20.glEnableVertexAttribArray(pShader.getRm_Vertex());
		GLES20.glEnableVertexAttribArray(pShader.getRm_TexCoord0());
		GLES20.glEnableVertexAttribArray(pShader.getRm_TexCoord1());
		GLES20.glEnableVertexAttribArray(pShader.getRm_Normal());
		GLES20.glVertexAttribPointer(pShader.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 10 * 4, 0);
		GLES20.glVertexAttribPointer(pShader.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, 10 * 4, 12);
		GLES20.glVertexAttribPointer(pShader.getRm_TexCoord1(), 2, GLES20.GL_FLOAT, false, 10 * 4, 20);
		GLES20.glVertexAttribPointer(pShader.getRm_Normal(), 3, GLES20.GL_FLOAT, false, 10 * 4, 28);
	}

	/**
	 * Light-mapped draw over a 7-float, 28-byte vertex; the base calculateMVPMatrix is relied on
	 * to leave the combined matrix in mMVPMatrix, which is then uploaded.
	 */
	protected void drawLMVBOTranslatedRotatedScaled(IDiffuseScaledLMShader pShader, FullModel pModel,
			float pTx, float pTy, float pTz, float pRx, float pRy, float pRz, float pScaleX, float pScaleY, float pScaleZ) {

        bindBuffers(pModel);
		setAttribsILM_VTL(pShader);

		calculateMVPMatrix(pTx, pTy, pTz, pRx, pRy, pRz, pScaleX, pScaleY, pScaleZ);

		GLES20.glUniformMatrix4fv(pShader.getView_proj_matrix(), 1, false, mMVPMatrix, 0);

		GLES20.glDrawElements(GLES20.GL_TRIANGLES, pModel.getNumIndeces() * 3, GLES20.GL_UNSIGNED_SHORT, 0);
		checkGlError("glDrawElements");
	}

	/**
	 * Besides the combined matrix, the coin shader also receives the view matrix on its own.
	 */
	protected void drawCoinVBOTranslatedRotatedScaled(SphericalMapLMShader pShader, FullModel pModel, float pTx, float pTy, float pTz,
			float pRx, float pRy, float pRz, float pScaleX, float pScaleY, float pScaleZ) {

        // Set the buffers
        bindBuffers(pModel);
		setAttribsCoin(pShader);

		calculateMVPMatrix(pTx, pTy, pTz, pRx, pRy, pRz, pScaleX, pScaleY, pScaleZ);
		
		// View matrix
        GLES20.glUniformMatrix4fv(pShader.getView_matrix(), 1, false, mVMatrix, 0);
		
		// Combined matrix
        GLES20.glUniformMatrix4fv(pShader.getView_proj_matrix(), 1, false, mMVPMatrix, 0);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, pModel.getNumIndeces() * 3, GLES20.GL_UNSIGNED_SHORT, 0);
		
		checkGlError("glDrawElements");
	}

	/**
	 * Reads the 40-byte coin vertex but binds only position and the first uv, so the coin buffers
	 * can be drawn with a plain diffuse shader.
	 */
	protected void drawCoin2VBOTranslatedRotatedScaled(DiffuseShader pShader, FullModel pModel, float pTx, float pTy, float pTz,
			float pRx, float pRy, float pRz, float pScaleX, float pScaleY, float pScaleZ) {
		
		// Set the buffers
        bindBuffers(pModel);

        GLES20.glEnableVertexAttribArray(pShader.getRm_Vertex());
        GLES20.glEnableVertexAttribArray(pShader.getRm_TexCoord0());
        GLES20.glVertexAttribPointer(pShader.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 10*4, 0);
        GLES20.glVertexAttribPointer(pShader.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, 10*4, 12);
        
		calculateMVPMatrix(pTx, pTy, pTz, pRx, pRy, pRz, pScaleX, pScaleY, pScaleZ);
		
		// Combined matrix
        GLES20.glUniformMatrix4fv(pShader.getView_proj_matrix(), 1, false, mMVPMatrix, 0);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, pModel.getNumIndeces() * 3, GLES20.GL_UNSIGNED_SHORT, 0);
		
		checkGlError("glDrawElements");
	}

	/**
	 * Position plus two uv sets, 28-byte stride; the second set at byte 20 addresses the light
	 * map.
	 */
	private void setAttribsILM_VTL(IDiffuseScaledLMShader pShader) {
		GLES20.glEnableVertexAttribArray(pShader.getRm_Vertex());
		GLES20.glEnableVertexAttribArray(pShader.getRm_TexCoord0());
		GLES20.glEnableVertexAttribArray(pShader.getRm_TexCoord1());
		GLES20.glVertexAttribPointer(pShader.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, (3 + 2 + 2) * 4, 0);
		GLES20.glVertexAttribPointer(pShader.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, (3 + 2 + 2) * 4, 12);
		GLES20.glVertexAttribPointer(pShader.getRm_TexCoord1(), 2, GLES20.GL_FLOAT, false, (3 + 2 + 2) * 4, 20);
	}

    /**
     * Diffuse draw for 20-byte position-plus-uv vertices; the variant below differs only in using
     * the 32-byte stride.
     */
    protected void drawDiffuseVBOTranslatedRotatedScaled(IDiffuseShader shader, FullModel pModel, float pTx, float pTy, float pTz, float pRx, float pRy,
                                                                      float pRz, float pScaleX, float pScaleY, float pScaleZ) {
        // Set the buffers
        bindBuffers(pModel);
        setAttribsIDiffuseVT(shader);

        calculateMVPMatrix(pTx, pTy, pTz, pRx, pRy, pRz, pScaleX, pScaleY, pScaleZ);

        // Combined matrix
        GLES20.glUniformMatrix4fv(shader.getView_proj_matrix(), 1, false, mMVPMatrix, 0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, pModel.getNumIndeces()*3, GLES20.GL_UNSIGNED_SHORT, 0);
        checkGlError("glDrawElements");
    }

	protected void drawDiffuseVBOTranslatedRotatedScaled2(IDiffuseShader shader, FullModel pModel, float pTx, float pTy, float pTz, float pRx, float pRy,
                                                                      float pRz, float pScaleX, float pScaleY, float pScaleZ) {
        // Set the buffers
        bindBuffers(pModel);

        setAttribsIDiffuseVTN(shader);

        calculateMVPMatrix(pTx, pTy, pTz, pRx, pRy, pRz, pScaleX, pScaleY, pScaleZ);

        // Combined matrix
        GLES20.glUniformMatrix4fv(shader.getView_proj_matrix(), 1, false, mMVPMatrix, 0);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, pModel.getNumIndeces()*3, GLES20.GL_UNSIGNED_SHORT, 0);
        checkGlError("glDrawElements");

	}

    /**
     * Draws with the identity model matrix, so the model appears where its vertex data places it.
     */
    protected void drawGenericObjectVBO(DummyShader pShader, FullModel pModel) {
        // Set the buffers
        bindBuffers(pModel);

        GLES20.glEnableVertexAttribArray(pShader.maPositionHandle);
        GLES20.glEnableVertexAttribArray(pShader.maTextureHandle);
        GLES20.glVertexAttribPointer(pShader.maPositionHandle, 3, GLES20.GL_FLOAT, false, 5*4, 0);
        GLES20.glVertexAttribPointer(pShader.maTextureHandle, 2, GLES20.GL_FLOAT, false, 5*4, 12);

        Matrix.setIdentityM(mMMatrix, 0);
        Matrix.setRotateM(mMMatrix, 0, 0.0f, 1.0f, 0, 0);
        rotateMatrix(mMMatrix, 0, 0.0f,0,1,0);
        Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(pShader.muMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, pModel.getNumIndeces()*3, GLES20.GL_UNSIGNED_SHORT, 0);
        checkGlError("glDrawElements");
    }

	/**
	 * Orbits at radius 180 around the origin in the XY plane with Z up; yaw 90 puts the camera at
	 * (180, 0, z). With tilt on and no accelerometer, the height is 200 + 100 * sin(2 pi * phase),
	 * from 100 to 300; phase 0.25 gives 300.
	 */
	protected void positionCamera(double pPhase) {
		
		if (bTilt && (!bAccelerometer)) {
			double tilt = Math.sin(pPhase * Math.PI * 2) * 100.0 + 200;
			pointCameraPosition.z = (float) tilt;
		} else {
			pointCameraPosition.z = 0f;
		}

		float centerX = 0;
		float centerY = 0;
		float centerZ = 0;

		pointCameraPosition.x = 0;
		pointCameraPosition.y = 0;

		float upX = 0;
		float upY = 0;
		float upZ = 1;

		float rad = 180;

		// Degrees are converted to radians by dividing by 360 and multiplying by 2 pi.
		float sinA = (float) (Math.sin(angleYaw / 360.0f * 6.283185f));
		float cosA = (float) (Math.cos(angleYaw / 360.0f * 6.283185f));

		pointCameraPosition.x = rad * sinA;
		pointCameraPosition.y = rad * cosA;

		Matrix.setIdentityM(mVMatrix, 0);
		Matrix.setLookAtM(mVMatrix, 0, 
				pointCameraPosition.x, pointCameraPosition.y, pointCameraPosition.z,
				centerX, centerY, centerZ, upX, upY, upZ);

	}
	
	/**
	 * Camera and target come from two splines evaluated at the same phase, with Z up, so the path
	 * and its aim stay in step.
	 */
	protected void positionCameraByPath(double currentPhase, CameraPath pPath) {
		
		Point3D cameraPoint = pPath.getCameraSpline().getCurrentPoint(currentPhase);
		
		Point3D lookatPoint = pPath.getLookatSpline().getCurrentPoint(currentPhase);
		
		Matrix.setIdentityM(mVMatrix, 0);
		Matrix.setLookAtM(mVMatrix, 0, 
				cameraPoint.x, cameraPoint.y, cameraPoint.z, 
				lookatPoint.x, lookatPoint.y, lookatPoint.z, 
				0f, 0f, 1f);
	}
	
	/**
	 * A zero height falls back to ratio 1; the near and far planes are 20 and 1000, which contain
	 * the orbit radius of 180.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		super.onSurfaceChanged(gl, width, height);
		startTimeMillis = System.currentTimeMillis();
		framesCount = 0;

		float ratio;
		// COnfigure projection
		if (height > 0) {
			ratio = (float) width / height;
		} else {
			ratio = 1;
		}

		if (width >= height) {
			setFOV(mProjMatrix, 25 * FOV_NORMAL, ratio, 20, 1000);
		} else {
			setFOV(mProjMatrix, 40 * FOV_NORMAL, ratio, 20, 1000);
		}

		// Set the clear color to black
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1);

		// The stored size is used by setCameraFOV and by the bloom passes when they restore the
		// viewport.
		screenWidth = width;
		screenHeight = height;

		// Resetting lastFrameTime keeps the first frame after a resize from seeing a large time
		// delta.
		lastFrameTime = System.currentTimeMillis();
	}

	/**
	 * Same rule as onSurfaceChanged, scaled by pScale; FOV_WIDE in portrait would give 40 * 2.5 =
	 * 100 degrees.
	 */
	private void setCameraFOV(float pScale) {

		float ratio;
		// COnfigure projection
		if (screenHeight > 0) {
			ratio = (float) screenWidth / screenHeight;
		} else {
			ratio = 1;
		}

		if (screenWidth >= screenHeight) {
			setFOV(mProjMatrix, 25.0f * pScale, ratio, 20, 1000);
		} else {
			setFOV(mProjMatrix, 40.0f * pScale, ratio, 20, 1000);
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		super.onSurfaceCreated(gl, config);

		// A pending cache cleanup runs once the new surface exists, and the flag is cleared so it
		// does not repeat.
		if (bCleanUpCache) {
			clearCache();

			bCleanUpCache = false;
		}
	}

	/**
	 * Creates two framebuffers, each with a 256-square texture loaded from a PNG as its colour
	 * attachment and a 16-bit depth renderbuffer, then fills the quad buffer used by drawBloom and
	 * drawVignette.
	 */
	private void initBloom() {
        
		if (bCleanUpCache) {
			clearCache();

			bCleanUpCache = false;
		}

		Boolean bFlipHorizontal = true;

		mBloomTextureID = getGLLoader().loadTextureNonPremultiplied("textures/empty256.png", bFlipHorizontal);
		mBloomVertTextureID = getGLLoader().loadTextureNonPremultiplied("textures/empty256_2.png", bFlipHorizontal);

		mBloomFBHeight = 256;
		mBloomFBWidth = 256;
		m_fTexelOffset = 1.0f / mBloomFBWidth;

		// glGenFramebuffers writes the new handle into a direct, native-order int buffer of one
		// element.
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(1 * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		IntBuffer frameBuffers = byteBuf.asIntBuffer();
		GLES20.glGenFramebuffers(1, frameBuffers);
		framebufferHandle = frameBuffers.get(0);

		// ////////
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mBloomTextureID);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferHandle);

		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mBloomTextureID, 0);

		checkGlError("FB 1");

		// Depth renderbuffer
		IntBuffer depthbuffers = ByteBuffer.allocateDirect(4).asIntBuffer();
		GLES20.glGenRenderbuffers(1, depthbuffers);
		checkGlError("FB 1 - glGenRenderbuffers");

		depthbufferHandle = depthbuffers.get(0);

		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthbufferHandle);
		checkGlError("FB 1 - glBindRenderbuffer");

		GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, mBloomFBWidth, mBloomFBHeight);
		checkGlError("FB 1 - glRenderbufferStorage");

		GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, depthbufferHandle);
		checkGlError("FB 1 - glFramebufferRenderbuffer");

		int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		// An incomplete framebuffer is only logged; setup continues and later passes still bind
		// the handle.
		if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
			Log.d(TAG, "Error creating framebufer 1: " + status);
		}
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);

		// ////
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

		// ///// FB VERT

		byteBuf = ByteBuffer.allocateDirect(1 * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		frameBuffers = byteBuf.asIntBuffer();
		GLES20.glGenFramebuffers(1, frameBuffers);
		framebufferVertHandle = frameBuffers.get(0);

		// ////////
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mBloomVertTextureID);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferVertHandle);

		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
				GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
				mBloomVertTextureID, 0);

		checkGlError("FB 2");

		// Depth renderbuffer
		IntBuffer depthbuffers2 = ByteBuffer.allocateDirect(4).asIntBuffer();
		GLES20.glGenRenderbuffers(1, depthbuffers2);
		checkGlError("FB 2 - glGenRenderbuffers");

		depthbufferVertHandle = depthbuffers2.get(0);

		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthbufferVertHandle);
		checkGlError("FB 2 - glBindRenderbuffer");

		GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16,
				mBloomFBWidth, mBloomFBHeight);
		checkGlError("FB 2 - glRenderbufferStorage");

		GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER,
				GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER,
				depthbufferVertHandle);
		checkGlError("FB 2 - glFramebufferRenderbuffer");

		int status2 = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		if (status2 != GLES20.GL_FRAMEBUFFER_COMPLETE) {
			Log.d(TAG, "Error creating framebufer 2: " + status2);
		}

		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
		// ////
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

		// ////////////////////////////////////////////////
		mTriangleVerticesVignette = ByteBuffer
				.allocateDirect(mQuadTriangles.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		mTriangleVerticesVignette.put(mQuadTriangles).position(0);
	}

	/**
	 * Horizontal home-screen scrolling is ignored, so the scene never pans.
	 */
	@Override
	public void setXOffset(float pOffset)
	{
		
	}
	
	@Override
	public void setYOffset(float pOffset) {
		this.yOffset = pOffset;
	}

	/**
	 * A fling sets the impulse to plus or minus 15 divided by autoRotationSpeed; with speed 1 it
	 * starts at 15 and onDrawFrame decays it. A direction of zero counts as positive.
	 */
	public void changeSpeed(float direction) {

		// Impulse
		if (direction < 0) {
			rotationImpulse = -CAMERA_ROTATION_IMPULSE / autoRotationSpeed;
		} else {
			rotationImpulse = CAMERA_ROTATION_IMPULSE / autoRotationSpeed;
		}

	}

	public void setBatteryLevel(float pLevel) {
		batteryLevel = pLevel;
	}

	/**
	 * Maps the coefficient from 0..1 to 90..-90 degrees, then clamps the result: 0.25 gives 45,
	 * and 0.6 gives -18, clamped to -10.
	 */
	@Override
	public void setOrientationCoeffY(float pCoeffY) {
		super.setOrientationCoeffY(pCoeffY);

		// Process the pitch
		anglePitch = -(pCoeffY - 0.5f) * 180.0f; // Map it from -90 to 90 degrees

		anglePitch = clamp(anglePitch, -10, 85); // clamp it
	}

	public void setAccelerometer(boolean pAccelerometer) {
		this.bAccelerometer = pAccelerometer;
	}

	/**
	 * Cinematic mode keeps auto-rotation on, because setCameraMode forces it and this setter is
	 * ignored while that mode is active.
	 */
	public void setAutoRotate(boolean pAutoRotate) {
		if(cameraMode!=CameraMode.Cinematic) {
			this.bAutoRotate = pAutoRotate;
		}
	}
	
	/**
	 * Divides every impulse and sets the decay floor, so larger values turn the camera more
	 * slowly.
	 */
	public void setSpeed(float pSpeed) {
		
		this.autoRotationSpeed = pSpeed;
		
	}

	public void setRotation(Boolean pRotate) {
		this.bRotation = pRotate;
	}

	/**
	 * onDrawFrame reads this flag and reloads all assets on the next frame.
	 */
	public void setResetScene(boolean pResetScene) {
		this.bResetScene = pResetScene;
	}
	
	/**
	 * Cinematic mode also switches the yaw coefficient from 150 to 50, so each unit of impulse
	 * turns the camera three times as fast.
	 */
	public void setCameraMode(CameraMode pCameraMode)
	{
		this.cameraMode = pCameraMode;
		if (cameraMode == CameraMode.Cinematic) {
			bAutoRotate = true;
		}
	}

	/**
	 * Each asset setter flags a reset, so changing any one name reloads the coins, the table and
	 * all their textures.
	 */
	public void setTableTexture(String pTexture) {
		this.tableTexture = pTexture;
		setResetScene(true);
	}

	public void setCoinsType(String pType) {
		this.coinsType = pType;
		setResetScene(true);
	}

	public void setCoinsMaterial(String pMaterial) {
		this.coinsMaterial = pMaterial;
		setResetScene(true);
	}

	public void setCoinsNormalMap(String pNormalMap) {
		this.coinsNormalMap = pNormalMap;
		setResetScene(true);
	}
}
