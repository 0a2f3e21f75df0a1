/*
 * Plain holder for a user's account name and email fields, with no behavior.
 */
package com.cynevo.android.model;

public class User {
	public String email;
	public String firstName;
	public String lastName;
	public String username;
}
