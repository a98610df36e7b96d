/*
 * The coin program, built from SphericalMapShader's vertex source and its sphere-colour function,
 * with locations for the inputs DiffuseShader does not look up. The position, uv and matrix
 * locations still come from DiffuseShader, because this vertex source uses the same names.
 */
package org.nortavo.livewallpaperbitcoins.shaders;

/**
 * The coins: the sphere-map colour of SphericalMapShader times the AO map on the second uv.
 */
public class SphericalMapLMShader extends DiffuseShader {

	/**
	 * AO texels below 1 darken the sphere colour; a value of 0.5 halves it.
	 */
	private static final String FRAGMENT = SphericalMapShader.SPHERE_COLOR
			+ "uniform sampler2D aoMap;\n"
			+ "varying vec2 vTexCoordAO;\n"
			+ "void main() {\n"
			+ "  gl_FragColor = sphereColor() * texture2D(aoMap, vTexCoordAO);\n"
			+ "}\n";

	private final int mTexCoord1 = attribute("rm_TexCoord1");
	private final int mNormal = attribute("rm_Normal");
	private final int mViewMatrix = uniform("view_matrix");
	private final int mNormalMap = uniform("normalMap");
	private final int mSphereMap = uniform("sphereMap");
	private final int mAoMap = uniform("aoMap");

	public SphericalMapLMShader() {
		super(SphericalMapShader.VERTEX, FRAGMENT);
	}

	public int getRm_TexCoord1() {
		return mTexCoord1;
	}

	public int getRm_Normal() {
		return mNormal;
	}

	public int getView_matrix() {
		return mViewMatrix;
	}

	public int getNormalMap() {
		return mNormalMap;
	}

	public int getSphereMap() {
		return mSphereMap;
	}

	public int getAoMap() {
		return mAoMap;
	}
}
