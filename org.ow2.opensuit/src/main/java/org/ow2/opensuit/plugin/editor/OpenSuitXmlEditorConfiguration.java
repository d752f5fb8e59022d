package org.ow2.opensuit.plugin.editor;

import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.wst.xml.ui.StructuredTextViewerConfigurationXML;

/**
 * XML editor configuration that puts the OpenSuit content assist
 * in front of the standard XML processors.
 * 
 */
public class OpenSuitXmlEditorConfiguration extends StructuredTextViewerConfigurationXML {

	@Override
	protected IContentAssistProcessor[] getContentAssistProcessors(ISourceViewer sourceViewer, String partitionType) {
		IContentAssistProcessor[] superProcessors = super.getContentAssistProcessors(sourceViewer, partitionType);
		return new IContentAssistProcessor[] { new ProxyProcessor(superProcessors) };
	}
	
}
