/*
 * Manages download tasks keyed by url, saving them through DownloadDb and running them one at a
 * time on a single-thread executor. Public calls change a task's state and then call notify, which
 * first runs scheduleTasks; each event therefore sweeps for idle tasks (state 1), marks them
 * downloading and queues a DownloadTaskRunner. The runner fetches the url, resumes a partial file
 * with a Range request, checks free space, streams to disk and reports back through notify.
 * Listeners receive each event on a new thread, and events for background tasks are not delivered.
 * init loads stored tasks once; exit stops the executor and returns running tasks to idle.
 */
package com.obnoro.tvbrowser.download;

import android.text.TextUtils;

import com.obnoro.tvbrowser.database.DownloadDb;
import com.obnoro.tvbrowser.util.AppFiles;
import com.quamerio.lib.android.util.DeviceInfo;
import com.quamerio.lib.android.util.HttpUtil;
import com.quamerio.lib.android.util.Logger;
import com.quamerio.lib.android.util.StorageUtil;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;

// Task types: 0 = foreground, 1 = background.
// Task states: 1 = idle, 2 = paused, 3 = stopped by error, 4 = downloading, 5 = finished, 6 = deleted.
public enum DownloadManager {

	INSTANCE;
	
	public static final int ERROR_ADD_URL_NOT_VALID = 0;
	public static final int ERROR_ALREADY_EXIST = 1;
	public static final int ERROR_ADD_STORE_DB_FAIL = 2;
	public static final int ADD_SUCCESS = 3;
	public static final int ERROR_DEL_TASK_NOT_FOUND = 4;
	public static final int ERROR_DEL_FROM_DB_FAIL = 5;
	public static final int REMOVE_SUCCESS = 6;
	public static final int ERROR_START_TASK_NOT_FOUND = 7;
	public static final int ERROR_PAUSE_TASK_NOT_FOUND = 8;
	public static final int ERROR_REMOVE_NO_ID_DELIVER = 9;
	public static final int REMOVE_LIST_SUCCESS = 10;
	public static final int TASK_TYPE_CHANGED = 11;
	public static final int ERROR_TASK_IS_DOWNLOADING = 13;
	public static final int ERROR_DOWNLOAD_NO_CONNECTION = 14;
	public static final int ERROR_DOWNLOAD_NO_ENOUGH_STORAGE = 15;
	public static final int DOWNLOAD_SUCCESS = 16;
	public static final int TASK_PAUSED = 17;
	public static final int TASK_STARTED = 18;
	public static final int ERROR_TASK_HAS_CANCELED = 19;
	public static final int TASK_START_DOWNLOAD = 20;
	public static final int TASK_DOWNLOADING = 21;
	
	private static final int KEEP_ALIVE_TIME = 1;
	private static final int NUMBER_OF_CORES = 1;
	
	private static final String TAG = "Download";
	
	/**
	 * True while scheduleTasks runs; notify skips its own scheduling pass while it is set.
	 */
	private boolean mIsScheduling = false;
	private boolean mIsInitialled = false;
	/**
	 * Set by exit and never cleared, so after exit scheduleTasks returns at once.
	 */
	private boolean mIsStopped = false;
	
	/**
	 * A copy-on-write list lets notify iterate while listeners are added or removed on other
	 * threads.
	 */
	private List<DownloadListener> mListeners = new CopyOnWriteArrayList<>();
	/**
	 * Insertion order is kept, so a scheduling pass visits tasks in the order they were restored
	 * or added; iterating still needs the explicit lock taken in scheduleTasks.
	 */
	private Map<String, DownloadTask> mTasks = Collections.synchronizedMap(new LinkedHashMap<String, DownloadTask>());
	/**
	 * Core and maximum size are both 1 with an unbounded queue, so runners execute one at a time
	 * in submission order.
	 */
	private ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES,
		    KEEP_ALIVE_TIME, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	
	public interface DownloadListener {
		void onEvent(int event, DownloadTask data);
	}
	
	public void add(final String url) {
		add(url, 0);
	}

	public void addBackground(final String url) {
		add(url, 1);
	}

	/**
	 * The database delete comes first; only if it succeeds is the task marked deleted (6), dropped
	 * from the map and its file removed. State 6 makes a running runner return at its next chunk
	 * check.
	 */
	public void remove(final String url) {
		DownloadTask task = findTaskByUrl(url);
		if (task == null) {
			notify(ERROR_DEL_TASK_NOT_FOUND);
		} else {
			if (removeFromDb(task)) {
				task.setState(6);
				removeTaskFromMap(task.getUrl());
				removeFile(task.getFilePath());
				notify(REMOVE_SUCCESS, task);
			} else {
				notify(ERROR_DEL_FROM_DB_FAIL);
			}
		}
	}

