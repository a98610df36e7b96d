/*
 * A program that shades by a per-vertex float: the vertex shader passes rm_AO on and the fragment
 * shader writes it as grey. The locations of position, that value and the matrix are each read
 * once after linking.
 */
package org.nortavo.livewallpaperbitcoins.shaders;

import org.nortavo.livewallpapertulips.common.BaseShader;

/**
 * Draws each vertex's ambient-occlusion value as its grey level.
 */
public class VertexVignetteShader extends BaseShader {

	private static final String VERTEX = "uniform mat4 view_proj_matrix;\n"
			+ "attribute vec4 rm_Vertex;\n"
			+ "attribute float rm_AO;\n"
			+ "varying float vAO;\n"
			+ "void main() {\n"
			+ "  gl_Position = view_proj_matrix * rm_Vertex;\n"
			+ "  vAO = rm_AO;\n"
			+ "}\n";

	/**
	 * Interpolated across each triangle: 0 is black, 1 is white and 0.5 is mid grey; values
	 * outside 0..1 are clamped when written to the colour buffer.
	 */
	private static final String FRAGMENT = "precision mediump float;\n"
			+ "varying float vAO;\n"
			+ "void main() {\n"
			+ "  gl_FragColor = vec4(vec3(vAO), 1.0);\n"
			+ "}\n";

	private final int mVertex = attribute("rm_Vertex");
	private final int mAO = attribute("rm_AO");
	private final int mViewProjMatrix = uniform("view_proj_matrix");

	public VertexVignetteShader() {
		super(VERTEX, FRAGMENT);
	}

	public int getRm_Vertex() {
		return mVertex;
	}

	public int getRM_AO() {
		return mAO;
	}

	public int getView_proj_matrix() {
		return mViewProjMatrix;
	}
}
