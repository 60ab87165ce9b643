/*
 * Stand-in for the robotronic threads library, which no registry serves: one downloaded text and
 * the time it was originally fetched.
 */
package com.drewschrauf.robotronic.threads;

public class DataObject {
    public final long fetchedDate;
    public final String data;

    public DataObject(long fetchedDate, String data) {
        this.fetchedDate = fetchedDate;
        this.data = data;
    }
}
