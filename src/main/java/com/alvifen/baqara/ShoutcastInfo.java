/*
 * Holds the numbers and title parsed from a stream server's status page, with one shared empty
 * instance standing for any page that does not parse.
 */
package com.alvifen.baqara;

/**
 * What a stream server's status page says: status, listener counts, bitrate and song title.
 */
public class ShoutcastInfo {
	/**
	 * Shared by every failed parse; callers must not change its fields.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	private String songTitle = "";

	static ShoutcastInfo empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}

	/**
	 * Reads the page's body: current listeners, status, peak, maximum, unique listeners, bitrate
	 * and song title, comma separated (the title may hold commas). Anything else is empty().
	 */
	static ShoutcastInfo parse(final String page) {
		// Strips every tag, leaving the comma list from the page body.
		final String body = page.replaceAll("(?s)<[^>]*>", "").trim();
		// Limit 7 keeps commas in the title: "5,1,10,100,8,128,A, B" gives the title "A, B".
		final String[] fields = body.split(",", 7);
		if( fields.length < 7 ) {
			return EMPTY;
		}
		final ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch( final NumberFormatException e ) {
			// One non-number drops all the fields.
			return EMPTY;
		}
		info.songTitle = fields[6].trim();
		return info;
	}
}
