package com.lorbezo.requirement.java;

import com.lorbezo.requirement.INavigator;
import com.lorbezo.requirement.RequirementUtils;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.util.OpenStrategy;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.ResourceUtil;

/**
 * INavigator implementation for Java artifacts
 */
public class Navigator implements INavigator {

	protected static Log log = LogFactory.getLog(Navigator.class.getName());
	
	/**
	 * Opens the file named by ids and reveals a type, field or method in it. ids starts with the
	 * file's path segments, then optionally a type name and a member name; hint is a
	 * comma-separated list of parameter names.
	 */
	public void navigate(final String[] ids, String referencedId, String hint) {		
		// Fewer than two ids cannot name a file, so nothing is opened.
		if (ids == null || ids.length < 2)
			return;
		
		// Any failure while resolving the file or element ends navigation without opening an
		// editor.
		try {
			// Retrieve the Java compilation unit to display
			final IFile file = RequirementUtils.getFile(ids);			
			final IJavaElement elementToDisplay = findElementToDisplay(file, ids, hint);
			if (elementToDisplay == null)
				return;
			
	        // Editor work must run on the UI thread, so it is queued and runs after navigate has
	        // returned; the element is resolved beforehand on the calling thread.
	        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
	            public void run() {
	            	IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	                IWorkbenchPage page = window.getActivePage();
	                IEditorPart targetEditor = page.getActiveEditor();
	                
	                // Try to figure out whether the file is already shown in the active editor
	                boolean activateEditor = false;
	                if (targetEditor != null) {
	                    IEditorInput editorInput = targetEditor.getEditorInput();
	                    IFile res = ResourceUtil.getFile(editorInput);
	                    if (file.equals(res)) {
	                    	activateEditor = true;
	                    }
	                }
	                activateEditor = activateEditor || OpenStrategy.activateOnOpen();
	                	                
	                IEditorPart editor = null;
	                try {
	                	// If the editor cannot be opened, editor stays null and nothing is
	                	// revealed.
	                	editor = IDE.openEditor(page, file, activateEditor);
	                }
	                catch (PartInitException paexc) {
	                }
	                
	                if (editor != null) {
	    				// Display (or reveal) element in editor
	    				JavaUI.revealInEditor(editor, elementToDisplay);
	                }
	            }
	        });
		}
		catch (Exception exc) {
			log.error("Could not navigate to " + Arrays.toString(ids), exc);
		}
	}
	
	
	/**
	 * Extracts the Java artifact that should be displayed according to the IDs to navigate to
	 */
	protected IJavaElement findElementToDisplay(IFile file, String[] ids, String signature) {
		// Worked example: for /proj/src/Foo.java the path has 3 segments, so index is 2; ids[3] is
		// matched against type names and the next id against member names.
		IJavaElement elementToDisplay = null;
		
		// Index of the last id that belongs to the file path
		int index = file.getFullPath().segmentCount() - 1;
		
		// Retrieve the Java compilation unit to display
		ICompilationUnit compilationUnit = (ICompilationUnit) JavaCore.create(file);

		try {
			// Find java element to display in editor (IF id matches a class etc.)
			IType pType = null;
			// getAllTypes also returns nested types; the first one whose name matches wins.
			for (IType type : compilationUnit.getAllTypes()) {
				if (ids.length > index + 1 && ids[index + 1].equals(type.getElementName())) {
					pType = type;
					index++;
					break;
				}
			}
			// If not found just display first class of this Java file
			if (pType == null && compilationUnit.getAllTypes().length > 0) {
				// No type matched, so index is not advanced and the same id is then tried as a
				// member name of the first type.
				pType = compilationUnit.getAllTypes()[0];
			}
			
			elementToDisplay = pType;

			// Check if there is any field or method to select in Java editor (IF id matches field or method name)
			if (ids.length > index + 1) {
				final String id = ids[index + 1];
				
				// First check fields
				for (IField f : pType.getFields()) {
					// Fields are checked before methods, so a field wins over a method of the same
					// name.
					if (id.equals(f.getElementName())) {
						elementToDisplay = f;
						// field was found so do not proceed
						return elementToDisplay;
					}
				}

				// If a signature is provided (which may be complete or may not be depending on the JavaEditor used to edit the class)
				// search for the method using signature
				if (signature != null && signature.length() > 0) {
					for (IMethod m : pType.getMethods()) {
						// Methods are matched by name prefix, then by parameter names. The hint is
						// split on "," without trimming: "a,b" matches parameters a and b, but "a,
						// b" does not.
						if (id.startsWith(m.getElementName())) {
							String[] parameterNames = m.getParameterNames();
							// Try to find if parsed argument names match current signature
							String[] searchedParameterNames = signature.split(",");
							if (Arrays.equals(parameterNames, searchedParameterNames)) {
								elementToDisplay = m;
								// method was found
								return elementToDisplay;
							}
						}
					}
				}

				// Otherwise check for method by id (name)
				for (IMethod m : pType.getMethods()) {
					// Falls back to an exact name match; with overloads, the first method returned
					// wins.
					if (id.equals(m.getElementName())) {
						elementToDisplay = m;
						// method was found
						return elementToDisplay;
					}
				}
			} 
		} catch (JavaModelException exc) {
			// On a model error, whatever was found so far is returned, which is the type or null.
			return elementToDisplay;
		}
		
		return elementToDisplay;
	}
}
