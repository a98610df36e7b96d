package org.nortavo.livewallpaperbitcoins.shaders;

/**
 * A shader reading position, uv and normal.
 */
public interface INormalShader {

	int getRm_Vertex();

	int getRm_TexCoord0();

	int getRm_Normal();
}
