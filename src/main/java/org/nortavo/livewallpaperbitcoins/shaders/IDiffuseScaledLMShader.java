package org.nortavo.livewallpaperbitcoins.shaders;

/**
 * A textured shader with a light map on a second uv and a scale for the first uv.
 */
public interface IDiffuseScaledLMShader extends IDiffuseShader {

	int getRm_TexCoord1();

	int getDiffuseScale();
}
