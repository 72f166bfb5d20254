/*
 * Holds one token account as a serializable record: service name and GID, serial number, user id,
 * device bytes, an optional set of locations, a suite string, a gateway URL and a bio hash. The
 * token type is worked out from the suite string each time it is asked for, not stored at set
 * time. Accounts compare by the time they were added, so a sorted collection lists the oldest
 * first.
 */
package com.telrinia.ooredoo.android.eztoken.appdata;

import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.BadParameterException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.util.ActivationCodeParser;

import java.io.Serializable;
import java.util.HashSet;

public class EzAccount implements Serializable, Comparable<EzAccount>{
	
	private static final long serialVersionUID = -4341777857183482531L;
	private String serviceName;
	private String serviceGID;
	private String accountSN;
	private String uID;
	/**
	 * Stays null until setLocations is called; while it is null, addLocation adds nothing.
	 */
	private HashSet<EzLocation> locations;
	private byte[] accountDevice;
	private boolean locationEnabled;
	private long timeAdded;
	private String suiteString;
	/**
	 * Overwritten by each isEventBased() call, which never reads the previous value first.
	 */
	private boolean isEventBased;
	private String tokenBioHash = null;
	private String gatewayURL = null;


	public void setTimeAdded(long timeAdded){
		this.timeAdded=timeAdded;
	}
	
	public void setServiceName(String servName){
		this.serviceName=servName;
	}
	public void setServiceGID(String servGID){
		this.serviceGID=servGID;
	}
	public void setAccountSN(String accSN){
		this.accountSN=accSN;
	}
	public void setLocations(HashSet<EzLocation> loc){
		this.locations=loc;
	}
	public void setAccountDevice(byte[] device){
		this.accountDevice=device;
	}
	public void setSuiteString(String suiteSt){
		this.suiteString=suiteSt;
	}
	public String getSuiteString(){
		return suiteString;
	}

	public void setLocationEnabled(boolean enabled){
		this.locationEnabled=enabled;
	}
	public boolean isLocationEnabled(){
		return this.locationEnabled;
	}
	
	public String getServiceName(){
		return serviceName;
	}
	public String getServiceGID(){
		return serviceGID;
	}
	public String getAccountSN(){
		return accountSN;
	}
	public HashSet<EzLocation> getLocations(){
		return locations;
	}
	public byte[] getAccountDevice(){
		return accountDevice;
	}

	public String getUID() {
		return uID;
	}

	public void setUID(String uID) {
		this.uID = uID;
	}
	/**
	 * Returns false for a null or empty suite string and for one the parser rejects. It returns
	 * true only when the parser reports the type "HOTP".
	 */
	public boolean isEventBased(){
		if(suiteString==null || suiteString.length()==0)return false;
		isEventBased=false;
		try {
			isEventBased = ActivationCodeParser.getTokenType(suiteString).equals("HOTP");
		} catch (BadParameterException e) {
			e.printStackTrace();
		}
		return isEventBased;
	}

	/**
	 * Returns false when the location or the set is null, or when the set already holds it.
	 * EzLocation defines no equals, so "already holds" means the same instance.
	 */
	public boolean addLocation(EzLocation location){
		boolean ret = false;

		if(location != null && this.locations != null)
			ret = locations.add(location);

		return ret;
	}

	/**
	 * Compares only timeAdded, so two different accounts added at the same time (both at 1000,
	 * say) compare as 0.
	 */
	@Override
	public int compareTo(EzAccount other) {
		if(this.timeAdded==other.timeAdded)return 0;
		if(this.timeAdded>other.timeAdded)return 1;
		return -1;
	}

	public void setGatewayURL(String url){
		this.gatewayURL = url;
	}
	public String getGatewayURL(){
		return this.gatewayURL;
	}

	public void setTokenBioHash(String tokenBioHash) { this.tokenBioHash = tokenBioHash; }

	public String getTokenBioHash() { return this.tokenBioHash; }
}
