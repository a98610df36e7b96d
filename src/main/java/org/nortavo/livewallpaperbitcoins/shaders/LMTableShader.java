/*
 * The table program: its vertex shader scales the first uv by diffuseScale and passes the second
 * uv on unchanged, and its fragment shader multiplies the two textures. The base locations come
 * from DiffuseShader; this class adds the second uv, the scale and the two sampler locations.
 */
package org.nortavo.livewallpaperbitcoins.shaders;

/**
 * The table: its texture, repeated diffuseScale times along the first uv, times the light map on
 * the second uv.
 */
public class LMTableShader extends DiffuseShader implements IDiffuseScaledLMShader {

	/**
	 * With diffuseScale 4, uv 0..1 becomes 0..4 and the texture repeats four times across the
	 * table, which needs a repeat wrap mode on that texture; the light map stays at one copy.
	 */
	private static final String VERTEX = "uniform mat4 view_proj_matrix;\n"
			+ "uniform float diffuseScale;\n"
			+ "attribute vec4 rm_Vertex;\n"
			+ "attribute vec2 rm_TexCoord0;\n"
			+ "attribute vec2 rm_TexCoord1;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "varying vec2 vTexCoordLM;\n"
			+ "void main() {\n"
			+ "  gl_Position = view_proj_matrix * rm_Vertex;\n"
			+ "  vTexCoord = rm_TexCoord0 * diffuseScale;\n"
			+ "  vTexCoordLM = rm_TexCoord1;\n"
			+ "}\n";

	/**
	 * A white light-map texel leaves the table colour as it is; the two samplers must point at
	 * different texture units.
	 */
	private static final String FRAGMENT = "precision mediump float;\n"
			+ "uniform sampler2D sTexture;\n"
			+ "uniform sampler2D sLM;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "varying vec2 vTexCoordLM;\n"
			+ "void main() {\n"
			+ "  gl_FragColor = texture2D(sTexture, vTexCoord) * texture2D(sLM, vTexCoordLM);\n"
			+ "}\n";

	private final int mTexCoord1 = attribute("rm_TexCoord1");
	private final int mDiffuseScale = uniform("diffuseScale");
	private final int mSTexture = uniform("sTexture");
	private final int mSLM = uniform("sLM");

	public LMTableShader() {
		super(VERTEX, FRAGMENT);
	}

	@Override
	public int getRm_TexCoord1() {
		return mTexCoord1;
	}

	@Override
	public int getDiffuseScale() {
		return mDiffuseScale;
	}

	public int getSTexture() {
		return mSTexture;
	}

	public int getSLM() {
		return mSLM;
	}
}
