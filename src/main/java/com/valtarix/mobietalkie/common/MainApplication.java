package com.valtarix.mobietalkie.common;

import android.app.Application;

import com.valtarix.mobietalkie.database.entity.User;

/** @class MainApplication
 *  @brief 
 *  inherits the Application class. It holds the logged-in user for every screen.
 */
public class MainApplication extends Application {
	/**
	 * Null until setCurrentUser is called. It is held only in memory and is lost when the process
	 * ends.
	 */
	private User currentUser;

	public User getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(User currentUser) {
		this.currentUser = currentUser;
	}
}
