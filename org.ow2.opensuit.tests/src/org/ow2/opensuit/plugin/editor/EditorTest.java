/*
 * Tests the Open SUIT XML editor in the running workbench. The first test opens a root XML,
 * reaches the editor's content assist processor through its source viewer configuration, and
 * checks its proposals and its model reference count. It checks once inside a page tag and once on
 * an empty document. The second test checks the editor's matching strategy against inputs of
 * different kinds. createXml builds the projects with or without the Open SUIT nature.
 */
package org.ow2.opensuit.plugin.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.ui.IEditorMatchingStrategy;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.sse.ui.StructuredTextEditor;
import org.junit.Test;
import org.ow2.opensuit.plugin.builder.OpenSuitNature;
import org.ow2.opensuit.plugin.builder.TestProjects;

/**
 * The Open SUIT XML editor: its content assist and its matching strategy
 */
public class EditorTest {

	private static final String EDITOR_ID = "org.ow2.opensuit.editor";

	private static IFile createXml(String project, boolean openSuit) throws Exception {
		IProject p = TestProjects.createJavaProject(project);
		if (openSuit) {
			TestProjects.addNature(p, OpenSuitNature.NATURE_ID);
		}
		return TestProjects.write(p, "WebContent/WEB-INF/opensuit.xml", "<application>\n  <page name=\"home\"/>\n</application>\n");
	}

	@Test
	public void contentAssistProposesTheRegionAmongTheXmlProposals() throws Exception {
		IFile file = createXml("editor", true);
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		StructuredTextEditor editor = (StructuredTextEditor) IDE.openEditor(page, file, EDITOR_ID);
		// getSourceViewerConfiguration is protected in AbstractTextEditor, so it is reached by
		// reflection.
		Method getConfiguration = AbstractTextEditor.class.getDeclaredMethod("getSourceViewerConfiguration");
		getConfiguration.setAccessible(true);
		SourceViewerConfiguration configuration = (SourceViewerConfiguration) getConfiguration.invoke(editor);
		ISourceViewer viewer = editor.getTextViewer();
		// Offset just after "<page ", inside the start tag where attribute proposals apply; it is
		// derived from the same text that createXml writes.
		int offset = "<application>\n  <page ".length();
		// The partition type at that offset selects which content assist processor the assistant
		// returns.
		String type = TextUtilities.getContentType(viewer.getDocument(),
				configuration.getConfiguredDocumentPartitioning(viewer), offset, false);

		IContentAssistProcessor processor = configuration.getContentAssistant(viewer).getContentAssistProcessor(type);
		// Getting the model for read adds one read reference, and releasing it at once restores
		// the count. This gives a baseline to check that computing proposals leaks no read
		// reference.
		IStructuredModel model = StructuredModelManager.getModelManager().getExistingModelForRead(viewer.getDocument());
		model.releaseFromRead();
		int readers = model.getReferenceCountForRead();

		List<String> displayed = displayed(processor.computeCompletionProposals(viewer, offset));
		// The region proposal must come first, ahead of the standard XML proposals.
		assertTrue(displayed.toString(), displayed.get(0).startsWith("region: element"));
		// The standard XML proposals must still be present after the region proposal.
		assertTrue(displayed.toString(), displayed.contains("xsinsp - XML Schema name space"));
		assertEquals(readers, model.getReferenceCountForRead());

		// On an empty document at offset 0, a region proposal is still expected, shown as
		// region(-1).
		viewer.getDocument().set("");
		assertTrue(displayed(processor.computeCompletionProposals(viewer, 0)).contains("region(-1): ?"));
		// Closed without saving, so the file keeps its content.
		page.closeEditor(editor, false);
	}

	/**
	 * Display strings in proposal order, which the first-position check above depends on.
	 */
	private static List<String> displayed(ICompletionProposal[] proposals) {
		List<String> displayed = new ArrayList<String>();
		for (ICompletionProposal proposal : proposals) {
			displayed.add(proposal.getDisplayString());
		}
		return displayed;
	}

	@Test
	public void matchingStrategyMatchesOnlyTheEditorsOwnFileOfOpenSuitProjects() throws Exception {
		IEditorMatchingStrategy strategy = PlatformUI.getWorkbench().getEditorRegistry().findEditor(EDITOR_ID)
				.getEditorMatchingStrategy();
		IFile openSuitFile = createXml("matching", true);
		IFile pageFile = TestProjects.write(openSuitFile.getProject(), "WebContent/home.page.xml", "<page/>\n");
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IEditorPart editor = IDE.openEditor(page, openSuitFile, EDITOR_ID);
		IEditorReference reference = (IEditorReference) page.getReference(editor);
		// The open editor's own file must match, so opening that file again reuses this editor.
		assertTrue(strategy.matches(reference, new FileEditorInput(openSuitFile)));
		// Opening a page file of the same project with this editor id must give an editor on the
		// page file, not the root XML's editor.
		assertEquals(new FileEditorInput(pageFile), IDE.openEditor(page, pageFile, EDITOR_ID).getEditorInput());
		// A project without the nature must not match, even with no editor reference.
		assertFalse(strategy.matches(null, new FileEditorInput(createXml("plain", false))));
		// The same file given as a file-store input rather than a workspace file input must not
		// match.
		assertFalse(strategy.matches(null, new FileStoreEditorInput(EFS.getStore(openSuitFile.getLocationURI()))));
	}
}
