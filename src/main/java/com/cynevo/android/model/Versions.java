/*
 * Holds three integer version numbers, one each for communities, display leagues and teams.
 */
package com.cynevo.android.model;

public class Versions {
	public int communities;
	public int displayLeagues;
	public int teams;
}
