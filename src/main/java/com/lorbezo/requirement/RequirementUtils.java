package com.lorbezo.requirement;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Workspace services of the traceability core: files named by ids, requirement markers, the
 * requirements of each project and the actions that open a requirement's origin
 */
public class RequirementUtils {

	protected static Log log = LogFactory.getLog(RequirementUtils.class.getName());

	/** The requirement marker type; the problem marker type is a subtype of it. */
	public static final String REQUIREMENT_MARKER = "com.lorbezo.requirement.core.requirementMarker";

	private static final Map<IProject, Project> projects = new HashMap<IProject, Project>();

	/**
	 * Returns the first existing file named by the leading ids, which begin with the segments of
	 * its full path, or null when they name none
	 */
	public static IFile getFile(String[] ids) {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IPath path = IPath.ROOT;
		for (String id : ids) {
			path = path.append(id);
			IResource resource = root.findMember(path);
			if (resource instanceof IFile)
				return (IFile) resource;
		}
		return null;
	}

	/**
	 * Deletes the requirement markers, problem markers included, on the resource to the depth
	 * given
	 */
	public static void clearMarkers(IResource resource, int depth) {
		try {
			resource.deleteMarkers(REQUIREMENT_MARKER, true, depth);
		} catch (CoreException exc) {
			log.error("Unable to clear requirement markers of " + resource, exc);
		}
	}

	/**
	 * Returns the requirements that the project's requirements.properties defines now
	 */
	public static synchronized Project getTraceabilityProject(IProject project) {
		Project traceabilityProject = projects.computeIfAbsent(project, Project::new);
		traceabilityProject.update();
		return traceabilityProject;
	}

	/**
	 * Sets the link's unresolved flag again from requirements.properties of the resource's
	 * project each time that file changes, for as long as the link is in use
	 */
	public static IResourceChangeListener createCoverLinkResolutionListener(IResource resource, CoverLink link) {
		final IProject project = resource.getProject();
		final IPath requirementsPath = project.getFile(Project.REQUIREMENTS_FILE).getFullPath();
		final WeakReference<CoverLink> linkReference = new WeakReference<CoverLink>(link);

		IResourceChangeListener listener = new IResourceChangeListener() {
			public void resourceChanged(IResourceChangeEvent event) {
				CoverLink coverLink = linkReference.get();
				if (coverLink == null) {
					ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
				}
				else if (event.getDelta().findMember(requirementsPath) != null) {
					coverLink.setUnresolved(getTraceabilityProject(project).getRequirement(coverLink.getReferencedId()) == null);
				}
			}
		};
		ResourcesPlugin.getWorkspace().addResourceChangeListener(listener, IResourceChangeEvent.POST_CHANGE);
		return listener;
	}

	/**
	 * Returns an action that opens requirements.properties of the resource's project in an editor
	 * of the active page, with the requirement's key selected; it opens nothing when the project
	 * does not define the requirement
	 */
	public static IAction createNavigateToOriginAction(final IResource resource, final String id) {
		return new Action(id) {
			public void run() {
				IProject project = resource.getProject();
				if (getTraceabilityProject(project).getRequirement(id) == null) {
					log.debug("No requirement " + id + " in project " + project.getName());
					return;
				}

				try {
					IEditorPart editor = IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(),
							project.getFile(Project.REQUIREMENTS_FILE));
					if (editor instanceof ITextEditor) {
						ITextEditor textEditor = (ITextEditor) editor;
						String text = textEditor.getDocumentProvider().getDocument(editor.getEditorInput()).get();
						Matcher key = Pattern.compile("^[ \\t\\f]*" + Pattern.quote(id) + "(?=[=:\\s]|$)", Pattern.MULTILINE).matcher(text);
						if (key.find()) {
							textEditor.selectAndReveal(key.end() - id.length(), id.length());
						}
					}
				} catch (PartInitException exc) {
					log.error("Unable to open the origin of requirement " + id, exc);
				}
			}
		};
	}
}
