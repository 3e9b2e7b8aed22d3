/*
 * Launch shortcut that hands a non-empty structured selection to a new RunXcodeActionDelegate,
 * calling selectionChanged before run so the delegate can resolve its project; any other selection
 * is ignored.
 */
package com.ibm.mfp.ui.launch;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;

public class XcodeLaunchShortcut extends AbstractMFPLaunchShortcut {

	@Override
	public void launch(ISelection selection, String mode) {
		RunXcodeActionDelegate
				actionDelegate = new RunXcodeActionDelegate();

		if (!selection.isEmpty() && selection instanceof StructuredSelection) {
			actionDelegate.selectionChanged(action, selection);
			actionDelegate.run(action);
		}
	}
}
