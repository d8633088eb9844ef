/*
 * Keeps one verifier per Model in a static concurrent map and records issues against model
 * objects. Each report method builds a ModelIssue with its fixed severity and appends it under its
 * object. Issues are kept in insertion order, and repeated reports for the same object are all
 * kept.
 */
package com.ixdezo.api;

import com.google.common.collect.LinkedListMultimap;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.ModelObject;
import com.ixdezo.util.AppConstants;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The main entry point and per-model instance access for model verification using scripts.
 */
public class ModelVerifier implements IModelVerifierAPI
{
  /**
   * LinkedListMultimap keeps every entry in insertion order across all keys. It also allows
   * several issues per object.
   */
  private LinkedListMultimap<ModelObject, ModelIssue> issues = LinkedListMultimap.create();

  private static ConcurrentHashMap<Model, ModelVerifier> verifiers = new ConcurrentHashMap<Model, ModelVerifier>();

  /**
   * Creation is lazy and race-tolerant. If two threads miss at once, putIfAbsent keeps the first
   * stored verifier, and the other thread's new instance is discarded.
   */
  public static ModelVerifier getInstance(Model model)
  {
    ModelVerifier verifier = verifiers.get(model);

    if (verifier == null)
    {
      verifier = new ModelVerifier();
      ModelVerifier existing = verifiers.putIfAbsent(model, verifier);
      if (existing != null)
      {
        verifier = existing;
      }
    }

    return verifier;
  }

  private ModelVerifier()
  {
  }

  /**
   * Returns a live view of every issue in report order, so later reports and clearIssues show
   * through it.
   */
  public Collection<ModelIssue> getIssues()
  {
    return issues.values();
  }

  public List<ModelIssue> getIssues(ModelObject object)
  {
    // Guava returns a live, possibly empty list here, never null.
    return issues.get(object);
  }

  public void clearIssues()
  {
    issues.clear();
  }

  @Override
  public ModelIssue reportError(ModelObject object, String categoryToken, String description)
  {
    return report(object, AppConstants.SEVERITY_ERROR, categoryToken, description);
  }


  @Override
  public ModelIssue reportWarning(ModelObject object, String categoryToken, String description)
  {
    return report(object, AppConstants.SEVERITY_WARNING, categoryToken, description);
  }


  @Override
  public ModelIssue reportInfo(ModelObject object, String categoryToken, String description)
  {
    return report(object, AppConstants.SEVERITY_INFO, categoryToken, description);
  }


  @Override
  public ModelIssue reportDebug(ModelObject object, String categoryToken, String description)
  {
    return report(object, AppConstants.SEVERITY_DEBUG, categoryToken, description);
  }

  /**
   * No de-duplication: identical calls add separate issues.
   */
  private ModelIssue report(ModelObject object, int severity, String categoryToken, String description)
  {
    ModelIssue issue = new ModelIssue(object, severity, categoryToken, description);
    issues.put(object, issue);

    return issue;
  }

}
