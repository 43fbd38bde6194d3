package fr.ac6.mcu.utils.download;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Download of a file from the first server of a list that serves it (server URL + "/" + file
 * name) into a folder, through the JDK's HTTP client. A file whose size the server tells and whose
 * ranges it serves comes in as many parts as the task has threads, each over its own connection.
 */
public class DownloadTask {

	/**
	 * Read buffer of 64 * 1024 = 65536 bytes.
	 */
	private static final int BLOCK_SIZE = 64 * 1024;

	private final List<String> serverList;
	private final String fileName;
	private final Path destinationDir;
	private final IDownloadTaskMonitorAdapter monitor;
	private int threadCount = 1;
	private int allowedAttemptCount = 1;
	private int httpReadTimeOut = 15000;
	private int httpConnectionTimeOut = 30000;

	private final AtomicLong received = new AtomicLong();
	private volatile long maxSpeed;
	private volatile long averageSpeed;
	private volatile boolean canceled;
	private volatile boolean finished;
	private volatile boolean successful;
	private volatile IOException error;

	public DownloadTask(List<String> serverList, String fileName, Path destinationDir) {
		this(serverList, fileName, destinationDir, null);
	}

	public DownloadTask(List<String> serverList, String fileName, Path destinationDir, IDownloadTaskMonitorAdapter monitor) {
		// The list is copied, so later changes by the caller do not affect the task.
		this.serverList = new ArrayList<>(serverList);
		this.fileName = fileName;
		this.destinationDir = destinationDir;
		this.monitor = monitor;
	}

	public void setThreadCount(int threadCount) {
		// Counts below 1 become 1, here and for attempts.
		this.threadCount = Math.max(1, threadCount);
	}

	/** Has no effect: the download does not depend on it */
	public void setPerformanceMode(boolean performanceMode) {
	}

	void setAllowedAttemptCount(int allowedAttemptCount) {
		this.allowedAttemptCount = Math.max(1, allowedAttemptCount);
	}

	void setHttpReadTimeOut(int milliseconds) {
		this.httpReadTimeOut = milliseconds;
	}

	void setHttpConnectionTimeOut(int milliseconds) {
		this.httpConnectionTimeOut = milliseconds;
	}

	/**
	 * Redirect.NORMAL follows redirects except from HTTPS to HTTP.
	 */
	private HttpClient client() {
		return HttpClient.newBuilder().connectTimeout(Duration.ofMillis(httpConnectionTimeOut))
				.followRedirects(HttpClient.Redirect.NORMAL).build();
	}

