package com.ixdezo.api;

import com.ixdezo.domain.Model;

/**
 * Interface defining the template engine, which runs when generating code.
 * The templates are written in StringTemplate V4 and make use of JavaBeans
 * properties to hook up various objects.
 */
public interface ITemplateEngine
{
  /**
   * Renders the template once per interface in the diagram and passes each result to the handler.
   */
  public void applyToInterfaces(Model diagram, String template, ITemplateResultHandler handler);

  /**
   * Same contract as applyToInterfaces, for entities.
   */
  public void applyToEntities(Model diagram, String template, ITemplateResultHandler handler);
}
