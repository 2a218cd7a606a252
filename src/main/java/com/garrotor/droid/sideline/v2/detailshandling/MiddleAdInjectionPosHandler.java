/*
 * Picks a character offset in an HTML article body at which to inject the middle ad, near a given
 * percentage of the body. It widens a window around the target in five steps and looks first for a
 * closing paragraph tag, then an opening one, then the nearest edge of a table, then a line break,
 * then a space. If none is found, it falls back to the target offset. The result is then moved
 * past a closing link, blockquote or script tag when it falls inside one of those elements. Bodies
 * shorter than 250 characters get -1.
 */
package com.garrotor.droid.sideline.v2.detailshandling;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MiddleAdInjectionPosHandler
{
	private String body;
	private static final int BODY_LENGTH_LIMIT = 250;

	public MiddleAdInjectionPosHandler(String body)
	{
		this.body = body;
	}

	public int getInjectionPositionForPercentage(int percentage)
	{
		// Body text should be at least BODY_LENGTH_LIMIT characters long.
		if (body.length() < BODY_LENGTH_LIMIT)
			return -1;


		int location = getInjectionPositionForPercentageInternal(percentage);

		location = getSpecificTagPosition("<a", "</a>", location);
		location = getSpecificTagPosition("<blockquote", "</blockquote>", location);
		// Each adjustment uses the previous one's result, so the order of these three calls can
		// change the final position.
		location = getSpecificTagPosition("<script", "</script>", location);

		return location;
	}

	private int getInjectionPositionForPercentageInternal(int percentage)
	{
		int textBodyLength = body.length();

		// Below 5% the ad goes at the start, and above 95% at the end.
		if(textBodyLength < 10 || percentage < 5)
			return 0;

		if(percentage > 95)
			return textBodyLength;

		StringRange region;
		StringRange range;
		int retLocation = 0;


		// Widen the search region by 10% on each pass

		for(int i = 10; i <= 50; i += 10)
		{
			// For a 1000-character body at 50%, flex 10 gives the window 450 to 550 and flex 20
			// gives 400 to 600.
			region = rangeForPercentage(percentage, i);
			range = getRangeOfString(region, "<[/]p>");
			if(range != null)
			{
				// Placed right after the closing paragraph tag.
				return range.location + range.length;
			}
		}


		for(int i = 10; i <= 50; i += 10)
		{
			region = rangeForPercentage(percentage, i);
			range = getRangeOfString(region, "<p");

			if(range != null)
			{
				// Placed before the opening tag, so the ad precedes that paragraph.
				return range.location;
			}
		}


		region = new StringRange(0, textBodyLength);
		// Searches the whole body. Without DOTALL the dot does not cross newlines, and the greedy
		// match runs from the first table opening to the last table closing on one line.
		range = getRangeOfString(region, "<table.*<[/]table>");

		if(range != null)
		{
			retLocation = rangeForPercentage(percentage, 0).location;
			int locationBeforePercent = range.location;
			int locationAfterPercent = range.end;

			// For example, a target of 500 with a table from 300 to 450 is 200 from the start and
			// 50 from the end, so 450 is chosen.
			if(Math.abs(retLocation - locationBeforePercent) < Math.abs(retLocation - locationAfterPercent))
				retLocation = locationBeforePercent;
			else
				retLocation = locationAfterPercent;

			return(retLocation);
		}

		for(int i = 10; i <= 50; i += 10)
		{
			region = rangeForPercentage(percentage, i);
			range = getRangeOfString(region, "<br\\s*[/]?>");

			if(range != null)
			{
				return range.location + range.length;
			}
		}


		for(int i = 10; i <= 50; i += 10)
		{
			region = rangeForPercentage(percentage, i);
			range = getRangeOfString(region, " ");

			if(range != null)
			{
				return range.location + range.length;
			}
		}

		region = rangeForPercentage(percentage, 0);
		if(region != null)
		{
			// A zero-width window, so this is the plain percentage offset, e.g. 500 for 50% of
			// 1000.
			return region.location;
		}

		return body.length();
	}

	private int getSpecificTagPosition(String tagStart, String tagEnd, int location)
	{
		// If the closing tag comes before the next opening tag, the location is inside the tag,
		// so move it past the closing tag.
		if(location != -1)
		{
			int posTagStart = body.indexOf(tagStart, location);
			int posTagEnd = body.indexOf(tagEnd, location);

			// For example, a location inside a link's text finds the closing tag before any new
			// opening tag, so it moves just past that closing tag.
			if(posTagEnd != -1 && (posTagEnd < posTagStart || posTagStart == -1))
				location = posTagEnd + tagEnd.length();
		}

		return location;
	}

	private StringRange rangeForPercentage(int percentage, int flex)
	{
		flex = Math.min(100, Math.max(0, flex));
		// Moves the start back by half the flex, so the window is centred on the target.
		percentage = Math.min(100, Math.max(0, percentage - flex / 2));

		int textBodyLength = body.length();
		int location = (int)((float)textBodyLength * percentage / 100.0f);
		int length = (int)((float)textBodyLength * flex / 100.0f);

		location = Math.min(location, textBodyLength);
		length = Math.min(textBodyLength, length);

		return new StringRange(location, Math.min(location + length, textBodyLength));
	}

	private StringRange getRangeOfString(StringRange region, String pattern)
	{
		// Case-insensitive, and the region limits find to the window, with the end excluded.
		Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(body).region(region.location, region.end);

		return m.find() ? new StringRange(m.start(), m.end()) : null;
	}

	/**
	 * Internal class used to represent a String inside another String. It can also be described as a region
	 * inside a String.
	 */
	private static class StringRange
	{
		/**
		 * location is inclusive, end is exclusive, and length is their difference.
		 */
		public int location;
		private int end;
		public int length;

		public StringRange(int location, int end)
		{
			this.location = location;
			this.end = end;
			this.length = end - location;
		}
	}
}
