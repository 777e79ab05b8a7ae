// Replacement for the maker's com.talvovel.droid4me.cache.Cacher (not available), written from its callers:
// binds a cached object to its persistence; Status is the outcome reported to the caching events.
package com.talvovel.droid4me.cache;

import com.talvovel.droid4me.bo.Business;

public class Cacher<BusinessObjectType, UriType, ParameterType, BusinessExceptionType extends Exception, PersistenceExceptionType extends Exception, NoInputExceptionType extends Exception>
{

  public enum Status
  {
    Success, Failure
  }

  public final Business.ObjectCached<BusinessObjectType, ParameterType, NoInputExceptionType> objectCached;

  public Cacher(Business.ObjectCached<BusinessObjectType, ParameterType, NoInputExceptionType> objectCached)
  {
    this.objectCached = objectCached;
  }

}
