package com.ibm.ralsalor.config.helper.appserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class TomcatAugmentJMXScript {
	
	private static final String JMXEnvScriptName = "setenv";
	
	private static final String BEGIN_COMMENT = "Begin of configuration added by IBM MobileFirst installer.";
	private static final String END_COMMENT = "End of configuration added by IBM MobileFirst installer.";
	
	private static final String JMX_CONFIG_ADDED_BY = "Configuration added by MobileFirst <{0}> Ant task for context root ''/{1}''.";
	private static final String JMX_CONFIG_TOKEN = "Configuration added by MobileFirst";
	
	private boolean unixPlatform= false;	
	
	public TomcatAugmentJMXScript(boolean unixPlatform) {
        this.unixPlatform = unixPlatform;
	}
	
	/**
	 * 
	 * @return the environment script for enabling JMX on Tomcat
	 */
	public String getJMXEnvScriptName() {
		return isUnixOrMacOsPlatform() ? JMXEnvScriptName.concat(".sh") : JMXEnvScriptName.concat(".bat");
	}	
	
	/**
	 * 
	 * @return true if the target platform is Unix or Mac, false otherwise
	 */
	public boolean isUnixOrMacOsPlatform() {
		return unixPlatform;
	}
	
	/**
	 * Generates env script responsible for enabling JMX on Tomcat.
	 * 
	 * @param tomcatInstallDir, Tomcat installed directory
	 * @param comments, metadata comment lines written after the begin of configuration line
	 * @param port, JMX remote port
	 * @throws ConfigurationWriteException if the script cannot be written
	 * @throws Exception if the existing script cannot be read
	 */
	private void generateJMXEnvScript(String tomcatInstallDir, ArrayList<String> comments, int port) throws ConfigurationWriteException, Exception {
	
		File jmxEnvScriptFile = new File(tomcatInstallDir, "bin/" + getJMXEnvScriptName());
		boolean scriptExists = jmxEnvScriptFile.exists();
		if( scriptExists && !jmxEnvScriptFile.canRead() ) { 
			throw new Exception();
		}
			
           String jmxEnvScriptContents = getEnvScriptContents(port, comments, scriptExists);
           writeJMXEnvScript(jmxEnvScriptFile, jmxEnvScriptContents, scriptExists);              			

	}

	private String getEnvScriptContents(int port, ArrayList<String> comments, boolean scriptExists) {
		StringBuffer sb = new StringBuffer();
		
		// Create <tomcat_home>/bin/setenv.bat or setenv.sh
		if (isUnixOrMacOsPlatform()) {
			String beginMobileFirstConfig = "# " + BEGIN_COMMENT + "\n";
			String endMobileFirstConfig = "# " + END_COMMENT + "\n";
			
			if ( scriptExists ) { 
				sb.append("\n");
			}
			sb.append(beginMobileFirstConfig);
			for (String comment : comments) {
				sb.append(comment);
				sb.append("\n");
			}
			sb.append("\n");
			sb.append("# Allow to inspect the MBeans through jconsole\n");
			sb.append("CATALINA_OPTS=\"$CATALINA_OPTS -Dcom.sun.management.jmxremote\"\n");
			sb.append("\n");
			sb.append("# Configure JMX.\n");
			sb.append("CATALINA_OPTS=\"$CATALINA_OPTS -Djava.rmi.server.hostname=localhost\"\n");
			sb.append("CATALINA_OPTS=\"$CATALINA_OPTS -Dcom.sun.management.jmxremote.port=");
			sb.append(Integer.toString(port) );
			sb.append("\"\n");
			sb.append("CATALINA_OPTS=\"$CATALINA_OPTS -Dcom.sun.management.jmxremote.host=localhost\"\n");
			sb.append("CATALINA_OPTS=\"$CATALINA_OPTS -Dcom.sun.management.jmxremote.authenticate=false\"\n");
			sb.append("CATALINA_OPTS=\"$CATALINA_OPTS -Dcom.sun.management.jmxremote.ssl=false\"");
			sb.append("\n");
			sb.append(endMobileFirstConfig);
		} else {
			String beginMobileFirstConfig = "REM " + BEGIN_COMMENT + "\r\n";
			String endMobileFirstConfig = "REM " + END_COMMENT + "\r\n";

			if ( scriptExists ) { 
				sb.append("\r\n");
			}
			sb.append(beginMobileFirstConfig);
			for (String comment : comments) {
				sb.append(comment);
				sb.append("\r\n");
			}
			sb.append("\r\n");
			sb.append("REM Allow to inspect the MBeans through jconsole\r\n");
			sb.append("set CATALINA_OPTS=%CATALINA_OPTS% -Dcom.sun.management.jmxremote\r\n");
			sb.append("\r\n");
			sb.append("REM Configure JMX.\r\n");
			sb.append("set CATALINA_OPTS=%CATALINA_OPTS% -Djava.rmi.server.hostname=localhost\r\n");
			sb.append("set CATALINA_OPTS=%CATALINA_OPTS% -Dcom.sun.management.jmxremote.port=");
			sb.append(Integer.toString(port) );
			sb.append("\r\n");
			sb.append("set CATALINA_OPTS=%CATALINA_OPTS% -Dcom.sun.management.jmxremote.host=localhost\r\n");
			sb.append("set CATALINA_OPTS=%CATALINA_OPTS% -Dcom.sun.management.jmxremote.authenticate=false\r\n");
			sb.append("set CATALINA_OPTS=%CATALINA_OPTS% -Dcom.sun.management.jmxremote.ssl=false\r\n");
			sb.append("\r\n");
			sb.append(endMobileFirstConfig);			
		}			
		return sb.toString();
	}
	
	private void writeJMXEnvScript(File jmxEnvScriptFile, String fileContents, boolean scriptExists) throws ConfigurationWriteException {
		 try {
				if ( scriptExists ) { 
					System.out.println("Modifying " + jmxEnvScriptFile.getPath());
				} else {
					System.out.println("Creating " + jmxEnvScriptFile.getPath());		
				}
				FileWriter out = new FileWriter(jmxEnvScriptFile, scriptExists);
		        fileContents = fileContents.replace("\r\n", "\n");
		        if( !isUnixOrMacOsPlatform()) {
		             fileContents = fileContents.replace("\n", "\r\n");			
		        }
		    	out.write(fileContents);
		    	out.flush();
		    	out.close();	  
	     } catch ( IOException ioe ) {
	    	  throw new ConfigurationWriteException(ioe);
	      }		
		
	}
	
	/**
	 * 
	 * @param tomcatInstallDir, Tomcat installed directory
	 * @param taskName, application server configuration ant task  
	 * @param installation_id, unique rid of every mobile foundation ear deployed application
	 * @param tomcatRMIPort, JMX remote port
	 * @throws Exception 
	 * @throws ConfigurationWriteException 
	 */
	public void augmentJMXConfig(String tomcatInstallDir, String taskName, String installation_id, int tomcatRMIPort) throws ConfigurationWriteException, Exception {
		
		ArrayList<String> comments = getMetadata(tomcatInstallDir);
		
		StringBuffer buffer = new StringBuffer(); 
		buffer.append(isUnixOrMacOsPlatform() ? "# " : "REM ");
		buffer.append(MessageFormat.format(JMX_CONFIG_ADDED_BY, taskName, installation_id));

		String comment = buffer.toString();
		if (!comments.contains(comment)) {
			comments.add(comment);
		}	
		
		if (!comments.isEmpty()) {
			boolean canUpgrade = upgradeJMXConfig (tomcatInstallDir, taskName, installation_id, comments, tomcatRMIPort);
			// in case setenv script not found create a new JMX env script file   
			if (!canUpgrade) {
				generateJMXEnvScript(tomcatInstallDir, comments, tomcatRMIPort);
			}		
		}
	}
	
	private boolean upgradeJMXConfig(String tomcatInstallDir, String taskName, String installation_id, ArrayList<String> comments, int tomcatRMIPort) throws Exception, ConfigurationWriteException {
		boolean mfpJMXConfigFound = false;
		File inputFile = new File(tomcatInstallDir, "bin/" + getJMXEnvScriptName());
		if(!inputFile.exists()) {
			return false;
		}

		ArrayList<String> jmxEnvScriptFileLines = new ArrayList<String>();
		try {
               BufferedReader inWriter = new BufferedReader(new FileReader(inputFile));
			   String jmxEnvScriptFileInputLine;
			   boolean skipFlag = false;
			   
			   //replace old metadata comment lines
			   while ((jmxEnvScriptFileInputLine = inWriter.readLine()) != null) {
				    // find the BEGIN_COMMENT line, and just copies lines from the beggining of the script to there.                           
					if(!skipFlag && jmxEnvScriptFileInputLine.contains(BEGIN_COMMENT)) {
						mfpJMXConfigFound = true;
						jmxEnvScriptFileLines.add(jmxEnvScriptFileInputLine);			
						//write metadata(comments) lines just after the begin of configuration line. 
		    		    for (String comment : comments) {
		    		    	jmxEnvScriptFileLines.add(comment);
		    		    }						
						skipFlag = true;
			        //find the comment END_COMMENT line, and just copies lines from the END_COMMENT to the end of the script.			        
					} else if (skipFlag && jmxEnvScriptFileInputLine.contains(END_COMMENT)) {
						jmxEnvScriptFileLines.add(jmxEnvScriptFileInputLine);
						skipFlag = false;
					}
			        else {
			        	    //drop the old metadata comment lines between BEGIN_COMMENT and END_COMMENT, since they were rewritten above 		        	   
				            if (skipFlag) {				
				        	     if (!isCommentLine(jmxEnvScriptFileInputLine)) {
									jmxEnvScriptFileLines.add(jmxEnvScriptFileInputLine);
			                    }
				         } else {			
			        	      //copy the rest of lines. 
				              jmxEnvScriptFileLines.add(jmxEnvScriptFileInputLine);
			              }
			        }    
			    }

			inWriter.close();
		} catch (Exception e) {
			throw e;
		}
		
		//append the new configuration to the end of file
		if ( !mfpJMXConfigFound ) {
			jmxEnvScriptFileLines.addAll(Arrays.asList(getEnvScriptContents(tomcatRMIPort, comments, true)));
		}
		
		//delete file contents
		try {
			RandomAccessFile raf = new RandomAccessFile(inputFile, "rw"); 
			raf.getChannel().truncate(0L); 
			raf.close();	
		} catch (IOException ioe) {
			throw new ConfigurationWriteException(ioe);
		}
		
		StringBuffer fileContents = new StringBuffer();
		//write new configuration to setenv script
	    for (String jmxEnvScriptFileOutputLine : jmxEnvScriptFileLines) {			    	
	    	//line trim is required in order to get rid of tail white spaces, otherwise the generated bat file won't work.
	    	fileContents.append(jmxEnvScriptFileOutputLine.trim());
	    	fileContents.append("\n");	    	
	    }	    
	    writeJMXEnvScript(inputFile, fileContents.toString(), true);	    
	    
	    return true;
	}

	private boolean isCommentLine(String comment) {
		String line = comment.trim();
		return line.startsWith(isUnixOrMacOsPlatform() ? "# " : "REM ") && line.contains(JMX_CONFIG_TOKEN);
	}
	
	
	public void reduceJMXConfig(String tomcatInstallDir, String taskName, String installation_id) throws ConfigurationWriteException, Exception {
		ArrayList<String> comments = getMetadata(tomcatInstallDir);
		
		StringBuffer buffer = new StringBuffer(); 
		buffer.append(isUnixOrMacOsPlatform() ? "# " : "REM ");
		buffer.append(MessageFormat.format(JMX_CONFIG_ADDED_BY, taskName, installation_id));

		String comment = buffer.toString();
		if (comments.contains(comment)) {
			comments.remove(comment);
		}
		
		//no more MFP server left, remove the JMX configuration from the setenv script
		if (comments.isEmpty()) {
			removeJMXConfigFromEnvScript(tomcatInstallDir);
		} else {
			upgradeJMXConfig(tomcatInstallDir, taskName, installation_id, comments, -1);
		}
	}
	
	private ArrayList<String> getMetadata(String tomcatInstallDir) throws Exception {
		ArrayList<String> comments = new ArrayList<String>();
		File inputFile = new File(tomcatInstallDir, "bin/" + getJMXEnvScriptName());
		if(!inputFile.exists()) {
			return comments;
		}
		
		 try {
	            BufferedReader inWriter = new BufferedReader(new FileReader(inputFile));
				String jmxEnvScriptFileInputLine;
				boolean readFlag = false;
					    
	        	 while ((jmxEnvScriptFileInputLine = inWriter.readLine()) != null) {
	        		// find the BEGIN_COMMENT line, and read lines bellow the comment lines.                           
					if(!readFlag && jmxEnvScriptFileInputLine.contains(BEGIN_COMMENT)) {						
						readFlag = true;
					//stop reading at the END_COMMENT line.			        
					}  else if (readFlag && jmxEnvScriptFileInputLine.contains(END_COMMENT)) {
						readFlag = false;
						break;
					} else if (isCommentLine(jmxEnvScriptFileInputLine)){
					    comments.add(jmxEnvScriptFileInputLine);
					} 
	        	}
	             	        	
	        	inWriter.close();
		 } catch (Exception e) {
				throw e;
		 }
	      
		 return comments;
	}

	private void removeJMXConfigFromEnvScript(String tomcatInstallDir) throws ConfigurationWriteException, Exception {
		File inputFile = new File(tomcatInstallDir, "bin/" + getJMXEnvScriptName());
		if(!inputFile.exists()) {
			return;
		}
		
		ArrayList<String> jmxEnvScriptFileLines = new ArrayList<String>();
		try {
	        BufferedReader inWriter = new BufferedReader(new FileReader(inputFile));
			String jmxEnvScriptFileInputLine;
			boolean readFlag = true;
			
			 //remove old JMX configuration lines
        	 while ((jmxEnvScriptFileInputLine = inWriter.readLine()) != null) {
        		// find the BEGIN_COMMENT line, and just copies lines from the beggining of the script to there.                           
				if(readFlag && jmxEnvScriptFileInputLine.contains(BEGIN_COMMENT)) {					    
					readFlag = false;
				//find the comment END_COMMENT line, and just copies lines from the END_COMMENT to the end of the script.			        
				} else if (!readFlag && jmxEnvScriptFileInputLine.contains(END_COMMENT)) {					 
					readFlag = true;
				} else {
		        	    //delete the lines between BEGIN_COMMENT and END_COMMENT inclusive 		        	   
			            if (readFlag) {			        	     			            	
							jmxEnvScriptFileLines.add(jmxEnvScriptFileInputLine);
		                }			             
		        }    
        	}
        	inWriter.close();
		} catch (Exception e) {
			throw e;
		}
		
		//delete file contents
		try {
			RandomAccessFile raf = new RandomAccessFile(inputFile, "rw"); 
			raf.getChannel().truncate(0L); 
			raf.close();	
		} catch (IOException ioe) {
			throw new ConfigurationWriteException(ioe);
		}
		
		StringBuffer fileContents = new StringBuffer();
		//write the remaining lines to setenv script
	    for (String jmxEnvScriptFileOutputLine : jmxEnvScriptFileLines) {
			    	
	    	//line trim is required in order to get rid of tail white spaces, otherwise the generated bat file won't work.
	    	fileContents.append(jmxEnvScriptFileOutputLine.trim());
	    	fileContents.append("\n");
	    	
	    }	    
	    writeJMXEnvScript(inputFile, fileContents.toString(), true);
	}

}
