package com.ixdezo.api;

import com.ixdezo.domain.ModelObject;

/**
 * Interface exported to the ModelVerifier singleton, which lets the user report model issues.
 */
public interface IModelVerifierAPI
{
  /**
   * Record an error.
   * @param object
   * @param description
   */
  public ModelIssue reportError(ModelObject object, String categoryToken, String description);

  /**
   * Record a warning.
   * @param object
   * @param description
   */
  public ModelIssue reportWarning(ModelObject object, String categoryToken, String description);

  /**
   * Record an info message.
   * @param object
   * @param description
   */
  public ModelIssue reportInfo(ModelObject object, String categoryToken, String description);

  /**
   * Record a debug statement.
   * @param object
   * @param description
   */
  public ModelIssue reportDebug(ModelObject object, String categoryToken, String description);
}
