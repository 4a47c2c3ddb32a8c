/*
 * Runs JavaAnalyzer on real workspace projects and checks: the tree's ids and types, the cover
 * links and their unresolved flags, the markers on the file, which resources yield a tree, and
 * whether link flags follow later edits of requirements.properties. The links helper renders each
 * link as "id flag" in list order, so the expected strings fix both the order and the resolution
 * of the links.
 */
package com.lorbezo.requirement.java.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorbezo.requirement.Document;
import com.lorbezo.requirement.HierarchicalElement;
import com.lorbezo.requirement.java.JavaProjects;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.JavaCore;
import org.junit.jupiter.api.Test;

public class JavaAnalyzerTest {

	/**
	 * Searching this type with subtypes included also finds problem markers, so one findMarkers
	 * call returns both kinds.
	 */
	private static final String MARKER = "com.lorbezo.requirement.core.requirementMarker";
	private static final String PROBLEM_MARKER = "com.lorbezo.requirement.core.requirementProblemMarker";

	private final JavaAnalyzer analyzer = new JavaAnalyzer();

	@Test
	public void analysesCompilationUnitIntoSectionsCoverLinksAndMarkers() throws Exception {
		IProject project = JavaProjects.create("analysis", "R1=The user can log in.\nR2=The user can log out.\n");
		// The class covers R1 and the undefined R9, the field covers R2, and the method has an
		// empty @covers tag.
		String source = "package p;\n\n/**\n * @covers R1, R9\n */\npublic class Foo {\n"
				+ "\t/** @covers R2 */\n\tint count;\n\n\t/**\n\t * @covers\n\t */\n"
				+ "\tpublic int add(int a, int b) {\n\t\treturn a + b;\n\t}\n}\n";
		IFile file = JavaProjects.write(project.getFile("src/p/Foo.java"), source);

		// The first run's tree is dropped. It is there so that the markers left by two runs can be
		// counted.
		analyzer.extractHierarchicalElement(file);
		HierarchicalElement root = analyzer.extractHierarchicalElement(file);

		assertEquals("Foo.java", root.getId());
		assertEquals("CompilationUnit", root.getType());
		// The field's id is its name in brackets and the method's id is its signature with
		// parameter names, in source order.
		assertEquals(List.of("[count]", "add(int a, int b)"), root.getChildren().stream().map(HierarchicalElement::getId).toList());
		assertEquals("[R2 false]", links(root.getChildren().get(0)));
		// An empty @covers tag gives no links.
		assertEquals("[]", links(root.getChildren().get(1)));
		assertEquals("[R1 false, R9 true]", links(root));

		// Analysed twice, one marker per id
		IMarker[] markers = file.findMarkers(MARKER, true, IResource.DEPTH_ZERO);
		Map<String, String> byId = new TreeMap<String, String>();
		for (IMarker marker : markers) {
			// The marker's char range must cover exactly the id in the tag, so the substring is
			// the id itself.
			String id = source.substring(marker.getAttribute(IMarker.CHAR_START, -1), marker.getAttribute(IMarker.CHAR_END, -1));
			byId.put(id, marker.getType() + " " + marker.getAttribute(IMarker.SEVERITY, -1) + " " + marker.getAttribute(IMarker.MESSAGE, ""));
		}
		// A defined id gives a warning whose message is "id: text". R9 gives an error of the
		// problem subtype.
		assertEquals(Map.of("R1", MARKER + " " + IMarker.SEVERITY_WARNING + " R1: The user can log in.",
				"R2", MARKER + " " + IMarker.SEVERITY_WARNING + " R2: The user can log out.",
				"R9", PROBLEM_MARKER + " " + IMarker.SEVERITY_ERROR + " R9: undefined requirement"), byId);
		// The TreeMap would merge duplicate markers of one id, so this count checks that analysing
		// twice left one marker per id.
		assertEquals(3, markers.length);
	}

	@Test
	public void givesEachTopLevelTypeItsOwnSection() throws Exception {
		IProject project = JavaProjects.create("types", "R1=One.\nR2=Two.\n");
		IFile file = JavaProjects.write(project.getFile("src/p/A.java"),
				"package p;\n/** @covers R1 */\nclass A {\n\tint a;\n}\n/** @covers R2 */\nclass B {\n\tvoid b() {}\n}\n");

		HierarchicalElement root = analyzer.extractHierarchicalElement(file);

		// With two top-level types, the root holds no links of its own; each type's links sit on
		// its own child.
		assertEquals("[]", links(root));
		assertEquals(2, root.getChildren().size());
		HierarchicalElement a = root.getChildren().get(0), b = root.getChildren().get(1);
		assertEquals(List.of("A", "TypeDeclaration", "[R1 false]", "[a]"), List.of(a.getId(), a.getType(), links(a), a.getChildren().get(0).getId()));
		assertEquals(List.of("B", "TypeDeclaration", "[R2 false]", "b()"), List.of(b.getId(), b.getType(), links(b), b.getChildren().get(0).getId()));
	}

	@Test
	public void analysesPackageAndSourceFoldersOnly() throws Exception {
		IProject project = JavaProjects.create("folders", "");
		IFolder src = project.getFolder("src");
		// Creates the folders com/acme/util under src, and util is the resource that gets
		// analysed.
		IResource util = JavaCore.create(project).getPackageFragmentRoot(src).createPackageFragment("com.acme.util", true, null).getResource();

		HierarchicalElement element = analyzer.extractHierarchicalElement(util);
		// A package folder's id is its last segment, not the dotted package name.
		assertEquals(List.of("util", "package"), List.of(element.getId(), element.getType()));
		element = analyzer.extractHierarchicalElement(src);
		assertTrue(element instanceof Document);
		assertEquals(List.of("src", "source"), List.of(element.getId(), element.getType()));
		// A non-Java file and a null resource both yield null.
		assertNull(analyzer.extractHierarchicalElement(project.getFile("requirements.properties")));
		assertNull(analyzer.extractHierarchicalElement(null));
	}

	@Test
	public void coverLinksFollowTheRequirementsFile() throws Exception {
		IProject project = JavaProjects.create("resolution", "R1=One.\n");
		IFile file = JavaProjects.write(project.getFile("src/p/Foo.java"), "package p;\n/** @covers R1, R5 */\nclass Foo {\n}\n");
		HierarchicalElement root = analyzer.extractHierarchicalElement(file);
		assertEquals("[R1 false, R5 true]", links(root));

		// Only the requirements file changes, and the tree is not analysed again. The existing
		// links must flip: R1 is now undefined and R5 defined.
		JavaProjects.write(project.getFile("requirements.properties"), "R5=Five.\n");
		assertEquals("[R1 true, R5 false]", links(root));
	}

	private static String links(HierarchicalElement element) {
		// Turns the links into a string such as "[R1 false, R9 true]" that the tests compare.
		return element.getCoverLinks().stream().map(link -> link.getReferencedId() + " " + link.isUnresolved()).toList().toString();
	}
}
