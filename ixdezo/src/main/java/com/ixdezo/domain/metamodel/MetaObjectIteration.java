package com.ixdezo.domain.metamodel;

/** Interface for iterating ModelObjects.
 */
public interface MetaObjectIteration {
  /** Visit a Model Objects.
    */
  public abstract void iterate(MetaInfo obj) throws Exception;
}
