/*
 * Builds a Java project from nothing on each call, so tests start from a known state and can reuse
 * names between runs. create deletes any old project of that name with its contents, then opens a
 * new one, gives it the Java nature and a classpath of just src with output to bin, and writes
 * requirements.properties. write both fills that file and adds sources.
 */
package com.lorbezo.requirement.java;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;

/**
 * Makes Java projects with a source folder "src" and a requirements.properties in the test
 * workspace
 */
public class JavaProjects {

	public static IProject create(String name, String requirements) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// Deletes the contents too, so no file from an earlier run is left behind.
		if (project.exists())
			project.delete(true, true, null);
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		// Replaces all nature ids with the Java nature alone.
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		IFolder src = project.getFolder("src");
		src.create(true, true, null);
		JavaCore.create(project).setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(src.getFullPath()) },
				project.getFullPath().append("bin"), null);
		write(project.getFile("requirements.properties"), requirements);
		return project;
	}

	/**
	 * Writes the file, creating it and its folder when they do not exist
	 */
	public static IFile write(IFile file, String content) throws CoreException {
		ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
		if (file.exists()) {
			// Forces the write even when the file is out of sync, and keeps no local history.
			file.setContents(in, true, false, null);
		}
		else {
			// Only the direct parent is created, so for src/p/Foo.java the folder src must already
			// exist, as create provides.
			if (!file.getParent().exists())
				((IFolder) file.getParent()).create(true, true, null);
			file.create(in, true, null);
		}
		return file;
	}
}
