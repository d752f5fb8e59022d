/*
 * Toggles the Open SUIT nature on each project in the current structured selection: a project that
 * has the nature loses it, and one without it gains it. Elements that don't adapt to a project are
 * skipped. The first CoreException stops the loop, so projects handled before it stay changed.
 */
package org.ow2.opensuit.plugin.builder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Adds the Open SUIT nature to the selected projects, or removes it where they already have it
 */
public class ToggleNatureHandler extends AbstractHandler
{
   /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
    */
   public Object execute(ExecutionEvent event) throws ExecutionException
   {
      ISelection selection = HandlerUtil.getCurrentSelection(event);
      if (!(selection instanceof IStructuredSelection))
         return null;
      
      for (Object element : ((IStructuredSelection) selection).toList())
      {
         IProject project = Adapters.adapt(element, IProject.class);
         if (project == null)
            continue;
         try
         {
            IProjectDescription desc = project.getDescription();
            List<String> natures = new ArrayList<String>(Arrays.asList(desc.getNatureIds()));
            // remove returns false when the nature was absent, so one call chooses between
            // removing and adding; [java] becomes [java, opensuit], and [java, opensuit] becomes
            // [java].
            if (!natures.remove(OpenSuitNature.NATURE_ID))
               natures.add(OpenSuitNature.NATURE_ID);
            desc.setNatureIds(natures.toArray(new String[natures.size()]));
            // The edited description takes effect only once it is set back on the project.
            project.setDescription(desc, null);
         }
         catch (CoreException e)
         {
            throw new ExecutionException("Could not toggle the Open SUIT nature of " + project.getName(), e);
         }
      }
      return null;
   }
}
