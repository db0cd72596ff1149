package com.lanravo.vlink;

import com.lorsaza.management.common.SystemProperties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.RootLogger;

/**
 * Each instance writes to a logger in a private log4j Hierarchy, separate from the default
 * repository. By default, messages also go to this class's own logger, logcat.
 */
public final class UserLog {

  public String toString() {
    return super.toString();
  }

	private static Logger logcat = Logger.getLogger(UserLog.class);

  /**
   * Suffix appended to the class path name to form the default configuration resource
   */
  static final String CONFIGURE_EXTENTION = "-log4j.properties";
  private static final String FILE_PROPERTY = "log4j.appender.files.File";

  /**
   * This is the key to get the name of the UserLog configuration file 
   * @see com.lorsaza.management.common.SystemProperties  
   */
  public static final String LOG_CONF_KEY  = "com.lorsaza.userlog.configuration";

  /**
   * This is the key to get the name of the USerLog file based on configuration
   * @see com.lorsaza.management.common.SystemProperties  
   */
  public static final String LOG_FILE_KEY = "com.lorsaza.userlog.file";
  
  private Logger _logger;
  

/**
 * Built lazily by getHierarchy on first use, then reused by every instance and static method.
 */
private static Hierarchy _hierarchy = null;

  private UserLog(String category) {
    _logger = getHierarchy().getLogger(category);
 
   }
  
  /**
   * When writeToUmLog is false, logcat is skipped, but the category logger still receives the
   * message.
   */
  public void info(String msg, boolean writeToUmLog) {
	  if (writeToUmLog) {  // log only if the flag is set
		  logcat.info(msg);
	  }
	  _logger.info( msg);
	  }
  
  public void info(String msg) {
    logcat.info(msg);
    _logger.info( msg);
  }

  /**
   * logs an message with severity level warning
   * 
   * @param msg - warning message
   */
  public void warn(String msg) {
    logcat.warn(msg);
    _logger.warn( msg);
  }
  
  
  /**
   * logs an message with severity level error
   * 
   * @param msg - error message
   */
  public void error(String msg) {
    logcat.error(msg);
    _logger.error( msg);
  }


/**
 * retrieves UserLog instance depending on category 
 * 
 * @param category - category name from configuration file
 * @return UserLog instance
 */
public static UserLog getInstance(String category){
    // Every call returns a new wrapper. The Hierarchy hands back the same Logger for the same
    // category name, so wrappers for one category share output.
    return new UserLog( category);
  }

  public static Hierarchy getHierarchy() {
    if ( _hierarchy == null )
      createHierarchy();
    return _hierarchy;
  }

  /**
   * logs an message with severity level info and category
   * 
   * @param category - category name from configuration file
   * @param msg - info message
   */
  public static void info(String category , String msg , boolean writeToUmLog) {
	  if (writeToUmLog) {
		  logcat.info(category+ ": " + msg);
	  }
    getHierarchy().getLogger(category).info(msg);
  }
  
  /**
   * When the flag is set, this prints every logger name of the default repository to standard
   * output. The supplied log is written only if a logger named "cablelog" already exists there.
   * logcat is not used by this overload.
   */
  public static void info(String category , String msg , boolean writeToUmLog,Logger log) {
	  if (writeToUmLog) {
		Enumeration iter = LogManager.getCurrentLoggers();
	    int i=1;
	    while( iter.hasMoreElements() ){
	    Logger logger = (Logger)iter.nextElement();
	    System.out.println( "Logger " + (i) + " " + logger.getName());
	    i++;
	    }
		if (LogManager.exists("cablelog")!=null)
		  log.info(category + ": " + msg);
	  }
	getHierarchy().getLogger(category).info(msg);
  }

  /**
   * logs an message with severity level info and category
   * 
   * @param category - category name from configuration file
   * @param msg - info message
   */
  public static void info(String category , String msg) {
	  info(category, msg , true);
  }

  /**
   * logs an message with severity level warning and category
   * 
   * @param category - category name from configuration file
   * @param msg - warning message
   */
  public static void warn(String category , String msg , boolean writeToUmLog) {
	  if (writeToUmLog) {
		  logcat.warn(category + ": " + msg);
	  }
    getHierarchy().getLogger(category).warn(msg);
  }
  
  public static void warn( String category , String msg  ){
	    warn(category, msg , true);
	  }
  
  /**
   * logs an message with severity level error and category
   * 
   * @param category - category name from configuration file
   * @param msg - error message
   */
  public static void error(String category , String msg  ) {  
	  error(category, msg , true);
  }
 
  public static void error(String category , String msg , boolean writeToUmLog) {
	  if (writeToUmLog) {
		  logcat.error(category + ": " + msg);
	  }
    getHierarchy().getLogger(category).error(msg);
  }
  
  static void createHierarchy() {
    // The root starts at INFO, and the loaded properties can override it.
    _hierarchy = new Hierarchy( new RootLogger( Level.INFO ) );
    Properties prop = new Properties();
    // For this class the default is "com/lanravo/vlink/UserLog-log4j.properties".
    String defaultConf = UserLog.class.getName().replace('.','/') +
        CONFIGURE_EXTENTION;
    String confName = SystemProperties.get(LOG_CONF_KEY, defaultConf );
    logcat.debug("loading configuration from " + confName );

    InputStream in = null;
    try {
      ClassLoader loader = UserLog.class.getClassLoader();
      // A null loader means the bootstrap loader, so the system loader is asked instead.
      if ( loader != null )
        in = loader.getResourceAsStream( confName );
      else
        in = ClassLoader.getSystemResourceAsStream( confName );

       // If the name is not found as a resource, it is read as a file path relative to the working
       // directory.
       if ( in == null )        {
	  in = new BufferedInputStream(
					 new FileInputStream( confName ) );
      }
      prop.load( in );
    }
    catch (Exception e) {
      logcat.error("Unable to load default configuration file: " + confName, e);
    }
    finally {
      try {
        if ( in != null )
          in.close();
      }
      catch (IOException e) {
        // the properties are read, or their failure logged, already
      }
    }

    // The raw path of the "files" appender is published under LOG_FILE_KEY with ${} variables
    // resolved against system properties.
    String fileName = (String)prop.get(FILE_PROPERTY);
    if (fileName != null) {
      System.getProperties().put(LOG_FILE_KEY,
				 OptionConverter.substVars(fileName, System.getProperties()));
      // This must run before doConfigure so the appender's directory exists when it opens the
      // file.
      verifyLogFile( fileName );
    }

    new PropertyConfigurator().doConfigure(prop, _hierarchy );
  }

  /**
   * Creates the parent directory of the log file if it is missing.
   */
  private static void verifyLogFile(String fileName) {
    logcat.debug("Verifying directory of " + fileName);

    if ( fileName != null ) {
      // Variables are resolved again because the unresolved value is passed in.
      fileName = OptionConverter.substVars( fileName, System.getProperties() );
      File logDir = (new File( fileName )).getParentFile();

      // A bare file name has no parent and needs no directory. The mkdirs result is not checked.
      if ( logDir != null )
        logDir.mkdirs();
    }
  }
}
