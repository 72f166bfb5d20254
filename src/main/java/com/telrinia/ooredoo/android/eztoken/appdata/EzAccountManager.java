/*
 * Keeps the app's token accounts in a process-wide singleton, holding them in sorted sets and
 * persisting the EzAccount2 set as a Java-serialized, RSA-encrypted file in private app storage.
 * getInstance must run first to bind the Context and read the format flag from the "accounts"
 * preferences, and loadAccounts then fills accounts2 from that file or from a Base64 preference,
 * migrating LocationGroup or EzAccount data into EzAccount2 on the way. Adds, updates and removals
 * change the in-memory set and then call saveAccounts, which rewrites the whole file.
 * acctInfoHashMap mirrors accounts2 by serial number and backs the count, list and serial-set
 * methods, and loadAccounts also posts a device environment check to a Handler.
 */
package com.telrinia.ooredoo.android.eztoken.appdata;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.widget.Toast;

import com.telrinia.ezcodeguard.Stage1;
import com.telrinia.ezcodeguard.Stage2;
import com.telrinia.ezcodeguard.Stage3;
import com.telrinia.ooredoo.android.eztoken.EzTokenApplication;
import com.telrinia.ooredoo.android.eztoken.R;
import com.telrinia.ooredoo.android.eztoken.widgets.location.LocationGroup;
import com.telrinia.rootdetection.SecurityContext;
import com.telrinia.rootdetection.rootdetection.RootDetectionManager;

import dexguard.util.DebugDetector;
import dexguard.util.EmulatorDetector;
import dexguard.util.RootDetector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.lang.reflect.Field;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Cipher;

/**
 * Singleton whose state lives in instance fields, except the format flag, which is static and so
 * shared by every call regardless of instance.
 */
public class EzAccountManager {
	private static EzAccountManager _instance;
	private Context ctx;
	
	private TreeSet<EzAccount> accounts = null;
	private TreeSet<EzAccount2> accounts2 = null;
	/**
	 * True once the EzAccount2 format is in use. It is read from preferences only on the first
	 * getInstance, forced to true by every saveAccounts call, and overwritten by
	 * retryLoadingAccounts.
	 */
	private static boolean isEzAccount2Flag;
	/**
	 * Key is the account serial number; value is newline-joined display text. It stays null until
	 * loadAccounts reads a non-empty set or addEzAccount(EzAccount2) adds a first account.
	 */
	private LinkedHashMap<String, String> acctInfoHashMap;
	
	
	private EzAccountManager(){	
	}
	
	/**
	 * Only the first call's Context is kept; later arguments are ignored. With the flag false both
	 * sets are created, and with it true only accounts2 is, so accounts stays null and getAccounts
	 * returns null.
	 */
	public static synchronized EzAccountManager getInstance(Context ctx){
		if(_instance == null){
			_instance = new EzAccountManager();
			_instance.ctx = ctx;
			SharedPreferences prefs = ctx.getSharedPreferences("accounts",
	    			Context.MODE_PRIVATE);
			isEzAccount2Flag = prefs.getBoolean("isEzAccount2", false);
			if(!isEzAccount2Flag){
				_instance.accounts = new TreeSet<EzAccount>();
				_instance.accounts2 = new TreeSet<EzAccount2>();
			}else{
				_instance.accounts2 = new TreeSet<EzAccount2>();
			}
		}
		return _instance;		
	}
	
	public boolean isEzAccount2Flag(){
		return isEzAccount2Flag;
	}
	
