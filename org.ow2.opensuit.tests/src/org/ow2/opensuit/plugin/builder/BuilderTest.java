/*
 * Tests the Open SUIT builder end to end through a real workspace. createApplication makes a Java
 * project, writes a valid root XML and home page, adds the nature and builds once. Each test then
 * overwrites files, calls build() and checks the problem markers through assertMarker.
 * TestProjects.build joins the auto-build before starting an incremental build, so the order must
 * stay write, then build, then read the markers; reading markers before the build would see stale
 * results.
 */
package org.ow2.opensuit.plugin.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.ow2.opensuit.plugin.builder.TestProjects.build;
import static org.ow2.opensuit.plugin.builder.TestProjects.createJavaProject;
import static org.ow2.opensuit.plugin.builder.TestProjects.markers;
import static org.ow2.opensuit.plugin.builder.TestProjects.write;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.junit.Test;

/**
 * The Open SUIT builder, run by Eclipse's build on a project with the Open SUIT nature
 */
public class BuilderTest
{
   /**
    * Project-relative path that matches the default root XML preference, so no prefs file is
    * needed to find it.
    */
   private static final String ROOT_XML = "WebContent/WEB-INF/opensuit.xml";
   
   /**
    * Lies under WebContent, the default web root, so the reference pages/home.xhtml in ROOT
    * resolves to this file.
    */
   private static final String HOME = "WebContent/pages/home.xhtml";
   
   private static final String ROOT = "<application>\n  <page file=\"pages/home.xhtml\"/>\n</application>\n";
   
   private static final String HOME_PAGE = "<html>\n  <body/>\n</html>\n";
   
   private static final String BROKEN_ROOT = "<application>\n  <page file=\"pages/home.xhtml\"/>\n  <page file=\"pages/missing.page.xml\"/>\n</application>\n";
   
   private static final String BROKEN_HOME = "<html>\n  <body>\n</html>\n";
   
   /**
    * A project with the SDK stand-in on its build path, the nature and a valid application: its root XML
    * references home.xhtml
    */
   private static IProject createApplication(String name) throws Exception
   {
      IProject project = createJavaProject(name);
      write(project, ROOT_XML, ROOT);
      write(project, HOME, HOME_PAGE);
      TestProjects.addNature(project, OpenSuitNature.NATURE_ID);
      // Builds the valid application once, so the later writes reach the builder as changes to an
      // already built project.
      build();
      return project;
   }
   
   /**
    * Passes only when the resource itself carries exactly one error marker on the given line and
    * its message contains the text. Line -1 stands for a marker with no line attribute, such as
    * one on the project.
    */
   private static void assertMarker(IResource resource, int line, String text) throws Exception
   {
      IMarker[] markers = markers(resource);
      assertEquals(1, markers.length);
      assertEquals(line, markers[0].getAttribute(IMarker.LINE_NUMBER, -1));
      assertEquals(IMarker.SEVERITY_ERROR, markers[0].getAttribute(IMarker.SEVERITY, -1));
      // The actual message doubles as the failure text, so a mismatch shows what the builder
      // wrote.
      assertTrue(markers[0].getAttribute(IMarker.MESSAGE, ""), markers[0].getAttribute(IMarker.MESSAGE, "").contains(text));
   }
   
   @Test
   public void buildMarksTheValidatorsMessagesAndFixingRemovesThem() throws Exception
   {
      IProject project = createApplication("app");
      IFile root = write(project, ROOT_XML, BROKEN_ROOT);
      IFile home = write(project, HOME, BROKEN_HOME);
      build();
      assertMarker(root, 3, "missing.page.xml");
      assertMarker(home, 3, "Malformed XML");
      
      write(project, ROOT_XML, ROOT);
      write(project, HOME, HOME_PAGE);
      build();
      assertEquals(0, markers(root).length);
      assertEquals(0, markers(home).length);
   }
   
   @Test
   public void errorPathsMarkTheProjectAndADisabledValidationBuilds() throws Exception
   {
      IProject project = createApplication("noSdk");
      TestProjects.setSdk(project, false);
      // A full build of this project alone, so the build path that no longer has the SDK is taken
      // into account.
      project.build(IncrementalProjectBuilder.FULL_BUILD, null);
      assertMarker(project, -1, "Open SUIT SDK not found in your project classpath.");
      
      // This project has the nature but no opensuit.xml at the default root XML path.
      project = createJavaProject("noRoot");
      TestProjects.addNature(project, OpenSuitNature.NATURE_ID);
      build();
      assertMarker(project, -1, "Open SUIT xml 'opensuit.xml' not found.");
      
      project = createJavaProject("disabled");
      write(project, ".settings/org.ow2.opensuit.prefs", "pluginEnabled=false\n");
      IFile root = write(project, ROOT_XML, BROKEN_ROOT);
      TestProjects.addNature(project, OpenSuitNature.NATURE_ID);
      project.build(IncrementalProjectBuilder.FULL_BUILD, null);
      assertEquals(0, markers(root).length);
   }
   
   @Test
   public void editsNewPagesAndPreferencesValidateAgain() throws Exception
   {
      IProject project = createApplication("incremental");
      IFile home = write(project, HOME, BROKEN_HOME);
      build();
      assertMarker(home, 3, "Malformed XML");
      
      IFile root = write(project, ROOT_XML, BROKEN_ROOT);
      build();
      assertMarker(root, 3, "missing.page.xml");
      // The root XML is not rewritten here, so the build must revalidate it just because a file it
      // references has appeared.
      write(project, "WebContent/pages/missing.page.xml", "<page/>\n");
      build();
      assertEquals(0, markers(root).length);
      
      IFile other = write(project, "WebContent/WEB-INF/other.xml", "<application>\n  <page file=\"none.page.xml\"/>\n</application>\n");
      // No build() follows: the marker on the new root is expected straight after this prefs
      // write, so the preference change alone must start the validation.
      write(project, ".settings/org.ow2.opensuit.prefs", "rootXml=WebContent/WEB-INF/other.xml\n");
      assertMarker(other, 2, "none.page.xml");
   }
}
