/*
 * A textured program lit per vertex: the vertex shader computes one brightness for each vertex,
 * and the fragment shader scales the texture colour by its interpolated value. It adds the normal
 * location to DiffuseShader's.
 */
package org.nortavo.livewallpaperbitcoins.shaders;

/**
 * Its texture lit by one fixed light from above.
 */
public class StoneShader extends DiffuseShader implements INormalShader {

	/**
	 * 0.3 is the floor for faces turned away from the light. A normal of (0, 0, 1) gets 0.3 + 0.7
	 * × 0.92 ≈ 0.94, and one facing the light gets 1.
	 */
	private static final String VERTEX = "uniform mat4 view_proj_matrix;\n"
			+ "attribute vec4 rm_Vertex;\n"
			+ "attribute vec2 rm_TexCoord0;\n"
			+ "attribute vec3 rm_Normal;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "varying float vLight;\n"
			+ "void main() {\n"
			+ "  gl_Position = view_proj_matrix * rm_Vertex;\n"
			+ "  vTexCoord = rm_TexCoord0;\n"
			+ "  vLight = 0.3 + 0.7 * max(dot(normalize(rm_Normal), normalize(vec3(0.3, 0.3, 1.0))), 0.0);\n"
			+ "}\n";

	private static final String FRAGMENT = "precision mediump float;\n"
			+ "uniform sampler2D sTexture;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "varying float vLight;\n"
			+ "void main() {\n"
			+ "  gl_FragColor = vec4(texture2D(sTexture, vTexCoord).rgb * vLight, 1.0);\n"
			+ "}\n";

	private final int mNormal = attribute("rm_Normal");

	public StoneShader() {
		super(VERTEX, FRAGMENT);
	}

	@Override
	public int getRm_Normal() {
		return mNormal;
	}
}
