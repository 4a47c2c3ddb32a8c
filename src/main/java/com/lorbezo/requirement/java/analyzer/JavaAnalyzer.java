/*
 * Turns a Java workspace resource into an element of the requirement model and records each
 * @covers Javadoc reference as a cover link with a problem marker. extractHierarchicalElement maps
 * the resource to a Java element and picks a builder: a source folder becomes a Document, a
 * package becomes a Section, and a compilation unit becomes a Section tree of its types and
 * members. For a file, each type and member Javadoc goes through updateSection. That method splits
 * the @covers ids and looks each one up in the traceability project. It then adds a cover link and
 * creates a marker: a warning that shows the requirement text, or an error when the id is
 * undefined. The file's markers are cleared before the tree is rebuilt, so each run recreates
 * them.
 */
package com.lorbezo.requirement.java.analyzer;

import com.lorbezo.requirement.CoverLink;
import com.lorbezo.requirement.Document;
import com.lorbezo.requirement.HierarchicalElement;
import com.lorbezo.requirement.IAnalyzer;
import com.lorbezo.requirement.Project;
import com.lorbezo.requirement.Requirement;
import com.lorbezo.requirement.RequirementFactory;
import com.lorbezo.requirement.RequirementUtils;
import com.lorbezo.requirement.Section;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TagElement;
import org.eclipse.jdt.core.dom.TextElement;
import org.eclipse.ui.texteditor.MarkerUtilities;

/**
 * Java implementation of the plugin
 */
public class JavaAnalyzer implements IAnalyzer {

	protected static Log log = LogFactory.getLog(JavaAnalyzer.class.getName());


	/**
	 * Returns null for a null resource, and for any resource that does not map to a compilation
	 * unit, package fragment or package fragment root.
	 */
	public HierarchicalElement extractHierarchicalElement(IResource resource) {
		log.debug("Extracting hierarchical elements from resource: " + resource);
		
		if (resource == null) {
			return null;
		}
		
		IJavaElement javaElement = JavaCore.create(resource);
		HierarchicalElement element = null;
		
		if (javaElement instanceof ICompilationUnit) {
			element = extractHierarchicalElementFromFile((ICompilationUnit) javaElement);
		}
		else if (javaElement instanceof IPackageFragment) {
			element = extractHierarchicalElementFromPackageFolder((IPackageFragment) javaElement);		
		}
		else if (javaElement instanceof IPackageFragmentRoot) {
			element = extractHierarchicalElementFromFolder((IPackageFragmentRoot) javaElement);
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Extracted hierarchical element:" + element + " for resource " + resource);
		}
 		return element;
	}

	protected HierarchicalElement extractHierarchicalElementFromPackageFolder(IPackageFragment packageFolder) {
		log.debug("Extracting hierarchical elements from package folder " + packageFolder.getResource() + " ...");

		// The id is the last segment of the dotted package name while the short description keeps
		// the whole name. Example: "com.example.util" gives id "util".
		HierarchicalElement element = RequirementFactory.eINSTANCE.createSection();
		element.setId(getName(packageFolder.getElementName()));
		element.setIcon("platform:/plugin/org.eclipse.jdt.ui/icons/full/obj16/package_obj.gif");
		element.setShortDescription(packageFolder.getElementName());
		element.setType("package");
		return element;
	}
	
	protected String getName(String name) {
		if (name == null)
			return null;
		
		// Returns the text after the last dot. Example: "a.b" gives "b", "a." gives an empty
		// string, and a lone "." is returned unchanged because of the length check.
		if (name.lastIndexOf(".") >= 0 && name.length() > 1) {
			return name.substring(name.lastIndexOf(".") + 1);	
		}
		else {
			return name;
		}
	}
	
	protected HierarchicalElement extractHierarchicalElementFromFolder(IPackageFragmentRoot packageFolder) {
		Document document = RequirementFactory.eINSTANCE.createDocument();
		document.setFilename(packageFolder.getElementName());
		// The id is the last segment of the root's workspace path; the file name is the root's
		// element name.
		document.setId(packageFolder.getPath().lastSegment());
		document.setIcon("platform:/plugin/org.eclipse.jdt.ui/icons/full/obj16/packagefolder_obj.gif");
		document.setType("source");
		
		log.debug("Extracting hierarchical elements from folder " + packageFolder.getElementName());

		return document;
	}
	
