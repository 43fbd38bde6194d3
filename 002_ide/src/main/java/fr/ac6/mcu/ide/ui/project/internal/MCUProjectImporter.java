/*
 * Imports an Eclipse project into the workspace when a remote RMI client or a local caller asks
 * for it, and also answers feasibility checks beforehand. importProjectImpl first resolves the
 * given path to a .project descriptor. It rejects a missing descriptor and a workspace that lies
 * inside the project, then runs ProjectOperation under a busy cursor on the UI thread. That
 * operation creates, or opens and refreshes, the project, and may ask to delete a same-named
 * project at another location; if so, it runs a second time. The creationDone flag, reset at each
 * import and set by the operation, decides whether a success message appears, and every user
 * message goes through display.
 */
package fr.ac6.mcu.ide.ui.project.internal;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.ui.project.rmi.IMCUImporterStatus;
import fr.ac6.mcu.ide.ui.project.rmi.IMCURmiProjectImporter;
import fr.ac6.mcu.utils.MCUUtilsActivator;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Implementation of the {@link IMCURmiProjectImporter} interface
 *
 */
public class MCUProjectImporter implements IMCURmiProjectImporter {

	/**
	 * Single shared instance, created lazily by getInstance; the startup class exports this same
	 * object over RMI.
	 */
	private static MCUProjectImporter instance;
	/**
	 * Set only by ProjectOperation when it creates a new project; cleared at the start of each
	 * importProjectImpl call and again when the operation fails with a CoreException.
	 */
	private boolean creationDone;

	public static MCUProjectImporter getInstance() {
		if (instance == null)
			instance = new MCUProjectImporter();
		return instance;
	}

	@Override
	public long getAPIVersion() {
		return 2L;
	}

	@Override
	public void importProject(String path) throws RemoteException {
		MCUIdePlugin.debugLog("fr.ac6.mcu.ide/debug/project_importer",
		 String.format("Receive RMI request to import the project '%s'", path));
		
		// Remote calls arrive off the UI thread; importProjectImpl moves all dialog and workspace
		// UI work onto the Display thread itself.
		importProjectImpl(path);
	}
	
	public void importProjectImpl(final String path) {		
		try {			
			creationDone = false;
			
			// Analyse path parameter, which can reference to a project location or
			// directly to its descriptor (.project file)
			File file = new File(path);
			// Example: "/work/app/.project" stays "/work/app/.project", "/work/app" becomes
			// "/work/app/.project", and any other file in the folder, such as ".cproject", also
			// resolves to that folder's .project.
			if (file.isFile()) {
				file= new File(file.getParentFile(), ".project");
			} else {
				file = new File(file, ".project");
			}
			
			// asyncExec, so raising the window does not hold up the import; in non-intrusive
			// runtime no window is raised.
			if (!MCUUtilsActivator.isNonIntrusiveRuntime()) {
				// Ask for displaying the IDE
				Display.getDefault().asyncExec(new Runnable() {
		
					@Override
					public void run() {
						try {
							PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell().forceActive();
						} catch (Exception e) {
							MCUIdePlugin.logException(e);
						}
					}
				});
			}
			
			// A folder without .project, or a path that does not exist, ends here with an error
			// dialog and nothing is imported.
			if (!file.isFile()) {
				display(MessageDialog.ERROR, "Project not found...", String.format("The path '%s' does not refer to a valid Eclipse project location: a .project is expected", file.getParent()));
				return;
			}
			
			final File fFile = file;
			
			// Test if the workspace lies inside the project
			File workspaceRoot = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
			
			// Path.startsWith compares whole name elements: workspace "/work/app/ws" inside
			// project "/work/app" is rejected, an identical path is rejected, but
			// "/work/application" is accepted.
			if (workspaceRoot.getAbsoluteFile().toPath().startsWith(file.getParentFile().getAbsoluteFile().toPath())) {
				display(MessageDialog.ERROR, "Inconsistency detected...", String.format("Inconsistency detected between the project to import and the workspace location:\nThe workspace location cannot be part of the project, please choose another workspace folder.\n\nWorkspace: %s\nProject: %s", workspaceRoot.getAbsolutePath(), file.getParent()));
				return;
			}

			// The project name comes from the descriptor, not the folder name; an unreadable
			// descriptor throws CoreException, which the outer catch only logs.
			final IProjectDescription description = ResourcesPlugin.getWorkspace().loadProjectDescription(new Path(file.getAbsolutePath()));			
			final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(description.getName());
			
			// syncExec blocks until the operation and any second pass have finished, so
			// creationDone is settled before the success message is decided below.
			Display.getDefault().syncExec(new Runnable() {
		
				@Override
				public void run() {
					try {
						
						Shell shell = getWorkbenchShell();
						ProjectOperation operation = new ProjectOperation(shell, description, fFile, project);
						PlatformUI.getWorkbench().getProgressService().busyCursorWhile(operation);
						// The second pass runs only when the first pass started deleting a
						// same-named project that is now gone; on that pass the project is created
						// from the new descriptor.
						if (operation.shouldRelaunch())
							PlatformUI.getWorkbench().getProgressService().busyCursorWhile(operation);
					
					} catch (InterruptedException e) {
						MCUIdePlugin.logException(e);
					} catch (InvocationTargetException e) {
						// A CoreException thrown inside the operation arrives wrapped here, and
						// its message is shown as it is.
						display(MessageDialog.ERROR, "Internal error...", e.getTargetException().getMessage());
					}
				}
			});

			// macos: delete file .osx.project
			if (Platform.getOS().equals(Platform.OS_MACOSX)) {
				// Re-reads the original argument, because file now points at the resolved
				// .project; only a path whose name is exactly .osx.project is deleted.
				file = new File(path);
				if (file.getName().equals(".osx.project")) {
					file.delete();					
					MCUIdePlugin.debugLog("fr.ac6.mcu.ide/debug/project_importer", String.format("Deleted CubeMX file '%s'", path));
				} else {
					MCUIdePlugin.debugLog("fr.ac6.mcu.ide/debug/project_importer", String.format("'%s' not deleted, not a CubeMX file", path));
				}
			}

			// Only a newly created project gets a message; a refresh of an existing one or an
			// aborted request shows nothing.
			if (creationDone)
				display(MessageDialog.INFORMATION, "Operation completed...", String.format("Successfully imported the project '%s' into the workspace.", description.getName()));
			
			MCUIdePlugin.debugLog("fr.ac6.mcu.ide/debug/project_importer", String.format("Imported/refreshed project '%s'", path));
			
		} catch (CoreException e) {
			MCUIdePlugin.logException(e);			
		}
	}	
	
