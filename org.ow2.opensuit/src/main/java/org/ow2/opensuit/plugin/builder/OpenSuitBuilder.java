/*
 * Validates Open SUIT application XMLs on each Eclipse build and shows the validator's findings as
 * problem markers. Project preferences, loaded at startup and again on every preference change,
 * name one root XML and one web root folder; reloadConfig resets the two lookup maps and runs a
 * full validation. A full build validates every known root, while an incremental build first asks
 * a delta visitor which roots the changed files belong to. Validation loads the Validator class
 * reflectively from the project's own classpath. Afterwards the root's child list and the
 * child-to-root map are refreshed from the validator's reported files, so later edits to included
 * files trigger revalidation of their root.
 */
package org.ow2.opensuit.plugin.builder;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jdt.core.IJavaProject;
import org.ow2.opensuit.plugin.Activator;
import org.ow2.opensuit.plugin.utils.PluginUtils;

public class OpenSuitBuilder extends IncrementalProjectBuilder
{
   /* The builder's id */
   public static final String BUILDER_ID = "org.ow2.opensuit.builder";

   /**
    * Every marker this builder creates or deletes uses this type, so clearing markers never
    * touches problems reported by other builders.
    */
   private static final String MARKER_TYPE = "org.ow2.opensuit.problem";
   
   /* Map: keys=webapp root XMLs, values=children (xhtml, html, xml...) */
   private HashMap<IFile, List<IFile>> rootXml2Children;
   
   /* Map: keys=children (xhtml, html, xml...) values=webapp root XMLs */
   private HashMap<IFile, IFile> childXml2Root;
   
   /* The webapp root directory, where xhtml, html, xml files are searched */
   private IFolder webRootDir;
   
   /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.core.resources.IncrementalProjectBuilder#startupOnInitialize()
    */
   protected void startupOnInitialize()
   {
      super.startupOnInitialize();
      
      // Subscribe to preference change
      PluginUtils.registerPreferencesListener(getProject(), new IEclipsePreferences.IPreferenceChangeListener()
      {
         public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event)
         {
            Activator.info("Open SUIT preferences changed for project " + getProject().getName());
            reloadConfig();
         }
      });
      
