/*
 * Schedule of a cleanup rule, kept as separate text fields plus an on/off flag. The strings are
 * stored exactly as given: nothing here parses or checks them, so a malformed field passes through
 * unchanged. Absent fields arrive as null, and enabled arrives as false.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

/** The schedule of a rule: the seven fields of a Quartz cron expression and whether it is on. */
public class CronAttributes {
    /**
     * Read left to right in Quartz order, the values 0, 0, 2, ?, *, MON and * give 0 0 2 ? * MON
     * *, which runs every Monday at 02:00. Quartz requires one of dayOfMonth and dayOfWeek to be
     * ?.
     */
    private final String seconds;
    private final String minutes;
    private final String hours;
    private final String dayOfMonth;
    private final String month;
    private final String dayOfWeek;
    private final String year;
    /**
     * A primitive, so a schedule posted without this key reads as false.
     */
    private final boolean enabled;

    @JsonCreator
    public CronAttributes(@JsonProperty("seconds") String seconds,
                          @JsonProperty("minutes") String minutes,
                          @JsonProperty("hours") String hours,
                          @JsonProperty("dayOfMonth") String dayOfMonth,
                          @JsonProperty("month") String month,
                          @JsonProperty("dayOfWeek") String dayOfWeek,
                          @JsonProperty("year") String year,
                          @JsonProperty("enabled") boolean enabled) {
        this.seconds = seconds;
        this.minutes = minutes;
        this.hours = hours;
        this.dayOfMonth = dayOfMonth;
        this.month = month;
        this.dayOfWeek = dayOfWeek;
        this.year = year;
        this.enabled = enabled;
    }

    public String getSeconds() {
        return seconds;
    }

    public String getMinutes() {
        return minutes;
    }

    public String getHours() {
        return hours;
    }

    public String getDayOfMonth() {
        return dayOfMonth;
    }

    public String getMonth() {
        return month;
    }

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public String getYear() {
        return year;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
