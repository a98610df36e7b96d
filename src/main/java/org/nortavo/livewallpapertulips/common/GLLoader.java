/*
 * Reads texture assets and uploads them to the current OpenGL ES 2.0 context, keeping one GL
 * texture id per asset path so that a repeated request returns the same id without reading or
 * uploading again. Both load methods read the bytes through readAsset and get a bound, configured
 * texture from createTexture, which also records the id in mCache. They then upload the pixels and
 * add their byte size to memoryUsed. clearCache deletes the cached ids and empties the map, while
 * memoryUsed keeps growing. As with any GLES20 call, the methods must run on the thread that owns
 * the GL context.
 */
package org.nortavo.livewallpapertulips.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.ETC1;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Loads textures from the assets into GL, once per asset path until clearCache.
 */
public class GLLoader {

	/**
	 * Size of the PKM header: 6 bytes of magic, a 2-byte format field and four 2-byte sizes at
	 * offsets 8 to 15, followed by the ETC1 blocks.
	 */
	private static final int PKM_HEADER_SIZE = 16;

	private final Context mContext;
	/**
	 * Maps an asset path to its GL texture id; createTexture adds the entry before the pixels are
	 * uploaded.
	 */
	private final HashMap<String, Integer> mCache = new HashMap<>();
	/**
	 * Running total of uploaded bytes, from bitmap byte counts and ETC1 data sizes; nothing lowers
	 * it, so a reload after clearCache is counted again.
	 */
	private long memoryUsed;

	public GLLoader(Context pContext) {
		mContext = pContext;
	}

	static byte[] readAsset(Context pContext, String pAsset) {
		try (InputStream input = pContext.getAssets().open(pAsset)) {
			return input.readAllBytes();
		} catch (IOException e) {
			// A missing or unreadable asset becomes an IllegalArgumentException whose message
			// names the path.
			throw new IllegalArgumentException("Cannot read asset " + pAsset, e);
		}
	}

	public int loadTextureNonPremultiplied(String pAsset, Boolean bFlip) {
		return loadTextureNonPremultiplied(pAsset, bFlip, false, false);
	}

	/**
	 * Decodes a PNG without premultiplied alpha, mirrored horizontally when bFlip is set.
	 */
	public int loadTextureNonPremultiplied(String pAsset, Boolean bFlip, boolean bMipmaps, boolean bRepeat) {
		// A cache hit returns the earlier id whatever bFlip, bMipmaps and bRepeat say on this
		// call.
		Integer cached = mCache.get(pAsset);
		if (cached != null) {
			return cached;
		}
		byte[] data = readAsset(mContext, pAsset);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Keeps the colour channels as stored rather than multiplied by alpha.
		options.inPremultiplied = false;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		// bFlip is unboxed here, so a null value throws.
		if (bFlip) {
			android.graphics.Matrix mirror = new android.graphics.Matrix();
			mirror.preScale(-1, 1);
			// preScale(-1, 1) negates x, so column c lands at width - 1 - c in the new bitmap.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mirror, false);
		}
		// The texture stays bound, and texImage2D and glGenerateMipmap act on the bound texture.
		int textureId = createTexture(pAsset, bMipmaps, bRepeat);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		if (bMipmaps) {
			GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
		}
		// Counted before recycle frees the pixels; a 16 x 16 bitmap at 4 bytes a pixel adds 1024.
		memoryUsed += bitmap.getByteCount();
		bitmap.recycle();
		return textureId;
	}

	/**
	 * Uploads a PKM file: "PKM 10", the format, the width and height rounded up to blocks of 4,
	 * then the width and height, all big-endian, and the ETC1 data.
	 */
	public int loadETC1Texture(String pAsset) {
		Integer cached = mCache.get(pAsset);
		if (cached != null) {
			return cached;
		}
		ByteBuffer data = ByteBuffer.wrap(readAsset(mContext, pAsset));
		if (data.limit() < PKM_HEADER_SIZE
				|| !"PKM 10".equals(new String(data.array(), 0, 6, StandardCharsets.US_ASCII))) {
			throw new IllegalArgumentException(pAsset + " is not a PKM file");
		}
		// ByteBuffer reads big-endian by default; the mask gives 0..65535, so 0x8000 reads as
		// 32768 rather than a negative number.
		int extendedWidth = data.getShort(8) & 0xffff;
		int extendedHeight = data.getShort(10) & 0xffff;
		int width = data.getShort(12) & 0xffff;
		int height = data.getShort(14) & 0xffff;
		// ETC1 stores each 4 x 4 block in 8 bytes, so an 8 x 8 extended size gives 2 * 2 * 8 = 32
		// bytes.
		int size = (extendedWidth / 4) * (extendedHeight / 4) * 8;
		if (data.limit() < PKM_HEADER_SIZE + size) {
			throw new IllegalArgumentException(pAsset + " is shorter than its PKM header says");
		}
		// slice starts at this position, so GL receives only the block data after the header.
		data.position(PKM_HEADER_SIZE);
		int textureId = createTexture(pAsset, false, false);
		GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, ETC1.ETC1_RGB8_OES, width, height, 0, size,
				data.slice());
		memoryUsed += size;
		return textureId;
	}

	private int createTexture(String pAsset, boolean bMipmaps, boolean bRepeat) {
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
		// Mipmap minification is used only when the caller also generates mipmaps.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
				bMipmaps ? GLES20.GL_LINEAR_MIPMAP_LINEAR : GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		int wrap = bRepeat ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE;
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
		mCache.put(pAsset, textures[0]);
		return textures[0];
	}

	/**
	 * Deletes every cached texture from GL and forgets it.
	 */
	public void clearCache() {
		// Each id is deleted in its own call before the map is emptied.
		for (int textureId : mCache.values()) {
			GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
		}
		mCache.clear();
	}

	/**
	 * Bytes of texture data uploaded since this loader was made.
	 */
	public long getMemoryUsed() {
		return memoryUsed;
	}
}
