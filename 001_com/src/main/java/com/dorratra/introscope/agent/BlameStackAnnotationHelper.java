package com.dorratra.introscope.agent;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Class that holds and manages access to blame stack annotators. Blame stack annotators are to be registered/deregistered with the inner Map which holds all
 * registered blame stack annotators. when blame stack annotator is needed it will be fetched by the Map.
 * 
 */
public class BlameStackAnnotationHelper
{

  private BlameStackAnnotationHelper ()
  {
    // Private constructor to prevent instantiation.
  }
  
  /**
   * Holds registered blame stack annotators, keyed by Integer
   */
  private final static ConcurrentHashMap<Integer, IBlameStackAnnotator> KBlameStackAnnoatorsMap = new ConcurrentHashMap<Integer, IBlameStackAnnotator>();
  /**
   * Key of the default blame stack annotator
   */
  public final static Integer kDefaultBackendBlameStackAnnotator = 1;
  /**
   * Key of the regular blame stack annotator
   */
  public final static Integer kRegularBackendBlameStackAnnotator = 2;
  
  /**
   * Removes the blame stack annotator from the inner Map based on the key
   */
  public static void deRegisterBlameStackAnnotator(Integer key) {
    // ConcurrentHashMap rejects null keys, so a null key throws NullPointerException here, in
    // register and in get.
    KBlameStackAnnoatorsMap.remove(key);
  }
  
  /**
   * Registers annotator in the inner Map, if Annotator with this key already exists
   * the value will be overwritten
   */
  public static void registerBlameStackAnnotator(Integer key, IBlameStackAnnotator blameStackAnnotator)  {
    // A null annotator also throws NullPointerException. Registration and lookup may run
    // concurrently without locking.
    KBlameStackAnnoatorsMap.put(key, blameStackAnnotator);
  }
  
  /**
   * Get Blame stack annotator from the inner Map
   * based on the given key
   */
  public static IBlameStackAnnotator getBlameStackAnnotator(Integer key){
    // Returns null when nothing is registered under the key. Keys compare by value, so a newly
    // boxed 1 finds the kDefaultBackendBlameStackAnnotator entry.
    return KBlameStackAnnoatorsMap.get(key);
  }

}