	/**
	 * Holds the data for one import; the same instance is run for both passes, so doRelaunch
	 * carries over from the first pass to the second.
	 */
	private final class ProjectOperation extends WorkspaceModifyOperation {

		private final IProjectDescription description;
		private final File fFile;
		private final IProject project;
		private Shell shell;
		private boolean doRelaunch = false;

		private ProjectOperation(Shell shell, IProjectDescription description, File fFile, IProject project) {
			this.description = description;
			this.fFile = fFile;
			this.project = project;
			this.shell = shell;
		}

		@Override
		public void execute(IProgressMonitor monitor) throws CoreException {

			try {

				if (monitor.isCanceled())
					throw new OperationCanceledException();

				// A name unknown to the workspace is created from the descriptor; this is the only
				// place creationDone becomes true.
				if (!project.exists()) {
					project.create(description, monitor);
					creationDone = true;
				} else if (!doRelaunch && !project.getLocation().equals(new Path(fFile.getParentFile().getAbsolutePath()))) {
					// Reached on the first pass when the name is taken by a project at another
					// location; on the second pass doRelaunch is true and this check is skipped.
					// The answer is null if the dialog failed, and true in non-intrusive runtime.
					Boolean answer = display(MessageDialog.QUESTION, "Project exists...",
							new StringBuilder("A project '")
							.append(project.getName())
							.append("' already exist into the workspace:\n")
							.append("This: ").append(project.getLocation().toOSString())
							.append("\nTheir: ").append(new Path(fFile.getParentFile().getAbsolutePath()).toOSString())
							.append("\n\nWould you like to remove it and import the new version?")
							.toString()
							);
					// Deletion goes through the workbench delete-resources command rather than a
					// direct delete, so its handler receives the selection and shell as context
					// variables.
					if (answer != null && answer) {
						Display.getDefault().syncExec(new Runnable() {

							@Override
							public void run() {
								StructuredSelection selection = new StructuredSelection(project);
								ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
								IHandlerService handlerService = PlatformUI.getWorkbench().getService(IHandlerService.class);
								Command cmd = commandService.getCommand("org.eclipse.ltk.ui.refactoring.commands.deleteResources");
								if (!cmd.isDefined()) {
									MCUIdePlugin.logErrorMessage("Cannot ask the framework to delete the project because 'org.eclipse.ltk.ui.refactoring.commands.deleteResources' is not defined");
									return;
								}
								
								EvaluationContext c= new EvaluationContext(handlerService.createContextSnapshot(false), ((IStructuredSelection) selection).toList());
								c.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, selection);
								c.addVariable(ISources.ACTIVE_SHELL_NAME, shell);
								try {
									// Set before executing so importProjectImpl runs a second
									// pass; cleared just below if the project still exists
									// afterwards, for example when the delete dialog was
									// cancelled.
									doRelaunch = true;
									handlerService.executeCommandInContext(new ParameterizedCommand(cmd, null), null, c);
								} catch (Exception e) {
									MCUIdePlugin.log(e);
								}
							}
						});
						// Existence after the command decides the outcome: still present means
						// abort with a message, gone means end this pass and let the second pass
						// import.
						if (project.exists()) {
							answer = false;
							doRelaunch = false;
						} else {
							// The old project is deleted: the second pass imports the new one
							return;
						}
					}
					// A null answer matches neither branch and falls through to opening and
					// refreshing the existing project.
					if (answer != null && !answer) {
						display(MessageDialog.INFORMATION, "Import...", "Aborted import request.");
						return;
					}
				}

				// Runs for both new and existing projects, so importing a project already at the
				// same location amounts to a refresh.
				project.open(monitor);
				project.refreshLocal(IResource.DEPTH_INFINITE, monitor);

				if (monitor.isCanceled())
					throw new OperationCanceledException();

			} catch (CoreException e) {
				// Reported to the user by the caller, and the project is not announced as imported
				creationDone = false;
				throw e;
			} catch (Exception e) {
				// Any other exception, including OperationCanceledException, is only logged and
				// the pass ends normally without rethrowing.
				MCUIdePlugin.log(e);
			} finally {
				monitor.done();
			}
		}