	/**
	 * The new flag value is not written to preferences; it only steers which branch of
	 * loadAccounts reads the data, and the load result is returned.
	 */
	public boolean retryLoadingAccounts(boolean newFlagValue){
		boolean oldValue = isEzAccount2Flag;
		isEzAccount2Flag = newFlagValue;
		return loadAccounts();
	}
	/**
	 * Copies each legacy EzAccount into a new EzAccount2, stamps it with the current time, takes
	 * the gateway URL from AppData, reuses the service name as site name and starts both biometric
	 * flags as false.
	 */
	private void migrateAccounts(){
		System.out.println("================== migration enters ==============");
		EzAccount tmp;
		EzAccount2 tmp2;
		
		Iterator<EzAccount> it = accounts.iterator();
		while(it.hasNext()){
			tmp = it.next();
			
			tmp2 = new EzAccount2();
			
			System.out.println("=============== migration svc name = "+tmp.getServiceName());
			
			tmp2.setServiceName(tmp.getServiceName());
			tmp2.setServiceGID(tmp.getServiceGID());
			tmp2.setAccountSN(tmp.getAccountSN());
			System.out.println("=============== migration sn = "+tmp.getAccountSN()+" (A001-0248-1064-9862)");
			tmp2.setUID(tmp.getUID());
			tmp2.setLocations(tmp.getLocations());
			tmp2.setAccountDevice(tmp.getAccountDevice());
			tmp2.setSuiteString(tmp.getSuiteString());
			tmp2.setLocationEnabled(tmp.isLocationEnabled());
			try{
				System.out.println("++>>> setting.... ");
				// Sets the EzAccount2 field named "i" reflectively; if the lookup or the write
				// throws, setTimeAdded is used instead.
				Field f = tmp2.getClass().getDeclaredField("i");
				f.setAccessible(true);
				f.setLong(tmp2, System.currentTimeMillis());
			}catch(Exception e){
				System.out.println(">>> exception "+e.getMessage());
				tmp2.setTimeAdded(System.currentTimeMillis());
			}
			
			tmp2.setGatewayURL(AppData.getInstance(ctx).getGatewayURL());
			tmp2.setSiteName(tmp.getServiceName());
			tmp2.setIsBioLicenseEnabled(false);
			tmp2.setIsBioEnrollmentEnforced(false);
			
			// TreeSet.add drops an element its ordering treats as equal to an existing one, so
			// such copies are not migrated.
			accounts2.add(tmp2);			
		}
		// Flag first, so the nested loadAccounts reads the freshly saved file in the new-format
		// branch and rebuilds accounts2 and acctInfoHashMap from it.
		isEzAccount2Flag = true;
		this.saveAccounts();
		this.loadAccounts();
		System.out.println("================== migration exits ==============");
	}
	
	
	/**
	 * The parameter shadows the accounts field. Getters map as title to service and site name,
	 * code to GID, subtitle to serial, summary to UID, data to device and tag to suite string.
	 */
	private void migrateAccounts(TreeSet<LocationGroup> accounts){
		System.out.println("================== migration enters ==============");
		LocationGroup tmp;
		EzAccount2 tmp2;
		
		Iterator<LocationGroup> it = accounts.iterator();
		while(it.hasNext()){
			tmp = it.next();
			
			tmp2 = new EzAccount2();
			
			tmp2.setServiceName(tmp.getTitle());
			tmp2.setServiceGID(tmp.getCode());
			tmp2.setAccountSN(tmp.getSubtitle());
			tmp2.setUID(tmp.getSummary());
			tmp2.setLocations(tmp.getLocations());
			tmp2.setAccountDevice(tmp.getData());
			tmp2.setSuiteString(tmp.getTag());
			tmp2.setLocationEnabled(tmp.isEnabled());
			try{
				// Carries the stored time over: the LocationGroup field "i" is read and written to
				// EzAccount2's "timeAdded". A missing field, or a value that does not unbox to a
				// Long, lands in the catch and the current time is used.
				Field f = tmp.getClass().getDeclaredField("i");
				f.setAccessible(true);
				long timeAdded = (Long) f.get(tmp);
				
				f = tmp2.getClass().getDeclaredField("timeAdded");
				f.setAccessible(true);
				f.setLong(tmp2, timeAdded);
			}catch(Exception e){
				System.out.println(">>> exception "+e.getMessage());
				tmp2.setTimeAdded(System.currentTimeMillis());
			}
			
			tmp2.setGatewayURL(AppData.getInstance(ctx).getGatewayURL());
			tmp2.setSiteName(tmp.getTitle());
			tmp2.setIsBioLicenseEnabled(false);
			tmp2.setIsBioEnrollmentEnforced(false);
			
			accounts2.add(tmp2);		
			System.out.println("++>>> account migrated.... ");
		}
		isEzAccount2Flag = true;
		this.saveAccounts();
		this.loadAccounts();
		System.out.println("================== migration exits ==============");
	}
	
	/**
	 * Applies the same field mapping as migrateAccounts but leaves the time added unset, because
	 * addEzAccount(EzAccount2) stamps it.
	 */
	private EzAccount2 convertFromEzAccount(EzAccount tmp){
		EzAccount2 tmp2 = new EzAccount2();
		tmp2.setServiceName(tmp.getServiceName());
		tmp2.setServiceGID(tmp.getServiceGID());
		tmp2.setAccountSN(tmp.getAccountSN());
		tmp2.setUID(tmp.getUID());
		tmp2.setLocations(tmp.getLocations());
		tmp2.setAccountDevice(tmp.getAccountDevice());
		tmp2.setSuiteString(tmp.getSuiteString());
		tmp2.setLocationEnabled(tmp.isLocationEnabled());
		
		tmp2.setGatewayURL(AppData.getInstance(ctx).getGatewayURL());
		tmp2.setSiteName(tmp.getServiceName());
		tmp2.setIsBioLicenseEnabled(false);
		tmp2.setIsBioEnrollmentEnforced(false);
		
		return tmp2;
	}
	
