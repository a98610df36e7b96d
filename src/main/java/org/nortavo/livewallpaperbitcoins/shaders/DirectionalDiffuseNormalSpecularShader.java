package org.nortavo.livewallpaperbitcoins.shaders;

/**
 * The lighting of PistolShader seen from the camera, whose position comes from the inverse view
 * matrix.
 */
public class DirectionalDiffuseNormalSpecularShader extends PistolShader {

	private final int mMatViewInverse = uniform("matViewInverse");

	public DirectionalDiffuseNormalSpecularShader() {
		this(LIGHTING + "void main() {\n  gl_FragColor = litColor(normalize(vEye));\n}\n");
	}

	protected DirectionalDiffuseNormalSpecularShader(String pFragmentSource) {
		super(VERTEX, pFragmentSource);
	}

	public int getMatViewInverse() {
		return mMatViewInverse;
	}
}
