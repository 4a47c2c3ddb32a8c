package com.lorbezo.requirement;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * The requirements of one Eclipse project, as defined in its requirements.properties: each key is
 * a requirement id and its value the requirement's text
 */
public class Project {

	protected static Log log = LogFactory.getLog(Project.class.getName());

	public static final String REQUIREMENTS_FILE = "requirements.properties";

	private final IFile file;
	private long modificationStamp = IResource.NULL_STAMP;
	private Map<String, Requirement> requirements = new HashMap<String, Requirement>();

	public Project(IProject project) {
		file = project.getFile(REQUIREMENTS_FILE);
	}

	/**
	 * Returns the requirement of this id, or null when the project does not define it
	 */
	public Requirement getRequirement(String id) {
		return requirements.get(id);
	}

	/**
	 * Reads the requirements again when the file changed since it was last read
	 */
	void update() {
		if (file.getModificationStamp() == modificationStamp)
			return;

		modificationStamp = file.getModificationStamp();
		Map<String, Requirement> read = new HashMap<String, Requirement>();
		if (file.exists()) {
			Properties properties = new Properties();
			try (InputStream in = file.getContents(true)) {
				properties.load(in);
			} catch (CoreException | IOException exc) {
				log.error("Could not read requirements from " + file, exc);
			}
			for (String id : properties.stringPropertyNames()) {
				Requirement requirement = new Requirement();
				requirement.setId(id);
				requirement.getTexts().add(new Text(properties.getProperty(id)));
				read.put(id, requirement);
			}
		}
		requirements = read;
	}
}
