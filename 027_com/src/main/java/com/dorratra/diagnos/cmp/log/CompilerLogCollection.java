/*
 * Fans every ICompilerLog event out to a main log plus any number of extra logs, so callers can
 * hold one ICompilerLog and reach them all. The constructor seeds the delegate list with the main
 * log, and addDelegate appends more. Each event method walks that list in insertion order and
 * forwards the same arguments to every entry. The two query methods that return objects, getPath
 * and getSummaryInfo, consult only the main log. isLogDynamicInstrEnabled is the one query
 * answered by all delegates.
 */
package com.dorratra.diagnos.cmp.log;

import com.dorratra.diagnos.cmp.batch.DGFileSettings;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Implementation of the ICompilerLog interface that acts as a proxy to a collection of
 * implementations.
 */
public class CompilerLogCollection implements ICompilerLog
{
  /**
   * The log that answers getPath and getSummaryInfo; it is also the first entry of fCompilerLogs,
   * so it receives every broadcast event too.
   */
  private ICompilerLog    fMainLog;
  /**
   * Holds only ICompilerLog instances, since the constructor and addDelegate are the only writers;
   * this is why the raw casts in the dispatch loops cannot fail. The list is never emptied or
   * shrunk, so the main log always stays at index 0.
   */
  private List            fCompilerLogs;

  /**
   * mainLog must be non-null: getPath and getSummaryInfo dereference it directly, and a null entry
   * in the list would make every dispatch loop throw when it reached that entry.
   */
  public CompilerLogCollection( ICompilerLog mainLog  )
  {
    this.fMainLog       = mainLog;
    this.fCompilerLogs = new LinkedList();
    // Putting the main log into the list is what makes it receive broadcast events; without this
    // it would only be asked for its path and summary.
    this.fCompilerLogs.add( this.fMainLog );
  }

