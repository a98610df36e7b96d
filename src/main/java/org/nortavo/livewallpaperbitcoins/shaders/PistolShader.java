/*
 * A normal-mapped program: the vertex shader passes the uv, a vector toward the camera and the
 * tangent-space basis, and LIGHTING turns these into a lit colour. This class adds the normal,
 * tangent and binormal locations to DiffuseShader's. Its own main lights from a fixed eye
 * direction of (0, 0, 1), while subclasses reuse VERTEX and LIGHTING with a main of their own.
 */
package org.nortavo.livewallpaperbitcoins.shaders;

/**
 * Normal-mapped diffuse with a specular term, seen from a fixed direction. Its vertex shader and
 * lighting are shared by the shaders that read the same tangent-space layout.
 */
public class PistolShader extends DiffuseShader {

	/**
	 * The inverse view matrix carries the view origin back out of view space, giving the camera
	 * position, so vEye points from the vertex to the camera. The tangent, binormal and normal
	 * columns then take a normal-map vector into the mesh's space.
	 */
	static final String VERTEX = "uniform mat4 view_proj_matrix;\n"
			+ "uniform mat4 matViewInverse;\n"
			+ "attribute vec4 rm_Vertex;\n"
			+ "attribute vec2 rm_TexCoord0;\n"
			+ "attribute vec3 rm_Normal;\n"
			+ "attribute vec3 rm_Tangent;\n"
			+ "attribute vec3 rm_Binormal;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "varying vec3 vEye;\n"
			+ "varying mat3 vTangentSpace;\n"
			+ "void main() {\n"
			+ "  gl_Position = view_proj_matrix * rm_Vertex;\n"
			+ "  vTexCoord = rm_TexCoord0;\n"
			+ "  vEye = (matViewInverse * vec4(0.0, 0.0, 0.0, 1.0)).xyz - rm_Vertex.xyz;\n"
			+ "  vTangentSpace = mat3(rm_Tangent, rm_Binormal, rm_Normal);\n"
			+ "}\n";

	/**
	 * Declares bumpedNormal() and litColor(eye), the diffuse and specular colour seen from eye.
	 */
	static final String LIGHTING = "precision mediump float;\n"
			+ "uniform sampler2D sTexture;\n"
			+ "uniform sampler2D sNormalMap;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "varying vec3 vEye;\n"
			+ "varying mat3 vTangentSpace;\n"
			+ "vec3 bumpedNormal() {\n"
			+ "  return normalize(vTangentSpace * (texture2D(sNormalMap, vTexCoord).xyz * 2.0 - 1.0));\n"
			+ "}\n"
			+ "vec4 litColor(vec3 eye) {\n"
			+ "  vec3 normal = bumpedNormal();\n"
			+ "  vec3 light = normalize(vec3(0.3, 0.3, 1.0));\n"
			+ "  float specular = pow(max(dot(reflect(-light, normal), eye), 0.0), 16.0);\n"
			+ "  return vec4(texture2D(sTexture, vTexCoord).rgb * max(dot(normal, light), 0.0) + specular, 1.0);\n"
			+ "}\n";

	private final int mNormal = attribute("rm_Normal");
	private final int mTangent = attribute("rm_Tangent");
	private final int mBinormal = attribute("rm_Binormal");

	public PistolShader() {
		this(VERTEX, LIGHTING + "void main() {\n  gl_FragColor = litColor(vec3(0.0, 0.0, 1.0));\n}\n");
	}

	protected PistolShader(String pVertexSource, String pFragmentSource) {
		super(pVertexSource, pFragmentSource);
	}

	public int getRm_Normal() {
		return mNormal;
	}

	public int getRm_Tangent() {
		return mTangent;
	}

	public int getRm_Binormal() {
		return mBinormal;
	}
}
