/*
 * Preference page that edits the same two keys that MFPPreferenceInitializer gives defaults to: a
 * checkbox for mfp_debug_mode and a directory chooser for androidStudioLocation.
 */
package com.ibm.mfp.ui.internal.preferences;

import com.ibm.mfp.ui.MFPUIPlugin;
import com.ibm.mfp.ui.nls.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class MFPPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	
	/**
	 * Constructor
	 */
	public MFPPreferencePage() {
		// GRID mode lays out the field editors in a grid.
		super(FieldEditorPreferencePage.GRID);
		// Binds the page to the plug-in's store, so values saved here are the ones the launch code
		// later reads under androidStudioLocation.
		setPreferenceStore(MFPUIPlugin.getDefault().getPreferenceStore());
		setDescription(Messages.Preference_Page_Description);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.preference.FieldEditorPreferencePage#createFieldEditors()
	 */
	public void createFieldEditors() {
		//Debug mode for MobileFirst Studio
		BooleanFieldEditor enableDebugMode = new BooleanFieldEditor("mfp_debug_mode", Messages.Preference_Page_Checkbox, getFieldEditorParent());
		// The checkbox is stored as a boolean under mfp_debug_mode.
		addField(enableDebugMode);

		//Android Studio Path
		addField(new DirectoryFieldEditor("androidStudioLocation", Messages.Preference_Page_Android_Studio_Location, getFieldEditorParent()));
	}

 
	// we don't use this method
	public void init(IWorkbench workbench) {
	}
}
