/*
 * UI tests, run on the workbench's UI thread, of the Java hyperlink detector on @covers ids and of
 * Navigator revealing Java members. Each test closes all editors first, so the active editor and
 * its selection come only from what the test opens. Offsets come from indexOf on the same source
 * string written to the file, so they match the editor's text.
 */
package com.lorbezo.requirement.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lorbezo.requirement.java.analyzer.CoverLinkHyperlink;

import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.hyperlink.AbstractHyperlinkDetector;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.Test;

public class EditorJobsTest {

	private final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

	@Test
	public void coverLinkHyperlinkOpensTheRequirement() throws Exception {
		page.closeAllEditors(false);
		// R1 and R2 are defined and R9 is not, so the three ids in the tag cover both the defined
		// and the undefined case.
		IProject project = JavaProjects.create("links", "R1=One.\nR2=Two.\n");
		String source = "package p;\n/**\n * @covers R1, R2, R9\n */\nclass Foo {\n\tvoid bar() {\n\t}\n}\n";
		IEditorPart javaEditor = IDE.openEditor(page, JavaProjects.write(project.getFile("src/p/Foo.java"), source));
		// Looks the detector up in the registry by target and id, as the Java editor would, and
		// fails with NoSuchElementException if none is registered.
		AbstractHyperlinkDetector detector = (AbstractHyperlinkDetector) Arrays.stream(EditorsUI.getHyperlinkDetectorRegistry().getHyperlinkDetectorDescriptors())
				.filter(descriptor -> descriptor.getTargetId().equals("org.eclipse.jdt.ui.javaCode") && descriptor.getId().equals("com.lorbezo.requirement.java.coverLinkDetector"))
				.findFirst().get().createHyperlinkDetectorImplementation();
		detector.setContext(javaEditor);
		ITextViewer viewer = javaEditor.getAdapter(ITextViewer.class);

		// indexOf("void bar") + 6 puts the caret inside "bar", which is not a @covers id, so the
		// detector is expected to return null rather than an empty array.
		assertNull(detector.detectHyperlinks(viewer, new Region(source.indexOf("void bar") + 6, 0), false));
		// Opening the link of the undefined R9 must open nothing, so the Java editor stays active.
		detector.detectHyperlinks(viewer, new Region(source.indexOf("R9") + 1, 0), false)[0].open();
		assertEquals(javaEditor, page.getActiveEditor());

		IHyperlink[] links = detector.detectHyperlinks(viewer, new Region(source.indexOf("R2") + 1, 0), false);
		assertEquals(1, links.length);
		assertEquals(CoverLinkHyperlink.class, links[0].getClass());
		// The region spans just the two characters of the id under the caret, not the whole tag.
		assertEquals(new Region(source.indexOf("R2"), 2), links[0].getHyperlinkRegion());
		links[0].open();
		ITextEditor origin = (ITextEditor) page.getActiveEditor();
		assertEquals(project.getFile("requirements.properties"), ResourceUtil.getFile(origin.getEditorInput()));
		ITextSelection selection = (ITextSelection) origin.getSelectionProvider().getSelection();
		assertEquals("R2", selection.getText());
		// "R1=One.\n" is 8 characters, so the key R2 starts at offset 8 of
		// requirements.properties.
		assertEquals(8, selection.getOffset());
	}

	@Test
	public void navigatorRevealsTypeFieldAndMethod() throws Exception {
		page.closeAllEditors(false);
		IProject project = JavaProjects.create("nav", "");
		IFile file = JavaProjects.write(project.getFile("src/p/Foo.java"),
				"package p;\nclass Foo {\n\tint count;\n\tvoid add(int a) {\n\t}\n\tvoid add(int a, int b) {\n\t}\n}\n");
		// The type handle gives the expected name ranges that the navigator must select.
		IType type = JavaCore.createCompilationUnitFrom(file).getType("Foo");
		Navigator navigator = new Navigator();

		// A path naming only the project, and one naming the absent Bar.java, must both leave no
		// editor open, so the selection check returns null.
		navigator.navigate(new String[] { "nav" }, null, null);
		navigator.navigate(new String[] { "nav", "src", "p", "Bar.java", "Foo" }, null, null);
		assertNull(selectedAfterQueuedWork());

		// The hint "a,b" chooses the two-parameter overload of add; "I" is the JDT signature of
		// int.
		navigator.navigate(new String[] { "nav", "src", "p", "Foo.java", "Foo", "add" }, null, "a,b");
		assertEquals(region(type.getMethod("add", new String[] { "I", "I" }).getNameRange()), selectedAfterQueuedWork());
		// Here the field id follows the file id directly, with no type id between them.
		navigator.navigate(new String[] { "nav", "src", "p", "Foo.java", "count" }, null, null);
		assertEquals(region(type.getField("count").getNameRange()), selectedAfterQueuedWork());
		navigator.navigate(new String[] { "nav", "src", "p", "Foo.java", "Foo" }, null, null);
		assertEquals(region(type.getNameRange()), selectedAfterQueuedWork());
		assertEquals(file, ResourceUtil.getFile(page.getActiveEditor().getEditorInput()));
	}

	private static Region region(ISourceRange range) {
		return new Region(range.getOffset(), range.getLength());
	}

	/**
	 * Runs the work queued for the UI thread, then returns the active editor's selection
	 */
	private Region selectedAfterQueuedWork() {
		// readAndDispatch returns false once the queue is empty; without draining it, the
		// assertions would see the selection from before the navigation.
		while (Display.getCurrent().readAndDispatch()) {
		}
		IEditorPart editor = page.getActiveEditor();
		if (editor == null)
			return null;
		// Assumes the active editor is a text editor; the cast fails otherwise.
		ITextSelection selection = (ITextSelection) ((ITextEditor) editor).getSelectionProvider().getSelection();
		return new Region(selection.getOffset(), selection.getLength());
	}
}
