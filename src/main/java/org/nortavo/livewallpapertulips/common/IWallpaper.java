package org.nortavo.livewallpapertulips.common;

import android.content.Context;

/**
 * What a renderer needs from the wallpaper that runs it.
 */
public interface IWallpaper {

	Context getContext();
}
