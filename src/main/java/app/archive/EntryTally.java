/*
 * Builds each row from fixed-width columns: the entry's position plus one, its comment, its
 * formatted size and size unit, then the name. Every visit returns true, so the walk never stops
 * early.
 */
package app.archive;

import arc.archive.aar;

/**
 * Prints one listing row per visited entry and counts the entries and their sizes.
 */
public class EntryTally implements EntryVisitor {
    private long count;
    private long size;

    @Override
    public boolean visit(EntryInfo entry) {
        String type = entry.getComment();
        String line = arc.archive.ca.aar.padColumn("", Long.toString(entry.getPosition() + 1), 7);
        line = arc.archive.ca.aar.padColumn(line, type == null ? "" : type, 32);
        line = arc.archive.ca.aar.padColumn(line, aar.formatNumber(entry.getSize()), 8);
        line = arc.archive.ca.aar.padColumn(line, aar.unitName(entry.getSize()), 10);
        System.out.println(line + entry.getName());
        count++;
        // Only positive sizes are added, so a zero or negative size never changes the total.
        if (entry.getSize() > 0) size += entry.getSize();
        return true;
    }

    public long getCount() {
        return count;
    }

    public long getSize() {
        return size;
    }
}
