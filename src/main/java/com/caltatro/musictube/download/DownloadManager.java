/*
 * Keeps the list of downloaded and downloading tracks. Each track lives in a folder under the
 * download directory, named by its resolved id and holding a meta.info record and a video.mp4
 * file. request may hold a track for 30 seconds while an ad session is active, then hands it to
 * startDownload and startTask, which create a DownloadTask and start it either directly or after
 * its stream details are fetched. Tasks report back through onEvent, where 1349 saves metadata and
 * 1350 ends a download, schedules retries while trackCount is below 3 and starts the next queued
 * track. The entries, activeTasks and waitingQueue vectors are shared by these paths, and
 * cachedBytes sums entry sizes for trimCache.
 */
package com.caltatro.musictube.download;

import android.widget.Toast;

import app.codec.ByteReader;
import app.codec.ByteWriter;
import app.codec.DownloadListener;
import app.codec.FileUtil;
import app.codec.Logger;

import com.caltatro.musictube.AppConfig;
import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.views.playing.VideoLoader;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class DownloadManager implements DownloadListener {
	/**
	 * Receives a track each time its download state or progress changes, so a view can redraw it.
	 */
	public interface EntryListener {
		void onUpdate(Track entry);
	}

	EntryListener listener;
	MainActivity activity;

	/**
	 * In-memory tracks that have a folder on disk, matched by artistId (the resolved id, which is
	 * also the folder name) in findByPath.
	 */
	Vector<Track> entries = new Vector<Track>(10);

	/**
	 * Track waiting out the 30-second delay in request; a later delayed request replaces it.
	 */
	Track pendingEntry = null;
	Timer timer;

	// for tasks waiting
	Vector<Track> waitingQueue = new Vector<Track>();
	// for active tasks
	Vector<DownloadTask> activeTasks = new Vector<DownloadTask>(5);

	/**
	 * Loading from disk comes first so that trimCache sees the stored tracks and their sizes.
	 */
	public DownloadManager(MainActivity activity) {
		this.activity = activity;
		loadFromDisk();
		trimCache(false);
	}

	/**
	 * Sum of discNumber (bytes on disk) over loaded and finished entries; deletions subtract from
	 * it.
	 */
	long cachedBytes = 0;

	/**
	 * Acts only when free storage is under 300 MB, the total exceeds 4 GB, or deleteall is set.
	 * Without deleteall it removes up to a third of the entries, at least one: first tracks
	 * missing from the history playlist, then, with what is left of that budget, history tracks
	 * from the last playlist position backwards. For example, 7 entries give max 2.
	 */
	public final void trimCache(boolean deleteall) {
		try {
			if (AppContext.getFreeStorageMb() < 300 || cachedBytes > 4096l * 1024 * 1024 || deleteall) {// 300M
				Vector<Track> playlist = AppContext.getInstance()
						.getHistoryPlaylist().tracks;

				int max = entries.size() / 3;
				if (max == 0) {
					max = 1;
				}

				// deleteEntry skips the track currently playing, so the index steps back only when
				// the list actually shrank.
				if (deleteall) {
					for (int i = 0; i < entries.size(); i++) {
						Track entry = entries.elementAt(i);
						int preLen = entries.size();
						deleteEntry(entry);
						if (entries.size() < preLen) {
							cachedBytes -= entry.discNumber;
							i--;
						}
					}
					// Also clears folders in the directory that have no entry.
					FileUtil.deleteAll(AppConfig.downloadDir);
					return;
				}
				for (int i = 0; i < entries.size(); i++) {
					Track entry = entries.elementAt(i);

					boolean found = false;
					for (int j = 0; j < playlist.size(); j++) {
						if (entry.isSameTrack(playlist.elementAt(j))) {
							found = true;
							break;
						}
					}

					// Each attempt to remove a track outside history uses up one slot of max.
					if (found == false) {
						cachedBytes -= entry.discNumber;
						int preLen = entries.size();
						deleteEntry(entry);
						if (entries.size() < preLen) {
							i--;
						}
						max--;
					}
					if (max <= 0) {
						break;
					}
				}

				// Any budget left goes to history tracks, matched to entries by resolved id.
				for (int i = playlist.size() - 1; i >= 0 && max > 0; i--) {
					Track entry = playlist.elementAt(i);

					// Writes the resolved id into the playlist track so findByPath can match it
					// against folder names.
					entry.artistId = AppContext.getInstance().resolveId(
							entry.trackId);
					Track current = findByPath(entry.artistId);
					if (current != null) {
						cachedBytes -= current.discNumber;
						deleteEntry(current);
						max--;
					}
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public final void setListener(EntryListener listener) {
		this.listener = listener;
		if (this.listener == null) {
		}
	}

	public final Vector<Track> getEntries() {
		// Returns the live vector that the manager itself modifies, not a copy.
		return entries;
	}

	/**
	 * Cancels a delayed request and releases every active task. Before that, tasks that were
	 * downloading (2), or queued (1) with bytes on disk, are marked 4, the state startTask resumes
	 * from, and their meta is saved.
	 */
	public final void stopAll() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			pendingEntry = null;
		}

		for (int i = 0; i < activeTasks.size(); i++) {
			DownloadTask task = activeTasks.elementAt(i);
			Track entry = task.entry;
			if ((entry.trackNumber == 1 && entry.discNumber > 0)
					|| entry.trackNumber == 2)
				entry.trackNumber = 4;
			writeMeta(entry);
			task.release();
		}
	}

	/**
	 * Returns 2 if the track is already downloading, 3 if it is already cached, 0 if its id cannot
	 * be resolved or an exception occurs, and 1 once the download is started or scheduled.
	 */
	public final int request(Track entry) {
		int result = 0;

		try {
			if (isDownloading(entry)) {
				Toast.makeText(activity, "Downloading", Toast.LENGTH_SHORT)
						.show();
				return 2;
			}
			if (isCached(entry)) {
				Toast.makeText(activity, "Cached", Toast.LENGTH_SHORT).show();
				return 3;
			}
			String outer = AppContext.getInstance().resolveId(entry.trackId);
			entry.artistId = outer;
			if (outer == null || outer.length() == 0)
				return 0;

			if (activity.isAdSessionActive()) {
				this.pendingEntry = entry;

				Logger.log("------waiting for 30 seconds before queueing the song");
				if (timer != null) {
					timer.cancel();
					timer = null;
				}

				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Identity check: the timer acts only if the same Track object is still
						// the current song. With no active task it starts the download at once;
						// otherwise it joins waitingQueue, which onEvent drains when a task ends.
						if (AppContext.getInstance().getCurrentSong() == pendingEntry) {
							Logger.log("----waiting song is still alive, queue it");
							Track waiting = pendingEntry;
							if (activeTasks.size() == 0) {
								startDownload(waiting);
							} else {
								synchronized (waitingQueue) {
									waitingQueue.add(waiting);
								}
							}
						}
					}
				}, 30000);
			} else {
				startDownload(entry);
			}

			result = 1;
		} catch (Throwable t) {
		}

		return result;
	}

	/**
	 * Clears the track from all three places it can be: the delay timer, the waiting queue and the
	 * active tasks.
	 */
	public final void cancel(Track entry) {
		// stop the task if possible
		if (pendingEntry == entry && timer != null) {
			timer.cancel();
			pendingEntry = null;
		}

		synchronized (waitingQueue) {
			waitingQueue.remove(entry);
		}

		stopTaskFor(entry);
	}

	/**
	 * Returns true only when a new download began, so onEvent can move on to the next queued track
	 * when this gives false. An entry already downloading or cached, or one without a resolved id,
	 * gives false. An older entry with the same folder id is replaced before the meta is reset and
	 * the task started.
	 */
	final boolean startDownload(Track entry) {
		boolean result = false;
		try {
			if (!isDownloading(entry) && !isCached(entry)) {
				String outerId = AppContext.getInstance().resolveId(
						entry.trackId);
				entry.artistId = outerId;
				if (outerId == null || outerId.length() == 0) {
					return result;
				}
				synchronized (activeTasks) {
					// same id entry exists, delete this
					Track current = findByPath(outerId);
					if (current != null) {
						entries.remove(current);
					}
					entries.add(entry);
				}
				Logger.log("----start to download song: " + entry.trackName);
				resetEntry(entry, false);
				startTask(entry);
				this.notifyListener(entry);
				if (activity.shouldShowInterstitial())
					Toast.makeText(activity, "Added to download",
							Toast.LENGTH_SHORT).show();
				result = true;
			}
		} catch (Throwable ex) {
		}
		return result;
	}

	private void notifyListener(Track entry) {
		if (this.listener != null) {
			listener.onUpdate(entry);
		}
	}

	/**
	 * Reuses the in-memory entry for the same folder if there is one, and clears its retry count.
	 * From states 9 (failed) or 5 (finished) the file and progress are wiped; otherwise the bytes
	 * on disk are kept so startTask can resume.
	 */
	public final void restart(Track entry) {
		try {
			Track current = findByPath(entry.artistId);
			// EXISTS?
			if (current == null) {
				synchronized (activeTasks) {
					entries.add(entry);
				}
			} else
				entry = current;

			entry.trackCount = 0;

			String outer = AppContext.getInstance().resolveId(entry.trackId);
			entry.artistId = outer;
			if (outer == null || outer.length() == 0) {
				return;
			}
			if (entry.trackNumber == 9 || entry.trackNumber == 5) {
				resetEntry(entry, true);
			} else {
				resetEntry(entry, false);
			}
			startTask(entry);
			writeMeta(entry);
		} catch (Throwable ex) {
		}
	}

	/**
	 * Works on the stored entry for the folder rather than on the argument. If that entry already
	 * carries quality tags and clip keywords, the task goes straight to onPlayReady; otherwise a
	 * VideoLoader is started with the task as its listener to fetch them.
	 */
	private void startTask(Track entry) {
		Track current = findByPath(entry.artistId);
		if (current != null) {
			synchronized (activeTasks) {
				if (current != null) {
					boolean exists = false;
					String id = current.artistId;
					for (int i = 0; i < entries.size(); i++) {
						if (entries.elementAt(i).artistId.compareTo(id) == 0) {
							exists = true;
							break;
						}
					}
					if (!exists) {
						Track curent = findByPath(current.artistId);
						if (curent != null)
							entries.remove(curent);
						entries.add(current);
					}
					boolean resumed = false;
					String directory = AppConfig.downloadDir + "/" + current.artistId;
					// discNumber can include bytes that were still buffered when the task stopped,
					// so resuming uses the real size of video.mp4 instead.
					if (current.discNumber > 0
							&& (current.trackNumber == 2 || current.trackNumber == 4)) {
						current.discNumber = FileUtil.fileSize(directory,
								"video.mp4");
						if (current.discNumber > 0) {
							resumed = true;
						}
					}

					DownloadTask task = new DownloadTask(this.activity,
							current, directory, "video.mp4", this,
							resumed);
					activeTasks.add(task);
					// trackNumber mirrors the task state, here 1 for queued.
					task.state = task.STATE_QUEUED;
					task.entry.isExplicit = true;
					task.entry.trackNumber = task.state;
					if (task.entry.tags != null && task.entry.tags.size() > 0
							&& task.entry.keywords != null
							&& task.entry.keywords.size() > 0) {
						task.onPlayReady(task.entry);
					} else {
						task.playbackView = new VideoLoader(task);
						task.playbackView.startFetch(task.entry);
					}

					notifyListener(current);
				}
			}
		}
	}

	/**
	 * A downloading or queued entry is set to 4 so that a later startTask resumes it from the
	 * bytes on disk.
	 */
	public final void pause(Track entry) {
		Track fe = findByPath(entry.artistId);
		if (fe != null) {
			if (fe.trackNumber == 2 || fe.trackNumber == 1) {
				fe.trackNumber = 4;
			}
			fe.isExplicit = true;
			stopTaskFor(fe);
			writeMeta(fe);
			notifyListener(fe);
		}
	}

	/**
	 * Each subfolder is one track. Folders whose meta.info cannot be read, or that lack a track
	 * id, are deleted together with their files.
	 */
	private void loadFromDisk() {
		String path = AppConfig.downloadDir;
		try {
			File[] files = FileUtil.listFiles(path);
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) {
					String id = file.getName();
					Track entry = loadEntry(id);
					if (entry == null || entry.trackId == null) {
						String inner = AppConfig.downloadDir + "/" + id;
						FileUtil.deleteFile(inner, "meta.info");
						FileUtil.deleteFile(inner, "video.mp4");
						FileUtil.deleteDir(inner);
					} else {
						entries.add(entry);
						cachedBytes += entry.discNumber;
					}
				}
			}
		} catch (Throwable ex) {
		}
	}

	public static boolean hasStoredFiles() {
		String homedir = AppConfig.downloadDir;
		try {
			File[] files = FileUtil.listFiles(homedir);
			if (files != null && files.length > 0)
				return true;
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		return false;
	}

	public static boolean hasLegacyFiles() {
		// Looks at the sibling path made by replacing musictube2 with musictube in the download
		// directory.
		String path = AppConfig.downloadDir.replace("musictube2", "musictube");
		try {
			File[] files = FileUtil.listFiles(path);
			if (files != null && files.length > 0)
				return true;
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		return false;
	}

	@Override
	public final void onEvent(Object src, int eventCode, int value, Object data) {
		Track t = null;

		if (src instanceof DownloadTask) {
			DownloadTask task = (DownloadTask) src;
			t = task.entry;
		}

		// progress update: store the meta data
		if (eventCode == 1349 && data != null) {
			Track entry = (Track) data;
			writeMeta(entry);
		}

		// download ended, value is the result code (0 = success)
		if (eventCode == 1350) {
			DownloadTask task = (DownloadTask) src;
			Track entry = (Track) data;
			Track current = findByPath(entry.artistId);
			boolean remove = false;
			if (value == 0) {
				current.trackNumber = 5;
				cachedBytes += current.discNumber;
			} else {
				// too much errors
				if (activity.isAdSessionActive() && current.discNumber == 0
						&& current.trackCount >= 3) {
					remove = true;
				}
				if ((value != 10 && current.discNumber == 0 && current.trackCount >= 3)
						|| value == 4) {
					remove = true;
				}

				if (value == 10) {
					MainActivity.getInstance().showToast(
							"Download error: network down!");
				}

				if (value == 5) {
					remove = true;

					// no more storage
					this.activity.runOnUiThread(new Runnable() {
						public void run() {
							if (activity.shouldShowInterstitial()) {
								Toast.makeText(activity,
										"No more space, please cleanup your sdcard!", 1)
										.show();
							} else {
								trimCache(false);
							}
						}
					});
				}

				if (remove) {
					deleteEntry(current);
				} else {
					if (current.discNumber > 0) {
						current.trackNumber = 4;
					} else {
						current.trackNumber = 9;
					}
					current.isExplicit = true;
					notifyListener(current);
				}
			}

			// trackCount limits automatic retries to 3. It is saved and put back around request,
			// so the counter comes out one higher than before. A finished download is not retried.
			if (!remove) {
				writeMeta(current);
				notifyListener(current);

				synchronized (activeTasks) {
					activeTasks.remove(task);
					if (value != 0 && current.trackCount < 3) {
						current.trackCount++;
						int tc = current.trackCount;
						request(current);
						current.trackCount = tc;
					}
				}
			}
		}

		// Takes queued tracks until one actually starts; tracks that are already cached or
		// downloading are dropped from the queue.
		if (eventCode == 1350
				&& waitingQueue.size() > 0) {
			synchronized (waitingQueue) {
				do {
					t = (Track) waitingQueue.firstElement();
					waitingQueue.remove(t);
				} while (startDownload(t) == false && waitingQueue.size() > 0);
			}
		}

		// t is the reporting task's track, or the last track taken from the queue, and gets a
		// final refresh.
		if (t != null) {
			notifyListener(t);
		}
	}

	/**
	 * Expects an entry for this folder in entries, and ignores ids shorter than two characters.
	 * With deleteFile the progress fields are cleared and video.mp4 is removed, so the next task
	 * starts from zero; either way meta.info is rewritten.
	 */
	private void resetEntry(Track entry, boolean deleteFile) {
		String path = entry.artistId;
		if (path == null || path.length() < 2) {
			return;
		}

		Track current = findByPath(entry.artistId);
		if (deleteFile) {
			current.releaseDate = null;
			current.discNumber = 0;
			current.trackCount = 0;
			current.trackNumber = 0;
		}
		writeMeta(current);
		if (deleteFile) {
			String dir = AppConfig.downloadDir + "/" + path;

			if (path.charAt(0) == '/') {
				dir = AppConfig.downloadDir + path;
			}

			FileUtil.makeDirs(dir);
			FileUtil.deleteFile(dir, "video.mp4");
		}

		notifyListener(current);
	}

	/**
	 * meta.info holds the track's own serialized fields, then state, bytes on disk, total bytes
	 * and quality label, in the order that loadEntry reads them back.
	 */
	private static void writeMeta(Track entry) {
		try {
			String homePath = AppConfig.downloadDir + "/" + entry.artistId;

			FileUtil.makeDirs(homePath);

			ByteWriter writer = new ByteWriter(1024);

			entry.writeTo(writer);

			writer.writeInt(entry.trackNumber);
			writer.writeInt(entry.discNumber);
			writer.writeInt(entry.discCount);
			writer.writeString(entry.releaseDate);

			FileUtil.writeFile(writer, homePath, "meta.info");
		} catch (Throwable ex) {
		}
	}

	//
	// delete cached files, unless the entry is the song currently playing
	//
	public final boolean deleteEntry(Track entry) {
		// Returns false, without changes, when the track is the song playing, and true otherwise.
		// The entry's counters are reset and the listener notified before its task is stopped and
		// its folder deleted.
		boolean success = false;

		try {
			Track current = AppContext.getInstance().getCurrentSong();
			if (current != null && entry.isSameTrack(current))
				return success;

			entry.artistId = AppContext.getInstance().resolveId(entry.trackId);
			Track curent = findByPath(entry.artistId);
			entries.remove(curent);

			if (curent != null) {
				entry = curent;
			}

			if (entry != null) {
				entry.trackNumber = 0;
				entry.discNumber = 0;
				entry.isExplicit = true;
				entry.trackCount = 0;
				notifyListener(entry);
				stopTaskFor(entry);
				String inner = AppConfig.downloadDir + "/" + entry.artistId;
				FileUtil.deleteFile(inner, "meta.info");
				FileUtil.deleteFile(inner, "video.mp4");
				FileUtil.deleteDir(inner);
			}

			success = true;
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return success;
	}

	/**
	 * Rebuilds a track from meta.info but takes the bytes done from the size of video.mp4. Records
	 * saved without a quality label or total get their file deleted. Any state other than 9
	 * becomes 4, or 5 when the file size equals the total: a total of 5000000 with a 5000000-byte
	 * file gives 5. A file larger than the total clears both files.
	 */
	public static Track loadEntry(String id) {
		if (id == null || id.length() < 2)
			return null;

		String dir = AppConfig.downloadDir + "/" + id;

		ByteReader reader = FileUtil.readFile(dir, "meta.info");

		Track track = null;

		if (reader != null) {
			track = new Track();
			try {
				track.readFrom(reader);
				// resolveSong may return another Track object, which then receives the saved
				// download fields read next.
				track = AppContext.getInstance().resolveSong(track);
			} catch (Throwable ex) {
			}

			track.trackNumber = reader.readInt();
			track.discNumber = reader.readInt();
			track.discCount = reader.readInt();
			track.releaseDate = reader.readString();

			// to be compatible
			if (track.releaseDate == null || track.releaseDate.length() == 0
					|| track.discCount == 0) {
				FileUtil.deleteFile(dir, "video.mp4");
			}

			track.discNumber = FileUtil.fileSize(dir,
					"video.mp4");

			if (track.trackNumber != 9) {
				track.trackNumber = 4;
				track.discNumber = FileUtil.fileSize(dir, "video.mp4");
			}

			// final check
			if (track.trackNumber == 4 && track.discNumber == track.discCount
					&& track.discCount > 0) {
				track.trackNumber = 5;
			}

			if (track.discNumber > track.discCount && track.trackNumber == 4
					&& track.discCount > 0) {
				// !!!err
				track.discNumber = 0;
				track.isExplicit = true;
				track.trackNumber = 0;
				FileUtil.deleteFile(dir, "video.mp4");
				FileUtil.deleteFile(dir, "meta.info");
			}
		}

		return track;
	}

	/**
	 * Reads the state from disk rather than from entries; only state 5 counts as cached.
	 */
	private static boolean isCached(Track entry) {
		String id = AppContext.getInstance().resolveId(entry.trackId);

		Track fe = loadEntry(id);

		if (fe != null && fe.trackNumber == 5)
			return true;

		return false;
	}

	/**
	 * Matches active tasks with isSameTrack rather than by folder id.
	 */
	private boolean isDownloading(Track entry) {
		boolean result = false;

		for (int i = 0; i < activeTasks.size(); i++) {
			Track e = activeTasks.elementAt(i).entry;
			if (e.isSameTrack(entry)) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Gives a path only for a finished entry (state 5) whose video.mp4 exists; otherwise null.
	 */
	public static String getVideoPath(Track entry) {
		try {
			String id = AppContext.getInstance().resolveId(entry.trackId);
			entry.artistId = id;
			id = entry.artistId;
			Track fe = loadEntry(entry.artistId);

			if (fe != null && fe.trackNumber == 5) {
				String homepath = AppConfig.downloadDir + "/" + id;
				if (FileUtil.fileExists(homepath, "video.mp4"))
					return homepath + "/" + "video.mp4";
			}
		} catch (Throwable ex) {
		}
		return null;
	}

	/**
	 * Linear search on artistId, the folder name.
	 */
	public final Track findByPath(String dir) {
		for (int i = 0; i < entries.size(); i++) {
			Track fe = entries.elementAt(i);
			if (fe.artistId.compareTo(dir) == 0)
				return fe;
		}

		return null;
	}

	/**
	 * Copies download state onto a track object from elsewhere, first from entries and then from
	 * disk. If neither has it, the track is marked as not downloaded.
	 */
	public final void syncState(Track entry) {
		if (entry == null)
			return;

		for (int i = 0; i < entries.size(); i++) {
			Track cur = entries.elementAt(i);
			if (cur.isSameTrack(entry)) {
				entry.discNumber = cur.discNumber;
				entry.discCount = cur.discCount;
				entry.isExplicit = true;
				entry.trackNumber = cur.trackNumber;
				entry.releaseDate = cur.releaseDate;
				return;
			}
		}

		// If the track is not in memory, meta.info is looked up in the folder of its resolved id.
		Track cur = loadEntry(AppContext.getInstance().resolveId(entry.trackId));
		if (cur != null) {
			entry.discNumber = cur.discNumber;
			entry.discCount = cur.discCount;
			entry.isExplicit = true;
			entry.trackNumber = cur.trackNumber;
			entry.releaseDate = cur.releaseDate;
			return;
		}

		entry.discNumber = 0;
		entry.discCount = 0;
		entry.isExplicit = true;
		entry.trackNumber = 0;
	}

	/**
	 * Releases and removes only the first matching task.
	 */
	private void stopTaskFor(Track entry) {
		for (int i = 0; i < activeTasks.size(); i++) {
			DownloadTask ts = activeTasks.elementAt(i);
			if (ts.entry.isSameTrack(entry)) {
				ts.release();
				activeTasks.remove(ts);
				break;
			}
		}
	}
}
