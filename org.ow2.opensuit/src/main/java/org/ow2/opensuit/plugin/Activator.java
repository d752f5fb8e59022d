package org.ow2.opensuit.plugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The Open SUIT plug-in's activator: gives access to the plug-in and writes to its log
 */
public class Activator extends AbstractUIPlugin
{
   /* The plug-in's id */
   public static final String PLUGIN_ID = "org.ow2.opensuit";
   
   private static Activator plugin;
   
   /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
    */
   public void start(BundleContext context) throws Exception
   {
      super.start(context);
      plugin = this;
   }
   
   /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
    */
   public void stop(BundleContext context) throws Exception
   {
      plugin = null;
      super.stop(context);
   }
   
   /**
    * @return the shared instance
    */
   public static Activator getDefault()
   {
      return plugin;
   }
   
   /**
    * Write an information message to the plug-in's log
    */
   public static void info(String message)
   {
      getDefault().getLog().log(new Status(IStatus.INFO, PLUGIN_ID, message));
   }
   
   /**
    * Write an error, and its cause, to the plug-in's log
    */
   public static void error(String message, Throwable cause)
   {
      getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, message, cause));
   }
}