	/**
	 * With the flag set, the account is converted and added to accounts2. Otherwise it goes into
	 * the legacy set, and the result is the return of saveAccounts, which serializes accounts2.
	 */
	public boolean addEzAccount(EzAccount account){
		boolean ret = false;
		if(isEzAccount2Flag){
			return addEzAccount(convertFromEzAccount(account));
		}
		if(account == null || accounts == null){
			return false;
		}	
		
		account.setTimeAdded(System.currentTimeMillis());		
		// A duplicate by the set's ordering shows a toast and returns false without saving.
		if(!accounts.add(account)){			
			Toast.makeText(ctx, "duplicate objs", Toast.LENGTH_SHORT).show();
		}else{
			ret=saveAccounts();
		}		
		return ret;
	}
	
	/**
	 * Stamps the time reflectively, adds to accounts2 and, only on success, records the map entry
	 * and saves. The result is false for null input, a null set or a duplicate, and otherwise the
	 * result of saveAccounts.
	 */
	public boolean addEzAccount(EzAccount2 account){
		boolean ret = false;
		if(account == null || accounts2 == null){
			return false;
		}		
		try{
			System.out.println("++>>> setting.... ");
			Field f = account.getClass().getDeclaredField("i");
			f.setAccessible(true);
			f.setLong(account, System.currentTimeMillis());
		}catch(Exception e){
			System.out.println(">>> exception "+e.getMessage());
			account.setTimeAdded(System.currentTimeMillis());
		}
			
		if(!accounts2.add(account)){			
			Toast.makeText(ctx, "duplicate objs", Toast.LENGTH_SHORT).show();
		}else{
			if(acctInfoHashMap == null){
				acctInfoHashMap = new LinkedHashMap<String, String>();
			}
			// Entries added here hold three lines: service name, UID and serial.
			// updateAccountHashMap stores four by appending the GID.
			acctInfoHashMap.put(account.getAccountSN(), (account.getServiceName()+"\n"+account.getUID()+"\n"+account.getAccountSN()));
			ret=saveAccounts();
		}		
		return ret;
	}
	
	/**
	 * Serializes accounts2, encrypts it with encryptWithDeviceKey and overwrites "accts". Only after that does it
	 * store the format flag in the preferences. An IOException shows a toast and returns false; a
	 * failed encryption returns false without touching the file.
	 */
	private boolean saveAccounts(){
		boolean ret=true;
		// Set before anything can fail, so a failed save still leaves the in-memory flag true
		// while the preference keeps its old value.
		isEzAccount2Flag = true;
		try{
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			ObjectOutputStream objOut = new ObjectOutputStream(bOut);
			objOut.writeObject(accounts2);
			objOut.flush();
			byte[] bytes = bOut.toByteArray();
			// A null here means the key alias is missing or encryption threw. Returning before
			// openFileOutput keeps the previous file intact.
			byte[] data = encryptWithDeviceKey(bytes);
			if(data == null)
				return false;
			// MODE_PRIVATE replaces any existing "accts" content rather than appending.
			FileOutputStream file = ctx.openFileOutput("accts", Context.MODE_PRIVATE);
			file.write(data);
			file.flush();
			file.close();
			
			
			SharedPreferences prefs = ctx.getSharedPreferences("accounts",
			Context.MODE_PRIVATE);
			// commit writes synchronously. It is reached only after the file write succeeds, so
			// the preference never claims the new format without a file having been written.
			prefs.edit().putBoolean("isEzAccount2", true).commit();
			isEzAccount2Flag = true;
		}catch(IOException e){
			e.printStackTrace();
			Toast.makeText(ctx, "exception in save.. "+e.getMessage(), Toast.LENGTH_SHORT).show();
			ret=false;
			return ret;
		}
		System.out.println("=================== saveAccounts for 2 done =============");
		return ret;
	}
	
	/**
	 * Finds the first element whose serial and GID both equal the argument's, swaps in the
	 * argument and saves. With no match it returns false and nothing is saved.
	 */
	public boolean updateAccount(EzAccount account){
		boolean ret = false;
		EzAccount tmp;
		Iterator<EzAccount> it = accounts.iterator();
		while(it.hasNext()){
			tmp = it.next();
			if(tmp.getAccountSN().equals(account.getAccountSN()) &&
			   tmp.getServiceGID().equals(account.getServiceGID())){
				// Returning right after the set changes means the iterator is never advanced
				// again, which would otherwise throw ConcurrentModificationException.
				accounts.remove(tmp);
				accounts.add(account);
				ret = saveAccounts();
				return ret;
			}
		}
		return ret;
	}
	
