/*
 * Streams an XMLTV-style guide through SAX into the program_channels and program_programs tables
 * for one program id. startDocument opens the writer, compiles both insert statements and begins a
 * transaction. Channel elements fill channelMap keyed by their id, and each programme element is
 * matched to a map entry and written when it ends, its channel row first. endDocument records the
 * latest programme end as lastupdate, commits and releases the statements, while text decoding and
 * cancellation go through whichever fragment the constructor received.
 */
package com.velmeria.iptv;

import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProgramXmlHandler extends DefaultHandler {

    /**
     * Track which element the parser is inside, because characters receives text without an
     * element name; startElement sets them and endElement clears them.
     */
    private boolean inChannel = false,
            inProgramme = false,
            inDisplayName = false,
            inTitle = false,
            inDesc = false,
            inCategory = false;
    private String channelId = "",
            channelText = "",
            titleText = "",
            descText = "";

    private String categoryText = "";
    /**
     * startTime and stopTime hold the current programme's times in epoch milliseconds from its
     * start tag until its end tag is handled.
     */
    private long programId = 0,
            startTime, stopTime;
    /**
     * Both patterns read 14 digits; the second also takes a trailing space and an RFC 822 offset.
     * Without an offset the device's default zone applies.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss"), zoneDateFormat = new SimpleDateFormat("yyyyMMddHHmmss Z");
    private IptvDatabase database;
    private ProgramListFragment programFragment = null;
    private ItemEditorFragment editFragment = null;
    /**
     * Maps a channel id to its ChannelEntry. Channel elements fill it and programme elements read
     * it, so a programme only finds channels declared before it.
     */
    private Map channelMap;
    private SQLiteStatement channelStatement, programStatement;
    private ChannelEntry currentChannel;

    public ProgramXmlHandler(long sourceId, ItemEditorFragment fragment, IptvDatabase database) {

        // Set program id to insert all entries into
        programId = sourceId;

        // Set fragment used for decoding and cancel checks
        editFragment = fragment;

        // Set database for writing to
        this.database = database;

    }

    public ProgramXmlHandler(long sourceId, ProgramListFragment fragment, IptvDatabase database) {

        // Set program id to insert all entries into
        programId = sourceId;

        // Set fragment used for decoding and cancel checks
        programFragment = fragment;

        // Set database for writing to
        this.database = database;

    }

    /**
     * Prefers the editor fragment when it is set. Each constructor sets only one of the two
     * fragments, so the other is always null.
     */
    private String decodeText(final String text) {

        String decoded = text;

        // Check which fragment needs to decode
        if(editFragment != null) {

            // Delegate decoding to fragment
            decoded = editFragment.capitalize(text);

        } else {

            // Delegate decoding to fragment
            decoded = programFragment.capitalize(text);

        }

        return decoded;

    }

    private String decodeTitle(final String text) {

        String decoded = text;

        // Check which fragment needs to decode
        if(editFragment != null) {

            // Delegate decoding to fragment
            decoded = editFragment.toResourceName(editFragment.getActivity(), text);

        } else {

            // Delegate decoding to fragment
            decoded = programFragment.toResourceName(programFragment.getActivity(), text);

        }

        return decoded;


    }

    /**
     * The length picks the pattern: anything longer than 14 characters carries an offset, so
     * fourteen digits plus " +0100", 20 characters in all, use zoneDateFormat. startElement checks
     * for empty values before calling, so the empty branch is not reached from there.
     */
    private Long parseDate(String text) throws ParseException {

        long parsed;

        // Check date string
        if(text.equals("")) {

            // Parse empty value as number
            parsed = Long.valueOf(text);

            // If time zone exists
        } else if(text.length() > 14) {

            // Parse time zone
            parsed = zoneDateFormat.parse(text).getTime();

            // If time zone is not specified
        } else {

            // Parse with default time zone
            parsed = dateFormat.parse(text).getTime();

        }

        return parsed;

    }

    // The guide's DTD (<!DOCTYPE tv SYSTEM "xmltv.dtd">) is not fetched: an empty one is read instead
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {

        return new InputSource(new StringReader(""));

    }

    /**
     * SAX may deliver one element's text in several chunks, so display name, title and description
     * are appended. Each display-name chunk replaces the map entry with one built from the text so
     * far, so the entry ends up with the full lowercased name. Category is assigned rather than
     * appended, so only its last chunk, and with several categories only the last category,
     * survives.
     */
    @Override
    public void characters(final char[] chars, final int start, final int length) {

        // If currently inside of the channel element
        if(inChannel) {

            // If also inside of the channel display name
            if(inDisplayName) {

                // Append to current display name variable
                channelText += new String(chars, start, length).toLowerCase();

                // Add to hash map
                channelMap.put(channelId, new ChannelEntry(channelId, decodeTitle(channelText), decodeText(channelText), channelText, false));

            }

        }

        // If currently inside of the programme element
        if(inProgramme) {

            // If also inside of the title element
            if(inTitle) {

                // Append to current title text variable
                titleText += decodeText(new String(chars, start, length));

            }

            // If also inside of the description element
            if(inDesc) {

                // Append to current description text variable
                descText += decodeText(new String(chars, start, length));

            }

            // If also inside of the category element
            if(inCategory) {

                // Set current category text variable
                categoryText = decodeText(new String(chars, start, length));

            }

        }

    }

    /**
     * Reached only when parsing completes; lastupdate becomes the largest end value among this
     * source's programmes. An aborted parse leaves the transaction open, and ProgramListFragment's
     * importer then commits it itself.
     */
    @Override
    public void endDocument() {

        // Update programs date to last update time
        database.execute("UPDATE program_manager SET lastupdate = " +
                "(SELECT MAX(end) FROM program_programs WHERE" +
                " programid = " + programId + ")" +
                " WHERE _id = " + programId);

        // Mark transaction as OK to commit
        database.database.setTransactionSuccessful();

        // Close transaction
        database.database.endTransaction();

        // Release insert statements
        channelStatement.close();
        programStatement.close();

        // Clear hash map
        channelMap.clear();

    }

    /**
     * Programmes whose channel attribute matched no entry are dropped. A channel row is written
     * only when its first programme ends, guarded by written, so channels without programmes are
     * never stored and each stored channel is inserted once.
     */
    @Override
    public void endElement(final String uri, final String localName, final String qName) {

        // If ending channel element
        if("channel".equalsIgnoreCase(qName)) {

            // Set flag
            inChannel = false;

        }

        // If ending channel display name element
        if("display-name".equalsIgnoreCase(qName)) {

            // Set flag
            inDisplayName = false;

        }

        // If ending programme element
        if("programme".equalsIgnoreCase(qName)) {

            // Set flag
            inProgramme = false;

            // A programme of a channel the guide did not list is not stored
            if(currentChannel == null) return;

            // If current channel not yet written
            if(!currentChannel.written) {

                // Bind channel values
                database.bindProgramChannel(currentChannel.displayName, currentChannel.description, currentChannel.rawText, programId, currentChannel.channelId, channelStatement);

                // Mark current channel as written
                currentChannel.written = true;

            }

            // Bind program values
            database.bindProgramProgram(titleText, descText, categoryText, startTime, stopTime, programId, currentChannel.channelId, programStatement);

        }

        // If ending title element
        if("title".equalsIgnoreCase(qName)) {

            // Set flag
            inTitle = false;

        }

        // If ending description element
        if("desc".equalsIgnoreCase(qName)) {

            // Set flag
            inDesc = false;

        }

        // If ending category element
        if("category".equalsIgnoreCase(qName)) {

            // Set flag
            inCategory = false;

        }

    }

    /**
     * Must run before any insert: it compiles the statements bound in endElement and begins the
     * transaction that endDocument commits, so the whole guide goes in as one transaction.
     */
    @Override
    public void startDocument() {

        // Create hash map
        channelMap = new HashMap();

        // Open database writer
        database.openWritable();

        // Compile insert statements
        channelStatement = database.database.compileStatement("INSERT INTO program_channels VALUES(?,?,?,?,?,?)");
        programStatement = database.database.compileStatement("INSERT INTO program_programs VALUES(?,?,?,?,?,?,?,?)");

        // Begin transaction
        database.database.beginTransactionNonExclusive();

    }

    /**
     * Every element start first polls the owning fragment's task and throws SAXException once that
     * task is cancelled, which ends parse and unwinds to the importer's catch.
     */
    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)  throws SAXException {

        // If importing was cancelled
        if(((editFragment != null) && editFragment.programLoadTask.isCancelled()) ||
                ((programFragment != null) && programFragment.importTask.isCancelled())) {

            // Throw exception to end parsing
            throw new SAXException();

        // If importing was not cancelled
        } else {

            // If starting channel element
            if("channel".equalsIgnoreCase(qName)) {

                // Set flag
                inChannel = true;

                // Reset display name
                channelText = "";

                // Get id
                channelId = attributes.getValue("id").trim();

            }

            // If starting channel display name element
            if("display-name".equalsIgnoreCase(qName)) {

                // Set flag for the first display name only
                inDisplayName = channelText.isEmpty();

            }

            // If starting programme element
            if("programme".equalsIgnoreCase(qName)) {

                // Set flag
                inProgramme = true;

                // Reset title
                titleText = "";

                // Reset desc
                descText = "";

                // Reset category
                categoryText = "";

                // An empty start becomes 0, and an empty or absent stop becomes 0; a
                // ParseException in either one sets both to 0.
                try {

                    // Get start time text
                    startTime = attributes.getValue("start").isEmpty() ? 0 : parseDate(attributes.getValue("start"));

                    // Get stop time text, which the guide may leave out
                    stopTime = TextUtils.isEmpty(attributes.getValue("stop")) ? 0 : parseDate(attributes.getValue("stop"));

                } catch(ParseException pe) {

                    // Unreadable times are stored as 0, not as the previous programme's
                    startTime = stopTime = 0;

                }

                // Match channel to program in hashmap
                currentChannel = (ChannelEntry)channelMap.get(attributes.getValue("channel"));

            }

            // If starting title element
            if("title".equalsIgnoreCase(qName)) {

                // Set flag
                inTitle = true;

            }

            // If starting desc element
            if("desc".equalsIgnoreCase(qName)) {

                // Set flag
                inDesc = true;

            }

            // If starting category element
            if("category".equalsIgnoreCase(qName)) {

                // Set flag
                inCategory = true;

            }

        }

    }

    /**
     * Keeps the values built from the channel's first display name, the decodeTitle result, the
     * decodeText result and the raw lowercased text, plus written, which endElement sets after
     * inserting the channel row.
     */
    class ChannelEntry {

        String channelId, displayName, description, rawText;
        boolean written;

        public ChannelEntry(String channelId, String displayName, String description, String rawText, boolean written) {

            this.channelId = channelId;
            this.displayName = displayName;
            this.description = description;
            this.rawText = rawText;
            this.written = written;

        }

    }

}
