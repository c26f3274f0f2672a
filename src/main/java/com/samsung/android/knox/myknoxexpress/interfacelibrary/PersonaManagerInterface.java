package com.samsung.android.knox.myknoxexpress.interfacelibrary;

import android.content.Context;

import java.util.ArrayList;

public interface PersonaManagerInterface {
	 /**
	  * Returns an int rather than a boolean, so follow the implementation's encoding.
	  */
	 int  isMyKnoxContainerCreated();
	 boolean isMyKnoxEqualsRemovedUser(int userId);
	 boolean areContainersMaxed();
	 ArrayList<String> getKnoxName(Context context);
	 
	 boolean isUserManaged();
	 boolean isPersonaManagerAvailable();
}