	/**
	 * Same matching and replacement on accounts2. acctInfoHashMap is not touched, so its display
	 * text keeps the old values until the next loadAccounts.
	 */
	public boolean updateAccount(EzAccount2 account){
		boolean ret = false;
		EzAccount2 tmp;
		Iterator<EzAccount2> it = accounts2.iterator();
		while(it.hasNext()){
			tmp = it.next();
			if(tmp.getAccountSN().equals(account.getAccountSN()) &&
			   tmp.getServiceGID().equals(account.getServiceGID())){
				accounts2.remove(tmp);
				accounts2.add(account);
				ret = saveAccounts();
				return ret;
			}
		}
		return ret;
	}
	
	/**
	 * The data comes from the "accts" file. If that file cannot be opened, it comes from the
	 * Base64 string in the "accounts" preference, and an empty preference returns false. In the
	 * new format, file bytes are decrypted with decryptWithDeviceKey, while preference text is only
	 * Base64-decoded. In the legacy format the data is read as a LocationGroup set and migrated.
	 */
	public boolean loadAccounts(){		
		System.out.println("==> loadAccounts enters "+isEzAccount2Flag);
		// Test builds skip the device checks.
		if(!EzTokenApplication.IS_TEST){
			checkEnvironment();
		}
		FileInputStream fIn=null;
		String loadedData = null;
		try{
			// An absent file throws FileNotFoundException, an IOException, which switches the
			// source to the preference string.
			fIn = ctx.openFileInput("accts");
			System.out.println("==> EzAcctMgr::loadAccounts accts file found");
		}catch(IOException e){
			System.out.println("accounts file not found... "+e.getMessage());
			e.printStackTrace();
			SharedPreferences prefs = ctx.getSharedPreferences("accounts",
	    			Context.MODE_PRIVATE);
			String toLoad = prefs.getString("accounts","");
			// An empty preference returns false and leaves accounts2 as it was.
			if(toLoad.equals("") || toLoad.length()==0){
				return false;
			}
			loadedData = toLoad;
		}			
		
		byte []pkData = null;
		// saveAccounts writes only the new format, so the file is read as such whatever the flag.
		if(isEzAccount2Flag || loadedData == null){
			try{
				ByteArrayInputStream bIn = null;
				// A null loadedData means the file was opened, so its bytes are read and
				// decrypted.
				if(loadedData == null || loadedData.length()<=0){
					ByteArrayOutputStream bOut = new ByteArrayOutputStream();
					// Reads the whole file in 512-byte pieces until read returns -1.
					byte []inBuf = new byte[512];
					while(true){
						int count = fIn.read(inBuf);
						if(count == -1)
							break;
						bOut.write(inBuf, 0, count);
					}	
					
					byte []inRead = bOut.toByteArray();			
					byte []out = decryptWithDeviceKey(inRead);
					if(out == null || out.length == 0){
						return false;
					}
					// Kept so the retry paths below can parse the same decrypted bytes again.
					pkData = out;
					
					bIn = new ByteArrayInputStream(out);
				}
				else{
					byte[] keyBin = Base64.decode(loadedData, Base64.DEFAULT);
					bIn = new ByteArrayInputStream(keyBin);
				}			
				ObjectInputStream objIn = new ObjectInputStream(bIn);				
				// The unchecked cast only fixes the declared type; a stream holding a different
				// object type fails later or lands in the generic catch as ClassCastException. The
				// result replaces accounts2 entirely.
				accounts2 = (TreeSet<EzAccount2>) objIn.readObject();
				if(accounts2 == null)
					return false;
				else if(accounts2.size() == 0){
					// An empty set read from a preference returns false. From the file, the
					// decrypted bytes are treated as Base64 text of a legacy TreeSet<EzAccount>,
					// which goes into accounts without building acctInfoHashMap.
					if(pkData == null)
						return false;
					else{ 
						accounts = new TreeSet<EzAccount>();
						bIn = new ByteArrayInputStream(Base64.decode(pkData, Base64.DEFAULT));
						objIn = new ObjectInputStream(bIn);				
						accounts = (TreeSet<EzAccount>) objIn.readObject();
					}
				}
				else
				{
					// A fresh map on each load keeps entries for accounts that are no longer
					// stored from lingering.
					acctInfoHashMap = new LinkedHashMap<String, String>();
					updateAccountHashMap();
				}
				
			}catch(InvalidClassException e){
				e.printStackTrace();
				// The same bytes again: decrypted file data, or the preference's Base64 text decoded.
				ByteArrayInputStream bIn = new ByteArrayInputStream(pkData != null ? pkData : Base64.decode(loadedData, Base64.DEFAULT));
				DecompressibleInputStream dinStr;
				try{
					dinStr = new DecompressibleInputStream(bIn);
					accounts2 = (TreeSet<EzAccount2>) dinStr.readObject();
					if(accounts2 == null)
						return false;
				}catch(IOException ie){
					ie.printStackTrace();
					return false;
				}catch(ClassNotFoundException cn){
					cn.printStackTrace();
					return false;
				}
			}catch(StreamCorruptedException e){
				e.printStackTrace();
				return false;
			}catch(IOException e){
				e.printStackTrace();
				return false;
			}catch(ClassNotFoundException e){
				e.printStackTrace();
				return false;
			}catch(Exception e){
				e.printStackTrace();
				return false;				
			}			
			return true;
		}else{
			// Reached only with the flag false and data from the preference, which is read as
			// Base64 of a serialized TreeSet<LocationGroup> and migrated.
			System.out.println("========================== isEzAccount2Flag is false ===============");
			try{	
				ByteArrayInputStream bIn = new ByteArrayInputStream(Base64.decode(loadedData, Base64.DEFAULT));
				ObjectInputStream objIn = new ObjectInputStream(bIn);				
				TreeSet<LocationGroup> accounts = (TreeSet<LocationGroup>) objIn.readObject();
				if(accounts == null)
					return false;
				else
				{
					System.out.println(">>> SUPRISE MF!!!");
					System.out.println("=============== loadAccounts [false] "+ this.accounts.size());
					// Migration saves and then reloads through a nested loadAccounts, whose result
					// is not checked; this call returns true.
					migrateAccounts(accounts);
				}
				
			}catch(InvalidClassException e){
				e.printStackTrace();
				
				byte[] inBytes = Base64.decode(loadedData, Base64.DEFAULT);
				System.out.println(">> inBytes length "+inBytes.length);
				DecompressibleInputStream dinStr;
				try{
					dinStr = new DecompressibleInputStream(new ByteArrayInputStream(inBytes));
					System.out.println(">> dinStr initialized....");
					TreeSet<LocationGroup> accounts = (TreeSet<LocationGroup>) dinStr.readObject();
					if(accounts == null)
						return false;
					else
					{
						System.out.println("=>>> SUPRISE MF!!!");
						System.out.println(">>read treeset from dinStr...");
						migrateAccounts(accounts);
					}
				}catch(OptionalDataException ode){
					System.out.println(">> OptionalDataException ode "+ode.length+", "+ode.eof);
				}catch(IOException ie){
					System.out.println("~~~~~~~~~~~~~~ IO exception 1 "+ie.getMessage());
					ie.printStackTrace();
					return false;
				}catch(ClassNotFoundException cn){
					System.out.println("~~~~~~~~~~~~~~ ClassNotFoundException "+cn.getMessage());
					cn.printStackTrace();
					return false;
				}
			}catch(StreamCorruptedException e){
				System.out.println("~~~~~~~~~~~~~~> StreamCorruptedException "+e.getMessage());
				e.printStackTrace();
				return false;
			}catch(IOException e){
				System.out.println("~~~~~~~~~~~~~~> IOException "+e.getMessage());
				e.printStackTrace();
				return false;
			}catch(ClassNotFoundException e){
				System.out.println("~~~~~~~~~~~~~~> ClassNotFoundException "+e.getMessage());
				e.printStackTrace();
				return false;
			}
			
			
			return true;
		}
	}	
    /**
     * Inner ObjectInputStream that, on a serialVersionUID mismatch, hands back the local class's
     * descriptor. Standard serialization then matches fields by name: stored fields missing
     * locally are skipped and new local fields keep their defaults.
     */
    class DecompressibleInputStream extends ObjectInputStream {

