package org.ow2.opensuit.plugin.builder;

import java.net.MalformedURLException;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.ow2.opensuit.plugin.Activator;
import org.ow2.opensuit.plugin.utils.PluginUtils;

/**
 * Open Suit's nature, binding builder to project
 */
public class OpenSuitNature implements IProjectNature
{
   /* The nature's id */
   public static final String NATURE_ID = "org.ow2.opensuit.nature";
   
   /* Id of the build path page */
   private static final String BUILD_PATH_PAGE_ID = "org.eclipse.jdt.ui.propertyPages.BuildPathsPropertyPage";
   
   /**
    * Set by the platform through setProject before configure or deconfigure is called.
    */
   private IProject project;
   
   /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.core.resources.IProjectNature#configure()
    */
   public void configure() throws CoreException
   {
      // Check if Open SUIT SDK is in the project classpath,
      if (!isOpenSuitInClasspath(project))
      {
         // Open SUIT not in classpath, add it?
         Shell shell = Activator.getDefault().getWorkbench().getDisplay().getActiveShell();

         MessageBox dialog = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
         dialog.setText("Add Open SUIT SDK?");
         dialog.setMessage("Do you want to add the Open SUIT SDK to your project build path now?");
         
         int choice = dialog.open();
         
         if (choice == SWT.YES)
         {
            // Opens the JDT build path page, filtered to that single page, so the user can add the
            // SDK by hand. The builder is added afterwards whether or not they do.
            PreferenceDialog dlg = PreferencesUtil.createPropertyDialogOn(shell, project, BUILD_PATH_PAGE_ID,
                  new String[]
                  { BUILD_PATH_PAGE_ID }, null);
            dlg.open();
         }
      }
      
      // Add Open SUIT builder
      addBuilder(project, OpenSuitBuilder.BUILDER_ID);
   }
   
   /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.core.resources.IProjectNature#deconfigure()
    */
   public void deconfigure() throws CoreException
   {
      // Remove Open SUIT builder
      removeBuilder(project, OpenSuitBuilder.BUILDER_ID);
      
      // Check if Open SUIT SDK is in the project classpath,
      if (isOpenSuitSDKInClasspath(project))
      {
         // Open SUIT in classpath, remove it?
         Shell shell = Activator.getDefault().getWorkbench().getDisplay().getActiveShell();
         
         MessageBox dialog = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
         dialog.setText("Remove Open SUIT SDK?");
         dialog.setMessage("Do you want to remove the Open SUIT SDK from your project build path?");
         
         int choice = dialog.open();
         
         if (choice == SWT.YES)
         {
            // By this point the builder is already gone, so declining here leaves the SDK on the
            // build path with no builder.
            removeOpenSuitSDKFromClasspath(project);
            
            // This is only reached if setRawClasspath returned without throwing.
            dialog = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
            dialog.setText("Success");
            dialog.setMessage("Open SUIT SDK was successfully removed from your project build path.");
            dialog.open();
         }
      }
   }
   
   /**
    * Return the index of the builder within the project description, -1 if builder not found.
    */
   private static int getBuilderIndex(IProject project, String builderId) throws CoreException
   {
      IProjectDescription desc = project.getDescription();
      ICommand[] commands = desc.getBuildSpec();
      for (int i = 0; i < commands.length; ++i)
      {
         if (commands[i].getBuilderName().equals(OpenSuitBuilder.BUILDER_ID))
         {
            return i;
         }
      }
      
      return -1;
   }
   
   private static boolean addBuilder(IProject project, String builderId) throws CoreException
   {
      // Returning early keeps configure repeatable without putting duplicate entries in the build
      // spec.
      int i = getBuilderIndex(project, builderId);
      if (i >= 0)
      {
         // was found, already there
         return false;
      }
      
      IProjectDescription desc = project.getDescription();
      ICommand[] commands = desc.getBuildSpec();
      // The new entry goes last in the build spec, so this builder runs after every builder
      // already configured.
      ICommand[] newCommands = new ICommand[commands.length + 1];
      System.arraycopy(commands, 0, newCommands, 0, commands.length);
      ICommand command = desc.newCommand();
      command.setBuilderName(OpenSuitBuilder.BUILDER_ID);
      newCommands[newCommands.length - 1] = command;
      
      desc.setBuildSpec(newCommands);
      
      // getDescription hands back a copy, so the new build spec only takes effect once it is
      // written back here.
      project.setDescription(desc, null);
      return true;
   }
   
