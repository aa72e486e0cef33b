/*
 * Holds, as one lazily created shared instance, the programme-guide state read by the player
 * screens: the current EPG, a copy of guide items sorted by start, and catch-up and upcoming
 * lists. The catch-up and upcoming list objects are created once and kept for the instance's life.
 * Catch-up navigation finds an entry by matching start and stop times and steps to its neighbour,
 * so setCatchUpList must run before getNextEPG or getPreviousEPG can return anything but null.
 */
package com.brivofen.android.ottplayer.controller;

import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.model.EPGItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EPGController {
    private static EPGController instance;

    private EPG epg;
    private List<EPGItem> epgs;
    private ArrayList<EPGItem> catchUpList;
    private ArrayList<EPGItem> upcommingList;


    private EPGController(){
        catchUpList = new ArrayList<>();
        upcommingList = new ArrayList<>();
    }

    /**
     * Creates the instance on the first call; later calls return the same object, so every caller
     * shares all state here.
     */
    public static EPGController getInstance() {
        if (instance == null) {
            instance = new EPGController();
        }

        return instance;
    }

    public EPG getEpg() {
        return epg;
    }

    public void setEpg(EPG epg) {
        this.epg = epg;
    }

    public List<EPGItem> getEpgs() {
        return epgs;
    }

    /**
     * Stores a new list sorted by ascending start, so later changes to the caller's list don't
     * reach it; null gives an empty list rather than null.
     */
    public void setEpgs(List<EPGItem> epgs) {
        this.epgs = new ArrayList<>();
        if(epgs != null){
            this.epgs.clear();
            this.epgs.addAll(epgs);
            Collections.sort(this.epgs, new Comparator<EPGItem>() {
                @Override
                public int compare(EPGItem o1, EPGItem o2) {
                    return o1.getStart().compareTo(o2.getStart());
                }
            });
        } else {
            this.epgs.clear();
        }
    }

    public ArrayList<EPGItem> getUpcommingList() {
        return upcommingList;
    }

    public ArrayList<EPGItem> getCatchUpList() {
        return catchUpList;
    }

    /**
     * Refills the same list object, so a list obtained earlier from getCatchUpList sees the new
     * contents.
     */
    public void setCatchUpList(List<EPGItem> catchUpList) {
        this.catchUpList.clear();
        this.catchUpList.addAll(catchUpList);
    }

    /**
     * Returns the index of the first item whose isCurrent is true, or 0 when none is or the list
     * is empty.
     */
    public static int getCurrentEpgPosition(List<EPGItem> videoItems) {
        if(videoItems.size() > 0){
            for (EPGItem item : videoItems) {
                if(item.isCurrent()){
                    return videoItems.indexOf(item);
                }
            }
        }
        return 0;
    }

    public EPGItem getNextEPG(EPG epgItem){
        EPGItem nextItem = null;
        // Stops one short of the end, so a match on the last entry has no successor and the result
        // stays null; with three entries, index 2 is never checked.
        for (int i = 0; i < catchUpList.size() - 1; i++) {
            if (catchUpList.get(i).epg.getStart().equals(epgItem.getStart())
                    && catchUpList.get(i).epg.getStop().equals(epgItem.getStop())) {
                nextItem = catchUpList.get(i + 1);
                break;
            }
        }
        return nextItem;
    }

    public EPGItem getPreviousEPG(EPG epgItem){
        EPGItem previousItem = null;
        // Starts at index 1, so a match on the first entry yields null.
        for (int i = 1; i < catchUpList.size(); i++) {
            if (catchUpList.get(i).epg.getStart().equals(epgItem.getStart())
                    && catchUpList.get(i).epg.getStop().equals(epgItem.getStop())) {
                previousItem = catchUpList.get(i-1);
                break;
            }
        }
        return previousItem;
    }
}
