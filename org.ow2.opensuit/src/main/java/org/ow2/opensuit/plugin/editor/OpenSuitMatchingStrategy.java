package org.ow2.opensuit.plugin.editor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorMatchingStrategy;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.ow2.opensuit.plugin.Activator;
import org.ow2.opensuit.plugin.builder.OpenSuitNature;

/**
 * This class is used to check if the opened file is in an OpenSuit project
 * and thus if the dedicated editor (xml style) can be used to edit this file.
 * 
 */
public class OpenSuitMatchingStrategy implements IEditorMatchingStrategy {

	/**
	 * {@inheritDoc}
	 */
	public boolean matches(IEditorReference editorRef, IEditorInput input) {
		// Only workspace files qualify. A file-store input has no project, so it never matches.
		if(!(input instanceof IFileEditorInput)) {
			return false;
		}
		
		IFile file = ((IFileEditorInput)input).getFile();
		try {
			// The order matters: editorRef is dereferenced only after the project is known to be
			// open and to have the Open SUIT nature.
			if(!file.getProject().isOpen() ||
					!file.getProject().hasNature(OpenSuitNature.NATURE_ID) ||
					!input.equals(editorRef.getEditorInput())) {
				return false;
			}
		} catch (CoreException e) {
			Activator.error("Error while evaluating project nature.", e);
			return false;
		}
		
		return true;
	}

}