   private static boolean removeBuilder(IProject project, String builderId) throws CoreException
   {
      int i = getBuilderIndex(project, builderId);
      if (i < 0)
      {
         // was not found, nothing to do
         return false;
      }
      
      IProjectDescription desc = project.getDescription();
      ICommand[] commands = desc.getBuildSpec();
      ICommand[] newCommands = new ICommand[commands.length - 1];
      // Copies the entries before and after index i, closing the gap. For example, length 3 and i
      // = 1 gives [c0, c2].
      System.arraycopy(commands, 0, newCommands, 0, i);
      System.arraycopy(commands, i + 1, newCommands, i, commands.length - i - 1);
      desc.setBuildSpec(newCommands);
      
      project.setDescription(desc, null);
      return true;
   }
   
   /**
    * Check in project's classpath if the Open SUIT SDK is present
    * 
    * @param project
    *           The project to check
    * @return true if project is in classpath, false otherwise.
    */
   private static boolean isOpenSuitInClasspath(IProject project) throws CoreException
   {
      // Utility function for loading the java project and build an array of URLs with the java classpath
      IJavaProject jProj = PluginUtils.getJavaProject(project);
      URLClassLoader projectClassLoader = null;
      try
      {
         projectClassLoader = PluginUtils.getProjectClassLoader(jProj, false);
      }
      catch (MalformedURLException e)
      {
         // error
         return false;
      }
      
      // Test classpath by trying to load class "org.ow2.opensuit.core.impl.tools.Validator"
      try
      {
         // Loading with initialization runs the class's static initializers inside the project
         // class loader. Any classpath entry that supplies the class counts, not only the SDK
         // container.
         @SuppressWarnings("unchecked")
         Class validatorClass = Class.forName("org.ow2.opensuit.core.impl.tools.Validator", true, projectClassLoader);
         
         if (validatorClass != null)
            return true;
         else
            return false;
      }
      catch (ClassNotFoundException e)
      {
         return false;
      }
   }
   
   /**
    * Check in project's build path if the Open SUIT SDK container is registered
    * 
    * @param project
    *           The project to check
    * @return true if project is in classpath, false otherwise.
    */
   private static boolean isOpenSuitSDKInClasspath(IProject project) throws JavaModelException
   {
      IJavaProject jProj = PluginUtils.getJavaProject(project);
      
      for (IClasspathEntry entry : jProj.getRawClasspath())
      {
         // Only the first path segment is compared, and for a container entry that segment is the
         // container id. Any entry whose path starts with this id counts, whatever its kind.
         if ("org.ow2.opensuit.sdk.container".equals(entry.getPath().segment(0)))
            return true;
      }
      
      return false;
   }
   
   /**
    * Remove the Open SUIT SDK container from the project build path
    */
   private static void removeOpenSuitSDKFromClasspath(IProject project) throws JavaModelException
   {
      List<IClasspathEntry> newClasspath = new ArrayList<IClasspathEntry>();
      IJavaProject jProj = PluginUtils.getJavaProject(project);
      
      // Kept entries stay in their original order. If nothing matches, the same entries are
      // written back unchanged.
      for (IClasspathEntry entry : jProj.getRawClasspath())
      {
         if (!"org.ow2.opensuit.sdk.container".equals(entry.getPath().segment(0)))
            newClasspath.add(entry);
      }
      
      jProj.setRawClasspath(newClasspath.toArray(new IClasspathEntry[newClasspath.size()]), null);
   }
   
   /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.core.resources.IProjectNature#getProject()
    */
   public IProject getProject()
   {
      return project;
   }
   
   /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.core.resources.IProjectNature#setProject(org.eclipse.core.resources.IProject)
    */
   public void setProject(IProject project)
   {
      this.project = project;
   }
   
}
