/*
 * Uses the real assets: wood.pkm declares 8 x 8 texels and face1.png decodes to 16 x 16 pixels.
 * The tests check that each path is uploaded once until clearCache, that memory use only grows,
 * and that a bad asset throws an error naming its path.
 */
package org.nortavo.livewallpapertulips.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GLLoaderTest {

	private static final String WOOD = "textures/table/wood.pkm";
	private static final String FACE = "textures/faces/face1.png";

	private final GLLoader mLoader = new GLLoader(RuntimeEnvironment.getApplication());

	@Test
	public void texturesAreUploadedOncePerPathUntilTheCacheIsCleared() {
		int wood = mLoader.loadETC1Texture(WOOD);
		// The PKM header gives 8 x 8 texels: four 8-byte blocks.
		assertEquals(32, mLoader.getMemoryUsed());
		int face = mLoader.loadTextureNonPremultiplied(FACE, false);
		// The bitmap adds 16 * 16 pixels at 4 bytes each, which is 1024.
		assertEquals(32 + 16 * 16 * 4, mLoader.getMemoryUsed());

		assertEquals(wood, mLoader.loadETC1Texture(WOOD));
		// A cache hit ignores the flip flag and uploads nothing, so memory use stays the same.
		assertEquals(face, mLoader.loadTextureNonPremultiplied(FACE, true));
		assertEquals(32 + 16 * 16 * 4, mLoader.getMemoryUsed());

		mLoader.clearCache();
		// After clearCache the path is uploaded again under a new id, and its 32 bytes are counted
		// a second time.
		assertNotEquals(wood, mLoader.loadETC1Texture(WOOD));
		assertEquals(2 * 32 + 16 * 16 * 4, mLoader.getMemoryUsed());
	}

	@Test
	public void missingAssetsAndFilesThatAreNotPkmAreErrorsNamingThem() {
		Exception missing = assertThrows(IllegalArgumentException.class,
				() -> mLoader.loadTextureNonPremultiplied("textures/none.png", false));
		assertTrue(missing.getMessage().contains("textures/none.png"));

		// A PNG fails the "PKM 10" magic check.
		Exception notPkm = assertThrows(IllegalArgumentException.class, () -> mLoader.loadETC1Texture(FACE));
		assertTrue(notPkm.getMessage().contains(FACE));
	}
}
