package com.ixdezo.api;

import com.ixdezo.domain.ModelObject;

/**
 * Callback interface for fixing model issues.
 */
public interface IModelFixCallback
{
  /**
   * Receives the object to repair. A ModelIssue may carry one of these as its fix.
   */
  public void fix(ModelObject object);
}
