/*
 * Plain record of one user's membership in one community, with ban, confirmation, waiting-period
 * and terms fields plus timestamps kept as strings.
 */
package com.cynevo.android.model;

public class Membership {
    public int id;
    public int userId;
    public int communityId;
    public boolean banAcknowledgementNeeded;
    public boolean member;
    public boolean confEmailClicked;
    public int provisionalWaitPeriod;
    public boolean inWaitingPeriod;
    public String termsOfAgreement;
    public String communityName;
    public String createdOn;
    public String updatedOn;
}
