package com.dorrorio;

import android.content.Context;
import android.util.Xml;

import com.jaldaren.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the list of web dictionaries (web_dictionary.xml: one dict element per entry).
 * Without a user file the built-in list (res/raw/web_dictionary.xml) is read.
 */
public class WebDictStorage
{
	/** Index (in the built-in list) of the dictionary the word games select: its search takes ? wildcards. */
	public static final int WORD_GAME_DICT = 3;

	/** The list as stored, for the lookup screen; null after a save or reset until it is read again. */
	public static List<DictEntry> cache = null;

	public static void clearCache()
	{
		cache = null;
	}

	/** A new list on every call; the cache is filled with a list of its own. */
	public List<DictEntry> load(Context context, File file)
	{
		List<DictEntry> entries = read(context, file);
		if (cache == null) cache = read(context, file);
		return entries;
	}

	private List<DictEntry> read(Context context, File file)
	{
		List<DictEntry> entries = new ArrayList<DictEntry>();
		InputStream in = null;
		try {
			in = (file != null && file.exists()) ? new FileInputStream(file)
					: context.getResources().openRawResource(R.raw.web_dictionary);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next())
			{
				if (type != XmlPullParser.START_TAG || !"dict".equals(parser.getName())) continue;
				DictEntry entry = new DictEntry(parser.getAttributeValue(null, "name"));
				entry.explanation = parser.getAttributeValue(null, "explain");
				entry.setSpot(parser.getAttributeValue(null, "spot"));
				try { entry.shift = Integer.parseInt(parser.getAttributeValue(null, "shift"));
				} catch (Exception e) {}
				entry.enabled = !"false".equals(parser.getAttributeValue(null, "enabled"));
				entries.add(entry);
			}
		} catch (Exception e) {
		} finally {
			try { if (in != null) in.close(); } catch (Exception e) {}
		}
		return entries;
	}

	/** Written to a side file that replaces the list only when whole; false when the write fails. */
	public boolean save(File file, List<DictEntry> entries)
	{
		File part = new File(file.getPath() + ".part");
		OutputStream out = null;
		try {
			out = new FileOutputStream(part);
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(out, "UTF-8");
			xml.startDocument("UTF-8", null);
			xml.startTag(null, "webdict");
			for (DictEntry entry : entries)
			{
				xml.startTag(null, "dict");
				if (entry.name != null) xml.attribute(null, "name", entry.name);
				if (entry.explanation != null) xml.attribute(null, "explain", entry.explanation);
				if (entry.getSpot() != null) xml.attribute(null, "spot", entry.getSpot());
				xml.attribute(null, "shift", String.valueOf(entry.shift));
				xml.attribute(null, "enabled", String.valueOf(entry.enabled));
				xml.endTag(null, "dict");
			}
			xml.endTag(null, "webdict");
			xml.endDocument();
			out.close();
			return part.renameTo(file);
		} catch (Exception e) {
			part.delete();
			return false;
		} finally {
			try { if (out != null) out.close(); } catch (Exception e) {}
		}
	}
}