        public DecompressibleInputStream(InputStream in) throws IOException
        {
            super(in);
        }

        @Override
        protected ObjectStreamClass readClassDescriptor() throws IOException,ClassNotFoundException
        {
        	System.out.println(">>> readClassDescriptor enters...");

            Class localClass;
            ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();

            try
            {
                // A class that cannot be found locally keeps the stream descriptor, so resolution
                // fails later with ClassNotFoundException.
                localClass = Class.forName(resultClassDescriptor.getName());
                System.out.println(">> got local class "+localClass.getName());
            }
            catch (ClassNotFoundException e)
            {
            	System.out.println("########### No local class for " + resultClassDescriptor.getName()+", "+e.getMessage());
                return resultClassDescriptor;
            }
            ObjectStreamClass localClassDescriptor = ObjectStreamClass
                    .lookup(localClass);
            // lookup returns null for classes that are not Serializable, and those descriptors
            // pass through unchanged.
            if (localClassDescriptor != null) {  // only if class implements serializable
            	System.out.println(">>> localClassDescriptor is valid...");
                final long localSUID = localClassDescriptor.getSerialVersionUID();
                final long streamSUID = resultClassDescriptor.getSerialVersionUID();
                System.out.println(">> localSUID "+localSUID);
                System.out.println(">> streamSUID "+streamSUID);
                if (streamSUID != localSUID)
                { // check for serialVersionUID mismatch.

                    final StringBuffer s = new StringBuffer("Overriding serialized class version mismatch: ");
                    s.append("local serialVersionUID = ").append(localSUID);
                    s.append(" stream serialVersionUID = ").append(streamSUID);

                    Exception e = new InvalidClassException(s.toString());
                    // Swapping in the local descriptor makes the stream UID check pass, so the
                    // object is built as the local class.
                    resultClassDescriptor = localClassDescriptor;

                }
            }
            System.out.println(">>> returning "+resultClassDescriptor.toString());
            return resultClassDescriptor;
        }
    }
	
