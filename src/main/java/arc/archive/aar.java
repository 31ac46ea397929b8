package arc.archive;

import app.archive.ArcWriter;
import app.archive.EntryHandle;
import app.archive.EntryListPrinter;
import app.archive.FileArcWriter;
import app.archive.FileUtil;
import app.archive.NativeArchiveReader;
import app.archive.ProductInfo;
import app.archive.RandomAccessFileStream;
import app.archive.TextPrinter;
import arc.xml.XmlDoc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Command-line tool to create, list, extract and verify AAR archives.
 */
@SuppressWarnings("CStyleArrayDeclaration")
public class aar
{
    /**
     * Accepts command-line arguments.
     *
     * @param args command-line arguments that matches the ones defined by the usage message (see the provided
     *             <code>printUsage()</code> method).
     */
    @SuppressWarnings("ConstantConditions")
    public static void main(String[] args)
    {
        //-----------------------------------------------------------------------------------------------------
        // 1 - Action (create, list, extract, etc)
        // 2 - Options
        // 3 - Archive (for 'create' this is the target of the action)
        // 4 - Source (for 'create' this is the source file or directory)
        //-----------------------------------------------------------------------------------------------------

        try {
            // 1 = list
            // 2 = create
            // 3 = extract
            // 4 = verify
            int action = -1;

            boolean verbose = false;

            File archiveFile = null;
            File sourceFile = null;
            int compressionLevel = 6;

            boolean versionOnly = false;

            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                if (arg.equalsIgnoreCase("-list")) {
                    // When several actions are given, the last one wins.
                    action = 1;
                } else if (arg.equalsIgnoreCase("-create")) {
                    action = 2;
                } else if (arg.equalsIgnoreCase("-level")) {

                    // -level consumes the next argument as its value. The pre-increment both
                    // checks that the value exists and skips it in the loop.
                    if (++i >= args.length) {
                        throw new Exception("Missing value for -level");
                    }

                    String val = args[i];
                    try {
                        compressionLevel = Integer.parseInt(val);
                    } catch (Throwable e) {
                        throw new Exception("Invalid level - expected an integer in the range [0,9]");
                    }
                    if (compressionLevel < 0 || compressionLevel > 9) {
                        throw new Exception("Invalid level - expected an integer in the range [0,9]");
                    }

                } else if (arg.equalsIgnoreCase("-extract")) {
                    action = 3;
                } else if (arg.equalsIgnoreCase("-verify")) {
                    action = 4;
                } else if (arg.equalsIgnoreCase("-help")) {
                    // Exits immediately, so arguments after -help are never examined.
                    printHelp();
                    System.exit(0);
                } else if (arg.equalsIgnoreCase("-version")) {
                    // -version prints at once but does not exit, so it can be combined with an
                    // action. Given alone, it leads to a clean exit below.
                    versionOnly = true;
                    printVersions();
                } else if (arg.equalsIgnoreCase("-v")) {
                    verbose = true;
                } else if (arg.startsWith("-")) {
                    throw new Exception("Unknown option: " + arg);
                } else {
                    // Positional arguments are taken in order: the first non-option is the
                    // archive, the second is the source or target directory, and any further one
                    // is an error. Options and positionals may be mixed in any order.
                    if (archiveFile == null) {
                        archiveFile = new File(args[i]);
                    } else if (sourceFile == null) {
                        sourceFile = new File(args[i]);
                    } else {
                        throw new Exception("Unexpected argument: " + args[i]);
                    }
                }
            }
            // Without an action, a -version request exits with status 0; anything else is reported
            // as an error.
            if (action == -1) {
                if (versionOnly) {
                    System.exit(0);
                }
                throw new Exception("Missing action argument: please specify the type of action to perform.");
            }


            switch (action) {
                case 1:
                    if (!FileUtil.exists(archiveFile)) {
                        throw new Exception("File not found: " + FileUtil.pathOf(archiveFile));
                    }
                    listArchive(archiveFile);
                    break;
                case 2:
                    createArchive(archiveFile, sourceFile, compressionLevel, verbose);
                    break;
                case 3:
                    if (!FileUtil.exists(archiveFile)) {
                        throw new Exception("File not found: " + FileUtil.pathOf(archiveFile));
                    }
                    // Extracts every file: start index 0 and no upper limit. sourceFile serves as
                    // the target directory, and null falls back to the working directory.
                    extractArchive(archiveFile, 0, Long.MAX_VALUE, sourceFile, verbose);
                    break;
                case 4:
                    if (!FileUtil.exists(archiveFile)) {
                        throw new Exception("File not found: " + FileUtil.pathOf(archiveFile));
                    }
                    verifyArchive(archiveFile);
                    break;
            }

        } catch (Throwable e) {
            // Every failure ends here, including those rethrown from createArchive and
            // extractArchive. The message and usage are printed and the process exits with status
            // 1.
            System.out.println();
            System.out.println("Error: " + e.getMessage());
            printUsage();
            System.exit(1);
        }
        System.exit(0);
    }

    /**
     * Utility method that appends text to a single column. This method enables a simple form of column formatting.
     *
     * @param text         the text to append to.
     * @param rhs          the text to append (may be <code>null</code>).
     * @param columnOffset the minimum number of characters to add to the text.
     * @return the padded text.
     */
    private static String padColumn(String text, String rhs, int columnOffset)
    {
        int lengthBefore = text.length();
        if (rhs == null) rhs = "";
        String padded = text + rhs + " ";
        // Width is measured from the text's starting length, not from zero, and at least one space
        // is always appended. For example, "abc" plus "text/plain" with offset 32 makes 14
        // characters, padded to 35. When the appended value is already wider than the offset, only
        // the single space follows it.
        while (padded.length() < (lengthBefore + columnOffset)) {
            padded += " ";
        }
        return padded;
    }

    /**
     * Verifies the integrity of the given archive.
     *
     * @param archiveFile the archive file.
     * @throws IOException I/O-Error.
     */
    private static void verifyArchive(File archiveFile) throws IOException
    {
        RandomAccessFileStream ras = new RandomAccessFileStream(archiveFile);
        try {

            NativeArchiveReader arc = new NativeArchiveReader(ras);
            // The first entry is read outside the inner try, so a failure there propagates to
            // main's handler instead of the verify message.
            EntryHandle entry = arc.readNextEntry(false);

            while (entry != null) {

                //-----------------------------------------------------------------------------------------
                // Read every entry; the first error ends the verification.
                //-----------------------------------------------------------------------------------------
                try {
                    // Entries are read until readNextEntry returns null. The first failure prints its
                    // message and exits with status 1.
                    entry = arc.readNextEntry(false);

                } catch (Throwable e) {
                    System.err.println("AAR: Verify: Error: " + e.getMessage());
                    System.exit(1);
                }

            }

        } finally {
            ras.close();
        }
    }

    /**
     * Prints information on the specified archive file to <code>System.out</code>.
     *
     * @param archiveFile the archive file.
     * @throws XmlDoc.ExParseError
     *                      Parse error on metadata.
     * @throws IOException  I/O-Error.
     */

    public static void printArchiveInfo(File archiveFile) throws XmlDoc.ExParseError, IOException, ParserConfigurationException, SAXException
    {
        RandomAccessFileStream ras = new RandomAccessFileStream(archiveFile);
        try {
            NativeArchiveReader arc = new NativeArchiveReader(ras);
            printHeader(arc);
        } finally {
            ras.close();
        }
    }

    /**
     * Prints the archive header to <code>System.out</code>.
     *
     * @param arc the AAR archive reader.
     * @throws XmlDoc.ExParseError
     *                                      Metadata parse error.
     * @throws ParserConfigurationException Metadata parse error.
     * @throws SAXException                 Metadata parse error.
     */
    private static void printHeader(NativeArchiveReader arc) throws XmlDoc.ExParseError, ParserConfigurationException, SAXException
    {
        System.out.println("AAR:");
        System.out.println("  Version:     " + arc.getFormatVersion());
        System.out.println("  Created:     " + arc.getCreated());
        if (arc.getArchiveComment() != null) {
            System.out.println();

            System.out.println("Meta:");
            new TextPrinter(System.out).print(arc.parseComment());
        }

        // A compression level of 0 is printed as no compression; the TOC line appears only otherwise.
        if (arc.getCompressionLevel() == 0) {
            System.out.println("  Compression: none");
        } else {
            System.out.println("  Compression: level " + arc.getCompressionLevel());
            System.out.println("  TOC:         " + arc.isIndexed());
        }
    }

    /**
     * Prints a table showing the contents of the specified archive.
     *
     * @param archiveFile the archive file.
     * @throws XmlDoc.ExParseError
     *                                      Metadata parse error.
     * @throws IOException                  I/O-Error.
     * @throws ParserConfigurationException Metadata parse error.
     * @throws SAXException                 Metadata parse error.
     */
    public static void listArchive(File archiveFile) throws XmlDoc.ExParseError, IOException, ParserConfigurationException, SAXException
    {
        RandomAccessFileStream ras = new RandomAccessFileStream(archiveFile);
        try {
            NativeArchiveReader arc = new NativeArchiveReader(ras);
            printHeader(arc);

            long noOfFiles = 0;
            long totalSize = 0;

            System.out.println();
            String table = "";

            // Header widths match the rows: 32 for the MIME type, then 18 covering the amount (8)
            // and unit (10) columns.
            table = padColumn(table, "MIME Type", 32);
            table = padColumn(table, "Size", 18);
            table += "File";

            System.out.println(table);
            System.out.println();

            //------------------------
            // List files
            //------------------------

            if (arc.isIndexed()) {

                //-----------------------------------------------------------------------------------------
                // If the archive has a table of contents, walk it with a handler instead of reading
                // the entries in sequence.
                //-----------------------------------------------------------------------------------------

                EntryListPrinter printer = new EntryListPrinter(null);
                // The handler prints the rows itself and keeps the counts, which are then added to
                // the totals.
                arc.forEachEntry(printer);

                noOfFiles += printer.getEntryCount();
                totalSize += printer.getTotalSize();

            } else {
                EntryHandle entry = arc.readNextEntry(false);
                while (entry != null) {

                    // Directory entries are neither printed nor counted.
                    if (!entry.isDirectory()) {
                        table = padColumn("", entry.getData().getContentType(), 32);
                        table = padColumn(table, formatAmount(entry.getSize()), 8);
                        table = padColumn(table, unitSuffix(entry.getSize()), 10);
                        table += entry.getName();

                        System.out.println(table);
                        noOfFiles++;
                        if (entry.getSize() > 0) totalSize += entry.getSize();
                    }

                    // Next.
                    table = "";
                    entry = arc.readNextEntry(false);
                }
            }

            System.out.println();
            System.out.println(noOfFiles + " file(s), " + formatSizeWithUnit(totalSize) + " [" + totalSize + " byte(s)]");

        } finally {
            ras.close();
        }
    }

    /**
     * Formats the given amount as text.
     *
     * @param amount the number of bytes
     * @return the formatted amount.
     */
    private static String formatAmount(long amount)
    {
        double sizeAsDouble = toUnitValue(amount);
        // The default locale decides the decimal separator. With at most two fraction digits and
        // no grouping, 1234567 bytes prints as "1.18" (MB) under an English locale.
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(2);
        format.setGroupingUsed(false);
        return format.format(sizeAsDouble);
    }

    /**
     * Formats an amount of bytes with unit support.
     *
     * @param amount the size in bytes.
     * @return the size of the given size in bytes using an appropriate unit of measure.
     */
    public static String formatSizeWithUnit(long amount)
    {
        return formatAmount(amount) + " " + unitSuffix(amount);
    }

    /**
     * Converts the given value in bytes to an appropriate unit of measure.
     *
     * @param size the size in bytes.
     * @return the size of the given size in bytes using an appropriate unit of measure.
     */
    private static double toUnitValue(long size)
    {
        // The thresholds are powers of 1024 and must stay in step with unitSuffix, because the
        // number and its unit are printed separately. For example, 1536 gives 1.5 (KB) and 1048576
        // gives 1 (MB).
        if (size < 1024) {
            return size;
        } else if (size < 1024 * 1024) {
            return size / ((double) 1024);
        } else if (size < 1024 * 1024 * 1024) {
            return size / ((double) 1024 * 1024);
        } else if (size < 1024L * 1024L * 1024L * 1024L) {
            return size / ((double) 1024 * 1024 * 1024);
        } else if (size < 1024L * 1024L * 1024L * 1024L * 1024L) {
            return size / ((double) 1024 * 1024 * 1024 * 1024);
        } else {
            return size / ((double) 1024 * 1024 * 1024 * 1024 * 1024);
        }
    }

    /**
     * Returns an appropriate unit of measure for the given size.
     *
     * @param size the size in bytes.
     * @return an appropriate unit of measure for the given size.
     */
    private static String unitSuffix(long size)
    {
        if (size < 1024) {
            return "byte(s)";
        } else if (size < 1024 * 1024) {
            return "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return "MB";
        } else if (size < 1024L * 1024L * 1024L * 1024L) {
            return "GB";
        } else if (size < 1024L * 1024L * 1024L * 1024L * 1024L) {
            return "TB";
        } else {
            return "PB";
        }
    }

    /**
     * Creates an AAR archive formatted store at specified location.
     *
     * @param arc        the archive file.
     * @param sourceFile the source file or directory to archive.
     * @param level      the compression level, in the range [0,9].
     * @param verbose    Verbose output.
     */
    public static void createArchive(File arc, File sourceFile, int level, boolean verbose)
    {
        FileArcWriter writer = null;

        try {
            if (!FileUtil.exists(sourceFile)) {
                throw new Exception("File not found: " + FileUtil.pathOf(sourceFile));
            }

            writer = new FileArcWriter(arc, level);

            if (sourceFile.isFile()) {
                addFile(writer, null, sourceFile, verbose);
            } else {
                addDirectory(writer, FileUtil.pathOf(sourceFile), sourceFile, verbose);
            }

            // Reached only after every file has been added; an exception earlier skips it.
            writer.finish();

        } catch (Throwable e) {
            // Rethrowing through sneak lets checked exceptions reach main's catch without a throws
            // clause here. The leading "throw" tells the compiler that control ends on this line.
            throw sneak(e);
        }
    }

    /**
     * Adds the content of the given directory and all sub-directories to the archive writer.
     *
     * @param writer the archive writer.
     * @param root   the path to the source directory (as specified by the user).
     * @param dir    the directory to add (recursively).
     * @param verbose    Verbose output.
     */
    private static void addDirectory(ArcWriter writer, String root, File dir, boolean verbose) throws ArchiveXmlOutput.ExInvalidType, IOException
    {
        // Only files become entries. Directories are walked but never written, so a directory
        // without files leaves nothing in the archive.
        File files[] = FileUtil.listFiles(dir);
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory()) {
                addDirectory(writer, root, file, verbose);
            } else {
                addFile(writer, root, file, verbose);
            }
        }
    }

    /**
     * Adds a file to the archive.
     *
     * @param writer   the archive writer.
     * @param root     the path to the source directory being added.
     * @param dataFile the data file.
     * @param verbose    Verbose output.
     */
    private static void addFile(ArcWriter writer, String root, File dataFile, boolean verbose) throws ArchiveXmlOutput.ExInvalidType, IOException
    {
        String name = FileUtil.pathOf(dataFile);
        if (root == null) {
            // A single source file is stored under its bare name, with no directory part.
            name = dataFile.getName();
        } else {
            // Entry names are paths relative to the source root, and the extra 1 drops the
            // separator. For example, root "/data/src" and file "/data/src/a/b.txt" give
            // "a/b.txt". This relies on pathOf giving every file under dir a path that begins with
            // root.
            name = name.substring(root.length() + 1);
        }
        writer.putFile(null, name, dataFile);
        if (verbose) {
            System.out.println(" + " + name);
        }
    }

    /**
     * Returns the given file instance - unless it is <code>null</code>. In this case a {@link File} instance pointing
     * at the user's current working directory is returned.
     *
     * @param file the file (possibly <code>null</code>).
     * @return a non-<code>null</code> object reference.
     */
    private static File defaultToUserDir(File file)
    {
        if (file == null) {
            file = new File(System.getProperty("user.dir"));
        }
        return file;
    }

    /**
     * Extracts the contents of the given archive at the specified directory.
     *
     * @param arc      the archive file.
     * @param fromFile the index of the first file to extract.
     * @param noOfRecords  specifies the maximum number of files to extract, beginning at the position specified by
     *                 <code>fromFile</code>.
     * @param targetDir the target directory (where to put the extracted files).
     * @param verbose    Verbose output.
     */
    public static void extractArchive(File arc, long fromFile, long noOfRecords, File targetDir, boolean verbose)
    {
        try {
            // A null target means extraction into the JVM's working directory.
            targetDir = defaultToUserDir(targetDir);

            long filesExtracted = 0;
            long bytesExtracted = 0;

            int MB = 1024 * 1024;

            RandomAccessFileStream ris = new RandomAccessFileStream(arc);
            try {

                //------------------------
                // Output start
                //------------------------
                NativeArchiveReader reader = new NativeArchiveReader(ris);
                // One 1 MB buffer is allocated up front and reused for every entry.
                byte[] buf = new byte[MB];

                if (verbose) {
                    System.out.println("AAR:");
                    System.out.println("  Version: " + reader.getFormatVersion());
                    System.out.println("  Created: " + reader.getCreated());
                    if (reader.getArchiveComment() != null) {
                        System.out.println();
                        System.out.println("Meta:");
                        new TextPrinter(System.out).print(reader.parseComment());
                    }

                    System.out.println();
                    System.out.println("Extracting:");
                }

                //------------------------
                // Extract
                //------------------------
                long fileIndex = 0;
                long filesReached = 0;

                EntryHandle entry = reader.readNextEntry(false);
                while (entry != null) {
                    if (!entry.isDirectory()) {
                        // fileIndex is a zero-based index over file entries only. Directory
                        // entries neither advance it nor count toward fromFile.
                        if (fileIndex >= fromFile) {

                            // filesReached counts the files reached at or after fromFile, so
                            // exceeding noOfRecords stops the loop before anything is opened. With
                            // the default of Long.MAX_VALUE it never trips.
                            if (++filesReached > noOfRecords) {
                                break;
                            }


                            long eLength = entry.getSize();
                            String eName = entry.getName();

                            String status = "";
                            if (verbose) {
                                status = "  " + padColumn(status, formatAmount(eLength), 8);
                                status = padColumn(status, unitSuffix(eLength), 10);
                                status += eName;
                                System.out.print(status + " ...");
                            }

                            // eName may contain sub-directories; the parent directories are
                            // created below, after the containment check.
                            File target = new File(targetDir, eName);

                            // Refuse entries that would land outside the target directory
                            String targetRoot = targetDir.getCanonicalPath();
                            // Appending the separator makes the prefix test match whole path
                            // segments. With target "/tmp/out", an entry resolving to
                            // "/tmp/outside/x" would pass a bare "/tmp/out" prefix but fails
                            // against "/tmp/out/".
                            if (!targetRoot.endsWith(File.separator)) {
                                targetRoot += File.separator;
                            }
                            // Canonical paths resolve ".." segments and symbolic links, so a name
                            // such as "../x" is judged by where it actually lands. A rejected
                            // entry aborts the whole extraction, not only that entry.
                            if (!target.getCanonicalPath().startsWith(targetRoot)) {
                                throw new Exception("Entry outside target directory: " + eName);
                            }

                            // Ensure dir exists
                            FileUtil.ensureDir(target.getParentFile());

                            // Extract.
                            OutputStream os = new FileOutputStream(target);
                            try {
                                //------------------------
                                // Copy the entry's data in chunks of at most
                                // the buffer size.
                                //------------------------
                                InputStream is = entry.getData();
                                long bToRead = eLength;
                                int got;
                                while (bToRead > 0) {
                                    // Each read is capped at the bytes this entry still owes, so
                                    // the copy never asks the entry stream for more than its
                                    // declared size. The int cast is exact because it only happens
                                    // when bToRead is below buf.length (1,048,576).
                                    int next = buf.length;
                                    if (next > bToRead) {
                                        next = (int) bToRead;
                                    }
                                    got = is.read(buf, 0, next);
                                    // End of stream before eLength bytes are copied means the
                                    // entry is shorter than its declared size. A read returning 0
                                    // leaves bToRead unchanged, and the loop asks again.
                                    if (got == -1) {
                                        throw new Exception("Unexpected end of stream when extracting: " + eName);
                                    } else if (got > 0) {
                                        os.write(buf, 0, got);
                                    }
                                    bToRead -= got;
                                }



                            } finally {
                                //------------------------
                                // Always make sure to close the stream used to write
                                // to the file.
                                //------------------------
                                os.close();
                            }

                            ++filesExtracted;
                            bytesExtracted += eLength;

                            //------------------------
                            // Output status if required
                            //------------------------
                            if (verbose) {
                                System.out.println();
                            }

                            //------------------------
                            // Full-stop
                            //------------------------
                            if (filesExtracted == noOfRecords) {
                                break;
                            }

                        }

                        //------------------------
                        // Count every file entry, extracted or skipped
                        //------------------------
                        ++fileIndex;
                    }


                    //------------------------
                    // Prepare for next iteration
                    //------------------------
                    entry = reader.readNextEntry(false);
                }

            } finally {
                ris.close();
            }

            if (verbose) {
                System.out.println();
                System.out.println("Done: extracted " + filesExtracted + " file(s), " + formatSizeWithUnit(bytesExtracted) + " [" + bytesExtracted + " byte(s)]");
            }
        } catch (Throwable e) {
            throw sneak(e);
        }
    }

    /**
     * Prints every ProductInfo key with its value, padding the key to 32 columns.
     */
    private static void printVersions()
    {
        ProductInfo pi = ProductInfo.getInstance();
        Iterator itKeys = pi.getKeys().iterator();
        while (itKeys.hasNext()) {
            String line = "";

            String key = (String) itKeys.next();
            String value = pi.getValue(key);

            line = padColumn(line, key, 32);
            line += value;
            System.out.println(line);

        }
    }

    /**
     * Prints the help screen to <code>System.out</code>.
     */
    private static void printHelp()
    {
        System.out.println("AAR");
        System.out.println();
        System.out.println("  AAR is an archive utility for Arcitecta format archives (AAR). AAR format");
        System.out.println("  archives are capable of storing an up to 2^63 (almosst unlimited) files with");
        System.out.println("  a total size limited only by the host operating system. The maximum size for");
        System.out.println("  any file within the archive is 2^63 bytes (8 exabytes).");
        System.out.println();

        printUsage();
    }

    /**
     * Prints the usage screen to <code>System.out</code>.
     */
    private static void printUsage()
    {
        System.out.println("Usage:");
        System.out.println();
        System.out.println("  java -jar aar.jar <action> [options] < archive> <src/destination>");
        System.out.println();
        System.out.println("  <action> is one of:");
        System.out.println("    -create  - Create an archive from the given source file or directory.");
        System.out.println("    -extract - Extract files.");
        System.out.println("    -list    - List the contents of the archive.");
        System.out.println("    -verify  - Checks the integrity of the archive.");
        System.out.println();
        System.out.println("  Options:");
        System.out.println("    -help     Display information about the tool and this usage information and exit.");
        System.out.println("    -v        Verbose.");
        System.out.println("    -level    Compression level (if action is '-create'). Value in the range [0,9].");
        System.out.println("    -version  Display the version of this tool.");


    }


    /*
    * Public interfaces to some of the private methods.
    */

    public static String padText(String text, String rhs, int columnOffset)
    {
        return padColumn(text, rhs, columnOffset);
    }

    public static String formatNumber(long number)
    {
        return formatAmount(number);
    }

    public static String unitName(long size)
    {
        return unitSuffix(size);
    }

    /**
     * Rethrows the given throwable without declaring it.
     *
     * @param t    the Throwable.
     * @param <T>  the type the throwable is thrown as.
     * @return never returns; declared so callers can write <code>throw sneak(t)</code>.
     * @throws T always.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneak(Throwable t) throws T
    {
        // Because T is erased, this cast is not checked at run time, so the original throwable,
        // checked or not, propagates unchanged without the caller declaring it.
        throw ((T) t);
    }
}