	/**
	 * Sets the task idle whatever its state, and scheduleTasks then queues it: a paused task goes
	 * 2 to 1 to 4 and a new runner appends from the file's end. The scheduling pass inside notify
	 * sees state 4 and does not queue it again.
	 */
	public void start(String url) {
		DownloadTask task = findTaskByUrl(url);
		if (task == null) {
			notify(ERROR_START_TASK_NOT_FOUND);
		} else {
			task.setState(1);
			scheduleTasks();
			notify(TASK_STARTED, task);
		}
	}

	/**
	 * Only changes the state; a running runner sees 2 before its next read and returns, leaving
	 * the partial file in place.
	 */
	public void pause(String url) {
		DownloadTask task = findTaskByUrl(url);
		if (task == null) {
			notify(ERROR_PAUSE_TASK_NOT_FOUND);
		} else {
			task.setState(2);
			notify(TASK_PAUSED, task);
		}
	}

	/**
	 * Urls with no task, or whose database delete fails, are skipped silently; REMOVE_LIST_SUCCESS
	 * is sent whenever at least one url was passed.
	 */
	public void remove(String... urls) {
		if (urls.length < 1) {
			notify(ERROR_REMOVE_NO_ID_DELIVER);
		} else {
			DownloadTask task = null;
			for (String url : urls) {
				task = findTaskByUrl(url);
				if (task != null) {
					if (removeFromDb(task)) {
						task.setState(6);
						removeTaskFromMap(task.getUrl());
						removeFile(task.getFilePath());
					}
				}
			}
			notify(REMOVE_LIST_SUCCESS);
		}
	}

	public void addOnDownloadListener(DownloadListener listener) {
		mListeners.add(listener);
	}

	public void removeOnDownloadListener(DownloadListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Tasks restored in state 1 are queued immediately by the scheduling pass; later calls do
	 * nothing.
	 */
	public void init() {
		if (!mIsInitialled) {
			restoreTasks();
			scheduleTasks();
			mIsInitialled = true;
		}
	}

	/**
	 * Returns null when there are no tasks at all, but an empty list when tasks exist and none is
	 * foreground (type 0).
	 */
	public List<DownloadTask> getForegroundTasks() {
		List<DownloadTask> foregroundTasks = null;
		List<DownloadTask> list = getTasks();
		if (list.size() < 1) {
			return foregroundTasks;
		} else {
			foregroundTasks = new ArrayList<>();
			for (DownloadTask task : list) {
				if (task.getType() == 0) {
					foregroundTasks.add(task);
				}
			}
		}
		return foregroundTasks;
	}

	/**
	 * shutdownNow interrupts the running worker and drops queued runners; since queued tasks were
	 * already set to 4, the loop returns both running and queued tasks to idle.
	 */
	public void exit() {
		mIsStopped = true;
		try {
			mExecutor.shutdownNow();
		} catch (Exception e){
			e.printStackTrace();
		}
		List<DownloadTask> list = getTasks();
		if (list.size() >= 1) {
			for (DownloadTask task : list) {
				if (task.getState() == 4) {
					task.setState(1);
				}
			}
		}
	}

	private List<DownloadTask> getTasks() {
		List<DownloadTask> tasks = new ArrayList<>();
		tasks.addAll(mTasks.values());
		return tasks;
	}

	private void removeFile(final String path) {
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			file.delete();
		}
	}

	/**
	 * Each idle task is set to 4 before being queued, so a later pass cannot queue the same task
	 * twice.
	 */
	private void scheduleTasks() {
		if (mIsStopped) {
			return;
		}
		mIsScheduling = true;
		if (!mTasks.isEmpty()) {
			synchronized (mTasks) {
				for (DownloadTask task : mTasks.values()) {
					if (task.getState() == 1) {
						task.setState(4);
						mExecutor.execute(new DownloadTaskRunner(task, this));
					}
				}
			}
		}
		mIsScheduling = false;
	}
	
	/**
	 * Tasks are keyed by url, so a url loaded twice keeps only the last task.
	 */
	private void restoreTasks() {
		List<DownloadTask> list = DownloadDb.loadAll();
		if (list != null) {
			for (DownloadTask task : list) {
				mTasks.put(task.getUrl(), task);
			}
		}
	}

	private void notify(int event) {
		notify(event, null);
	}

