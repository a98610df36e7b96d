package org.nortavo.livewallpapertulips.common;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A model in GL buffers: interleaved vertex floats and 16-bit triangle indices.
 *
 * The asset is text, numbers split by white space: the count of vertex floats, the count of
 * triangles, the vertex floats, then three indices per triangle.
 */
public class FullModel {

	private int mBufferCoordsID;
	private int mBufferIndecesID;
	private int mNumIndeces;

	private int mDiffuseID;
	private int mNormalMapID;
	private int mLightMapID;

	/**
	 * Returns pModel when it is already loaded, else reads the asset pName and uploads it.
	 */
	public static FullModel loadModel(FullModel pModel, Context pContext, String pName) {
		if (pModel != null) {
			return pModel;
		}
		String[] numbers = new String(GLLoader.readAsset(pContext, pName), StandardCharsets.US_ASCII).trim()
				.split("\\s+");
		int numFloats = Integer.parseInt(numbers[0]);
		FullModel model = new FullModel();
		model.mNumIndeces = Integer.parseInt(numbers[1]);

		FloatBuffer vertices = ByteBuffer.allocateDirect(numFloats * 4).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		for (int i = 0; i < numFloats; i++) {
			vertices.put(Float.parseFloat(numbers[2 + i]));
		}
		ShortBuffer indices = ByteBuffer.allocateDirect(model.mNumIndeces * 3 * 2).order(ByteOrder.nativeOrder())
				.asShortBuffer();
		for (int i = 0; i < model.mNumIndeces * 3; i++) {
			indices.put((short) Integer.parseInt(numbers[2 + numFloats + i]));
		}

		int[] buffers = new int[2];
		GLES20.glGenBuffers(2, buffers, 0);
		model.mBufferCoordsID = buffers[0];
		model.mBufferIndecesID = buffers[1];
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, model.mBufferCoordsID);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, numFloats * 4, vertices.position(0), GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, model.mBufferIndecesID);
		GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, model.mNumIndeces * 3 * 2, indices.position(0),
				GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		return model;
	}

	public void freeGLResources() {
		GLES20.glDeleteBuffers(2, new int[] { mBufferCoordsID, mBufferIndecesID }, 0);
	}

	/**
	 * The number of triangles; draws use three times as many indices.
	 */
	public int getNumIndeces() {
		return mNumIndeces;
	}

	public int getBufferCoordsID() {
		return mBufferCoordsID;
	}

	public int getBufferIndecesID() {
		return mBufferIndecesID;
	}

	public int getDiffuseID() {
		return mDiffuseID;
	}

	public void setDiffuseID(int pDiffuseID) {
		mDiffuseID = pDiffuseID;
	}

	public int getNormalMapID() {
		return mNormalMapID;
	}

	public void setNormalMapID(int pNormalMapID) {
		mNormalMapID = pNormalMapID;
	}

	public int getLightMapID() {
		return mLightMapID;
	}

	public void setLightMapID(int pLightMapID) {
		mLightMapID = pLightMapID;
	}
}
