/*
 * Holds an ordered list of EPG entries and a current index that only setCurrentPosition and the
 * constructors change. getNext and next, and likewise getPrevious and previous, return the
 * neighbour of the current index without moving it, or null at either end.
 */
package com.brivofen.android.ottplayer.leanback;

import com.brivofen.android.ottplayer.backend.rest.model.EPG;

import java.util.ArrayList;
import java.util.List;

public class Playlist {

    private List<EPG> playlist;
    private int currentPosition;

    public Playlist() {
        playlist = new ArrayList<>();
        currentPosition = 0;
    }
    /**
     * Keeps the given list itself, so add, addAll and clear change the caller's list.
     */
    public Playlist(List<EPG> playlist, int currentPosition) {
        this.playlist = playlist;
        this.currentPosition = currentPosition;
    }

    public List<EPG> getPlaylist() {
        return playlist;
    }

    public void addAll(List<EPG> epgList){
        playlist.addAll(epgList);
    }

    public void clear() {
        playlist.clear();
    }

    public void add(EPG epg) {
        playlist.add(epg);
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Returns the index of the first entry equal to epg by EPG.equals. An empty list or no match
     * gives 0, the same value as a match at the start, and currentPosition is not updated.
     */
    public int findCurrentPosition(EPG epg) {
        if(playlist == null || playlist.isEmpty()) {
            return 0;
        }
        for (int i = 0 ; i < playlist.size() ; i++) {
            if(playlist.get(i).equals(epg)) {
                return i;
            }
        }
        return 0;
    }

    public int size() {
        return playlist.size();
    }

    public EPG getNext() {
        if(currentPosition + 1 < size()) {
            return playlist.get(currentPosition + 1);
        }
        return null;
    }

    public EPG getPrevious() {
        if(currentPosition - 1 >= 0) {
            return playlist.get(currentPosition - 1);
        }
        return null;
    }

    public EPG next() {
        if(currentPosition + 1 < size()) {
            return playlist.get(currentPosition + 1);
        }
        return  null;
    }

    public EPG previous() {
        if(currentPosition - 1 >= 0) {
            return playlist.get(currentPosition - 1);
        }
        return null;
    }
}
