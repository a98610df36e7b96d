/*
 * A sphere-mapping program whose sources are package-visible so SphericalMapLMShader can reuse
 * them. The vertex shader turns the normal into view space and passes both uvs on; sphereColor
 * tilts that normal by the normal map and reads the sphere map at its xy.
 */
package org.nortavo.livewallpaperbitcoins.shaders;

import org.nortavo.livewallpapertulips.common.BaseShader;

/**
 * Colours a surface from a sphere map, looked up by its view-space normal bent by a normal map.
 */
public class SphericalMapShader extends BaseShader {

	/**
	 * A w of 0 makes view_matrix rotate the normal without translating it.
	 */
	static final String VERTEX = "uniform mat4 view_proj_matrix;\n"
			+ "uniform mat4 view_matrix;\n"
			+ "attribute vec4 rm_Vertex;\n"
			+ "attribute vec2 rm_TexCoord0;\n"
			+ "attribute vec2 rm_TexCoord1;\n"
			+ "attribute vec3 rm_Normal;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "varying vec2 vTexCoordAO;\n"
			+ "varying vec3 vNormal;\n"
			+ "void main() {\n"
			+ "  gl_Position = view_proj_matrix * rm_Vertex;\n"
			+ "  vTexCoord = rm_TexCoord0;\n"
			+ "  vTexCoordAO = rm_TexCoord1;\n"
			+ "  vNormal = (view_matrix * vec4(rm_Normal, 0.0)).xyz;\n"
			+ "}\n";

	/**
	 * Declares sphereColor(), the sphere map's colour for this fragment.
	 */
	static final String SPHERE_COLOR = "precision mediump float;\n"
			+ "uniform sampler2D normalMap;\n"
			+ "uniform sampler2D sphereMap;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "varying vec3 vNormal;\n"
			+ "vec4 sphereColor() {\n"
			+ "  vec3 bump = texture2D(normalMap, vTexCoord).xyz * 2.0 - 1.0;\n"
			+ "  vec3 normal = normalize(normalize(vNormal) + vec3(bump.xy, 0.0));\n"
			+ "  return texture2D(sphereMap, normal.xy * 0.5 + 0.5);\n"
			+ "}\n";

	public SphericalMapShader() {
		super(VERTEX, SPHERE_COLOR + "void main() {\n  gl_FragColor = sphereColor();\n}\n");
	}
}
