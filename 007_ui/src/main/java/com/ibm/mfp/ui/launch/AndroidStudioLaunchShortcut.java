package com.ibm.mfp.ui.launch;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Launch shortcut that opens the selected project in Android Studio.
 */
public class AndroidStudioLaunchShortcut extends AbstractMFPLaunchShortcut {
	public AndroidStudioLaunchShortcut() {}

	@Override
	public void launch(ISelection selection, String mode) {
		
		// A new delegate per launch, so no selection carries over from earlier launches.
		RunAndroidStudioActionDelegate actionDelegate = new RunAndroidStudioActionDelegate();
	
		// do some testing as run() won't do it
		if (selection.isEmpty() || (selection instanceof StructuredSelection == false)) {
			return;
		}
		
		 // selectionChanged must run first, because run reads the single item it stores.
		 actionDelegate.selectionChanged(action,selection);
		 actionDelegate.run(action);
		 
	}

}
