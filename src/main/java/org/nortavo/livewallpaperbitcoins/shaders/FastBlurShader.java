/*
 * One blur pass as a GLSL program, with its attribute and uniform locations each read once after
 * linking. The fragment shader sums five taps along one offset vector and scales the sum by
 * bloomFactor, so a horizontal pass and a vertical pass can use the same program with different
 * offsets.
 */
package org.nortavo.livewallpaperbitcoins.shaders;

import org.nortavo.livewallpapertulips.common.BaseShader;

/**
 * One blur pass: five taps along the texel offsets, scaled by the bloom factor.
 */
public class FastBlurShader extends BaseShader {

	private static final String VERTEX = "uniform mat4 uMVPMatrix;\n"
			+ "attribute vec4 a_position;\n"
			+ "attribute vec2 a_texCoord;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "void main() {\n"
			+ "  gl_Position = uMVPMatrix * a_position;\n"
			+ "  vTexCoord = a_texCoord;\n"
			+ "}\n";

	/**
	 * The weights 0.4 + 2×0.2 + 2×0.1 add to 1, so a bloomFactor of 1 keeps the brightness and 1.5
	 * raises it by half. Offsets are in texture coordinates: on a texture 256 texels wide,
	 * texelOffsetX 1/256 with texelOffsetY 0 reaches one and two texels to the left and right.
	 */
	private static final String FRAGMENT = "precision mediump float;\n"
			+ "uniform sampler2D sTexture;\n"
			+ "uniform float bloomFactor;\n"
			+ "uniform float texelOffsetX;\n"
			+ "uniform float texelOffsetY;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "void main() {\n"
			+ "  vec2 offset = vec2(texelOffsetX, texelOffsetY);\n"
			+ "  vec4 sum = texture2D(sTexture, vTexCoord) * 0.4\n"
			+ "      + (texture2D(sTexture, vTexCoord - offset) + texture2D(sTexture, vTexCoord + offset)) * 0.2\n"
			+ "      + (texture2D(sTexture, vTexCoord - offset * 2.0) + texture2D(sTexture, vTexCoord + offset * 2.0)) * 0.1;\n"
			+ "  gl_FragColor = sum * bloomFactor;\n"
			+ "}\n";

	private final int mPosition = attribute("a_position");
	private final int mTexCoord = attribute("a_texCoord");
	private final int mMVPMatrix = uniform("uMVPMatrix");
	private final int mTexture = uniform("sTexture");
	private final int mBloomFactor = uniform("bloomFactor");
	private final int mTexelOffsetX = uniform("texelOffsetX");
	private final int mTexelOffsetY = uniform("texelOffsetY");

	public FastBlurShader() {
		super(VERTEX, FRAGMENT);
	}

	public int getA_position() {
		return mPosition;
	}

	public int getA_texCoord() {
		return mTexCoord;
	}

	public int getuMVPMatrix() {
		return mMVPMatrix;
	}

	public int getsTexture() {
		return mTexture;
	}

	public int getBloomFactor() {
		return mBloomFactor;
	}

	public int getTexelOffsetX() {
		return mTexelOffsetX;
	}

	public int getTexelOffsetY() {
		return mTexelOffsetY;
	}
}
