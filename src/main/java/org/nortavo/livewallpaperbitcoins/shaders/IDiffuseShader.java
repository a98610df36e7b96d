package org.nortavo.livewallpaperbitcoins.shaders;

/**
 * A textured shader: position and uv, one combined matrix.
 */
public interface IDiffuseShader {

	int getRm_Vertex();

	int getRm_TexCoord0();

	int getView_proj_matrix();
}
