/*
 * Holds a token account as a serializable record. It carries the same identity, location and suite
 * fields as EzAccount, plus bio-license and bio-enrollment flags, push and offline-activation
 * flags, and a site name. Its ordering treats accounts whose UID, serial number, service name and
 * GID match (ignoring case) as equal. Otherwise it orders them by time added, then by those
 * fields. Only code in the same package can set the time added.
 */
package com.telrinia.ooredoo.android.eztoken.appdata;

import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.BadParameterException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.util.ActivationCodeParser;

import java.io.Serializable;
import java.util.HashSet;

public class EzAccount2 implements Serializable, Comparable<EzAccount2> {

    private static final long serialVersionUID = -8405245709574419985L;
    private String serviceName;
    private String serviceGID;
    private String accountSN;
    private String uID;
    private HashSet<EzLocation> locations;
    private byte[] accountDevice;
    private boolean locationEnabled;
    private long timeAdded;
    private String suiteString;
    private boolean isEventBased;
    /**
     * Boxed Booleans, so a field that was never set reads back as null rather than false. A caller
     * that unboxes the getter's result must handle that case.
     */
    private Boolean isBioLicenseEnabled;
    private Boolean isBioEnrollmentEnforced;
    private boolean isPushNotSupported;
    private boolean isOfflineActivated;
    private String tokenBioHash = null;
    private String gatewayURL;
    private String siteName;

    private static final String VERSION = "1.1";

    /**
     * Package-private: only classes in appdata can stamp the time that compareTo sorts on.
     */
    void setTimeAdded(long timeAdded) {
        this.timeAdded = timeAdded;
    }

    public long getTimeAdded() {
        return timeAdded;
    }

    public void setServiceName(String servName) {
        this.serviceName = servName;
    }

    public void setServiceGID(String servGID) {
        this.serviceGID = servGID;
    }

    public void setAccountSN(String accSN) {
        this.accountSN = accSN;
    }

    public void setLocations(HashSet<EzLocation> loc) {
        this.locations = loc;
    }

    public void setAccountDevice(byte[] device) {
        this.accountDevice = device;
    }

    public void setSuiteString(String suiteSt) {
        this.suiteString = suiteSt;
    }

    public String getSuiteString() {
        return suiteString;
    }

    public void setLocationEnabled(boolean enabled) {
        this.locationEnabled = enabled;
    }

    public boolean isLocationEnabled() {
        return this.locationEnabled;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceGID() {
        return serviceGID;
    }

    public String getAccountSN() {
        return accountSN;
    }

    public HashSet<EzLocation> getLocations() {
        return locations;
    }

    public byte[] getAccountDevice() {
        return accountDevice;
    }

    public String getUID() {
        return uID;
    }

    public void setUID(String uID) {
        this.uID = uID;
    }

    /**
     * Returns false for a null or empty suite string and for one the parser rejects, and true only
     * when the parser reports "HOTP". The field is recomputed on every call.
     */
    public boolean isEventBased() {
        if (suiteString == null || suiteString.length() == 0) return false;
        isEventBased = false;
        try {
            isEventBased = ActivationCodeParser.getTokenType(suiteString).equals("HOTP");
        } catch (BadParameterException e) {
            e.printStackTrace();
        }
        return isEventBased;
    }

    /**
     * Returns false when the location or the set is null, or when the set already holds that same
     * instance.
     */
    public boolean addLocation(EzLocation location) {
        boolean ret = false;

        if (location != null && this.locations != null)
            ret = locations.add(location);

        return ret;
    }

    /**
     * Returns 0 only when UID, serial number, service name and GID all match ignoring case;
     * otherwise orders by timeAdded, and non-matching accounts with equal timeAdded by the first
     * of those fields that differs, so both orders agree.
     */
    @Override
    public int compareTo(EzAccount2 e2) {

        // This account's four identity fields must be non-null, since their methods are called
        // directly. A null field in e2 only fails the match, and throws only in the tie branch
        // where compareToIgnoreCase receives it.
        int ret = 0;

        boolean uid_flag = false;
        boolean sn_flag = false;
        boolean sname_flag = false;
        boolean sgid_flag = false;

        if (this.getUID().equalsIgnoreCase(e2.getUID()))
            uid_flag = true;

        if (this.getAccountSN().equalsIgnoreCase(e2.getAccountSN()))
            sn_flag = true;

        if (this.getServiceName().equalsIgnoreCase(e2.getServiceName()))
            sname_flag = true;

        if (this.getServiceGID().equalsIgnoreCase(e2.getServiceGID()))
            sgid_flag = true;

        boolean isMatch = false;

        // A full match returns 0 even when timeAdded differs. For example, "ABC"/"abc" across all
        // four fields compares as equal whatever the times.
        isMatch = uid_flag && sn_flag && sname_flag && sgid_flag;

        if (!isMatch) {
            if (this.timeAdded < e2.timeAdded)
                ret = -1;
            else if (this.timeAdded > e2.timeAdded)
                ret = 1;
            else {
                // Tie-break for equal times. For example, UID "a" against "B" ignoring case is
                // negative, so "a" sorts first.
                ret = this.getUID().compareToIgnoreCase(e2.getUID());
                if (ret == 0) ret = this.getAccountSN().compareToIgnoreCase(e2.getAccountSN());
                if (ret == 0) ret = this.getServiceName().compareToIgnoreCase(e2.getServiceName());
                if (ret == 0) ret = this.getServiceGID().compareToIgnoreCase(e2.getServiceGID());
            }
        }
        return ret;
    }

    public void setGatewayURL(String url){
        this.gatewayURL = url;
    }

    public String getGatewayURL(){
        return this.gatewayURL;
    }

    public void setSiteName(String name){
        this.siteName = name;
    }

    public String getSiteName(){
        return this.siteName;
    }

    public void setIsBioLicenseEnabled(Boolean isBioLicenseEnabled) {
        this.isBioLicenseEnabled = isBioLicenseEnabled;
    }

    /**
     * May return null if the flag was never set.
     */
    public Boolean isBioLicenseEnabled() {
        return this.isBioLicenseEnabled;
    }

    public void setIsBioEnrollmentEnforced(Boolean isBioEnrollmentEnforced) {
        this.isBioEnrollmentEnforced = isBioEnrollmentEnforced;
    }

    public Boolean isBioEnrollmentEnforced() {
        return this.isBioEnrollmentEnforced;
    }

    public boolean isPushNotSupported() {
        return isPushNotSupported;
    }

    public void setIsPushNotSupported(boolean pushNotSupported) {
        isPushNotSupported = pushNotSupported;
    }

    public boolean isOfflineActivated() {
        return isOfflineActivated;
    }

    public void setIsOfflineActivated(boolean offlineActivated) {
        isOfflineActivated = offlineActivated;
    }

    public void setTokenBioHash(String tokenBioHash) { this.tokenBioHash = tokenBioHash; }

    public String getTokenBioHash() { return this.tokenBioHash; }
}
