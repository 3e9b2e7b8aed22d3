package com.ibm.mfp.ui.launch;

import java.util.Iterator;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * A base class that implements common methods and members needed to launch things from the workbench. The action is only enabled
 * when exactly one item is selected.
 */
public abstract class AbstractMFPWorkbenchWindowActionDelegate implements IWorkbenchWindowActionDelegate {
	/**
	 * The current workbench window
	 */
	protected IWorkbenchWindow window;

	/**
	 * The mode to launch the configuration with
	 */
	protected String launchMode = ILaunchManager.RUN_MODE;

	/**
	 * The object in the workspace that is the selection. Can be null if there is no selection
	 */
	protected Object selection;

	/**
	 * Returns the project for the selected resource
	 * 
	 * @return the project for the selected resource
	 */
	protected abstract IProject getProject();

	/**
	 * Stores the single selected item and enables the action; disables the action if the selection is empty, not structured or
	 * contains more than one item.
	 */
	@Override
	public void selectionChanged(IAction action, ISelection sel) {
		// Reset first, so a rejected selection never leaves an earlier item behind.
		selection = null;

		if (sel == null || sel.isEmpty() || (!(sel instanceof IStructuredSelection))) {
			action.setEnabled(false);
			return;
		}
		IStructuredSelection select = (IStructuredSelection) sel;

		// Reads at most two items, which is enough to tell one item from several.
		Iterator iterator = select.iterator();
		if (iterator.hasNext()) {
			selection = iterator.next();
		}

		// A second item means a multi-selection. It disables the action and discards the first
		// item.
		if (iterator.hasNext()) {
			// There is more than one selected item
			action.setEnabled(false);
			selection = null;
			return;
		}

		action.setEnabled(true);
	}

	@Override
	public void dispose() {
		// Drops the window reference so it is not held after disposal.
		window = null;
	}

	@Override
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	/**
	 * Returns if there is a selection or not
	 * 
	 * @return true if the selection is an existing folder in the workspace, and false otherwise
	 */
	public boolean selectionExists() {
		// True only for an existing IFolder. A selected project or file returns false.
		if ((selection == null) || !(selection instanceof IFolder) || (((IFolder) selection).exists() == false)) {
			return false;
		}
		return true;
	}
}
