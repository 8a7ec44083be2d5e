/*
 * Singleton holding login state and user details for the whole process. Every caller of
 * getInstance shares the one eagerly created instance, and BaseActivity checks isLoggedIn before
 * sending and on each resume.
 */
package com.obmenex.devicemanagement;

/**
 * 用户会话类
 */
public class UserSession {
	private boolean loggedIn = false;
	private String sessionKey;
	private String sessionToken;
	private String account;
    // 用户编号
	private String userId;
	private static UserSession INSTANCE = new UserSession();
	private String serverAddress;
	private String loginError;
	private UserSession(){
	}
	public static UserSession getInstance(){
		return INSTANCE;
	}
	/**
	 * Setting loggedIn to false here makes the next BaseActivity resume redirect to the login
	 * screen.
	 */
	public void clear(){
		this.account = null;
		this.userId = null;
		this.sessionKey = null;
		this.serverAddress = null;
		this.loginError = null;
		this.loggedIn = false;
	}
	public void setSessionToken(String sessionToken){
		this.sessionToken = sessionToken;
	}
	public void setLoggedIn(boolean loggedIn){
		this.loggedIn = loggedIn;
	}
	public void setUserId(String userId){
		this.userId = userId;
	}
	public String getUserId(){
		return this.userId;
	}
	public void setLoginError(String loginError){
		this.loginError = loginError;
	}
	public boolean isLoggedIn(){
		return this.loggedIn;
	}
	public String getLoginError(){
		return this.loginError;
	}
}
