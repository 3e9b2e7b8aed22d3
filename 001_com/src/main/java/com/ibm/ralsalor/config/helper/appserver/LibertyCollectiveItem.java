/*
 * Reads the Liberty collective settings of an AppServerParams once, at construction: the
 * controller and member flags and the member cluster name, which the getters then return
 * unchanged.
 */
package com.ibm.ralsalor.config.helper.appserver;

import com.ibm.ralsalor.config.ant.appserver.internal.AppServerParams;

public class LibertyCollectiveItem implements Item{


	private boolean controllerConfig;
	private boolean memberConfig;
 	private String clusterName;
 	
 	public LibertyCollectiveItem(AppServerParams appserver){
 		controllerConfig = appserver.isLibertyCollectiveController();
 		memberConfig = appserver.isLibertyCollectiveMember();
 		clusterName= appserver.collectiveMember_clusterName;
 		
 	}
 	
 	public boolean isControllerConfig(){
 		return this.controllerConfig;
 	}
 	
 	public boolean isMemberConfig(){
 		return this.memberConfig;
 	}
 	
 	/**
 	 * True when either flag is set, so a server marked as both controller and member also counts.
 	 */
 	public boolean isLibertyCollectiveTopology(){
 		return this.controllerConfig || this.memberConfig; 
 	}
 	
 	public String getClusterName(){
 		return this.clusterName;
 	}
 	
	
}
