/*
 * Sets the default values of the plug-in's two preferences in its preference store.
 */
package com.ibm.mfp.ui.internal.preferences;

import com.ibm.mfp.ui.MFPUIPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */
public class MFPPreferenceInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
	    //Android Studio Path
		IPreferenceStore store = MFPUIPlugin.getDefault().getPreferenceStore();
		// The value now stored becomes the default, so androidStudioLocation defaults to whatever
		// was last saved, or an empty string if nothing was.
		String prevFolder = store.getString("androidStudioLocation");
		store.setDefault("androidStudioLocation", prevFolder);
		
		// Debug mode is off unless the user turns it on.
		store.setDefault("mfp_debug_mode", false);
	}

}
