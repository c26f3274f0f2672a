/*
 * Answers questions about Knox personas on the device: whether the persona service exists, whether
 * a MyKnox container is present, whether the container limit is reached, which user names the
 * containers carry and whether the user is managed. Every query goes through the PersonaManager
 * held in a static field. Each constructor sets that field from its context, so the most recent
 * instance's service is shared by all instances. A MyKnox container is recognised by a type
 * starting with centrify-pb- or myknox-type. BBC containers are left out of the count and the name
 * list.
 */
package com.samsung.android.knox.myknoxexpress.sdllibrary;

import android.content.Context;
import android.content.pm.PersonaInfo;
import android.os.PersonaManager;
import android.os.UserManager;
import android.util.Log;

import com.samsung.android.knox.libknoxwrapper.EnterpriseKnoxManagerWrapper;
import com.samsung.android.knox.myknoxexpress.interfacelibrary.PersonaManagerInterface;
import com.samsung.android.knox.myknoxexpress.reflectionlibrary.ReflectionContainer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SdlPersonaManager implements PersonaManagerInterface {
    private static PersonaManager persona;
    private static String TAG = "MyKnox:SdlPersonaManager";

    public SdlPersonaManager(Context context){
        persona = (PersonaManager) context.getSystemService("persona");
    }

    public boolean isPersonaManagerAvailable() {
        if (persona == null) {
            return false;
        }

        return true;
    }

    public int isMyKnoxContainerCreated() {
        int ret = -1;

        if (persona == null) {
            return ret;
        }
        // Returns the first matching persona's id, or -1 when none matches or the list is null or
        // empty.
        List<PersonaInfo> personas = persona.getPersonas(true);
        if (personas != null && personas.size() > 0) {
            for (PersonaInfo personaInfo : personas) {
                Log.d(TAG, "persona type:  " + personaInfo.type);
                if (personaInfo.type.startsWith("centrify-pb-") || personaInfo.type.startsWith("myknox-type")) {
                    Log.d(TAG, "Found PB container");
                    ret = personaInfo.id;
                    break;
                }
            }
        }
        return ret;
    }

    public boolean areContainersMaxed() {
        int containerCnt = 0;
        // Two containers are allowed by default; the older Knox SDK versions listed below allow
        // only one.
        int maxContainerCnt = 2;
        /*
		 * earlier version of Knox SDK do not support multiple persona creation. So we block to create
		 */
        String knoxVer = String.valueOf(EnterpriseKnoxManagerWrapper.getVersion());

		// The version string is compared case-insensitively with each named constant, and this
		// check runs before the null check on persona.
		if (knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_NONE)
        || knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_1_0)
        || knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_1_0_1)
        || knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_1_0_2)
        || knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_1_1_0)
        || knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_1_2_0)
        || knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_2_0)
        || knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_2_1)
        || knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_2_2)
        || knoxVer.equalsIgnoreCase(EnterpriseKnoxManagerWrapper.KNOX_ENTERPRISE_SDK_VERSION_2_3))
        {
            maxContainerCnt = 1;
        }
    	
        if (persona == null) {
            return false;
        }
        List<PersonaInfo> personas = persona.getPersonas(true);
        if (personas != null && personas.size() > 0) {
            for (PersonaInfo pInfo : personas) {
                // BBC containers are not counted. For example, on SDK 2.3 with a limit of 1, a
                // single non-BBC persona gives true. On a newer SDK, one BBC persona plus one
                // other persona gives a count of 1, which is below 2, so the result is false.
                if(!ReflectionContainer.getPersonaInfoReflection().getIsBBCContainer(pInfo)){
                    containerCnt++;
                }
                if (containerCnt >= maxContainerCnt) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks the personas in list order and stops at the first one that either has the given id or
     * is a MyKnox container. It returns true only when the id's persona is reached first and is
     * MyKnox. For example, with A (id 10, type myknox-type...) followed by B (id 11), id 10 gives
     * true. Id 11 gives false, because A, another MyKnox container, is met first.
     */
    public boolean isMyKnoxEqualsRemovedUser(int id) {
        boolean remove = false;
        if (persona == null) {
            return false;
        }

        try {
            // Unlike the other queries, this one passes false to getPersonas.
            List<PersonaInfo> personas = persona.getPersonas(false);
            if (personas != null && personas.size() > 0) {
                for (PersonaInfo personaInfo : personas) {
                	Log.d(TAG, "persona type:  " + ReflectionContainer.getPersonaInfoReflection().getType(personaInfo) + " id : " + personaInfo.id);
                    if (personaInfo.id == id) {
                        if (ReflectionContainer.getPersonaInfoReflection().getType(personaInfo).startsWith("centrify-pb-")
                        		|| ReflectionContainer.getPersonaInfoReflection().getType(personaInfo).startsWith("myknox-type")) {
                            remove = true;
                            return remove;
                        } else {
                            Log.d(TAG, "This is not the MyKNOX");
                            remove = false;
                            return remove;
                        }
                    }
                    if (ReflectionContainer.getPersonaInfoReflection().getType(personaInfo).startsWith("centrify-pb-")
                    		|| ReflectionContainer.getPersonaInfoReflection().getType(personaInfo).startsWith("myknox-type")) {
                        Log.d(TAG, "MyKNOX container exists");
                        remove = false;
                        return remove;
                    }
                }
            }
        }catch (Exception e)
        {
            // Any exception, such as a null type from getType, is printed and leaves the result
            // false.
            e.printStackTrace();
        }

        return remove;
    }

	/**
	 * Collects the user name of each non-BBC persona, in list order.
	 */
	@Override
	public ArrayList<String> getKnoxName(Context context) {
		ArrayList<String> knoxNameList = new ArrayList<String>();
        if (persona == null) {
            return knoxNameList;
        }

        try {
			List<PersonaInfo> personas = persona.getPersonas(true);
			if (personas != null && personas.size() > 0) {
	    		for (PersonaInfo pInfo : personas) {
	    			if(!ReflectionContainer.getPersonaInfoReflection().getIsBBCContainer(pInfo)){
	    				UserManager userManager = (UserManager)context.getSystemService(Context.USER_SERVICE);
		    			String knoxName = ReflectionContainer.getUserManagerReflection().getNameUserInfo(userManager, pInfo.id);
		            	Log.d(TAG, "add to knoxNameList" + knoxName);
		    			// A null name throws here, and the catch then returns the names gathered
		    			// so far.
		    			knoxNameList.add(new String(knoxName)); 
		    		}
	    		}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return knoxNameList;
	}
	
    /**
     * Looks up isUserManaged reflectively and calls it on the stored persona manager.
     */
    public boolean isUserManaged(){
    	Class<?> baseClass = null;
	    Method method = null;
	    Class<?>[] paramTypes = {};
	    
	    try {
	        baseClass = Class.forName("android.os.PersonaManager");
	    } catch (ClassNotFoundException e) {
	        e.printStackTrace();
	    }
	    
	    if(baseClass != null) {
	        try {
	            method = baseClass.getMethod("isUserManaged", paramTypes);
	        } catch (NoSuchMethodException e) {
	            try {
	                // The non-public declaration is the fallback, and it must be made accessible
	                // before invoke.
	                method = baseClass.getDeclaredMethod("isUserManaged", paramTypes);
	                method.setAccessible(true);
	            } catch (NoSuchMethodException e1) {
	                method = null;
	            }
	        }
	        
	        if(method != null) {
	            try {
	                return (Boolean) method.invoke(persona);
	            } catch (IllegalAccessException e) {
	                e.printStackTrace();
	            } catch (InvocationTargetException e) {
	                e.printStackTrace();
	            }
	        }
	    }
	    // Reached when the class or the method is absent, or when invoke throws a checked
	    // reflection exception.
	    return false;
    }
}
