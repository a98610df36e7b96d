package org.nortavo.livewallpaperbitcoins.shaders;

/**
 * Reflective glass: the texture looked up by the reflected view direction, more opaque at
 * grazing angles.
 */
public class GlassShader extends DirectionalDiffuseNormalSpecularShader {

	private static final String FRAGMENT = LIGHTING
			+ "void main() {\n"
			+ "  vec3 normal = bumpedNormal();\n"
			+ "  vec3 eye = normalize(vEye);\n"
			+ "  float fresnel = pow(1.0 - max(dot(normal, eye), 0.0), 3.0);\n"
			+ "  vec3 reflected = texture2D(sTexture, reflect(-eye, normal).xy * 0.5 + 0.5).rgb;\n"
			+ "  gl_FragColor = vec4(reflected, 0.2 + 0.8 * fresnel);\n"
			+ "}\n";

	public GlassShader() {
		super(FRAGMENT);
	}
}
