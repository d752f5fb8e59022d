/*
 * Merges the results of a fixed list of OpenSuit processors with an optional list of inherited
 * processors behind one content assist interface. Every query asks the custom processors first and
 * the inherited ones after, and skips null answers. Completion proposals are de-duplicated by
 * display string and then sorted by a comparator that ranks them from their additional info text.
 * Context information, activation characters and error messages are combined without sorting.
 */
package org.ow2.opensuit.plugin.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;

/**
 * This processor is used a proxy for OpenSuit custom processors which
 * also delegates to standard processors defined for a content-type.
 * 
 */
public class ProxyProcessor implements IContentAssistProcessor {

	/** OpenSuit processors proxied. */
	private final AbstractProcessor[] customProcessors;
	/** Inherited processors from elements. */
	private final IContentAssistProcessor[] inheritedProcessors;
	
	
	/**
	 * The constructor. Build the proxy and keep inherited processors.
	 * 
	 * @param inheritedProcessors the standard processors to delegate to (may be null)
	 */
	public ProxyProcessor(IContentAssistProcessor[] inheritedProcessors) {
		// The inherited array may be null, so every method checks it before iterating; the custom
		// array always holds exactly one processor.
		this.inheritedProcessors = inheritedProcessors;
		this.customProcessors = new AbstractProcessor[] { new TestContentAssist() };
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
		// Custom proposals go into the list before inherited ones; the duplicate removal below
		// keeps the first it sees, so a custom proposal wins over an inherited one with the same
		// label.
		List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
		for (IContentAssistProcessor processor : customProcessors) {
			ICompletionProposal[] prop = processor.computeCompletionProposals(viewer, offset);
			if(prop != null) {
				proposals.addAll(Arrays.asList(prop));
			}
		}
		if(inheritedProcessors != null) {
			for (IContentAssistProcessor processor : inheritedProcessors) {
				ICompletionProposal[] prop = processor.computeCompletionProposals(viewer, offset);
				if(prop != null) {
					proposals.addAll(Arrays.asList(prop));
				}
			}
		}
		
		/* Now we remove duplicates */
		Map<String, ICompletionProposal> noDuplicateProposals = new HashMap<String, ICompletionProposal>();
		for (ICompletionProposal proposal : proposals) {
			// Proposals are keyed by display string, so two proposals with equal labels collapse
			// to the earlier one; HashMap iteration order is unspecified, which is why the list is
			// sorted afterwards.
			if(!noDuplicateProposals.containsKey(proposal.getDisplayString())) {
				noDuplicateProposals.put(proposal.getDisplayString(), proposal);
			}
		}
		proposals = new ArrayList<ICompletionProposal>(noDuplicateProposals.size());
		proposals.addAll(noDuplicateProposals.values());

		Collections.sort(proposals, proposalComparator);
		
		ICompletionProposal[] result = new ICompletionProposal[proposals.size()];
		return proposals.toArray(result);
	}
	/**
	 * Proposals whose info gets value 0 sort first, in alphabetical order of display string; the
	 * rest follow in descending value.
	 */
	private final static Comparator<ICompletionProposal> proposalComparator = new Comparator<ICompletionProposal>() {
		public int compare(ICompletionProposal o1, ICompletionProposal o2) {
				int value1;
				int value2;
				try {
					value1 = getValueOf(o1.getAdditionalProposalInfo());
					value2 = getValueOf(o2.getAdditionalProposalInfo());
					
					if(value1 == 0 && value2 != 0) {
						return -1;
					} else if(value1 != 0 && value2 == 0) {
						return 1;
					} else if(value1 == 0 || value2 == 0) {
						/* both unknown */
						String text1 = o1.getDisplayString();
						String text2 = o2.getDisplayString();
						return text1.compareTo(text2);
					}
				}
				catch(Exception e) {
					// Any exception, such as a null display string reaching compareTo, makes the
					// pair compare as equal.
					e.printStackTrace();
					return 0;
				}
			
			// Both values are non-zero here, so a higher value comes first: value1 of 1 and value2
			// of 4 give 3, putting o2 ahead of o1.
			return value2-value1;
		}
		// Maps the info prefix to a rank: "xmlns" gives 4, "xsi" 3, escaped "<?" 2, escaped "<!"
		// 1, and null, empty or any other text 0.
		private int getValueOf(String string) {
			if(string == null || string.equals("")) {
				return 0;
			}
			else if(string.startsWith("&lt;!")) {
				return 1;
			}
			else if(string.startsWith("&lt;?")) {
				return 2;
			}
			else if(string.startsWith("xsi")) {
				return 3;
			}
			else if(string.startsWith("xmlns")) {
				return 4;
			}
			else
				return 0;
		}
	};
	
