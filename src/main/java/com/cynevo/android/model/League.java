/*
 * Plain league record with an id, path, name, abbreviation and a team list that starts empty.
 */
package com.cynevo.android.model;

import java.util.ArrayList;

public class League {
    public int id;
    public String path;
    public String name;
    public String abbreviation;
    public ArrayList<Team> teams;

    {
        teams = new ArrayList<>();
    }
}
