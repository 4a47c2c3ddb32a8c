/*
 * Finds a hyperlink over a requirement id written in a @covers Javadoc tag in a Java editor.
 * detectHyperlinks gets the compilation unit behind the editor input and parses it into a DOM
 * tree. A visitor finds the innermost field, method, type or enum declaration that contains the
 * offset. It reads that declaration's first @covers tag, splits its text into ids and picks the id
 * at the offset. The result is one hyperlink over that id, whose action navigates to the
 * requirement's origin. Every other case returns null.
 */
package com.lorbezo.requirement.java.analyzer;

import com.lorbezo.requirement.RequirementUtils;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TagElement;
import org.eclipse.jdt.core.dom.TextElement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.internal.ui.javaeditor.JavaEditor;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.hyperlink.AbstractHyperlinkDetector;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Hyperlink Detector for reference coverage links in Java artifacts
 */
public class CoverLinkDetector extends AbstractHyperlinkDetector {

	protected static Log log = LogFactory.getLog(CoverLinkDetector.class.getName());
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.hyperlink.IHyperlinkDetector#detectHyperlinks(org.eclipse.jface.text.ITextViewer, org.eclipse.jface.text.IRegion, boolean)
	 */
	public IHyperlink[] detectHyperlinks(ITextViewer textViewer,
			IRegion region, boolean canShowMultipleHyperlinks) {
		log.debug("Detecting hyperlinks ...");
		
		// Retrieve active Java editor
		ITextEditor editor = getAdapter(ITextEditor.class);
		// The region and the adapted editor are both required: with no region, or an editor that
		// is not a JavaEditor, no links are offered.
		if (region == null || !(editor instanceof JavaEditor))
			return null;
		
		final int offset = region.getOffset();

		// Retrieve input file
		IJavaElement inputElement = null;
		IEditorInput editorInput = editor.getEditorInput();
		if (editorInput == null) {
			return null;
		}
		// If the input does not map straight to a Java element, the plugin's working copy manager
		// is asked instead; the false argument means it is not told to create one.
		IJavaElement elem = JavaUI.getEditorInputJavaElement(editorInput);
		if (elem != null)
			inputElement = elem;
		else
			inputElement =  JavaPlugin.getDefault().getWorkingCopyManager().getWorkingCopy(editorInput, false);
	
		if (inputElement == null) {
			return null;
		}

		// Inputs that are not compilation units fall through to the final null.
		if (inputElement instanceof ICompilationUnit) {
			final ICompilationUnit unit = (ICompilationUnit) inputElement;
	       
	        // Parses the unit with the JLS3 grammar; createAST(null) runs without a progress
	        // monitor.
	        ASTParser parser = ASTParser.newParser( AST.JLS3 );
	        parser.setSource(unit);
	        
			final CompilationUnit astRoot = (CompilationUnit) parser.createAST(null);
	        // Each visit method uses the half-open range start <= offset < start + length. Each
	        // returns super.visit, which is true, so nested declarations are visited after their
	        // parents and overwrite the stored node. Example: a class spans 0–500 and a method
	        // 100–200; for offset 150 the class is stored first, then the method replaces it. The
	        // match is kept as a property of the AST root so it is still available after the
	        // visitor finishes.
	        astRoot.accept(new ASTVisitor() {
	        	public boolean visit(FieldDeclaration node) {
	        		if (node.getStartPosition() <= offset
	        				&& node.getStartPosition() + node.getLength() > offset) {
	        			astRoot.setProperty("selectedNode", node);
	        		}
	        		return super.visit(node);
	        	};

	           	public boolean visit(MethodDeclaration node) {
	        		if (node.getStartPosition() <= offset
	        				&& node.getStartPosition() + node.getLength() > offset) {
	        			astRoot.setProperty("selectedNode", node);
	        		}
	        		return super.visit(node);
	        	};
	        	
	           	public boolean visit(TypeDeclaration node) {
	        		if (node.getStartPosition() <= offset
	        				&& node.getStartPosition() + node.getLength() > offset) {
	        			astRoot.setProperty("selectedNode", node);
	        		}
	        		return super.visit(node);
	        	};
	        	
	           	public boolean visit(EnumDeclaration node) {
	        		if (node.getStartPosition() <= offset
	        				&& node.getStartPosition() + node.getLength() > offset) {
	        			astRoot.setProperty("selectedNode", node);
	        		}
	        		return super.visit(node);
	        	};
	        });
	        
	        // All four visited node kinds are BodyDeclarations, so the cast holds whenever a node
	        // was stored.
	        BodyDeclaration selectedNode = (BodyDeclaration) astRoot.getProperty("selectedNode");
	        if (selectedNode != null) {
	        	Javadoc javadoc = selectedNode.getJavadoc();	        	 
	        	if (javadoc == null) {
	        		return null;
	        	}
	            
	            TagElement coversTag = null;

	            // Iterate Javadoc tags looking for documentation of @covers tags
	            List<TagElement> tagList = javadoc.tags();
	            if (tagList != null) {
		            for (TagElement tag: tagList) {
		            	// Only the first @covers tag of the declaration is searched; ids in later
		            	// @covers tags never produce links.
		            	if ("@covers".equals(tag.getTagName())) {
		            		coversTag = tag;
		            		break;
		            	}
		            }
	            }
	            
	            // The ids must be in a text fragment at the very start of the tag; otherwise no
	            // link is returned.
	            if (coversTag != null && coversTag.fragments().size() > 0 && coversTag.fragments().get(0) instanceof TextElement) {
	            	TextElement textElement = (TextElement) coversTag.fragments().get(0);

	            	Pattern splitPattern = Pattern.compile("[\\s,]+");
	            	String[] ids = splitPattern.split(textElement.getText());
	            
	            	String selectedId = null;
	            	
	            	for (String id : ids) {
	            		// Picks the first id whose end is at or after the offset, when the offset lies
	            		// in the tag text. With text " R1, R2" starting at 100, split yields "", "R1",
	            		// "R2". For offset 105, "" ends at 100 and "R1" at 103, but "R2" ends at 107,
	            		// so R2 is selected.
	            		if (textElement.getStartPosition() <= offset
	            				&& textElement.getStartPosition() + textElement.getText().indexOf(id) + id.length() >= offset) {
	            			selectedId = id;
	            			break;
	            		}
	            	}

	        		// The navigation action is built from the compilation unit's resource and the
	        		// picked id, even before the null check below.
	        		IAction openAction = RequirementUtils.createNavigateToOriginAction(inputElement.getResource(), selectedId);

	            	if (selectedId != null) {
	                	// The link region starts at the first occurrence of the id in the tag
	                	// text. Example: text " R1, R2" starting at 100 with R2 selected gives
	                	// indexOf 5, so the region is 105 with length 2.
	                	return new IHyperlink[] { 
	                			new CoverLinkHyperlink(new Region(textElement.getStartPosition() + textElement.getText().indexOf(selectedId), selectedId.length()), openAction) };
	            	}
	            }
	        } 
		}
		
		return null;
	}
}
