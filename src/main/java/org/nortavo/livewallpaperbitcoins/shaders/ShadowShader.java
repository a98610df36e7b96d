/*
 * Reuses DiffuseShader's vertex shader and writes black with the texture's alpha, which darkens
 * what lies beneath only when blending is enabled.
 */
package org.nortavo.livewallpaperbitcoins.shaders;

/**
 * Draws the texture's alpha as a dark shadow.
 */
public class ShadowShader extends DiffuseShader {

	private static final String FRAGMENT = "precision mediump float;\n"
			+ "uniform sampler2D sTexture;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "void main() {\n"
			+ "  gl_FragColor = vec4(0.0, 0.0, 0.0, texture2D(sTexture, vTexCoord).a);\n"
			+ "}\n";

	public ShadowShader() {
		super(VERTEX, FRAGMENT);
	}
}
