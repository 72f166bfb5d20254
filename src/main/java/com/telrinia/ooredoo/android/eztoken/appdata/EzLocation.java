/*
 * Holds a serializable map point: latitude, longitude, an automated-login flag and an integer
 * transaction type. The no-argument constructor gives 0, 0 and false. The class does not override
 * equals or hashCode, so a HashSet of locations treats two instances with the same coordinates as
 * different. toString leaves out the transaction type.
 */
package com.telrinia.ooredoo.android.eztoken.appdata;

import java.io.Serializable;

public class EzLocation implements Serializable{
	
	private static final long serialVersionUID = 2277526922173011184L;

	private double longitude;
	private double latitude;
	private boolean automatedLogin;

	/**
	 * Left at 0 by the two shorter constructors.
	 */
	private int txType;

	public EzLocation() {
		this(0, 0, false);
	}
	/**
	 * Parameters come latitude first, then longitude, so callers must pass them in that order.
	 */
	public EzLocation(double latitude, double longitude, boolean automatedLogin) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.automatedLogin = automatedLogin;
	}

	public EzLocation(double latitude, double longitude, int txType, boolean automatedLogin) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.automatedLogin = automatedLogin;
		this.txType = txType;
	}

	/**
	 * Returns the transaction type, despite the spelling of the method name.
	 */
	public int getTxTpe(){
		return txType;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setTxType(int txType){
		this.txType = txType;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public boolean isAutomatedLogin() {
		return automatedLogin;
	}

	public void setAutomatedLogin(boolean automatedLogin) {
		this.automatedLogin = automatedLogin;
	}
	
	@Override
    public String toString() {
        return "Latitude: " + getLatitude() + ", "
                + "Longitude: " + getLongitude() + ", "
                + "automatedLogin: " + isAutomatedLogin();
    }
}
