/*
 * Builds one completion proposal whose text describes the structured DOM region at the cursor: its
 * kind (element, attribute, text or unknown), an element's tag flags, and its start and end
 * offsets. It opens the document's existing structured model for read, looks up the region, then
 * releases the model before returning. Context information is a fixed placeholder, and the
 * remaining getters return null.
 */
package org.ow2.opensuit.plugin.editor;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ContextInformation;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.sse.core.internal.provisional.IndexedRegion;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMAttr;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMElement;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMNode;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMText;

/**
 * Debug content assist: proposes a description of the DOM region at the cursor.
 */
public class TestContentAssist extends AbstractProcessor {

	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
		StringBuffer proposal = new StringBuffer();
		// The model is held for read and must be released with releaseFromRead once the region has
		// been inspected, as done below.
		IStructuredModel model = StructuredModelManager.getModelManager().getExistingModelForRead(viewer.getDocument());
	
		proposal.append("region");
		
		IndexedRegion region= model.getIndexedRegion(offset);
		if (region == null) {
		    proposal.append("(-1)");
			// At the end of a document no region may start at the cursor, so the lookup retries
			// one character back (offset 10 becomes 9); "(-1)" records that this fallback was
			// used.
			region= model.getIndexedRegion(offset - 1);
		}
		
		proposal.append(": ");
		// A null region also fails this test, so it is reported as "?" and the offset range below
		// is skipped.
		if (region instanceof IDOMNode) {
		    IDOMNode node= (IDOMNode) region;
		    
		    if(node instanceof IDOMElement) {
		    	IDOMElement elt = (IDOMElement) node;
		    	proposal.append("element");
		    	if(elt.isXMLTag()) proposal.append("(xml)");
		    	if(elt.isClosed()) proposal.append("(closed)");
		    	if(elt.isCommentTag()) proposal.append("(comment)");
		    	if(elt.isContainer()) proposal.append("(container)");
		    	if(elt.isEmptyTag()) proposal.append("(empty)");
		    	if(elt.isEndTag()) proposal.append("(end)");
		    	if(elt.isGlobalTag()) proposal.append("(global)");
		    	if(elt.isImplicitTag()) proposal.append("(implicit)");
		    	if(elt.isStartTagClosed()) proposal.append("(start closed)");
		    }
		    else if(node instanceof IDOMAttr) {
		    	IDOMAttr attr = (IDOMAttr) node;
		    	proposal.append("attribute");
		    	if(attr.isXMLAttr()) proposal.append("(xml)");
		    }
		    else if(node instanceof IDOMText) {
		    	proposal.append("text");
		    }
		}
		else {
			proposal.append("?");
		}
		
		if (region != null) {
			proposal.append(" (from " + region.getStartOffset() + 
				" to " + region.getEndOffset() + ")");
		}
		
		// The text is built before releasing the model, because the region offsets are read
		// through it.
		String result = proposal.toString();
		model.releaseFromRead();
		
		// The proposal inserts the description at the cursor, replaces zero characters and leaves
		// the cursor at position 0 of the inserted text.
		return new ICompletionProposal[] {
			new CompletionProposal(result, offset, 0, 0)
		};
	}

	public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
		return new IContextInformation[] {
				new ContextInformation("display string", "information")
		};
	}

	public char[] getCompletionProposalAutoActivationCharacters() {
		return null;
	}

	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}

	public String getErrorMessage() {
		return null;
	}

}
