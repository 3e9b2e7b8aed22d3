/*
 * Ant task that instantiates the JAX-RS Application class named by applicationClass, gathers its
 * classes plus the runtime classes of its singletons, runs WADLGenerator over them with the
 * optional baseUri, and marshals the result to destFile as formatted XML. When a classpath is
 * configured, execute builds an Ant class loader from it and installs it as the thread context
 * loader for the run. The finally block resets and discards that loader. All setters take effect
 * only if called before execute.
 */
package org.apache.wink.common.model.wadl;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;

public class WADLAntTask extends Task{
  
  private AntClassLoader antTaskClassLoader = null;
  private Path classpath = null;
  
  private String baseUri = null;
  private String destFile;
  private String applicationClassName;
  @Override
  public void execute() throws BuildException {
    // Both required attributes are checked before any loader is created, so bad configuration
    // fails without side effects.
    if(this.applicationClassName == null) {
      throw new BuildException("applicationClass attribute not set.");
    }
    if(this.destFile == null) {
      throw new BuildException("destFile attribute not set.");
    }
    
    try {
      if(this.classpath != null) {
        this.antTaskClassLoader = this.getProject().createClassLoader(this.classpath);
        // With this task's loader as parent, classes missing from the configured path, such as the
        // JAX-RS API, come from the loader that loaded the task.
        this.antTaskClassLoader.setParent(this.getClass().getClassLoader());
        this.antTaskClassLoader.setThreadContextLoader();
      }
      Set<Class<?>> classes =  new HashSet<Class<?>>();  
      try{
        // The class needs an accessible no-arg constructor; reflection errors and a failed cast
        // are all rethrown as BuildException.
        javax.ws.rs.core.Application app = (javax.ws.rs.core.Application)loadClass(applicationClassName).newInstance();
        Set<Class<?>> clses = app.getClasses();
        if(clses != null)
          classes.addAll(app.getClasses());
        // Singletons contribute only their classes, and the set merges any that getClasses already
        // listed.
        Set<Object> singletons = app.getSingletons();
        if(singletons != null)
          for(Object obj : singletons){
            classes.add(obj.getClass());
          }
      }catch(IllegalAccessException e){
        throw new BuildException(e);
      }catch(InstantiationException e){
        throw new BuildException(e);
      }catch(Exception e){
        throw new BuildException(e);
      }
      
      WADLGenerator generator = new WADLGenerator();
      // baseUri stays null when the attribute was never set.
      Application wadlApp = generator.generate(this.baseUri, classes);
      try{
        JAXBContext jaxbContext = JAXBContext.newInstance(Application.class);
        Marshaller m = jaxbContext.createMarshaller();
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        m.marshal(wadlApp, new File(this.destFile));
      }catch(JAXBException e){
        throw new BuildException(e);
      }
    }finally{
      // Runs even when a BuildException escapes, restoring the thread's context loader and
      // clearing the field for a later execute.
      if(this.antTaskClassLoader != null) {
        this.antTaskClassLoader.resetThreadContextLoader();
        this.antTaskClassLoader.cleanup();
        this.antTaskClassLoader = null;
      } 
    }
  }
  
  /**
   * @param baseUri the baseUri to set
   */
  public void setBaseUri(String baseUri) {
    this.baseUri = baseUri;
  }
  
  public void setApplicationClass(String applicationClass){
    this.applicationClassName = applicationClass;
  }
  
  public void setDestFile(String destFile){
    this.destFile = destFile;
  }
  
  private Class<?> loadClass(String className) throws Exception {
    if(this.antTaskClassLoader == null) {
      // Without a configured classpath, the class is looked up through the loader that loaded this
      // task.
      return Class.forName(className);
    } else {
      return Class.forName(className, true, this.antTaskClassLoader);
    }
  }
  
  /**
   * Set the classpath.
   */
  public void setClasspath(Path classpath) {
    // Appends rather than replaces, so this attribute, nested classpath elements and references
    // all accumulate.
    createClasspath().append(classpath);
  }
  
  /**
   * Create a nested classpath element.
   */
  public Path createClasspath() {
    if(this.classpath == null){
      this.classpath = new Path(getProject());
    }
    // Each call adds and returns a fresh nested Path inside the single accumulated classpath.
    return this.classpath.createPath();
  }

  /**
   * Set the classpath reference.
   */
  public void setClasspathRef(Reference refId) {
    // The reference becomes one more nested element instead of replacing earlier entries.
    createClasspath().setRefid(refId);
  }
  
}
