/*
 * Holds one route's names in two languages, its company and agency data and its timetable as plain
 * public fields. The constructor fills the name fields and companyName. nameSrc, agencyId and
 * companyNameEn come through setters. shortName, headSign and schedule have no setter here and
 * stay null unless other code assigns them.
 */
package com.calretro.busquery.dbinfo;

import java.util.ArrayList;

/**
 * One line of the route table, in the loaded language.
 */
public class RouteInfo {

    public String routeId;
    public String name;
    public String departure;
    public String destination;
    public String nameEn;
    public String departureEn;
    public String destinationEn;
    public String departureEnSub;
    public String longName;
    public String nameSuffix;
    public String nameSrcEn;
    public String companyName;
    public String companyNameEn;
    public String shortName;
    public String headSign;
    public String nameSrc;
    public String agencyId;
    // four lists of "HH:mm": weekday direction 0 and 1, then weekend direction 0 and 1
    public ArrayList schedule;

    /**
     * All twelve arguments are Strings taken by position, so swapping two of them still compiles
     * and silently mixes up the route's names.
     */
    public RouteInfo(String routeId, String name, String departure, String destination, String nameEn, String departureEn, String destinationEn,
                     String departureEnSub, String longName, String nameSuffix, String nameSrcEn, String companyName) {
        this.routeId = routeId;
        this.name = name;
        this.departure = departure;
        this.destination = destination;
        this.nameEn = nameEn;
        this.departureEn = departureEn;
        this.destinationEn = destinationEn;
        this.departureEnSub = departureEnSub;
        this.longName = longName;
        this.nameSuffix = nameSuffix;
        this.nameSrcEn = nameSrcEn;
        this.companyName = companyName;
    }

    public void setNameSrc(String nameSrc) {
        this.nameSrc = nameSrc;
    }

    public String getNameSrc() {
        return nameSrc;
    }

    public void setAgencyId(String agencyId) {
        this.agencyId = agencyId;
    }

    public void setCompanyNameEn(String companyNameEn) {
        this.companyNameEn = companyNameEn;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller that changes it changes this route's
     * timetable; it is null until schedule is set.
     */
    public ArrayList getSchedule() {
        return schedule;
    }
}