	private URI uri(String server) {
		return URI.create(server.endsWith("/") ? server + fileName : server + "/" + fileName); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private HttpRequest.Builder request(String server) {
		// The read timeout becomes the request timeout, and expiry raises HttpTimeoutException.
		return HttpRequest.newBuilder(uri(server)).timeout(Duration.ofMillis(httpReadTimeOut));
	}

	/** Whether a server of the list answers for the file; nothing is downloaded */
	public boolean isRemoteHostConnectionEstablished() throws IOException {
		// This returns false when every server answers without 200 and none fails. It throws the
		// last IOException when none answers 200 and at least one failed.
		IOException last = null;
		for (String server : serverList) {
			try {
				HttpResponse<Void> response = client().send(request(server).method("HEAD", HttpRequest.BodyPublishers.noBody()).build(), //$NON-NLS-1$
						HttpResponse.BodyHandlers.discarding());
				if (response.statusCode() == 200) {
					return true;
				}
			} catch (IOException e) {
				last = e;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		if (last != null) {
			throw last;
		}
		return false;
	}

	/** Downloads the file: each server in turn, each as many times as allowed, until one succeeds */
	void run() {
		// Taken once, so the average speed also spans failed attempts and other servers.
		long start = System.nanoTime();
		try {
			for (String server : serverList) {
				for (int attempt = 0; attempt < allowedAttemptCount && !successful && !isCanceled(); attempt++) {
					try {
						// A retry counts its bytes from zero again.
						received.set(0);
						download(server, start);
						// A download that returns because of a cancellation is not a success.
						successful = !isCanceled();
						error = null;
					} catch (IOException e) {
						error = e;
					} catch (IllegalArgumentException e) {
						// URI.create throws IllegalArgumentException, which is reported as a URL
						// error.
						error = new java.net.MalformedURLException(e.getMessage());
					}
				}
				if (successful || isCanceled()) {
					break;
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			// Set in finally, so a manager polling isAllTaskFinished stops waiting even after an
			// unexpected exception.
			finished = true;
			if (monitor != null) {
				monitor.endTask(successful);
			}
		}
	}

	private void download(String server, long start) throws IOException, InterruptedException {
		Files.createDirectories(destinationDir);
		Path target = destinationDir.resolve(fileName);
		HttpResponse<InputStream> response = client().send(request(server).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
		if (response.statusCode() != 200) {
			// The body is closed to release the connection before failing.
			response.body().close();
			throw new ProtocolException("HTTP " + response.statusCode() + " for " + uri(server)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		long size = response.headers().firstValueAsLong("Content-Length").orElse(-1); //$NON-NLS-1$
		if (monitor != null) {
			monitor.startTask(size);
		}
		boolean ranges = response.headers().firstValue("Accept-Ranges").orElse("").equals("bytes"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Parts are used only with several threads, a positive known size and byte ranges. Each
		// part then opens its own request, so the first body is closed unread.
		if (threadCount > 1 && size > 0 && ranges) {
			response.body().close();
			downloadParts(server, target, size, start);
		} else {
			try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(target)) {
				copy(in, out, size, start);
			}
		}
		// An unknown size (-1) or a cancellation skips the completeness check.
		if (size >= 0 && received.get() != size && !isCanceled()) {
			throw new IOException("Incomplete download of " + fileName); //$NON-NLS-1$
		}
	}

	/** Downloads the file in as many ranges as the task has threads, each written at its offset */
	private void downloadParts(final String server, final Path target, final long size, final long start) throws IOException, InterruptedException {
		// This creates or truncates the file to zero bytes. Writes at an offset past the end make
		// it grow.
		Files.write(target, new byte[0]);
		ExecutorService executor = Executors.newFixedThreadPool(threadCount);
		List<Future<Void>> parts = new ArrayList<>();
		// Rounded up: a size of 10 with 3 threads gives 4, so the ranges are 0-3, 4-7 and 8-9.
		long partSize = (size + threadCount - 1) / threadCount;
		for (long from = 0; from < size; from += partSize) {
			final long first = from;
			// The range end is inclusive, as the Range header requires.
			final long last = Math.min(size, from + partSize) - 1;
			parts.add(executor.submit(new Callable<Void>() {
				@Override
				public Void call() throws IOException, InterruptedException {
					HttpResponse<InputStream> response = client().send(
							request(server).header("Range", "bytes=" + first + "-" + last).GET().build(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							HttpResponse.BodyHandlers.ofInputStream());
					try (InputStream in = response.body(); FileChannel out = FileChannel.open(target, StandardOpenOption.WRITE)) {
						// Only 206 means the server sent the requested range; a 200 would carry
						// the whole file.
						if (response.statusCode() != 206) {
							throw new ProtocolException("HTTP " + response.statusCode() + " for a part of " + uri(server)); //$NON-NLS-1$ //$NON-NLS-2$
						}
						out.position(first);
						// received is shared by all parts, so progress and the final size check
						// see their sum.
						copy(in, Channels.newOutputStream(out), size, start);
					}
					return null;
				}
			}));
		}
		// shutdownNow in finally interrupts the parts still running when one fails.
		executor.shutdown();
		try {
			for (Future<Void> part : parts) {
				part.get();
			}
		} catch (ExecutionException e) {
			// The cause is unwrapped, so the caller can still tell the error type.
			throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
		} finally {
			executor.shutdownNow();
		}
	}

	private void copy(InputStream in, OutputStream out, long size, long start) throws IOException {
		byte[] block = new byte[BLOCK_SIZE];
		long blockStart = System.nanoTime();
		// A cancellation leaves the loop normally, without an exception, and the last block read
		// is not written.
		for (int read; (read = in.read(block)) >= 0 && !isCanceled();) {
			out.write(block, 0, read);
			long total = received.addAndGet(read);
			long now = System.nanoTime();
			// 65536 bytes in 500,000,000 ns gives 131072 bytes per second. Math.max avoids
			// dividing by zero.
			long speed = read * 1_000_000_000L / Math.max(1, now - blockStart);
			blockStart = now;
			maxSpeed = Math.max(maxSpeed, speed);
			averageSpeed = total * 1_000_000_000L / Math.max(1, now - start);
			if (monitor != null) {
				monitor.worked(total, size, speed);
			}
		}
	}

	void cancel() {
		canceled = true;
	}

	private boolean isCanceled() {
		// Either cancel() or the monitor stops the download.
		return canceled || (monitor != null && monitor.isCanceled());
	}

	boolean isFinished() {
		return finished;
	}

	/** Whether the file was downloaded whole */
	public boolean isSuccessful() {
		return successful;
	}

	/** The error of the last attempt when the download failed, null otherwise */
	public IOException getError() {
		return error;
	}

	/** The size of the downloaded file so far */
	public long getTargetFileSize() {
		return received.get();
	}

	/** The highest speed seen, in bytes per second */
	public long getMaxSpeed() {
		return maxSpeed;
	}

	/** The mean speed since the start, in bytes per second */
	public long getAverageSpeed() {
		return averageSpeed;
	}
}
