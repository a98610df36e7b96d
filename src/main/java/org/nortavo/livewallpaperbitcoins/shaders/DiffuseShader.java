/*
 * Compiles a textured GLSL program and exposes the locations of its position, uv and matrix inputs
 * through IDiffuseShader. The location fields are read after BaseShader has linked whatever
 * sources the constructor was given, so subclass sources must use rm_Vertex, rm_TexCoord0 and
 * view_proj_matrix, or the getters return -1.
 */
package org.nortavo.livewallpaperbitcoins.shaders;

import org.nortavo.livewallpapertulips.common.BaseShader;

/**
 * Draws its texture as it is. Subclasses that read the same attributes give their own sources.
 */
public class DiffuseShader extends BaseShader implements IDiffuseShader {

	/**
	 * Package-visible so ShadowShader can pair it with its own fragment source.
	 */
	static final String VERTEX = "uniform mat4 view_proj_matrix;\n"
			+ "attribute vec4 rm_Vertex;\n"
			+ "attribute vec2 rm_TexCoord0;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "void main() {\n"
			+ "  gl_Position = view_proj_matrix * rm_Vertex;\n"
			+ "  vTexCoord = rm_TexCoord0;\n"
			+ "}\n";

	private static final String FRAGMENT = "precision mediump float;\n"
			+ "uniform sampler2D sTexture;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "void main() {\n"
			+ "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
			+ "}\n";

	private final int mVertex = attribute("rm_Vertex");
	private final int mTexCoord0 = attribute("rm_TexCoord0");
	private final int mViewProjMatrix = uniform("view_proj_matrix");

	public DiffuseShader() {
		this(VERTEX, FRAGMENT);
	}

	protected DiffuseShader(String pVertexSource, String pFragmentSource) {
		super(pVertexSource, pFragmentSource);
	}

	@Override
	public int getRm_Vertex() {
		return mVertex;
	}

	@Override
	public int getRm_TexCoord0() {
		return mTexCoord0;
	}

	@Override
	public int getView_proj_matrix() {
		return mViewProjMatrix;
	}
}
