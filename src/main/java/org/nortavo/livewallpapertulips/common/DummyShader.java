/*
 * A plain textured program, with the handles for position, texture coordinate and matrix held in
 * public fields and read once from the linked program.
 */
package org.nortavo.livewallpapertulips.common;

/**
 * A plain textured shader.
 */
public class DummyShader extends BaseShader {

	private static final String VERTEX = "uniform mat4 uMVPMatrix;\n"
			+ "attribute vec4 aPosition;\n"
			+ "attribute vec2 aTextureCoord;\n"
			+ "varying vec2 vTextureCoord;\n"
			+ "void main() {\n"
			+ "  gl_Position = uMVPMatrix * aPosition;\n"
			+ "  vTextureCoord = aTextureCoord;\n"
			+ "}\n";

	private static final String FRAGMENT = "precision mediump float;\n"
			+ "uniform sampler2D sTexture;\n"
			+ "varying vec2 vTextureCoord;\n"
			+ "void main() {\n"
			+ "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
			+ "}\n";

	/**
	 * Public and not final, so callers read them directly; each is -1 when the linked program does
	 * not use the name.
	 */
	public int maPositionHandle = attribute("aPosition");
	public int maTextureHandle = attribute("aTextureCoord");
	public int muMVPMatrixHandle = uniform("uMVPMatrix");

	public DummyShader() {
		super(VERTEX, FRAGMENT);
	}
}
