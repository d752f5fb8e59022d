package org.ow2.opensuit.plugin.builder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;

/**
 * Test helpers: Java projects, their files, builds and Open SUIT markers
 */
public class TestProjects
{
   /**
    * Create a Java project, with the Open SUIT SDK stand-in on its build path
    */
   public static IProject createJavaProject(String name) throws CoreException
   {
      IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
      project.create(null);
      project.open(null);
      addNature(project, JavaCore.NATURE_ID);
      setSdk(project, true);
      return project;
   }
   
   /**
    * Put the Open SUIT SDK stand-in on the project's build path, or take it off
    */
   public static void setSdk(IProject project, boolean withSdk) throws CoreException
   {
      IClasspathEntry sdk = JavaCore.newLibraryEntry(new Path(System.getProperty("opensuit.sdk")), null, null);
      JavaCore.create(project).setRawClasspath(withSdk ? new IClasspathEntry[] { sdk } : new IClasspathEntry[0],
            project.getFullPath().append("bin"), null);
   }
   
   /**
    * Add a nature to a project, so that Eclipse configures it
    */
   public static void addNature(IProject project, String natureId) throws CoreException
   {
      IProjectDescription desc = project.getDescription();
      String[] natures = Arrays.copyOf(desc.getNatureIds(), desc.getNatureIds().length + 1);
      natures[natures.length - 1] = natureId;
      desc.setNatureIds(natures);
      project.setDescription(desc, null);
   }
   
   /**
    * Write a file, creating its folders
    */
   public static IFile write(IProject project, String path, String content) throws CoreException
   {
      IFile file = project.getFile(path);
      createFolders(file.getParent());
      ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
      if (file.exists())
         file.setContents(in, true, false, null);
      else
         file.create(in, true, null);
      return file;
   }
   
   private static void createFolders(IContainer container) throws CoreException
   {
      if (container.exists())
         return;
      createFolders(container.getParent());
      ((IFolder) container).create(true, true, null);
   }
   
   /**
    * Run Eclipse's incremental build, once the auto-build is done
    */
   public static void build() throws Exception
   {
      Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
      ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
   }
   
   /**
    * @return the Open SUIT markers of a resource, without its members'
    */
   public static IMarker[] markers(IResource resource) throws CoreException
   {
      return resource.findMarkers("org.ow2.opensuit.problem", false, IResource.DEPTH_ZERO);
   }
}
