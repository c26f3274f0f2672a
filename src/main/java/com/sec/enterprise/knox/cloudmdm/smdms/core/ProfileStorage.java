/*
 * Keeps a process-wide set of enrollment profiles cached in memory and saved by Java serialization
 * to a private app file. Every public method first calls loadList, which reads the file only while
 * the cached set is empty. Every removing or storing method then changes the set and calls
 * unloadList, which rewrites the whole file. Profile is an immutable serializable snapshot whose
 * identity is its enrollment id, email and device id, so the set holds at most one profile per
 * such triple. All public methods and the load and store helpers are static synchronized on the
 * class, so the nested helper calls re-enter the same lock.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.core;

import android.content.Context;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.server.models.gateway.ProfileInfo;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.Device;
import com.sec.enterprise.knox.cloudmdm.smdms.utilities.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Internal storage for profile repository.
 * 
 */

public class ProfileStorage
{
	/**
	 * Immutable record of one enrolled profile: every field is final, there are no setters, and it
	 * is written to and read from the profile file as a whole object.
	 */
	public final static class Profile implements Serializable
	{
		/**
		 * Fixed so an existing profile file still deserializes after the class is recompiled; a
		 * different value makes loadList fail and leaves the cache empty.
		 */
		private static final long serialVersionUID = -1589288995899828295L;
		
		private final String id;
		private final String name;
		private final String description;
		private final String domainName;
		private final String domainGroup;
		private final byte[] icon;
		private final String managementService;
		private final String notificationMessenger;
		private final String notificationMethod;
		private final int pollingInterval;
		private final String email;
		private final String deviceId;
		private final String mdmAgentPackageName;
		private final String appSecret;
		private final String umcAgentPackageName;
		
		/**
		 * Flattens the nested gateway model into plain strings at construction; each chained
		 * getter on pi must return non-null, or the constructor throws NullPointerException.
		 */
		public Profile(ProfileInfo pi, String email, Device device, byte[] icon, String mdmAgentPackageName, String appSecret, String umcAgentPackageName)
		{
			this.id = pi.getId();
			this.name = pi.getName();
			this.description = pi.getDescription();
			this.domainGroup = pi.getGroupName();
			this.domainName = pi.getEnrollment().getDomain().getName();
			this.managementService = pi.getManagement().getService().getHref();
			this.notificationMessenger = pi.getNotification().getMessenger().name();
			this.notificationMethod = pi.getNotification().getMethod().name();
			this.icon = icon;
			this.email = email;
			this.deviceId = device.getId();
			this.pollingInterval = pi.getNotification().getPollInterval();
			this.mdmAgentPackageName = mdmAgentPackageName;
			this.appSecret = appSecret;
			this.umcAgentPackageName = umcAgentPackageName;
		}

		/**
		 * Copy constructor used by storeProfile; the icon array reference is shared with the
		 * source, not cloned.
		 */
		public Profile(Profile p)
		{
			this.id = p.id;
			this.name = p.name;
			this.description = p.description;
			this.domainGroup = p.domainGroup;
			this.domainName = p.domainName;
			this.managementService = p.managementService;
			this.notificationMessenger = p.notificationMessenger;
			this.notificationMethod = p.notificationMethod;
			this.icon = p.icon;
			this.email = p.email;
			this.deviceId = p.deviceId;
			this.pollingInterval = p.pollingInterval;
			this.mdmAgentPackageName = p.mdmAgentPackageName;
			this.appSecret = p.appSecret;
			this.umcAgentPackageName = p.umcAgentPackageName;
		}
		
		public String getDescription()
		{
			return description;
		}

		public String getDeviceId()
		{
			return deviceId;
		}

		public String getDomainGroup()
		{
			return domainGroup;
		}

		public String getDomainName()
		{
			return domainName;
		}

		public String getEmail()
		{
			return email;
		}

		public byte[] getIcon()
		{
			return icon;
		}

