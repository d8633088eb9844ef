/*
 * Mutable record of one verification finding. It holds the model object concerned, an int
 * severity, a category token, a description and an optional fix callback. The constructor sets all
 * but the callback, which stays null until setFixCallback.
 */
package com.ixdezo.api;

import com.ixdezo.domain.ModelObject;
import com.ixdezo.util.AppConstants;

/**
 * Class representing an error (or better).
 */
public class ModelIssue extends ModelObject implements AppConstants
{
  private ModelObject object;
  /**
   * ModelVerifier fills this with one of the AppConstants SEVERITY_* values.
   */
  private int severity;
  private String description;
  private String categoryToken;
  /**
   * Null when the issue has no automatic fix.
   */
  private IModelFixCallback fixCallback;

  public ModelIssue(ModelObject object, int severity, String categoryToken, String description)
  {
    super();
    this.object = object;
    this.severity = severity;
    this.categoryToken = categoryToken;
    this.description = description;
  }

  public ModelObject getObject()
  {
    return object;
  }

  public void setObject(ModelObject object)
  {
    this.object = object;
  }

  public int getSeverity()
  {
    return severity;
  }

  public void setSeverity(int severity)
  {
    this.severity = severity;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public String getCategoryToken()
  {
    return categoryToken;
  }

  public void setCategoryToken(String categoryToken)
  {
    this.categoryToken = categoryToken;
  }

  public IModelFixCallback getFixCallback()
  {
    return fixCallback;
  }

  public void setFixCallback(IModelFixCallback fixCallback)
  {
    this.fixCallback = fixCallback;
  }
}