	protected HierarchicalElement extractHierarchicalElementFromFile(ICompilationUnit javaElement) {
		log.debug("Extracting hierarchical elements for file " + javaElement.getElementName());
		IResource resource = javaElement.getResource();		
		
		// Removes markers on the file left by earlier runs; updateSection creates fresh ones for
		// every @covers id found below.
		RequirementUtils.clearMarkers(resource, IResource.DEPTH_INFINITE);
		
		HierarchicalElement root = RequirementFactory.eINSTANCE.createSection();
		root.setId(javaElement.getElementName());
		root.setType("CompilationUnit");
		root.setIcon("platform:/plugin/org.eclipse.jdt.ui/icons/full/obj16/class_obj.gif");
		root.setShortDescription(javaElement.getElementName());

		try {		
			// The i-th type from getTypes is paired with the i-th type declaration in the AST, so
			// both lists must list the top-level types in the same order.
			IType[] types =	javaElement.getTypes();
			
			for (int i = 0; i < types.length; i++) {
				Section elementClass = RequirementFactory.eINSTANCE.createSection();
				elementClass.setId(types[i].getElementName());
				elementClass.setType("TypeDeclaration");
				elementClass.setShortDescription(types[i].getElementName());

		        // The unit is parsed again on each pass through the loop, once per type.
		        ASTParser parser = ASTParser.newParser(AST.JLS3);
		        parser.setSource(javaElement);

				CompilationUnit astRoot = (CompilationUnit) parser.createAST(null);
			    AbstractTypeDeclaration typeDecl = (AbstractTypeDeclaration)astRoot.types().get(i);

			    updateSection(elementClass, typeDecl.getJavadoc());
				
			    // With several types, each type becomes a child section of the root and holds its
			    // own members. With one type, no type section is added: its cover links and its
			    // members go straight onto the root.
			    if (types.length > 1) {
					root.getChildren().add(elementClass);
				}
				else {
					// This must follow updateSection, because the type's links are added to the
					// root at this point; links added to elementClass later would not reach the
					// root.
					root.getCoverLinks().addAll(elementClass.getCoverLinks());
				}
				
				// Every body declaration gets a Section and a @covers scan. Only methods and
				// fields get an id, type and icon; other members, such as initializers or member
				// types, keep a blank section.
				for (Object bodyObj : typeDecl.bodyDeclarations()) {
					BodyDeclaration bodyDeclaration = (BodyDeclaration) bodyObj;
					
					if (bodyDeclaration != null) {
						Section elementMember = RequirementFactory.eINSTANCE.createSection();
						
						if (bodyDeclaration instanceof MethodDeclaration) {
							elementMember.setType("MethodDeclaration");
							MethodDeclaration methDecl = (MethodDeclaration) bodyDeclaration;

					        // extract method signature
							String methodName = methDecl.getName().getFullyQualifiedName();
					        List<?> parms = methDecl.parameters();
	
					        // Builds the id as the name followed by each parameter node's text.
					        // Example: foo with parameters "int a" and "String b" gives "foo(int
					        // a, String b)".
					        StringBuffer methodBuffer = new StringBuffer(methodName);
					        methodBuffer.append("(");

					        // The flag stays false until the first parameter is written, so ", "
					        // goes before every parameter except the first.
					        boolean first = false;							        
					        for (Object parameter : parms) {
					        	if (first)
					        		methodBuffer.append(", ");
					        	else
					        		first = true;

					        	methodBuffer.append(parameter.toString());
					        }							        
					        
					        methodBuffer.append(")");

					        // Retrieve method name signature and type
							elementMember.setId(methodBuffer.toString());
							elementMember.setIcon("platform:/plugin/org.eclipse.jdt.ui/icons/full/obj16/methpub_obj.gif");
							elementMember.setShortDescription(methodName);
						}
						else if (bodyDeclaration instanceof FieldDeclaration) {
							elementMember.setType("FieldDeclaration");
							
							FieldDeclaration fieldDecl = (FieldDeclaration) bodyDeclaration;
							
							// The id is the toString of the whole fragment list, so a declaration
							// of two variables yields both inside one bracketed id.
							elementMember.setId(fieldDecl.fragments().toString());
							elementMember.setIcon("platform:/plugin/org.eclipse.jdt.ui/icons/full/obj16/field_public_obj.gif");
							elementMember.setShortDescription(fieldDecl.fragments().toString());
						}
						
						
						if (types.length > 1) {
							elementClass.getChildren().add(elementMember);
						}
						else {
							root.getChildren().add(elementMember);
						}
						// The member is attached before its Javadoc is read; its cover links are
						// added to the section object already in the tree.
						updateSection(elementMember, bodyDeclaration.getJavadoc());
					}
				}
			}
		} catch (JavaModelException exc) {
			// A Java model failure keeps whatever tree was built so far and returns it.
			log.error("Could not read Java compilation unit " + javaElement.getElementName(), exc);
			
			return root;
		}
		
		return root;				
	}
	
	
	protected void updateSection(Section section, Javadoc javaDoc) {
		if (log.isDebugEnabled()) {
			log.debug("Updating section " + section + " ...");
		}
		if (javaDoc == null)
			return;
		
		 List<TagElement> tagList = javaDoc.tags();
	        if (tagList != null) {
	            for (TagElement tag: tagList) {
	            	if ("@covers".equals(tag.getTagName())) {
	            		// Skip @covers tags without a text value
	            		if (tag.fragments().isEmpty() || !(tag.fragments().get(0) instanceof TextElement)) {
	            			continue;
	            		}
	            		TextElement element = (TextElement) tag.fragments().get(0);
	            		// Trimming keeps a leading space from producing an empty first id.
	            		// Example: " R1, R2" becomes "R1, R2" and splits into R1 and R2.
	            		String text = element.getText().trim();

						if (text.length() > 0) { 
							Pattern splitPattern = Pattern.compile("[\\s,]+");
							List<String> ids = Arrays.asList(splitPattern.split(text));
						
							// Retrieve Java Resource (file) to display error marker
							CompilationUnit unit = (CompilationUnit) javaDoc.getRoot();
							// The Javadoc's root is a CompilationUnit parsed from an
							// ICompilationUnit, so it maps back to the Java file that carries the
							// markers.
							IResource resource = unit.getJavaElement().getResource();
						
							// One attribute map is shared by all ids; each pass overwrites the
							// same keys before the marker is created.
							Map<String, Object> attributes = new HashMap<String, Object>();

							// Create cover links for each requirement ID
							for (String id : ids) {
								CoverLink link = RequirementFactory.eINSTANCE.createCoverLink();
								link.setReferencedId(id);
								attributes.put("requirementId", id);

								// Find requirement to display error marker
								Project project = RequirementUtils.getTraceabilityProject(resource.getProject());
								Requirement requirement = project.getRequirement(id);
								String markerId = "com.lorbezo.requirement.core.requirementMarker";
								
								// An undefined id gets an error marker of the problem marker type,
								// and its link is flagged unresolved.
								if (requirement == null) {
									attributes.put(IMarker.MESSAGE, id + ": undefined requirement");
									attributes.put(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
									link.setUnresolved(true);
									markerId = "com.lorbezo.requirement.core.requirementProblemMarker";									
								}
								else {
									// Example: id R1 with short description "Login" gives
									// "R1(Login): " plus the first text; an empty description
									// gives "R1: " plus the text. The requirement must have at
									// least one text.
									String message = id + 
										((requirement.getShortDescription() == null || requirement.getShortDescription().length() == 0) ? ": " : "(" + requirement.getShortDescription() + "): ")
										+ requirement.getTexts().get(0).getValue();
									attributes.put(IMarker.MESSAGE, message);
									attributes.put(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
								}

								// "id," is tried first so that an id that also starts a longer
								// one, as R1 in "R10 R1,", resolves to its own position.
								int startCharIn = element.getText().indexOf(id + ",");
								if (startCharIn < 0) {
									startCharIn = element.getText().indexOf(id);
								}
								// The marker offset is the tag start plus the length of "@covers"
								// plus the id's index in the untrimmed text. Example: a tag at 200
								// with text " R1, R2" puts R2 at 212 to 214.
								attributes.put(IMarker.CHAR_START, tag.getStartPosition() + "@covers".length() + startCharIn);
								attributes.put(IMarker.CHAR_END, tag.getStartPosition() + "@covers".length() + startCharIn + id.length());
								
								RequirementUtils.createCoverLinkResolutionListener(resource, link);

								try {
									if (log.isDebugEnabled()) {
										log.debug("Creating asynchronous workspace job to update markers on resource " + resource + " in section " + section + " for requirement id: " + id + ". New attributes:" + attributes);
									}
									// If marker creation fails, the error is only logged; the link
									// is still added below.
									MarkerUtilities.createMarker(resource, attributes, markerId);
								} catch (CoreException exc) {
									log.error("Unable to create marker for resource " + resource.getName(), exc);
								}
								
								log.debug("Adding CoverLink " + link + " to section " + section);
								// Links are added whether they resolved or not; unresolved ones
								// carry the flag set above.
								section.getCoverLinks().add(link);
							}
						}
	            	}
	            }
	        }
	}
	
	/* (non-Javadoc)
	 * @see com.lorbezo.requirement.IAnalyzer#getDefaultArguments()
	 */
	public String getDefaultArguments() {
		// No default arguments are supplied for the Java analyzer.
		return null;
	}
}
