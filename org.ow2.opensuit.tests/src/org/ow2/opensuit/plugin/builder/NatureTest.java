/*
 * Runs the workbench's toggle command twice on one Java project and checks the project description
 * after each run. The first run must add the Open SUIT nature together with its builder, placed
 * after the Java builder. The second run must remove both and leave only the Java builder. The
 * command runs through the handler service with a context snapshot, so no view selection or UI
 * interaction is needed.
 */
package org.ow2.opensuit.plugin.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.Test;

/**
 * The project menu's command, which adds the Open SUIT nature and removes it
 */
public class NatureTest
{
   /**
    * Builder names in build-spec order, so the list comparisons below also check the order of the
    * builders.
    */
   private static List<String> builders(IProject project) throws Exception
   {
      List<String> builders = new ArrayList<String>();
      for (ICommand command : project.getDescription().getBuildSpec())
         builders.add(command.getBuilderName());
      return builders;
   }
   
   @Test
   public void theCommandAddsTheNatureAndItsBuilderThenRemovesThem() throws Exception
   {
      IProject project = TestProjects.createJavaProject("nature");
      IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
      ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
      // The command takes no parameters, hence null.
      ParameterizedCommand toggle = new ParameterizedCommand(commands.getCommand("org.ow2.opensuit.toggleNature"), null);
      IEvaluationContext context = handlers.createContextSnapshot(false);
      // Sets the current selection in the snapshot to the project, so the handler acts on it as if
      // it were selected in a view.
      context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(project));
      
      handlers.executeCommandInContext(toggle, null, context);
      assertTrue(project.hasNature(OpenSuitNature.NATURE_ID));
      // List equality: the Open SUIT builder must come after the Java builder, and no other
      // builder may appear.
      assertEquals(Arrays.asList(JavaCore.BUILDER_ID, OpenSuitBuilder.BUILDER_ID), builders(project));
      
      // Same command and context again, so this run must undo the first one.
      handlers.executeCommandInContext(toggle, null, context);
      assertFalse(project.hasNature(OpenSuitNature.NATURE_ID));
      assertEquals(Arrays.asList(JavaCore.BUILDER_ID), builders(project));
   }
}