		public String getId()
		{
			return id;
		}

		public String getManagementService()
		{
			return managementService;
		}

		public String getMdmAgentPackageName()
		{
			return mdmAgentPackageName;
		}

		public String getAppSecret()
		{
			return appSecret;
		}

		public String getName()
		{
			return name;
		}

		public String getNotificationMessenger()
		{
			return notificationMessenger;
		}

		public String getNotificationMethod()
		{
			return notificationMethod;
		}

		/**
		 * The stored int is widened to long on return.
		 */
		public long getPollingInterval()
		{
			return pollingInterval;
		}

		public String getUmcAgentPackageName()
		{
			return umcAgentPackageName;
		}

		/**
		 * Built from the same three fields that equals compares, so two profiles differing only
		 * in, say, name hash alike and count as the same set element.
		 */
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			
			result = prime * result + ((deviceId == null) ? 0 : deviceId.hashCode());
			result = prime * result + ((email == null) ? 0 : email.hashCode());
			result = prime * result + ((id == null) ? 0 : id.hashCode());

			return result;
		}

		/**
		 * Identity is deviceId, email and id only; a null field equals only another null in the
		 * same field.
		 */
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof Profile))
				return false;
			Profile other = (Profile) obj;
			if (deviceId == null)
			{
				if (other.deviceId != null)
					return false;
			}
			else if (!deviceId.equals(other.deviceId))
				return false;
			if (email == null)
			{
				if (other.email != null)
					return false;
			}
			else if (!email.equals(other.email))
				return false;
			if (id == null)
			{
				if (other.id != null)
					return false;
			}
			else if (!id.equals(other.id))
				return false;
			return true;
		}
		
		/**
		 * The icon bytes are printed in full; appSecret and umcAgentPackageName are not included.
		 */
		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append("Profile [id=");
			builder.append(id);
			builder.append(", name=");
			builder.append(name);
			builder.append(", description=");
			builder.append(description);
			builder.append(", domainName=");
			builder.append(domainName);
			builder.append(", domainGroup=");
			builder.append(domainGroup);
			builder.append(", icon=");
			builder.append(Arrays.toString(icon));
			builder.append(", managementService=");
			builder.append(managementService);
			builder.append(", notificationMessenger=");
			builder.append(notificationMessenger);
			builder.append(", notificationMethod=");
			builder.append(notificationMethod);
			builder.append(", pollingInterval=");
			builder.append(pollingInterval);
			builder.append(", email=");
			builder.append(email);
			builder.append(", deviceId=");
			builder.append(deviceId);
			builder.append(", mdmAgentPackageName=");
			builder.append(mdmAgentPackageName);
			builder.append("]");
			return builder.toString();
		}
	}
	
	/**
	 * The user id is read once, when the class is initialised, and prefixed to every log line.
	 */
	private final static String LOG_TAG = "[" + UserHandle.myUserId() + "]MyKNOX:ProfileStorage";
	
	/**
	 * File in which default list is stored
	 */
	private final static String PROFILE_FILE = "profile.dat";
	
	/**
	 * Shared cache for all methods; an empty set is taken to mean "not loaded yet", so loadList
	 * rereads the file on each call while it stays empty.
	 */
	private static Set<Profile> mProfileList = new HashSet<Profile>();
	
   /**
    * Returns true if File is exists 
    * 
    * @param context
    * @param name
    * @return True if exists else False 
    */
   private static boolean isFileExists(Context context, String name)
   {
      // fileList may return null, in which case the method reports false; each name seen is
      // logged.
      String[] fileNames = context.fileList();
      boolean foundFile = false;
      if(fileNames != null)
      {
         for(String fileName : fileNames)
         {
            Log.v(LOG_TAG, " " + fileName);
            if(fileName.equals(name))
            {
               foundFile = true;
               break;
            }
         }
      }
      
      return foundFile;
   }
	
   /**
    * Returns 0 when the cache was already filled or the file was read fully, and -1 on any read
    * failure, a missing file included. Profiles read before a failure stay in the set.
    */
   private static synchronized int loadList(Context context) {
      Log.v(LOG_TAG, "Enter loadList");
      int ret = 0;
      if (mProfileList.size() != 0) {
         Log.v(LOG_TAG, "Already Loaded");
         return ret;
      }
      else {
         mProfileList = new HashSet<Profile>();
      }
      FileInputStream fileIn = null;
      ObjectInputStream in = null;
      try {
         fileIn = context.openFileInput(PROFILE_FILE);
         in = new ObjectInputStream(fileIn);
         // File layout is an int count followed by that many Profile objects, the same order
         // unloadList writes.
         int nitems = in.readInt();
         Log.v(LOG_TAG, "Load List: nitems=" + nitems);
         for (int i = 0; i < nitems; i++) {
            Profile item = (Profile) in.readObject();
            mProfileList.add(item);
            ret = 0;
         }
      }
      catch (IOException e) {
         ret = -1;
      }
      catch (ClassNotFoundException e) {
         e.printStackTrace();
         ret = -1;
      }
      finally {
         try {
            if (in != null) {
               in.close();
            }
            if (fileIn != null) {
               fileIn.close();
            }
         }
         catch (Exception e) {
            e.printStackTrace();
         }
      }
      return ret;
   }
   
	/**
	 * Rewrites the whole file from the cache and returns 0, or -1 if an IOException occurs.
	 * MODE_PRIVATE replaces any earlier contents, so an empty set is saved as a count of 0.
	 */
	private static synchronized int unloadList(Context context)
	{
		int ret = 0;
		Log.v(LOG_TAG, "Enter unloadList");
		if(mProfileList.isEmpty())
		{
			Log.v(LOG_TAG, "UnLoad List: empty");
		}

		FileOutputStream fileOut = null;
		ObjectOutputStream out = null;
		try
		{
			fileOut = context.openFileOutput(PROFILE_FILE, Context.MODE_PRIVATE); 
			out = new ObjectOutputStream(fileOut);
			int nitems = mProfileList.size();
			Log.v(LOG_TAG, "UnLoad List: nitems=" + nitems);
			// The count must come first, because loadList reads it to know how many objects
			// follow.
			out.writeInt(nitems);
			for(Profile profile: mProfileList)
			{
				out.writeObject(profile);
			}
		}
		catch(IOException e)
		{
			ret = -1;
		}
		finally
		{
			try
			{
				if(out != null)
				{
					out.close();
				}
				
				if(fileOut != null)
				{
					fileOut.close();
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * Retrieves all stored profiles
	 * 
	 * @param context
	 * @return set of profiles
	 */
	public static synchronized Set<Profile> getAllProfiles(Context context)
	{
		// Returns the live cached set, not a copy; changes made through it reach the file only
		// when a later method calls unloadList.
		loadList(context);
		return mProfileList;
	}

	/**
	 * Retrieves a profile for a specific enrollment
	 * 
	 * @param context
	 * @param enrollmentId
	 * @return a profile
	 */
	public static synchronized Profile getProfile(Context context, String enrollmentId)
	{
		loadList(context);
		
	   Log.v(LOG_TAG, "Enter getProfile:" + enrollmentId);
		// HashSet order is unspecified, so when several profiles share an id, for example with
		// different device ids, which one is returned is not fixed.
		for (Profile p: mProfileList)
		{
		   if (p.id.equals(enrollmentId))
		   {
		      return p;
		   }
		}
		return null;
	}
	
	/**
	 * Retrieves a profile by its app secret
	 * 
	 * @param context
	 * @param appSecret
	 * @return a profile
	 */
	public static synchronized Profile getProfileByAppSecret(Context context, String appSecret)
	{
		loadList(context);
		
		Log.s(LOG_TAG, "Enter App Secret:" + appSecret);
		for (Profile p: mProfileList)
		{
			if(p.appSecret != null)
			{
				if (p.appSecret.equals(appSecret))
				{
					return p;
				}
			}
		}
		return null;
	}

	/**
	 * Gets the profile by device id and enrollment id as key
	 * 
	 * @param c
	 * @param enrollmentId
	 * @param deviceId
	 * @return profile
	 */
	public static synchronized Profile getProfileByDeviceId(Context c, final String enrollmentId, final String deviceId)
	{
		loadList(c);
		
		Log.v(LOG_TAG, "Enter Device Id :" + deviceId);
		Log.v(LOG_TAG, "Enter Profile Id :" + enrollmentId);
		for (Profile p: mProfileList)
		{
			// Both the enrollment id and the device id must match; the first such profile in set
			// order is returned.
			if (p.id.equals(enrollmentId) && p.deviceId.equals(deviceId))
			{
				return p;
			}
		}
		return null;
	}

	/**
	 * Gets a profile by enrollment id and email as key
	 * 
	 * @param c
	 * @param enrollmentId
	 * @param email
	 * @return profile
	 */
	public static synchronized Profile getProfileByEmail(Context c, final String enrollmentId, final String email)
	{
		loadList(c);
		
		Log.v(LOG_TAG, "Enter Email :" + email);
		Log.v(LOG_TAG, "Enter Profile Id :" + enrollmentId);
		for (Profile p: mProfileList)
		{
			// Both the enrollment id and the email must match.
			if (p.id.equals(enrollmentId) && p.email.equals(email))
			{
				return p;
			}
		}
		return null;
	}
	
	/**
	 * Also true when the file is missing or unreadable, since loading then leaves the set empty.
	 */
	public static synchronized boolean isEmpty(Context c)
	{
		loadList(c);
		
		return mProfileList.size() == 0;
	}
	
	/**
	 * Removes the profile by profile id and device id as key
	 * 
	 * @param context
	 * @param enrollmentId
	 * @param deviceId
	 */
	public static synchronized void removeProfile(Context context, final String enrollmentId, final String deviceId)
	{
		loadList(context);
		
		Log.v(LOG_TAG, "Enter removeProfile:" + enrollmentId + " " + deviceId);
		Profile profileToRemove = null;
		// The loop does not stop at a match, so the last matching profile is kept and at most one
		// is removed. Profiles with the same id and device id but different emails can coexist.
		for(Profile profile: mProfileList)
		{
			if(profile.id.equals(enrollmentId) && profile.deviceId.equals(deviceId))
			{
				profileToRemove = profile;
			}
		}
		if(profileToRemove != null)
		{
			mProfileList.remove(profileToRemove);
		}
		// The file is rewritten even when nothing matched, and the write result is not returned.
		unloadList(context);
	}

	/**
	 * Removes the profile by appSecret and device id
	 * 
	 * @param context
	 * @param appSecret
	 * @param deviceId
	 */
	public static synchronized void removeProfileByAppSecretDevice(Context context, final String appSecret, final String deviceId)
	{
		loadList(context);
		
		Log.v(LOG_TAG, "Enter removeProfile:" + deviceId);
		Profile profileToRemove = null;
		for(Profile profile: mProfileList)
		{
			// Profiles without an app secret are skipped and never removed here.
			if(profile.appSecret != null)
			{
				if(profile.appSecret.equals(appSecret) && profile.deviceId.equals(deviceId))
				{
					profileToRemove = profile;
				}
			}
		}
		if(profileToRemove != null)
		{
			mProfileList.remove(profileToRemove);
		}
		unloadList(context);
	}

	/**
	 * Stores a copy of the profile, replacing an equal one
	 * 
	 * @param context
	 * @param profile
	 * @return 0 on success, -4 if the list could not be written
	 */
	public static synchronized int storeProfile(Context context, Profile profile)
	{
		int ret = 0;
		Log.v(LOG_TAG, "Enter storeProfile");
		loadList(context);
		// HashSet.add keeps an existing equal element, so the old one is removed first; otherwise
		// a profile with the same id, email and device id but a new name would be discarded.
		mProfileList.remove(profile);
		// A copy goes into the set, so the caller's instance is not the stored one.
		mProfileList.add(new Profile(profile));
		if(unloadList(context) != 0)
		{
			Log.v(LOG_TAG, "UnLoad List failed");
			// Only a failed write gives -4; a failed load leaves ret at 0.
			ret = -4;
		}
		return ret;
	}

	/**
	 * Gets the Profile by Management Service
	 * 
	 * @param context
	 * @param ms
	 * @return the Profile for the matching management service
	 */
	public static synchronized Profile getProfileByManagementService(Context context, String ms)
	{
		loadList(context);
		
		Log.v(LOG_TAG, "getProfileByManagementService:" + ms);
		for (Profile p: mProfileList)
		{
		   // Profiles with no management service are skipped.
		   if(p.managementService != null)
		   {
		      if(p.managementService.equals(ms))
		      {
		         return p;
		      }
		   }
		}
		return null;
	}
	
	public static synchronized Profile getProfileByManagementServiceAndEmail(Context context, String ms, String email)
	{
		loadList(context);
		
		// Matches on both management service and email; the first such profile in set order is
		// returned.
		Log.v(LOG_TAG, "getProfileByManagementService:" + ms);
		for (Profile p: mProfileList)
		{
		   if(p.managementService != null)
		   {
		      if(p.managementService.equals(ms) && p.email.equals(email))
		      {
		         return p;
		      }
		   }
		}
		return null;
	}	
	
	/**
	 * Returns the email of the profile with the given id, or null if none
	 * 
	 * @param context
	 * @param id
	 * @return email or null
	 */
	public static synchronized String isEnrolled(final Context context, final String id)
	{
		// Returns the email of the first profile whose id matches, or null when none does;
		// profiles with a null id are skipped.
		Log.d(LOG_TAG, "isEnrolled");
	   loadList(context);
	   
		for (Profile p: mProfileList)
		{
		   if(p.id != null)
		   {
		      if(p.id.equals(id))
		         return p.email;
		   }
		}
		
		return null;
	}

	/**
	 * Gets the profiles by UMC Agent Package name
	 * 
	 * @param context
	 * @param umcAgentPackageName
	 * @return matching profiles
	 */
	public static synchronized Set<Profile> getProfilesByUmcAgent(Context context, String umcAgentPackageName)
	{
		loadList(context);
		
		Log.v(LOG_TAG, "getProfilesByUmcAgent:" + umcAgentPackageName);
		// A new set is built, but it holds the same Profile instances as the cache.
		Set<Profile> profileList = new HashSet<Profile>();
		for (Profile p: mProfileList)
		{
			if(p.umcAgentPackageName != null)
			{
				if(p.umcAgentPackageName.equals(umcAgentPackageName))
				{
					profileList.add(p);
				}
			}	
		}
		return profileList;
	}

	/**
	 * Removes the profiles by UMC Agent Package name
	 * 
	 * @param context
	 * @param umcAgentPackageName
	 */
	public static synchronized void removeProfilesByUmcAgent(Context context, String umcAgentPackageName)
	{
		loadList(context);
		
		Log.v(LOG_TAG, "Enter removeProfileByUmcAgent:" + umcAgentPackageName);
		// Removal goes through the iterator, because removing from the set inside a for-each loop
		// would throw ConcurrentModificationException.
		Iterator<Profile> iterator = mProfileList.iterator();
		while (iterator.hasNext()) 
		{
			Profile p = iterator.next();
			if(p.umcAgentPackageName != null)
			{
				if(p.umcAgentPackageName.equals(umcAgentPackageName))
				{
					iterator.remove();
				}
			}
		}
		// The file is rewritten once, after all matching profiles are gone, even if none matched.
		unloadList(context);
	}


}