	/**
	 * Returns the live set rather than a copy; it is null when the instance started in the
	 * EzAccount2 format.
	 */
	public TreeSet<EzAccount> getAccounts(){
		return accounts;
	}
	
	public TreeSet<EzAccount2> getAccounts2(){
		return accounts2;
	}
	
	/**
	 * In the EzAccount2 format this counts map entries, not the set, so it is 0 until the map has
	 * been built.
	 */
	public int numAccounts(){
		if(isEzAccount2Flag){
			if(acctInfoHashMap != null)
				return acctInfoHashMap.size();
			else
				return 0;
		}
		return accounts == null? 0 : accounts.size();
	}
	
	/**
	 * Linear scan returning the first element whose serial equals the argument; an empty serial
	 * returns null.
	 */
	public EzAccount getAccountBySN(String accountSN){
		if(accountSN.length() == 0 || accountSN == null)
			return null;
		EzAccount tmp;
		Iterator<EzAccount> it = accounts.iterator();
		while(it.hasNext()){
			tmp = it.next();
			if(tmp.getAccountSN().equals(accountSN))
				return tmp;
		}
		return null;
	}
	
	public EzAccount2 getEzAccountBySN(String accountSN){
		if(accountSN.length() == 0 || accountSN == null)
			return null;
		EzAccount2 tmp;
		Iterator<EzAccount2> it = accounts2.iterator();
		while(it.hasNext()){
			tmp = it.next();
			if(tmp.getAccountSN().equals(accountSN))
				return tmp;
		}
		return null;
	}
	
	/**
	 * The stored UID is lowercased before comparing. For example, stored "AbC" and argument "ABC"
	 * give "abc" on both sides and match, and the GID matches exactly or case-insensitively.
	 */
	public EzAccount getAccountByUidAndGid(String uid, String gid){
		if(uid.length() == 0 || uid == null ||
		   gid.length() == 0 || gid == null)
			return null;
		
		EzAccount tmp;
		Iterator<EzAccount> it = accounts.iterator();
		while(it.hasNext()){
			tmp = it.next();
			if((tmp.getUID().toLowerCase().equals(uid) ||
			    tmp.getUID().toLowerCase().equals(uid.toLowerCase())) && 
			    (tmp.getServiceGID().equals(gid) ||
				 tmp.getServiceGID().toLowerCase().equals(gid.toLowerCase()))){
				return tmp;
			}				
		}
		return null;		
	}
	
	public EzAccount2 getEzAccountByUidAndGid(String uid, String gid){
		if(uid.length() == 0 || uid == null ||
		   gid.length() == 0 || gid == null)
			return null;
		
		EzAccount2 tmp;
		Iterator<EzAccount2> it = accounts2.iterator();
		while(it.hasNext()){
			tmp = it.next();
			if((tmp.getUID().toLowerCase().equals(uid) ||
			    tmp.getUID().toLowerCase().equals(uid.toLowerCase())) &&
			    (tmp.getServiceGID().equals(gid) ||
				 tmp.getServiceGID().toLowerCase().equals(gid.toLowerCase())) ){
				return tmp;
			}				
		}
		return null;		
	}
	
