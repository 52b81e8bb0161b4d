package com.gartalin.airshare;

import java.io.ByteArrayInputStream;

/*
 * Defines info of a media track.
 */
public final class TrackInfo {

    /*
     * The data.
     */
    public ByteArrayInputStream data;

    /*
     * The title.
     */
    public String title;

    /*
     * The artist.
     */
    public String artist;

    /*
     * The album.
     */
    public String album;

    /*
     * Additional info.
     */
    public String info;

    /*
     * The duration.
     */
    public double duration;

    /*
     * The path of the file.
     */
    public String path;
}
