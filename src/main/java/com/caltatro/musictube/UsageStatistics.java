/*
 * Keeps favourite and history entries, each a title, an id and a count, in a versioned binary file
 * under AppConfig.dataPath. The constructor loads that file. save writes the version, the last
 * sync stamp, and then the capped favourite and history lists. syncFavorites sends the first three
 * favourite ids, the first three history titles and the time zone name to a configured URL, but
 * only when Logger.getStartDateCode has moved more than 3 past the stored stamp. When a response
 * arrives, it updates the stamp and saves. The queue list is neither loaded nor saved.
 */
package com.caltatro.musictube;

import com.caltatro.musictube.data.SignalKeys;

import app.codec.ByteReader;
import app.codec.ByteWriter;
import app.codec.DownloadListener;
import app.codec.FileUtil;
import app.codec.DownloadThread;
import app.codec.Logger;

import java.util.Collections;
import java.util.TimeZone;
import java.util.Vector;

public final class UsageStatistics
{
	
	/**
	 * Field order in readFrom must match writeTo exactly, because the file has no tags for each
	 * field.
	 */
	final class Entry
	{
		public String title;
		public String id;
		public int count;
		
		public Entry()
		{
			
		}
		
		public final void readFrom(final ByteReader reader)
		{
			title = reader.readString();
			id = reader.readString();
			count = reader.readInt();
		}

		public final void writeTo(final ByteWriter byteWriter)
		{
			byteWriter.writeString(title);
			byteWriter.writeString(id);
			byteWriter.writeInt(count);
		}
	}
	
	public Vector<Entry> history = new Vector<Entry>();
	public Vector<Entry> favorites = new Vector<Entry>();
	public Vector<Entry> queue = new Vector<Entry>();
	
	/**
	 * The getStartDateCode value from the last answered sync; 0 makes the next check pass whenever
	 * the current code is above 3.
	 */
	int lastSyncTime = 0;
	
	public UsageStatistics(){
		load();
	}
	
	private void load()
	{
		ByteReader r = FileUtil.readFile(AppConfig.dataPath, "statistics");
		
		if (r != null)
		{
			final int v = r.readInt();
			// A file with any other version is ignored, which leaves all lists empty.
			if (v == 1)
			{
				// A truncated or corrupt file stops the load where it fails, and entries read
				// before that point stay in the lists.
				try
				{
					lastSyncTime = r.readInt();
					int j = r.readInt();
					
					for (int i = 0; i < j; i++)
					{
						Entry entry = new Entry();
						entry.readFrom(r);
						favorites.add(entry);
					}
					
					j = r.readInt();
					for (int i = 0; i < j; i++)
					{
						Entry entry = new Entry();
						entry.readFrom(r);
						history.add(entry);
					}
					
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	public final void save()
	{
		ByteWriter bw = new ByteWriter(2048);
		
		bw.writeInt(1);
		
		bw.writeInt(lastSyncTime);
		
		int j = favorites.size();
		// The caps drop well below their limits: up to 50 favourites are all written, but 51 or
		// more writes only the first 30. History likewise keeps up to 150 and falls to 100 beyond
		// that. For example, 51 favourites are saved as 30.
		if (j > 50)
		{
			j = 30;
		}
		bw.writeInt(j);
		for (int i = 0; i < j; i++)
		{
			favorites.elementAt(i).writeTo(bw);
		}
		
		j = history.size();
		if (j > 150)
		{
			j = 100;
		}
		bw.writeInt(j);
		for (int i = 0; i < j; i++)
		{
			history.elementAt(i).writeTo(bw);
		}
		
		FileUtil.writeFile(bw, AppConfig.dataPath, "statistics");
	}
	
	final void syncFavorites()
	{
		int t = Logger.getStartDateCode();
		
		// A stamp ahead of the current code is reset to 0, so the comparison below is not blocked.
		if (lastSyncTime > t)
		{
			lastSyncTime = 0;
		}

		// Example: a current code of 10 with a stamp of 6 gives 4, which is above 3, so a sync
		// runs; a code of 9 gives 3 and is skipped.
		if (t - lastSyncTime > 3)
		{
			try
			{
				String urlFormat = AppContext.getInstance().getSignalConfig().
						getNestedStringOr(SignalKeys.notificationUrls, SignalKeys.urlUpdateStatistics,
								"http://203.0.113.10/musictube/android/updateFavorites.php?uiid=%s&favorites=%s");
				if (urlFormat != null)
				{
					// The summary has three empty leading fields, then three favourite ids and
					// three history titles, each left empty when fewer exist. For example, one
					// favourite with id a and no history gives ",,,a,,,,,".
					String s = String.format(",,,%s,%s,%s,%s,%s,%s",
							favorites.size() > 0 ? favorites.elementAt(0).id : "",
							favorites.size() >= 2 ? favorites.elementAt(1).id : "",
							favorites.size() >= 3 ? favorites.elementAt(2).id : "",
							history.size() > 0 ? history.elementAt(0).title : "",
							history.size() >= 2 ? history.elementAt(1).title : "",
							history.size() >= 3 ? history.elementAt(2).title : "");
					
					s += ("," + TimeZone.getDefault().getDisplayName());
					
					// The format needs two %s placeholders: push registration id, then the summary.
					String request = String.format(urlFormat, AppContext.getInstance().registrationId,
							Logger.urlencode(s));

					DownloadThread rq = new DownloadThread(new DownloadListener() {
						@Override
						public void onEvent(final Object sender, final int what, final int arg1, final Object data) {
							// 3: response received
							if (what == 3)
							{
								try {
									String response = new String((byte[]) data, 0, arg1, "utf-8");
									Logger.log(response);
								} catch (Throwable e) {
									e.printStackTrace();
								}
								
								lastSyncTime = Logger.getStartDateCode();
								
								save();
							}
						}
					}, request);

					rq.startDownload();
				}

			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Selection sort in place, in descending order of count, with no set order for ties. Example:
	 * counts 2,5,3 become 5,2,3 after the first pass and 5,3,2 after the second.
	 */
	static void sortByCount(Vector<UsageStatistics.Entry> e)
	{
		for (int i = 0; i < e.size() - 1; i++)
		{
			UsageStatistics.Entry max = e.elementAt(i);
			int maxIndex = i;
			for (int j = i + 1; j < e.size(); j++)
			{
				UsageStatistics.Entry e1 = e.elementAt(j);
				if (max.count < e1.count)
				{
					max = e1;
					maxIndex = j;
				}
			}
			
			if (maxIndex != i)
			{
				Collections.swap(e, maxIndex, i);
			}
		}
	}
}