	/**
	 * Uses iterator.remove, which is allowed during iteration, and calls saveAccounts whether or
	 * not a serial matched.
	 */
	public boolean removeAccount(EzAccount account){
		if(account != null){
			Iterator<EzAccount> it = accounts.iterator();
			EzAccount acct;
			while(it.hasNext()){
				acct = it.next();
				if(acct.getAccountSN().equals(account.getAccountSN())){					
					it.remove();                   
					break;
				}
			}
			return this.saveAccounts();
		}
		return false;		
	}
	
	/**
	 * Removing through the set and then breaking right away keeps the iterator from being advanced
	 * again. acctInfoHashMap must be non-null here, and the file is saved only when an element was
	 * removed.
	 */
	public boolean removeEzAccount(EzAccount2 account){
		if(account != null){
			boolean removed = false;
			Iterator<EzAccount2> it = accounts2.iterator();
			EzAccount2 acct;
			while(it.hasNext()){
				acct = it.next();
				if(acct.getAccountSN().equals(account.getAccountSN())){					
					removed = true;
					acctInfoHashMap.remove(acct.getAccountSN());
					accounts2.remove(acct);
					break;
				}
			}
			if(removed)
				return this.saveAccounts();
		}
		return false;		
	}
	
	/**
	 * Uses the key pair stored in the Android Keystore under the alias from resources and returns
	 * null if that alias is missing; no key is created here. On API 23 the certificate's public
	 * key is rebuilt from its X.509 encoding through KeyFactory.
	 */
	private byte[] encryptWithDeviceKey(byte[] toSave) {
		byte[] enc = null;
		String KEY_ALIAS = ctx.getResources().getString(R.string.alias);
		 try {
	        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
	        keyStore.load(null);
	        if (!keyStore.containsAlias(KEY_ALIAS)) {
	            return null;
	        }
	        // Create a cipher using the key from the key store
	        String RSA_MODE = "RSA/ECB/PKCS1Padding";
	        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(KEY_ALIAS, null);
	        PublicKey publicKey = null;
	        Cipher inputCipher = Cipher.getInstance(RSA_MODE, "AndroidOpenSSL");
	        if(Build.VERSION.SDK_INT!=Build.VERSION_CODES.M){
	            publicKey = privateKeyEntry.getCertificate().getPublicKey();
	        }else{
	            publicKey = privateKeyEntry.getCertificate().getPublicKey();
	            KeyFactory factory =  KeyFactory.getInstance(publicKey.getAlgorithm());
	            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(
	                    publicKey.getEncoded());
	            publicKey = factory.generatePublic(x509KeySpec);
	        }

	        inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);
	        int conv_len = 0;
	        int blockSize = inputCipher.getBlockSize();
	        byte[] converted = new byte[inputCipher.getOutputSize(toSave.length)];
	        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
	        // Ceiling division: for 600 bytes and a block size of 245, 600/245 = 2 plus 1 for the
	        // remainder of 110 gives 3 chunks.
	        int chunks = toSave.length / blockSize + (toSave.length%blockSize>0?1:0);
	        int offSet = 0; 
	        for(int i=0; i<chunks; i++){
	        	// Feeds at most one block, or the shorter tail, to the cipher. doFinal then writes
	        	// the encrypted result after the conv_len bytes that update already produced, and
	        	// the same buffer is reused for each chunk.
	        	conv_len = inputCipher.update(toSave, offSet, toSave.length-offSet < blockSize ? toSave.length-offSet : blockSize , converted ,0);
	    	    int b = inputCipher.doFinal(converted , conv_len);
	    	    conv_len  += b ;
	    	    offSet += blockSize;
	    	    // The whole buffer is written for each chunk, so the output is chunks ×
	    	    // getOutputSize(length) bytes, which is the unit decryptWithDeviceKey splits on.
	    	    bOut.write(converted);
	    	    
	        }
	        enc = bOut.toByteArray();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }

