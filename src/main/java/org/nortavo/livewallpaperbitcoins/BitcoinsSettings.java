package org.nortavo.livewallpaperbitcoins;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings; the engine applies each change as it is saved.
 */
public class BitcoinsSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