	private void removeTaskFromMap(final String url) {
		mTasks.remove(url);
	}

	private boolean removeFromDb(DownloadTask task) {
		return DownloadDb.delete(task.getUrl());
	}

	/**
	 * An invalid url is reported with a temporary task that is never stored. For an existing task,
	 * a background request changes nothing; a foreground request turns a background task
	 * foreground, then states 0 to 3 restart, 4 reports downloading, 5 reports success and 6 is
	 * ignored. A new task enters the map only after the database insert succeeds.
	 */
	private void add(String url, final int type) {
		Logger.debug(TAG, "will add task: " + url);
		if (!isUrlValid(url)) {
			notify(ERROR_ADD_URL_NOT_VALID, new DownloadTask(url, type));
		} else {
			DownloadTask task = findTaskByUrl(url);
			if (task != null) {
				if (type == 1) {
					return;
				}
				if (task.getType() != type) {
					task.setType(type);
					notify(TASK_TYPE_CHANGED, task);
				}
				switch (task.getState()) {
				case 0:
				case 1:
				case 2:
				case 3:
					start(task.getUrl());
					break;
				case 4:
					notify(TASK_DOWNLOADING, task);
					break;
				case 5:
					notify(DOWNLOAD_SUCCESS, task);
					break;
				default:		
					break;		
				}
			} else {
				task = new DownloadTask(url, type);
				task.setState(1);
				if (!storeInDb(task)) {
					notify(ERROR_ADD_STORE_DB_FAIL, task);
				} else {
					addTaskToMap(task);
					notify(ADD_SUCCESS, task);
				}
			}
		}
	}

	private void addTaskToMap(DownloadTask task) {
		mTasks.put(task.getUrl(), task);
	}

	private boolean storeInDb(DownloadTask task) {
		return DownloadDb.insert(task.getUrl());
	}

	private DownloadTask findTaskByUrl(String url) {
		return mTasks.get(url);
	}

	private boolean isUrlValid(final String url) {
		return !TextUtils.isEmpty(url) && (url.startsWith("http://")
			|| url.startsWith("https://"));
	}

	/**
	 * Scheduling runs before the background check, so even suppressed events trigger a pass;
	 * events without a task always reach listeners. One thread per listener per event means events
	 * may arrive out of order.
	 */
	private void notify(int event, DownloadTask task) {
		if (!mIsScheduling) {
			scheduleTasks();
		}
		if (task != null) {
			if (task.getType() == 1) {
				return;
			}
		}
		for (DownloadListener listener : mListeners) {
			new NotifyThread(listener, event, task).start();
		}
	}

	/**
	 * Carries one task through the download on the executor thread, calling back into the manager
	 * for every event.
	 */
	private static class DownloadTaskRunner implements Runnable {

		private DownloadTask task;
		private DownloadManager manager;

		private DownloadTaskRunner(DownloadTask task,
				DownloadManager manager) {
			this.task = task;
			this.manager = manager;
		}

