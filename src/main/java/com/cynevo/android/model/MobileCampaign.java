/*
 * Campaign record with a date window and image URLs; currentCampaign picks the campaign whose
 * window contains the present moment.
 */
package com.cynevo.android.model;

import com.cynevo.android.util.Util;

import java.util.ArrayList;
import java.util.Date;

public class MobileCampaign {
    public int id;
    public String name;
    public String startDate;
    public String endDate;
    public String retinaImageUrl;
    public String regularImageUrl;

    /**
     * Parses each campaign's dates with Util.parseDate and checks them in list order, returning
     * the first campaign whose start is before now and end after now. Both bounds are exclusive,
     * and if no campaign matches the result is null.
     */
    public static MobileCampaign currentCampaign(ArrayList<MobileCampaign> mobileCampaigns) {
        Date now = new Date();
        for (MobileCampaign m : mobileCampaigns) {
            Date start = Util.parseDate(m.startDate);
            Date end = Util.parseDate(m.endDate);
            if (start.before(now) && end.after(now)) {
                return m;
            }
        }
        return null;
    }
}
