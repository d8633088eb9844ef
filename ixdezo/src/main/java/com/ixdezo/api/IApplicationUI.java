package com.ixdezo.api;

import com.ixdezo.domain.config.Project;
import com.ixdezo.gui.widgets.ribbon.UI;

/**
 * Gives scripts access to the desktop application's projects and ribbon UI. openProject declares
 * Exception, so callers must handle it or rethrow it.
 */
public interface IApplicationUI
{
  // Misc super-dialogs
  /**
   * Open a project.
   * @param path Folder where the project can be found
   * @return The project object if it was successfully opened
   * @throws Exception if the project could not be opened or accessed
   */
  public Project openProject(String path) throws Exception;

  /**
   * Return the current project.
   * @return Currently active project if one has been opened
   */
  public Project getCurrentProject();

  /**
   * Return the ribbon user interface component.
   * @return An instance of the ribbon UI.
   */
  public UI getRibbonUI();

}
