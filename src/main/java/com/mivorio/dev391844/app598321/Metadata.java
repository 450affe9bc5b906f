package com.mivorio.dev391844.app598321;

/** The tags read from one track's file: artist, album, genre and year. */
public class Metadata {
    public String artist;
    public String album;
    public String genre;
    public String year;
}