	/**
	 * {@inheritDoc}
	 */
	public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
		// Results are concatenated in processor order, custom first, with no duplicate removal or
		// sorting.
		List<IContextInformation> contexts = new ArrayList<IContextInformation>();
		for (IContentAssistProcessor processor : customProcessors) {
			IContextInformation[] prop = processor.computeContextInformation(viewer, offset);
			if(prop != null) {
				contexts.addAll(Arrays.asList(prop));
			}
		}
		if(inheritedProcessors != null) {
			for (IContentAssistProcessor processor : inheritedProcessors) {
				IContextInformation[] prop = processor.computeContextInformation(viewer, offset);
				if(prop != null) {
					contexts.addAll(Arrays.asList(prop));
				}
			}
		}
		IContextInformation[] result = new IContextInformation[contexts.size()];
		return contexts.toArray(result);
	}

	/**
	 * {@inheritDoc}
	 */
	public char[] getCompletionProposalAutoActivationCharacters() {
		// A set merges the characters of all processors, so a character offered by several appears
		// once; an empty array is returned if none offer any.
		Set<Character> chars = new HashSet<Character>();
		for (IContentAssistProcessor processor : customProcessors) {
			char[] cs = processor.getCompletionProposalAutoActivationCharacters();
			if(cs != null) {
				for (char c : cs) {
					chars.add(c);
				}
			}
		}
		if(inheritedProcessors != null) {
			for (IContentAssistProcessor processor : inheritedProcessors) {
				char[] cs = processor.getCompletionProposalAutoActivationCharacters();
				if(cs != null) {
					for (char c : cs) {
						chars.add(c);
					}
				}
			}
		}
		char[] result = new char[chars.size()];
		int index = 0;
		// The array follows HashSet iteration order, so the order of the characters is
		// unspecified.
		for (char c : chars) {
			result[index++] = c;
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public char[] getContextInformationAutoActivationCharacters() {
		// Same merging as for completion characters, applied to the context information activation
		// characters.
		Set<Character> chars = new HashSet<Character>();
		for (IContentAssistProcessor processor : customProcessors) {
			char[] cs = processor.getContextInformationAutoActivationCharacters();
			if(cs != null) {
				for (char c : cs) {
					chars.add(c);
				}
			}
		}
		if(inheritedProcessors != null) {
			for (IContentAssistProcessor processor : inheritedProcessors) {
				char[] cs = processor.getContextInformationAutoActivationCharacters();
				if(cs != null) {
					for (char c : cs) {
						chars.add(c);
					}
				}
			}
		}
		char[] result = new char[chars.size()];
		int index = 0;
		for (char c : chars) {
			result[index++] = c;
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public IContextInformationValidator getContextInformationValidator() {
		// Returns null, whatever validators the delegate processors provide.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getErrorMessage() {
		/* Only use first message */
		for (IContentAssistProcessor processor : customProcessors) {
			// The first non-null message wins, checking custom processors before inherited ones;
			// null is returned when no processor reports one.
			String errorMessage = processor.getErrorMessage();
			if(errorMessage != null) {
				return errorMessage;
			}
		}
		if(inheritedProcessors == null) {
			return null;
		}
		for (IContentAssistProcessor processor : inheritedProcessors) {
			String errorMessage = processor.getErrorMessage();
			if(errorMessage != null) {
				return errorMessage;
			}
		}
		return null;
	}

}