		public void run() {
			Logger.debug(DownloadManager.TAG, "run task: " + task.getUrl() + " state: " + task.getState());
			// A task finished or deleted between queueing and running is reported and not
			// downloaded.
			if (task.getState() == 5) {
				manager.notify(DownloadManager.ERROR_ALREADY_EXIST, task);
				return;
			}
			if (task.getState() == 6) {
				manager.notify(DownloadManager.ERROR_TASK_HAS_CANCELED);
				return;
			}
			if (DeviceInfo.isNetworkConnected() == 0) {
				task.setState(3);
				manager.notify(DownloadManager.ERROR_DOWNLOAD_NO_CONNECTION);
				return;
			}
			manager.notify(DownloadManager.TASK_START_DOWNLOAD, task);
			// 1. get length
			String fileName = null;
			Request request = new Request.Builder().url(task.getUrl()).build();
			Response response = null;
			RandomAccessFile raf = null;
			try {
				response = HttpUtil.execute(request);
				if (!response.isSuccessful()) {
					throw new IOException("HTTP " + response.code());
				}
				fileName = parseFileName(response.header("Content-Disposition"));
				Logger.debug(DownloadManager.TAG, "fetch server file name: " + fileName);
				fileName = TextUtils.isEmpty(fileName) ? FilenameUtils.getName(task.getUrl()) : fileName;
				// An unknown length is negative, which skips the completeness and free-space
				// checks below, because both require totalLength greater than 0.
				long totalLength = response.body().contentLength();
				task.setTotalSize(totalLength);
				String path = AppFiles.INSTANCE.getDownloadFolder() + File.separator + fileName;
				task.setFilePath(path);
				// 2. check if file exist
				if (!TextUtils.isEmpty(path)) {
					File file = new File(path);
					if (file.exists()) {
						// Example: the server reports 1000 bytes; a 1000-byte file ends as
						// finished, while a 400-byte file leads to a new request with "bytes=400-"
						// after closing the first body.
						if (totalLength > 0 && file.length() == totalLength) {
							task.setState(5);
							manager.notify(DownloadManager.ERROR_ALREADY_EXIST, task);
							return;
						} else {
							request = new Request.Builder().url(task.getUrl()).addHeader("Range", "bytes=" + file.length() + "-").build();
							if (task.getState() == 6) {
								return;
							}
							response.body().close();
							response = HttpUtil.execute(request);
							if (!response.isSuccessful()) {
								throw new IOException("HTTP " + response.code());
							}
						}
					}
					// 3. check disk space
					long size = StorageUtil.getAvailableSize(AppFiles.INSTANCE.getDownloadRootFolder()) * 1024L;
					if (totalLength > 0 && totalLength - file.length() > size) {
						task.setState(3);
						manager.notify(DownloadManager.ERROR_DOWNLOAD_NO_ENOUGH_STORAGE);
						return;
					}
					// 4. write to file
					raf = new RandomAccessFile(file, "rw");
					InputStream inStream = response.body().byteStream();
					byte[] buffer = new byte[8192];
					int length = 0;
					BufferedInputStream bis = new BufferedInputStream(inStream, 8192);
					raf.seek(raf.length());
					while (true) {
						// Checked before every read, so pause or removal stops within one
						// 8192-byte chunk; returning here skips the finished state, and finally
						// still closes the file and the response.
						if (task.getState() == 6 || task.getState() == 2) {
							return;
						}
						length = bis.read(buffer, 0, 8192);
						// Stops at end of stream or once the file reaches the reported total; e.g.
						// with a total of 1000 and 1000 bytes written, no further write happens.
						if (length < 0 || (task.getTotalSize() > 0 && raf.length() == task.getTotalSize())) {
							break;
						}
						raf.write(buffer, 0, length);
					}
					raf.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				task.setState(3);
				manager.notify(DownloadManager.ERROR_DOWNLOAD_NO_ENOUGH_STORAGE);
				return;
			} finally {
				try {
					if (raf != null) {
						raf.close();
					}
					if (response != null) {
						response.body().close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			task.setState(5);
			try {
				// Runs chmod 644 as an external process so other apps can read the file; a failure
				// is only logged.
				Runtime.getRuntime().exec(new String[] {"chmod", "644", task.getFilePath()});
			} catch (Exception e) {
				e.printStackTrace();
			}
			manager.notify(DownloadManager.DOWNLOAD_SUCCESS, task);
		}

		/**
		 * 解析文件名
		 */
		private String parseFileName(String contentDisposition) {
			// Takes the text between the first two double quotes after "filename" and keeps only
			// the part after the last slash or backslash: 'attachment; filename="dir/movie.mp4"'
			// gives "movie.mp4". An unquoted name returns null, so the url name is used, and "."
			// or ".." are rejected so the path cannot name a folder.
			String result = null;
			if (!TextUtils.isEmpty(contentDisposition)) {
				int pos1 = contentDisposition.indexOf("filename");
				if (pos1 >= 0) {
					int pos2 = contentDisposition.indexOf('\"', pos1);
					if (pos2 >= 0) {
						int pos3 = contentDisposition.indexOf('\"', pos2 + 1);
						if (pos3 >= 0) {
							result = contentDisposition.substring(pos2 + 1, pos3);
							int sep = Math.max(result.lastIndexOf('/'), result.lastIndexOf('\\'));
							if (sep >= 0) {
								result = result.substring(sep + 1);
							}
							if (".".equals(result) || "..".equals(result)) {
								result = null;
							}
						}
					}
				}
			}
			return result;
		}
	}

	/**
	 * Delivers one event to one listener on its own thread, so a slow listener does not block the
	 * caller; a null listener is ignored.
	 */
	private static class NotifyThread extends Thread {

		private DownloadListener listener;
		private int event;
		private DownloadTask task;

		private NotifyThread(DownloadListener listener, int event, DownloadTask task) {
			this.listener = listener;
			this.event = event;
			this.task = task;
		}

		public void run() {
			if (listener != null) {
				listener.onEvent(event, task);
			}
		}
	}
}