	    return enc;
	}
	
	/**
	 * Splits the input into fixed-size pieces and RSA-decrypts each one separately, concatenating
	 * the results. Any exception yields null, which loadAccounts treats as a failed load.
	 */
	private byte[] decryptWithDeviceKey(byte[] toGet) {
	    byte[] dec = null;
	    try {
	        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
	        keyStore.load(null);
	        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(ctx.getResources().getString(R.string.alias), null);
	        Cipher output;
	        try {
	            output = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
	            output.init(Cipher.DECRYPT_MODE, (RSAPrivateKey) privateKeyEntry.getPrivateKey());
	        }catch(Exception e){
	            e.printStackTrace();
	            // fall back to the default provider
	            output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	            output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
	        }
	        int chunkSize = 0;
	        // The chunk size comes from the cipher's block size, or from getOutputSize(1) when
	        // that is a multiple of 8, or from that value plus 11.
	        if(output.getBlockSize() > 0){
	        	chunkSize = output.getBlockSize();
	        }else if (output.getOutputSize(1) % 8 == 0) {
	        	chunkSize = output.getOutputSize(1);
	        }else{
	        	chunkSize = output.getOutputSize(1) + 11;
	        }

	        // Integer division: with 770 bytes and a chunk size of 256, 3 chunks are decrypted and
	        // the trailing 2 bytes are ignored.
	        int chunks = toGet.length / chunkSize;
	        int offSet = 0; 
	        
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            for(int t=0;t<chunks;t++)
            {
                byte[] chunkBytes = new byte[chunkSize];
                System.arraycopy(toGet, offSet, chunkBytes, 0, chunkSize);
                byte[] decBytes = output.doFinal(chunkBytes);
                if (decBytes != null) {
                    bOut.write(decBytes);
                }
                offSet +=chunkSize;

            }
		    dec = bOut.toByteArray();
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
        
	    return dec;
	}
	
	// Integrity checks (tamper, su binary, root, debugger, emulator); throws if the device fails any of them
	private void checkEnvironment(){
		// new Handler() binds to the calling thread's Looper, so the checks run later on that
		// thread after loadAccounts has returned, and any exception thrown in run surfaces there
		// rather than to the caller.
		Handler mHandler = new Handler();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				int res = 0;
				res = Stage1.stage1Check() + Stage2.stage2Check(ctx) + Stage3.stage3Check(ctx); 
				// The three stage results are summed, and only a total above 10 throws.
				if(res > 10){
					throw new RuntimeException(">>Application has been compromised. ["+res+"]");
				}
				boolean ret = false;
				Map<String, String> env = System.getenv();
			    if (env != null) {
			        String path = env.get("PATH");
			        if (path != null) {
			            String[] dirs = path.split(":");

			            // ret becomes true if any PATH directory contains a file named su.
			            for (String dir : dirs) {
			                String suPath = dir + "/su";
			                File suFile = new File(suPath);
			                if (suFile != null && suFile.exists()) {
			                    ret = true;
			                }
			            }
			        }
			    }
			    
			    ActivityManager activityManager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
			    PackageManager packageManager = ctx.getPackageManager();

			    SecurityContext.getInstance().init(activityManager, packageManager);
			    RootDetectionManager rootDetectionManager = SecurityContext.getInstance().getRootDetectionManager();

			    // Throws only when the root detection manager reports a rooted device and an su
			    // file was also found.
			    if(rootDetectionManager.detect().isRooted() && ret) {
			       throw new RuntimeException(">>Application has been compromised.");
			    }
				
				// Each of these detectors throws on any nonzero result, without a message.
				if(DebugDetector.isDebuggable(ctx) != 0){
					throw new RuntimeException();
				}
				if(DebugDetector.isDebuggerConnected() != 0){
					throw new RuntimeException();
				}
				if(EmulatorDetector.isRunningInEmulator(ctx) != 0){
					throw new RuntimeException();
				}
				if(RootDetector.isDeviceRooted() != 0){
					throw new RuntimeException();
				}				
			}
		});		
		

	}
	
	/**
	 * Requires acctInfoHashMap to be non-null. Each value holds four lines, service name, UID,
	 * serial and GID, and a repeated serial overwrites the earlier entry.
	 */
	private void updateAccountHashMap(){
		Iterator<EzAccount2> iterator = accounts2.iterator();
		EzAccount2 acct;
		while(iterator.hasNext()){
			acct = iterator.next();
			acctInfoHashMap.put(acct.getAccountSN(), 
					            acct.getServiceName()+"\n"+acct.getUID()+"\n"+acct.getAccountSN()+"\n"+acct.getServiceGID());
		}
	}
	
	/**
	 * Lists the display strings in the map's first-insertion order, since re-putting a key does
	 * not move it in a LinkedHashMap. Returns null, not an empty list, when there are no entries.
	 */
	public ArrayList<String> getEzAccountArrayList(){
		ArrayList<String> accts = null;
		if(acctInfoHashMap != null && acctInfoHashMap.size() > 0){
			accts = new ArrayList<String>();
			Iterator<String> iterator = acctInfoHashMap.keySet().iterator();
			String sn;
			while(iterator.hasNext()){
				sn = iterator.next();
				accts.add(acctInfoHashMap.get(sn));
			}			
		}
		return accts;
	}
	
	/**
	 * Returns the map's live key view, so removing from it also removes map entries; it is null
	 * before the map exists.
	 */
	public Set<String> getEzAccountsSns(){
		return acctInfoHashMap != null ? acctInfoHashMap.keySet():null;  
	}
}
