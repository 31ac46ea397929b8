package app.archive;

// Marker type for EntryListPrinter's public constructor.
public class ConstructorMarker {

}
