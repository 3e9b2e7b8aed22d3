package com.ibm.mfp.push.server.billing;

/**
 * App information
 */
public class AppInfo {
	private String orgId = null;
	private String spaceId = null;
	private String instanceId = null;
	private long lastReferenceSec = 0;


	/**
	 * @param _orgId
	 * @param _spaceId
	 * @param _instanceId
	 */
	public AppInfo(String _orgId, String _spaceId, String _instanceId){
		this.orgId = _orgId;
		this.spaceId = _spaceId;
		this.instanceId = _instanceId;
		// Construction counts as a reference, so a new instance starts stamped with the current
		// time.
		this.updateLastReference();
	}


	/**
	 * Update the last reference seconds with time matching current system time
	 */
	public void updateLastReference(){
		// Whole seconds since the epoch, truncated. For example, 1,500,000,000,999 ms is stored as
		// 1,500,000,000.
		this.lastReferenceSec = System.currentTimeMillis() / 1000;
	}


	public String getOrgId() {
		return orgId;
	}

	public String getSpaceId() {
		return spaceId;
	}
	
	public String getInstanceId() {
		return instanceId;
	}

	public long getLastReferenceSec() {
		return lastReferenceSec;
	}
}
