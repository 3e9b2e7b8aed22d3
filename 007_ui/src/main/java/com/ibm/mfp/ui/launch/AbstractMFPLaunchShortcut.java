package com.ibm.mfp.ui.launch;

import com.ibm.mfp.ui.Logger;
import com.ibm.mfp.ui.nls.Messages;

import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorPart;

/**
 * Abstract class containing common launching method implementation
 */
public abstract class AbstractMFPLaunchShortcut implements ILaunchShortcut {
	/**
	 * The workbench action used for selection
	 */
	protected IAction action = new Action() {
	};

	/**
	 * Launching from an editor is not supported; only logs a warning.
	 */
	@Override
	public void launch(IEditorPart editor, String mode) {
		// Logged at WARNING, not WARNING_DEBUG, so it is recorded even outside debug mode.
		Logger.log(Logger.WARNING, Messages.Unsupported_Launch);
	}
}
