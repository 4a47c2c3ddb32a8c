package com.lorbezo.requirement.java.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorbezo.requirement.HierarchicalElement;
import com.lorbezo.requirement.java.JavaProjects;

import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.junit.jupiter.api.Test;

public class JavaAnalyzerTest {

	private static final String MARKER = "com.lorbezo.requirement.core.requirementMarker";
	private static final String PROBLEM_MARKER = "com.lorbezo.requirement.core.requirementProblemMarker";

	private final JavaAnalyzer analyzer = new JavaAnalyzer();

	@Test
	public void analysesCompilationUnitIntoSectionsCoverLinksAndMarkers() throws Exception {
		IProject project = JavaProjects.create("analysis", "R1=The user can log in.\n");
		String source = "package p;\n\n/**\n * @covers R1, R9\n */\npublic class Foo {\n"
				+ "\tpublic int add(int a, int b) {\n\t\treturn a + b;\n\t}\n}\n";
		IFile file = JavaProjects.write(project.getFile("src/p/Foo.java"), source);

		HierarchicalElement root = analyzer.extractHierarchicalElement(file);

		assertEquals("Foo.java", root.getId());
		assertEquals("CompilationUnit", root.getType());
		assertEquals("add(int a, int b)", root.getChildren().get(0).getId());
		assertEquals(1, root.getChildren().size());
		assertEquals("R1", root.getCoverLinks().get(0).getReferencedId());
		assertFalse(root.getCoverLinks().get(0).isUnresolved());
		assertEquals("R9", root.getCoverLinks().get(1).getReferencedId());
		assertTrue(root.getCoverLinks().get(1).isUnresolved());

		IMarker[] markers = file.findMarkers(MARKER, true, IResource.DEPTH_ZERO);
		Map<String, String> byId = new TreeMap<String, String>();
		for (IMarker marker : markers) {
			String id = source.substring(marker.getAttribute(IMarker.CHAR_START, -1), marker.getAttribute(IMarker.CHAR_END, -1));
			byId.put(id, marker.getType() + " " + marker.getAttribute(IMarker.SEVERITY, -1) + " " + marker.getAttribute(IMarker.MESSAGE, ""));
		}
		assertEquals(Map.of("R1", MARKER + " " + IMarker.SEVERITY_WARNING + " R1: The user can log in.",
				"R9", PROBLEM_MARKER + " " + IMarker.SEVERITY_ERROR + " R9: undefined requirement"), byId);
		assertEquals(2, markers.length);
	}
}