  /**
   * Closes every delegate, main log first. If one close throws, the exception leaves the loop and
   * the delegates after it are not closed.
   */
  public void ICompilerLog_close()
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      // The iterator is a LinkedList fail-fast iterator, so a delegate that calls addDelegate on
      // this collection while handling an event causes a ConcurrentModificationException on the
      // next step.
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_close();
    }
  }

  /**
   * The same contents list reference is passed to each delegate in turn, so a delegate that
   * modifies it changes what later delegates receive.
   */
  public void ICompilerLog_dumpFile( String header, String trailer, List contents )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_dumpFile( header, trailer, contents );
    }
  }

  public void ICompilerLog_finishAborted( String filename )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_finishAborted( filename );
    }
  }

  public void ICompilerLog_finishArchive( String archiveName )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_finishArchive( archiveName );
    }
  }

  public void ICompilerLog_finishDirectory( String dirName )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_finishDirectory( dirName );
    }
  }

  public void ICompilerLog_finishException( String filename )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_finishException( filename );
    }
  }

  /**
   * Only the main log's path is reported; paths of added delegates are not visible through this
   * collection.
   */
  public String ICompilerLog_getPath()
  {
    return this.fMainLog.ICompilerLog_getPath();
  }

  /**
   * The summary comes from the main log alone, so counts recorded only by added delegates are not
   * reflected here.
   */
  public ISummaryInfo ICompilerLog_getSummaryInfo()
  {
    return this.fMainLog.ICompilerLog_getSummaryInfo();
  }

  public void ICompilerLog_logClassAlreadyInstrumented()
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_logClassAlreadyInstrumented();
    }
  }

  /**
   * Like every event method here, the arguments are forwarded unchanged and in list order; with a
   * main log and two delegates, the main log sees the event first and the second delegate last.
   */
  public void ICompilerLog_logClassSubstitution( IModeledMethod method, int lineNo, String classname, String substitution )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_logClassSubstitution( method, lineNo, classname, substitution );
    }
  }

  public void ICompilerLog_logClassTraced( String classname )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_logClassTraced( classname );
    }
  }

  public void ICompilerLog_logErrorMessage( String message )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_logErrorMessage( message );
    }
  }

  /**
   * Both logException overloads broadcast separately; neither one calls the other, so each
   * delegate decides how a missing message is rendered.
   */
  public void ICompilerLog_logException( Throwable e )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_logException( e );
    }
  }

  public void ICompilerLog_logException( String msg, Throwable e )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_logException( msg, e );
    }
  }

  public void ICompilerLog_logFileSettings( DGFileSettings fileSettings )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_logFileSettings( fileSettings );
    }
  }

  public void ICompilerLog_logHeader( String description, String releasedVersion, String dgVersion )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_logHeader( description, releasedVersion, dgVersion );
    }
  }

  public void ICompilerLog_logInheritanceChange( IClassName oldname, IClassName newname )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_logInheritanceChange( oldname, newname );
    }
  }

  public void ICompilerLog_logInstrumentation( IModeledMethod method, int lineNo, String str )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_logInstrumentation( method, lineNo, str );
    }
  }

  public void ICompilerLog_logInternalError( IModeledMethod method, int lineNo, String msg )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_logInternalError( method, lineNo, msg );
    }
  }

  public void ICompilerLog_logInvalidSettings( String invalidSetting )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_logInvalidSettings( invalidSetting );
    }
  }

  public void ICompilerLog_logMemberReferenceChange( String oldname, String newname )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_logMemberReferenceChange( oldname, newname );
    }
  }

  public void ICompilerLog_logMessage( String message )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_logMessage( message );
    }
  }

  public void ICompilerLog_logMethodCalls( IModeledMethod method, List list )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_logMethodCalls( method, list );
    }
  }

  public void ICompilerLog_logMethodTraced( IModeledMethod method )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_logMethodTraced( method );
    }
  }

  public void ICompilerLog_logMethodTracer( IModeledMethod method, int lineNo, MethodTracer tracer )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_logMethodTracer( method, lineNo, tracer );
    }
  }

  public void ICompilerLog_logNoticeConstructorCompletion( IModeledMethod method, String tracerName )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_logNoticeConstructorCompletion( method, tracerName );
    }
  }

  public void ICompilerLog_logNoticeFieldAssignment( IModeledMethod method, String actionType, String targetName, IClassName tracerName )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_logNoticeFieldAssignment( method, actionType, targetName, tracerName );
    }
  }

  public void ICompilerLog_logNoticeObjectCreation( IModeledMethod method, String actionType, IClassName tracerName )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_logNoticeObjectCreation( method, actionType, tracerName );
    }
  }

  public void ICompilerLog_logSkippedBootstrapClass( String typeName )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_logSkippedBootstrapClass( typeName );
    }
  }

  public void ICompilerLog_logSkippedClass( String typeName )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_logSkippedClass( typeName );
    }
  }

  public void ICompilerLog_logSkippedClassForFlag( String string )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_logSkippedClassForFlag( string );
    }
  }

  public void ICompilerLog_logSkippedMethod( IClassName classname, IMethodName method )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_logSkippedMethod( classname, method );
    }
  }

  public void ICompilerLog_logStartupCallInsertion( IModeledMethod method, int linenumber, IClassName className )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_logStartupCallInsertion( method, linenumber, className );
    }
  }

  public void ICompilerLog_logSubstituteResult( IModeledMethod method, String methodList )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_logSubstituteResult( method, methodList );
    }
  }

  public void ICompilerLog_logTitleMessage( String title )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_logTitleMessage( title );
    }
  }

  public void ICompilerLog_setCopiedFile( String fileName )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_setCopiedFile( fileName );
    }
  }

  /**
   * Context setters are broadcast just like log events, so every delegate is given the same
   * current class before the events that follow.
   */
  public void ICompilerLog_setCurrentClass( IClassName className )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_setCurrentClass( className );
    }
  }

  /**
   * Forwarding the current method to every delegate lets later per-method events such as
   * logInstrumentation be attributed consistently across all logs.
   */
  public void ICompilerLog_setCurrentMethod( IClassName className, IMethodName method )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_setCurrentMethod( className, method );
    }
  }

  public void ICompilerLog_setSkippedClass( IClassName className )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_setSkippedClass( className );
    }
  }

  public void ICompilerLog_setSkippedFile( String fileName )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_setSkippedFile( fileName );
    }
  }

  public void ICompilerLog_startArchive( String archive )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_startArchive( archive );
    }
  }

  public void ICompilerLog_startDirectory( String dirName )
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_startDirectory( dirName );
    }
  }
  
  /**
   * Appends to the end, so added delegates always run after the main log and after earlier
   * additions. There is no duplicate check: adding the same instance twice makes it receive every
   * event twice, and adding the main log again doubles its output.
   */
  public void addDelegate( ICompilerLog instance )
  {
    this.fCompilerLogs.add( instance );
  }

  /**
   * Only a suggestion is forwarded; whether anything is written is up to each delegate.
   */
  public void ICompilerLog_suggestFlush()
  {
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_suggestFlush();
    }
  }

  /**
   * The same details object is handed to every delegate, including any obtained from
   * CompilerLogDetailsSession.
   */
  public void ICompilerLog_logDetails( CompilerLogDetails details )
  {
    Iterator i = this.fCompilerLogs.iterator();

    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_logDetails( details );
    }
  }

  /**
   * Returns the logical OR over all delegates. Example: with the main log answering false and the
   * first added delegate answering true, the result is true and any later delegates are not
   * queried.
   */
  public boolean ICompilerLog_isLogDynamicInstrEnabled()
  {
    Iterator i = this.fCompilerLogs.iterator();

    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      // Stops at the first true answer, so delegates after it are not asked.
      if ( logInstance.ICompilerLog_isLogDynamicInstrEnabled() )
      {
        return true;
      }
    }

    // Reached only when every delegate answered false. Because the main log is always in the list,
    // at least one delegate has been asked.
    return false;
  }

  /**
   * Save a copy of the current mutated class, in its last form after mutation, to latter be logged
   * with method: ICompilerLog_logLastMutatedClass
   */
  public void ICompilerLog_saveLastMutatedClass( IModeledClass mutatedClass )
  {
    // Each delegate keeps its own saved class; the collection stores nothing itself, so a delegate
    // added after this call has nothing saved for the next logLastMutatedClass.
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();

      logInstance.ICompilerLog_saveLastMutatedClass( mutatedClass );
    }
  }

  /**
   * Logs the last saved Mutated Class.
   */
  public void ICompilerLog_logLastMutatedClass()
  {
    // Each delegate logs whatever it saved in its own earlier saveLastMutatedClass call.
    Iterator i = this.fCompilerLogs.iterator();
    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();

      logInstance.ICompilerLog_logLastMutatedClass();
    }

  }

  /**
   * Broadcast in list order like the other events; the target class, field name and descriptor are
   * passed through without checks.
   */
  public void ICompilerLog_logFieldInjection( IModeledClass targetClass, String fieldName, String fieldDescriptor )
  {
    Iterator i = this.fCompilerLogs.iterator();

    while( i.hasNext() )
    {
      ICompilerLog logInstance = (ICompilerLog) i.next();
      logInstance.ICompilerLog_logFieldInjection( targetClass, fieldName, fieldDescriptor );
    }
  }
}
