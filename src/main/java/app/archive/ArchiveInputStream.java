/*
 * Reads a tar-format stream as a series of entries, one 512-byte header block at a time.
 * getNextEntry finishes any open entry, then loops over header blocks: pax, global pax and
 * long-name records are consumed to supply the name, size, time and charset of the header that
 * follows, while file and directory headers become the returned entry. Global pax values stay in
 * paxHeader across calls, while a local pax record or long name applies only within one call. The
 * inherited read methods go to the current entry, so getNextEntry must return an entry before
 * reading.
 */
package app.archive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public class ArchiveInputStream extends InputStream {

	private InputStream input;

	/**
	 * Holds exactly one header block; each readFully fills all 512 bytes.
	 */
	private byte[] buffer = new byte[512];

	/**
	 * Global pax values, applied to every later entry until another global record replaces them.
	 */
	private PaxHeader paxHeader = null;

	private TarEntry currentEntry = null;

	/**
	 * Set after two end blocks, so every later call returns null without reading.
	 */
	private boolean eof = false;

	public ArchiveInputStream(InputStream input) {
		this.input = input;
	}

	public TarEntry getNextEntry() throws IOException {
		if (eof) {
			return null;
		}
		// Starts from the global values; a local pax record read below replaces them for the rest
		// of this call only.
		PaxHeader pax = paxHeader;
		// A long-name record ('L', as the tar command writes past 100 characters) names the entry
		// read in the next loop pass, as a local pax header does.
		String longName = null;
		if (currentEntry != null) {
			currentEntry.finish();
			currentEntry = null;
		}
		while (currentEntry == null) {
			StreamUtil.readFully(input, buffer);
			// two end blocks in a row terminate the archive
			if (TarHeader.isEndBlock(buffer)) {
				// A single end block followed by a non-end block is dropped, and that second block
				// is parsed as the header.
				StreamUtil.readFully(input, buffer);
				if (TarHeader.isEndBlock(buffer)) {
					eof = true;
					return null;
				}
			}
			String name = null;
			Long size = null;
			Date modTime = null;
			Charset charset = null;
			if (pax != null) {
				name = pax.getPath();
				size = pax.getSize();
				modTime = pax.getModificationTime();
				charset = pax.getCharset();
			}
			// A pax path takes precedence over a long-name record.
			if (name == null) {
				name = longName;
			}
			TarHeader header = new TarHeader(buffer, name, size, modTime, charset);
			switch (header.getType()) {
				case FILE: {
					currentEntry = new TarEntry(header, new BoundedSeekableStream(input, header.getSize()));
					break;
				}
				case FILE_PAX:
				case FILE_GLOBAL_PAX: {
					TarEntry paxHeaderEntry = new TarEntry(header, new BoundedSeekableStream(input, header.getSize()));
					pax = PaxHeader.parse(paxHeaderEntry.getInputStream());
					paxHeaderEntry.finish();
					if (header.getType().equals(EntryType.FILE_GLOBAL_PAX)) {
						// Only a global record is kept for later calls; a local one lives in pax
						// until this call returns.
						paxHeader = pax;
					}
					break;
				}
				case LONG_NAME: {
					TarEntry longNameEntry = new TarEntry(header, new BoundedSeekableStream(input, header.getSize()));
					// The name ends at the first NUL, which drops the record's padding.
					longName = new String(longNameEntry.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\0")[0];
					longNameEntry.finish();
					break;
				}
				case DIRECTORY: {
					currentEntry = new TarEntry(header, null);
					break;
				}
			}
		}
		return currentEntry;
	}

	@Override
	public void close() throws IOException {
		input.close();
	}

	@Override
	public int read() throws IOException {
		// Reads from the entry last returned by getNextEntry.
		return currentEntry.getInputStream().read();
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		return currentEntry.getInputStream().read(buffer, offset, length);
	}

}
