/*
 * Runs an app preview for the selected resource while the workbench shows a busy cursor. Before
 * starting, it ends any preview that the shared MFPCLIManager instance still tracks, first the
 * stored debug process and then the stored process id. Only then does it pass the first selected
 * resource and the progress monitor to MFPCLIManager.appPreview. Failures from that path are shown
 * in an error dialog, and an interruption is only logged.
 */
package com.ibm.mfp.ui.internal.commands;

import com.ibm.mfp.core.MFPCLIManager;
import com.ibm.mfp.core.util.CLIUtils;
import com.ibm.mfp.ui.Logger;
import com.ibm.mfp.ui.MFPUIPlugin;
import com.ibm.mfp.ui.nls.Messages;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

public class AppPreviewHandler extends AbstractHandler {

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		final ISelection selection = HandlerUtil.getCurrentSelection(event);

		try {
			PlatformUI.getWorkbench().getProgressService().busyCursorWhile(new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					try {
						// stop previous preview process if one exists
						if (MFPCLIManager.getInstance().getProcess() != null) {
							try {
								MFPCLIManager.getInstance().getProcess().terminate();
							} catch (DebugException e) {
								Logger.log(Logger.ERROR, Messages.Stop_Preview_Error, e);
							} finally {
								// Cleared in finally so the stale process is dropped even when
								// terminate fails.
								MFPCLIManager.getInstance().setProcess(null);
							}
						}
						// kill previous preview pid if one exists
						if (MFPCLIManager.getInstance().getPid() != null) {
							try {
								ArrayList<String> killCmds = new ArrayList<String>();
								// Both branches force the kill, with taskkill /F /PID <pid> on
								// Windows and kill -9 <pid> elsewhere.
								if (CLIUtils.isWindows()) {
									killCmds.add("taskkill");
									killCmds.add("/F");
									killCmds.add("/PID");
									killCmds.add(MFPCLIManager.getInstance().getPid());
								} else {
									killCmds.add("kill");
									killCmds.add("-9");
									killCmds.add(MFPCLIManager.getInstance().getPid());
								}
								// The returned Process is ignored, so the kill command is not
								// waited on before the new preview starts.
								DebugPlugin.exec(killCmds.toArray(new String[killCmds.size()]), null);
							} catch (CoreException e) {
								Logger.log(Logger.ERROR, Messages.Stop_Preview_Error, e);
							} finally {
								// Cleared even when exec fails, so a bad pid is not retried on the
								// next run.
								MFPCLIManager.getInstance().setPid(null);
							}
						}
						// Assumes a structured selection whose first element is an IResource.
						IResource resource = (IResource) ((IStructuredSelection) selection).getFirstElement();
						monitor.subTask(NLS.bind(Messages.App_Preview_Running, resource.getProject().getName()));
						MFPCLIManager.appPreview(resource, monitor);
					} catch (CoreException e) {
						// run may only throw InvocationTargetException or InterruptedException, so
						// the CoreException is wrapped here and unwrapped below.
						throw new InvocationTargetException(e);
					}
				}
			});

		} catch (InvocationTargetException e) {
			Throwable t = e;
			if (e.getTargetException() != null) {
				// Uses the wrapped cause so the dialog reports the real CoreException rather than
				// the wrapper.
				t = e.getTargetException();
			}
			// Logger.ERROR equals IStatus.ERROR, so the status has error severity.
			ErrorDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Messages.App_Preview_Error, null,
					new Status(Logger.ERROR, MFPUIPlugin.PLUGIN_ID, Messages.App_Preview_Error, t));
		} catch (InterruptedException e) {
			Logger.log(Logger.ERROR, Messages.App_Preview_Error, e);
		}

		return null;
	}

}