		public boolean shouldRelaunch() {
			return doRelaunch;
		}

	}

	/**
	 * Returns the answer of a question dialog, or null for other types or on failure; off the UI
	 * thread it waits on syncExec and passes the result back through the AtomicReference.
	 */
	private Boolean display(final int type, final String title, final String message) {
		if (Display.getDefault().getThread() == Thread.currentThread())
			return showMessageDialog(type, title, message);
		else {
			final AtomicReference<Boolean> ret = new AtomicReference<>();
			Display.getDefault().syncExec(new Runnable() {

				@Override
				public void run() {
					ret.set(showMessageDialog(type, title, message));
				}
			});
			return ret.get();
		}
	}

	/**
	 * Dry run for clients: reports whether the descriptor's project name already exists and
	 * whether an import could proceed, without changing the workspace. It fills and returns the
	 * one shared MCUImporterStatus, so each call overwrites the previous result.
	 */
	@Override
	public IMCUImporterStatus testImportProject(String path) throws RemoteException {

		// Analyse path parameter, which can reference to a project location or
		// directly to its descriptor (.project file)
		File file = new File(path);
		if (file.isFile()) {
			file= new File(file.getParentFile(), ".project");
		} else {
			file = new File(file, ".project");
		}

		try {
			IProjectDescription description = ResourcesPlugin.getWorkspace().loadProjectDescription(new Path(file.getAbsolutePath()));
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(description.getName());

			if (project.exists()) {
				// Same location compared by URI path: exists and doable, meaning an import would
				// become a refresh.
				if (project.getLocationURI().getPath().equals(description.getLocationURI().getPath())) {
					return MCUImporterStatus.getInstance().reset()
							.setExist(true)
							.setDoable(true)
							.setErrorMessage("This project already exists into the workspace, a refresh will be performed instead");
				} else {
					return MCUImporterStatus.getInstance().reset().setExist(true).setDoable(false).setErrorMessage("A project with this name already exists into the workspace, but refers to another location '" + project.getLocationURI().getPath() + "'");
				}
			}
		} catch (CoreException e) {
			MCUIdePlugin.log(e);
			// An unreadable descriptor gives not existing and not doable, with the exception's
			// message.
			return MCUImporterStatus.getInstance().reset().setExist(false).setDoable(false).setErrorMessage(e.getMessage());
		}

		return MCUImporterStatus.getInstance().reset().setExist(false).setDoable(true);
	}

	/** Shell of the active workbench window, or of the first one when the IDE is not the active application */
	static Shell getWorkbenchShell() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		return (window != null ? window : PlatformUI.getWorkbench().getWorkbenchWindows()[0]).getShell();
	}

	private Boolean showMessageDialog(int type, String title, String message) {

		// In non-intrusive runtime no dialog opens: the message goes to standard output and every
		// question counts as answered yes.
		if (MCUUtilsActivator.isNonIntrusiveRuntime()) {
			System.out.println("[Non-intrusive runtime mode] dialog message: " + message);
			return true;
		}

		// Stays null for ERROR, INFORMATION and unknown types, and when opening the dialog throws.
		Boolean ret = null;
		try {
			Shell shell = getWorkbenchShell();
			switch (type) {
			case MessageDialog.ERROR:
				MessageDialog.openError(shell, title, message);
				break;
			case MessageDialog.INFORMATION:
				MessageDialog.openInformation(shell, title, message);
				break;
			case MessageDialog.QUESTION:
				ret = MessageDialog.openQuestion(shell, title, message);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			MCUIdePlugin.logException(e);
		}
		return ret;
	}

	@Override
	public void report(int level, String title, String message) throws RemoteException {
		// Example: level 0x11 shows an error dialog, 0x01 an information dialog, 0x10 only logs an
		// error, and 0x00 only reaches the debug log.
		MCUIdePlugin.debugLog("fr.ac6.mcu.ide/debug/project_importer/client", String.format("[CLIENT LOG] '%s'", message));
		// Bit 0x01: display the message, bit 0x10: it is an error
		if ((level & 0x01) == 0x01) {
			if ((level & 0x10) == 0x10) {
				display(MessageDialog.ERROR, title, message);
			} else {
				display(MessageDialog.INFORMATION, title, message);
			}
		} else {
			if ((level & 0x10) == 0x10) {
				MCUIdePlugin.logErrorMessage(message);
			}
		}
	}
}