      // Load the config a first time
      reloadConfig();
   }
   
   /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.core.internal.events.InternalBuilder#clean(org.eclipse.core.runtime.IProgressMonitor)
    */
   protected void clean(IProgressMonitor monitor) throws CoreException
   {
      super.clean(monitor);
   }
   
   /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.core.internal.events.InternalBuilder#build(int, java.util.Map,
    *      org.eclipse.core.runtime.IProgressMonitor)
    */
   @SuppressWarnings("unchecked")
   protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException
   {
      if (kind == FULL_BUILD)
      {
         fullBuild(monitor);
      }
      else
      {
         // getDelta returns null when the workspace has no prior build state for the project, for
         // example on the first build after startup, so the code falls back to a full build.
         IResourceDelta delta = getDelta(getProject());
         if (delta == null)
         {
            fullBuild(monitor);
         }
         else
         {
            incrementalBuild(delta, monitor);
         }
      }
      
      // Returning null asks for no deltas of other projects on the next build.
      return null;
   }
   
   /**
    * Process preference, and call Open SUIT validator on the project XMLs
    */
   private void reloadConfig()
   {
      PluginUtils.OpenSuitPrefs prefs = PluginUtils.loadPrefs(getProject());
      // Both maps are replaced before the enabled check, so a disabled plugin leaves them empty
      // and later builds find no roots and do nothing.
      rootXml2Children = new HashMap<IFile, List<IFile>>();
      childXml2Root = new HashMap<IFile, IFile>();
      
      if (!prefs.isPluginEnabled())
         return;
      
      // Building "rootXml2Children" and "childXml2Root" maps
      String webRootDirStr = prefs.getRootWebAppDir().replace('\\', '/');
      if (webRootDirStr.startsWith("/"))
         webRootDirStr = webRootDirStr.substring(1);
      webRootDir = getProject().getFolder(webRootDirStr);
      
      String rootXmlStr = prefs.getRootXml().replace('\\', '/');
      if (rootXmlStr.startsWith("/"))
         rootXmlStr = rootXmlStr.substring(1);
      IFile rootXml = getProject().getFile(rootXmlStr);
      
      // The root maps to itself so that a change to the root file alone marks it as impacted.
      childXml2Root.put(rootXml, rootXml);
      
      List<IFile> children = new ArrayList<IFile>();
      // Until the first validation succeeds, the root's child list holds only the root itself.
      children.add(rootXml);
      rootXml2Children.put(rootXml, children);
      
      // Call validator
      try
      {
         // Errors are logged rather than rethrown because the preference listener and startup hook
         // cannot pass them on.
         fullBuild(new NullProgressMonitor());
      }
      catch (CoreException e)
      {
         Activator.error("Error occured while validating project " + getProject().getName(), e);
      }
   }
   
   /**
    * Validate all applications found in project
    * 
    * @param monitor
    *           Progress monitor to be used
    * @throws CoreException
    */
   private void fullBuild(final IProgressMonitor monitor) throws CoreException
   {
      // Keys are only ever added for the single root set in reloadConfig, so this validates at
      // most one application.
      validateAndMarkProblems(rootXml2Children.keySet());
   }
   
   /**
    * Incremental build. Only re-validate impacted Open SUIT applications.
    * 
    * @param delta
    *           The project delta, from which Open SUIT applications will be computed
    * @param monitor
    *           Progress monitor to be used
    * @throws CoreException
    */
   private void incrementalBuild(IResourceDelta delta, IProgressMonitor monitor) throws CoreException
   {
      // Analyse content of project changes
      OpenSuitDeltaVisitor visitor = new OpenSuitDeltaVisitor();
      // The visitor walks the whole delta tree; its list stays null when no changed file maps to a
      // root.
      delta.accept(visitor);
      
      // If impacted Open SUIT apps were found, re-validate.
      if (visitor.getImpactedOpenSuitXmls() != null)
         validateAndMarkProblems(visitor.getImpactedOpenSuitXmls());
   }
   
   /**
    * Call Open SUIT Validator on input files. Problems detected by the validator are added to the corresponding project file.
    * 
    * @param rootXmls
    *           the XML roots to check
    */
   private void validateAndMarkProblems(Collection<IFile> rootXmls) throws CoreException
   {
      // Returning before deleteProjectMarkers keeps existing markers when there is nothing to
      // validate.
      if (rootXmls == null || rootXmls.size() == 0)
         return;
      
      // Project-level markers are cleared once per call, so earlier classpath or SDK errors
      // disappear when validation now gets further.
      deleteProjectMarkers();

      // Load the project classloader
      IJavaProject jProj = PluginUtils.getJavaProject(getProject());
      URLClassLoader projectClassLoader = null;
      try
      {
         projectClassLoader = PluginUtils.getProjectClassLoader(jProj, false);
      }
      catch (MalformedURLException e)
      {
         addProjectMarker("Could not retrieve project classloader: " + e.getMessage(), IMarker.SEVERITY_ERROR);
         Activator.error("Error while validating project " + getProject().getName() + ": could not retreive classpath.", e);
         // Without a classloader the validator cannot be found, so no root is validated.
         return;
      }
      
      // Walk through all root xml files
      List<IFile> files;
      for (IFile rootXml : rootXmls)
      {
         // Retrieve all of its children (included rootXml)
         files = rootXml2Children.get(rootXml);
         // Markers are removed from every file known to belong to this root, the root included,
         // before new ones are added; with no known list only the root is cleared.
         if (files != null)
         {
            for (IFile f : files)
               deleteMarkers(f);
         }
         else
            deleteMarkers(rootXml);
         
         // Validate the xml in the classloader
         if (!rootXml.exists())
         {
            // Update markers
            addProjectMarker("Open SUIT xml '" + rootXml.getName() + "' not found.", IMarker.SEVERITY_ERROR);
            // This return ends the whole call, so roots after this one are not validated.
            return;
         }
         
         ValidationResults results = null;
         try
         {
            // The root is passed as a URL built from its location URI and the web root as a
            // filesystem File, matching the validator's instantiate(URL, File) signature.
            results = validate(rootXml.getLocationURI().toURL(), webRootDir.getLocation().toFile(), projectClassLoader);
         }
         catch (ClassNotFoundException e)
         {
            // Class.forName in validate throws this when the Validator class is not reachable
            // through the project classpath.
            addProjectMarker("Open SUIT SDK not found in your project classpath.\n"
                  + "Please add it to enable automatic validation.", IMarker.SEVERITY_ERROR);
            return;
         }
         catch (NoSuchMethodException e)
         {
            // Raised when the loaded Validator or its result objects lack a method with the
            // expected name and parameters.
            addProjectMarker("Looks like you're using an Open SUIT version incompatible with this plugin.\n"
                  + "Please update the Open SUIT plugin.", IMarker.SEVERITY_ERROR);
            return;
         }
         catch (Throwable e)
         {
            // Also receives exceptions thrown inside the validator itself, which validate unwraps
            // from InvocationTargetException.
            addProjectMarker("Critical error while validating xml '" + rootXml.getName() + "': " + e.getMessage(), IMarker.SEVERITY_ERROR);
            Activator.error("Error while validating project " + getProject().getName() + ".", e);
            return;
         }
         
         // Update markers
         ValidationMessage[] msgs = results.messages;
         if (msgs == null)
            return;
         
         for (int i = 0; i < msgs.length; i++)
         {
            ValidationMessage m = msgs[i];
            // The message's URL path is turned into a File and mapped back to the workspace file
            // that receives the marker.
            IFile f = PluginUtils.getProjectFile(getProject(), new File(m.file.getFile()));
            addMarker(f, m.message, m.line, m.severity);
         }
         
         // Update children files
         URL allFiles[] = results.files;
         files = new ArrayList<IFile>();
         for (int i = 0; i < allFiles.length; i++)
         {
            IFile child = PluginUtils.getProjectFile(getProject(), new File(allFiles[i].getFile()));
            files.add(child);
            // Each reported file now points to this root, so the delta visitor can find the root
            // when that file changes.
            childXml2Root.put(child, rootXml);
         }
         // The reported file list replaces the previous children, which decides which files get
         // cleared on the next validation.
         rootXml2Children.put(rootXml, files);
      }
   }
   
   /**
    * Create a project-level problem marker
    * 
    * @param message
    * @param severity
    */
   private void addProjectMarker(String message, int severity)
   {
      try
      {
         IMarker marker = getProject().createMarker(MARKER_TYPE);
         marker.setAttribute(IMarker.MESSAGE, message);
         marker.setAttribute(IMarker.SEVERITY, severity);
         // Project-level markers are given high priority; any failure creating them is ignored.
         marker.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_HIGH);
      }
      catch (CoreException e)
      {
         // pass
      }
   }
   
   /**
    * Delete the project's problem markers
    */
   private void deleteProjectMarkers()
   {
      try
      {
         // Depth zero with subtypes excluded removes only this builder's markers on the project
         // resource itself; markers on files inside it are cleared per file by deleteMarkers.
         getProject().deleteMarkers(MARKER_TYPE, false, IProject.DEPTH_ZERO);
      }
      catch (CoreException ce)
      {
         // pass
      }
   }
   
   private void addMarker(IFile file, String message, int lineNumber, int severity)
   {
      try
      {
         IMarker marker = file.createMarker(MARKER_TYPE);
         marker.setAttribute(IMarker.MESSAGE, message);
         marker.setAttribute(IMarker.SEVERITY, severity);
         if (lineNumber == -1)
         {
            lineNumber = 1;
         }
         marker.setAttribute(IMarker.LINE_NUMBER, lineNumber);
      }
      catch (CoreException e)
      {
         // pass
      }
   }
   
   private void deleteMarkers(IFile file)
   {
      try
      {
         file.deleteMarkers(MARKER_TYPE, false, IResource.DEPTH_ZERO);
      }
      catch (CoreException e)
      {
         // pass
      }
   }
   
   /**
    * Holds values copied out of the validator's message objects, so code outside validate needs no
    * reflection.
    */
   private static class ValidationMessage
   {
      public URL file;
      public int line;
      public int severity;
      public String message;
   }
   
   private static class ValidationResults
   {
      public URL[] files;
      /**
       * Starts as an empty array, so a result without messages reaches the marker loop with
       * nothing to do.
       */
      ValidationMessage[] messages = new ValidationMessage[0];
   }
   
   private static Class[] NO_PARAMS_SIGNATURE = new Class[0];
   private static Object[] NO_PARAMS = new Object[0];
   /**
    * Matches the static instantiate(URL, File) method looked up on the Validator class.
    */
   private static Class[] INSTANTIATE_PARAMS = new Class[] { URL.class, File.class };
   
   /**
    * Validate an Open SUIT entry point page, reflectively
    * 
    * @param rootXml
    *           The application's root XML
    * @param webRootDir
    *           The application's xhtml page root directory
    * @param classLoader
    *           The classloader used to reflectively call Open SUIT validator.
    * @return A list of reported errors parsed from the validator response.
    */
   @SuppressWarnings("unchecked")
   private static ValidationResults validate(URL rootXml, File webRootDir, ClassLoader classLoader) throws Throwable
   {
      // Reflection call
      try
      {
         // Loading through the project classloader means the validator classes come from the
         // project's own build path, not from the plugin.
         Class validatorClass = Class.forName("org.ow2.opensuit.core.impl.tools.Validator", true, classLoader);
         
         Method instantiate = validatorClass.getMethod("instantiate", INSTANTIATE_PARAMS);
         // The target is null because instantiate is called as a static method.
         Object doc = instantiate.invoke(null, rootXml, webRootDir);
         
         // Methods are looked up on the runtime class of the returned object, whose type the
         // plugin cannot name at compile time.
         Method getAllFilesMethod = doc.getClass().getMethod("getAllFiles", NO_PARAMS_SIGNATURE);
         Object allFiles = getAllFilesMethod.invoke(doc, NO_PARAMS);
         
         Method getAllMessagesMethod = doc.getClass().getMethod("getAllMessages", NO_PARAMS_SIGNATURE);
         Object allMessages = getAllMessagesMethod.invoke(doc, NO_PARAMS);
         
         // Parsing the output
         ValidationResults res = new ValidationResults();
         res.files = (URL[]) allFiles;
         // With a null or empty message array the result keeps its empty default messages.
         if (allMessages == null || Array.getLength(allMessages) <= 0)
            return res;
         
         int len = Array.getLength(allMessages);
         
         Method getFileMethod = null;
         Method getLineMethod = null;
         Method getMessageMethod = null;
         Method getSeverityMethod = null;
         
         res.messages = new ValidationMessage[len];
         Object m;
         for (int i = 0; i < len; i++)
         {
            m = Array.get(allMessages, i);
            
            // Accessors are resolved once from the first element's class and reused to invoke on
            // every later element.
            if (i == 0)
            {
               getFileMethod = m.getClass().getMethod("getFile", NO_PARAMS_SIGNATURE);
               getLineMethod = m.getClass().getMethod("getLine", NO_PARAMS_SIGNATURE);
               getMessageMethod = m.getClass().getMethod("getMessage", NO_PARAMS_SIGNATURE);
               getSeverityMethod = m.getClass().getMethod("getSeverity", NO_PARAMS_SIGNATURE);
            }
            
            res.messages[i] = new ValidationMessage();
            
            res.messages[i].file = (URL) getFileMethod.invoke(m, NO_PARAMS);
            // The boxed Integer result is unboxed; a null return would throw here and be reported
            // as a critical error.
            res.messages[i].line = (Integer) getLineMethod.invoke(m, NO_PARAMS);
            res.messages[i].message = (String) getMessageMethod.invoke(m, NO_PARAMS);
            // Severity codes 0–1 become errors, 2–3 warnings and 4–5 infos; any other code leaves
            // the field at its default 0, which equals IMarker.SEVERITY_INFO.
            switch ((Integer) getSeverityMethod.invoke(m, NO_PARAMS))
            {
               case 0:
               case 1:
                  res.messages[i].severity = IMarker.SEVERITY_ERROR;
                  break;
               case 2:
               case 3:
                  res.messages[i].severity = IMarker.SEVERITY_WARNING;
                  break;
               case 4:
               case 5:
                  res.messages[i].severity = IMarker.SEVERITY_INFO;
                  break;
            }
         }
         return res;
      }
      catch (InvocationTargetException e)
      {
         // Unwrapping gives callers the validator's own exception, so the catch clauses in
         // validateAndMarkProblems see its real type and message.
         throw e.getTargetException();
      }
   }
   
   /**
    * Used by the builder to filter out project delta
    */
   private class OpenSuitDeltaVisitor implements IResourceDeltaVisitor
   {
      /**
       * Created lazily and stays null when no root is impacted, which incrementalBuild treats as
       * nothing to revalidate.
       */
      private List<IFile> openSuitXmls;
      
      /**
       * @see IResourceDeltaVisitor#visit(IResourceDelta)
       */
      public boolean visit(IResourceDelta delta) throws CoreException
      {
         IResource resource = delta.getResource();
         // The project and folders are not checked themselves, but returning true lets the visitor
         // descend into their children.
         if (!(resource instanceof IFile))
            return true;
         
         // Check if resource has any impact on an xml
         IFile rootXml = childXml2Root.get(resource);
         if (rootXml != null)
         {
            // A known child or root marks its own root as impacted.
            addAppXml(rootXml);
            return true;
         }
         
         // A ".page.xml" file not yet listed as any root's child, such as a newly added page,
         // marks every root as impacted.
         if (resource.getName().endsWith(".page.xml"))
         {
            for (IFile f : rootXml2Children.keySet())
            {
               addAppXml(f);
            }
            return false;
         }
         
         // Nothing found. Keep searching.
         return true;
      }
      
      private void addAppXml(IFile rootXml)
      {
         if (openSuitXmls == null)
            openSuitXmls = new ArrayList<IFile>(1);
         
         // The contains check keeps each root once even when several of its files changed in the
         // same delta.
         if (!openSuitXmls.contains(rootXml))
            openSuitXmls.add(rootXml);
      }
      
      public List<IFile> getImpactedOpenSuitXmls()
      {
         return openSuitXmls;
      }
   }
}
