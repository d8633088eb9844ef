package com.ixdezo.api;

import com.ixdezo.domain.ModelObject;

/** Interface implemented by the code that applies the templates, and which will be notified of a single result string. */
@FunctionalInterface
public interface ITemplateResultHandler
{
  // Notify the implementer about a generated result for a table, lifecycle or view
  public void onTemplateResult(ModelObject modelObject, String result);
}
