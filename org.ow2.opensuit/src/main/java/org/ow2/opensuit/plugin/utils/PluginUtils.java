package org.ow2.opensuit.plugin.utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IEclipsePreferences.IPreferenceChangeListener;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.ow2.opensuit.plugin.Activator;

/**
 * Project level helpers: Open SUIT preferences, Java project and its class loader, project files
 */
public class PluginUtils
{
   /* Preference keys, in the project's file .settings/org.ow2.opensuit.prefs */
   public static final String PREF_PLUGIN_ENABLED = "pluginEnabled";
   
   public static final String PREF_ROOT_WEBAPP_DIR = "rootWebAppDir";
   
   public static final String PREF_ROOT_XML = "rootXml";
   
   /**
    * The Open SUIT preferences of a project
    */
   public static class OpenSuitPrefs
   {
      private final IEclipsePreferences node;
      
      private OpenSuitPrefs(IEclipsePreferences node)
      {
         this.node = node;
      }
      
      /**
       * @return true if the Open SUIT validation is enabled (default: true)
       */
      public boolean isPluginEnabled()
      {
         return node.getBoolean(PREF_PLUGIN_ENABLED, true);
      }
      
      /**
       * @return the web application's root directory, relative to the project (default: WebContent)
       */
      public String getRootWebAppDir()
      {
         return node.get(PREF_ROOT_WEBAPP_DIR, "WebContent");
      }
      
      /**
       * @return the application's root XML, relative to the project (default: WebContent/WEB-INF/opensuit.xml)
       */
      public String getRootXml()
      {
         return node.get(PREF_ROOT_XML, "WebContent/WEB-INF/opensuit.xml");
      }
   }
   
   private static IEclipsePreferences getPreferences(IProject project)
   {
      return new ProjectScope(project).getNode(Activator.PLUGIN_ID);
   }
   
   /**
    * Load the Open SUIT preferences of a project
    */
   public static OpenSuitPrefs loadPrefs(IProject project)
   {
      return new OpenSuitPrefs(getPreferences(project));
   }
   
   /**
    * Listen to changes of the Open SUIT preferences of a project
    */
   public static void registerPreferencesListener(IProject project, IPreferenceChangeListener listener)
   {
      getPreferences(project).addPreferenceChangeListener(listener);
   }
   
   /**
    * @return the Java project of a project
    */
   public static IJavaProject getJavaProject(IProject project)
   {
      return JavaCore.create(project);
   }
   
   /**
    * Build a class loader over the project's resolved build path: its libraries and its output folders
    * 
    * @param withPluginClassLoader
    *           true to delegate to this plug-in's class loader, false to the JDK's platform class loader only
    */
   public static URLClassLoader getProjectClassLoader(IJavaProject project, boolean withPluginClassLoader)
         throws JavaModelException, MalformedURLException
   {
      IWorkspaceRoot root = project.getProject().getWorkspace().getRoot();
      List<URL> urls = new ArrayList<URL>();
      urls.add(toURL(root, project.getOutputLocation()));
      for (IClasspathEntry entry : project.getResolvedClasspath(true))
      {
         if (entry.getEntryKind() == IClasspathEntry.CPE_LIBRARY)
            urls.add(toURL(root, entry.getPath()));
         else if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE && entry.getOutputLocation() != null)
            urls.add(toURL(root, entry.getOutputLocation()));
      }
      ClassLoader parent = withPluginClassLoader ? PluginUtils.class.getClassLoader() : ClassLoader.getPlatformClassLoader();
      return new URLClassLoader(urls.toArray(new URL[urls.size()]), parent);
   }
   
   /**
    * @return the URL of a build path entry, in the workspace or outside it
    */
   private static URL toURL(IWorkspaceRoot root, IPath path) throws MalformedURLException
   {
      IResource resource = root.findMember(path);
      File file = (resource != null) ? resource.getLocation().toFile() : path.toFile();
      return file.toURI().toURL();
   }
   
   /**
    * @return the project's file at that location on disk
    */
   public static IFile getProjectFile(IProject project, File file)
   {
      IPath location = Path.fromOSString(file.getAbsolutePath());
      return project.getFile(location.makeRelativeTo(project.getLocation()));
   }
}
