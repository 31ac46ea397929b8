/*
 * Entry whose name, comment, directory flag, data source and size are fixed at construction.
 * skipData calls skipRemaining on the data source, so it needs a non-null source.
 */
package app.archive;

import java.io.IOException;

/**
 * Holds the values given at construction.
 */
class ReadEntry implements EntryHandle {

	private String name;

	// comment attribute
	private String comment;

	private boolean directory;

	private ArchiveSource2 data;

	private long size;

	public ReadEntry(String name, String comment, boolean directory, ArchiveSource2 data, long size) {
		this.name = name;
		this.comment = comment;
		this.directory = directory;
		this.data = data;
		this.size = size;
	}

	@Override
	public boolean isDirectory() {
		return directory;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getComment() {
		return comment;
	}

	@Override
	public long getSize() {
		return size;
	}

	@Override
	public ArchiveSource2 getData() {
		return data;
	}

	public void skipData() throws IOException {
		data.skipRemaining();
	}
}
