package org.ow2.opensuit.plugin.editor;

import org.eclipse.jface.text.contentassist.IContentAssistProcessor;

/**
 * Base type of the OpenSuit content assist processors, which
 * ProxyProcessor puts in front of the standard processors.
 * 
 */
public abstract class AbstractProcessor implements IContentAssistProcessor {

}
