/*
 * A base for wallpaper renderers: GLSurfaceView calls onSurfaceCreated, onSurfaceChanged and
 * onDrawFrame on its GL thread, and these call the abstract steps a subclass supplies. Setters
 * store the scroll offsets and tilt coefficient for the frame code to read. calculateMVPMatrix
 * reads mVMatrix and mProjMatrix, so a subclass must set both before calling it; each call then
 * builds a fresh model matrix and mMVPMatrix.
 */
package org.nortavo.livewallpapertulips.common;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL thread's side of a wallpaper: builds the shaders and loads the scene on a new surface,
 * keeps the projection matrices and draws each frame at no more than maxFPS.
 */
public abstract class BaseRenderer implements GLSurfaceView.Renderer {

	/**
	 * The runtime class's simple name, so each subclass logs under its own name.
	 */
	protected String TAG = getClass().getSimpleName();

	protected IWallpaper mWallpaper;
	private GLLoader mGLLoader;

	protected float xOffset;
	protected float yOffset;
	/**
	 * 0.5 is what the accelerometer mapping gives for a level device, and it is used until a
	 * sensor value arrives.
	 */
	protected float orientationCoeffY = 0.5f;

	protected boolean bDebug;
	/**
	 * Must stay above zero, because onDrawFrame divides 1000 by it.
	 */
	protected int maxFPS = 60;
	protected boolean bTilt;
	protected boolean bVignette;

	protected float angleYaw;
	protected long lastFrameTime;
	protected long cameraTimer;
	/**
	 * Counts each frame that gets past onDrawFrame's limiter.
	 */
	protected int framesCount;

	protected float[] mMMatrix = new float[16];
	protected float[] mVMatrix = new float[16];
	protected float[] mProjMatrix = new float[16];
	protected float[] mMVPMatrix = new float[16];
	protected float[] mOrthoMatrix = new float[16];
	/**
	 * Scratch space for view × model, since multiplyMM needs a result array separate from its
	 * inputs.
	 */
	private float[] mTempMatrix = new float[16];

	public BaseRenderer(Context pContext, IWallpaper pWallpaper) {
		mWallpaper = pWallpaper;
		mGLLoader = new GLLoader(pContext);
	}

	protected abstract void createShaders();

	public abstract void freeGLResources();

	protected abstract void loadGLData();

	protected abstract void loadModels();

	protected abstract void loadTextures();

	protected abstract void bindBuffers(FullModel pModel);

	protected abstract void drawObjects();

	protected abstract void drawVignette();

	/**
	 * Frees the loader's textures and empties its cache, so the next load reads the files again.
	 */
	protected void clearCache() {
		mGLLoader.clearCache();
	}

	protected GLLoader getGLLoader() {
		return mGLLoader;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Runs on each new GL context: the shaders must exist before loadGLData, and objects from
		// a lost context have to be rebuilt.
		createShaders();
		loadGLData();
	}

	/**
	 * The orthographic matrix maps x and y in -1..1 to the whole screen for any z from -1 to -10.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		Matrix.orthoM(mOrthoMatrix, 0, -1, 1, -1, 1, 1, 10);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// The time left in this frame's budget, counted from the end of the last draw. With maxFPS
		// 60 the budget is 1000 / 60 = 16 ms in integer maths, so a frame that starts 10 ms after
		// the previous one sleeps 6 ms; the cap comes out near 62 frames a second.
		long wait = 1000 / maxFPS - (System.currentTimeMillis() - lastFrameTime);
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and draws the frame anyway rather than skipping it.
				Thread.currentThread().interrupt();
			}
		}
		framesCount++;
		drawObjects();
		// The vignette is drawn after the scene, so it lies on top of it.
		if (bVignette) {
			drawVignette();
		}
		// Stamped after drawing, so the next wait subtracts only the idle time since this frame
		// finished.
		lastFrameTime = System.currentTimeMillis();
	}

	public void setXOffset(float pOffset) {
		xOffset = pOffset;
	}

	public void setYOffset(float pOffset) {
		yOffset = pOffset;
	}

	public void setOrientationCoeffY(float pCoeffY) {
		orientationCoeffY = pCoeffY;
	}

	protected void checkGlError(String pOp) {
		int error;
		// glGetError reports one flag per call, so the loop logs each queued error and leaves none
		// behind for the next check.
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Log.e(TAG, pOp + ": glError " + error);
		}
	}

	protected void setTexture2D(int pUnit, int pTextureId, int pSamplerUniform) {
		// With pUnit 1, unit GL_TEXTURE1 gets the texture and the sampler reads unit 1. The
		// program must already be in use, because glUniform1i sets the current program.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + pUnit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, pTextureId);
		GLES20.glUniform1i(pSamplerUniform, pUnit);
	}

	/**
	 * mMMatrix is translate, rotate around x, y, z (degrees), scale; mMVPMatrix is projection x
	 * view x model.
	 */
	protected void calculateMVPMatrix(float pTx, float pTy, float pTz, float pRx, float pRy, float pRz,
			float pScaleX, float pScaleY, float pScaleZ) {
		// translateM and rotateM multiply on the right, so a vertex is scaled first, then turned
		// about z, y and x in that order, then moved.
		Matrix.setIdentityM(mMMatrix, 0);
		Matrix.translateM(mMMatrix, 0, pTx, pTy, pTz);
		rotateMatrix(mMMatrix, 0, pRx, 1, 0, 0);
		rotateMatrix(mMMatrix, 0, pRy, 0, 1, 0);
		rotateMatrix(mMMatrix, 0, pRz, 0, 0, 1);
		Matrix.scaleM(mMMatrix, 0, pScaleX, pScaleY, pScaleZ);
		// Each call overwrites mMMatrix and mMVPMatrix, so the result must be used before the next
		// object's call.
		Matrix.multiplyMM(mTempMatrix, 0, mVMatrix, 0, mMMatrix, 0);
		Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mTempMatrix, 0);
	}

	protected void setFOV(float[] pMatrix, float pFovDegrees, float pRatio, float pNear, float pFar) {
		Matrix.perspectiveM(pMatrix, 0, pFovDegrees, pRatio, pNear, pFar);
	}

	protected void rotateMatrix(float[] pMatrix, int pOffset, float pAngle, float pX, float pY, float pZ) {
		Matrix.rotateM(pMatrix, pOffset, pAngle, pX, pY, pZ);
	}

	protected void invertMatrix(float[] pInverse, int pInverseOffset, float[] pMatrix, int pMatrixOffset) {
		Matrix.invertM(pInverse, pInverseOffset, pMatrix, pMatrixOffset);
	}

	protected float clamp(float pValue, float pMin, float pMax) {
		// clamp(1.5, 0, 1) gives 1 and clamp(-2, 0, 1) gives 0; when pMin is above pMax the result
		// is pMin.
		return Math.max(pMin, Math.min(pMax, pValue));
	}
}
