/*
 * Checks whether the firmware download servers can be reached, then measures download speed. The
 * constructor collects the release and patch file names of HAL and standard peripheral firmwares
 * from the supported families and boards. doCheck queues a Ping job and then a PerformanceTest job
 * on one background thread. The ping outcome is kept in status, and the speed test runs only when
 * status is true; the test records maxSpeed and averageSpeed for the getters. Both jobs report
 * progress and check cancellation through the monitor passed to doCheck, which doPerformanceTest
 * also reads directly.
 */
package fr.ac6.mcu.ide.utils.firmware.remotechecker;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.utils.download.DownloadManager;
import fr.ac6.mcu.utils.download.DownloadTask;
import fr.ac6.mcu.utils.download.IDownloadTaskMonitorAdapter;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirmwareRemoteRepositoryChecker  
{
	public static final int DEFAULT_DOWNLOAD_BYTE_AMOUT_FOR_BANDWIDTH_PERFORMANCE_TEST = 10_000_000; // 10 Mo
	/**
	 * Time budget for the speed test. The polling loop sleeps one second per pass and cancels once
	 * its counter exceeds 20, so a download stops after about 21 seconds.
	 */
	public static final int DEFAULT_DOWNLOAD_TIME_AMOUT_FOR_BANDWIDTH_PERFORMANCE_TEST = 20; 
	/**
	 * Prefix of the temporary directory that receives the speed-test download inside the user
	 * firmware repository; the directory is deleted after the test.
	 */
	private static final String DEFAULT_DOWNLOAD_TEMPORARY_DIRECTORY_PREFIX = ".tmp_STM32FirmwareInstall_";
	
	private DownloadManager downloadManager;
	private FirmwareRemoteRepositoryCheckerMonitorAdapter monitor=null;
	/**
	 * These sets are sorted, so the performance test always downloads the alphabetically first HAL
	 * file name, or the first standard one when there are no HAL files.
	 */
	private TreeSet<String> halFirmwareFileNameSet = new TreeSet<String>();
	private TreeSet<String> stdFirmwareFileNameSet= new TreeSet<String>();
	/**
	 * Null until a Ping job finishes, since each Ping run resets it; it then holds the
	 * reachability outcome, which PerformanceTest reads to decide whether to run.
	 */
	private Boolean status;
	/**
	 * These stay null unless a speed-test download was started and its polling loop ended.
	 */
	private Long maxSpeed;
	private Long averageSpeed;
	
	public FirmwareRemoteRepositoryChecker()
	{
		getAllSTM32FirmwareFiles();
		downloadManager = new DownloadManager();
		// One thread and one attempt per task mean a failed connection is reported at once instead
		// of being retried; the two 5000 timeouts bound how long each ping can wait.
		downloadManager.setDefaultThreadCount(1);
		downloadManager.setDefaultPerformanceMode(false);
		downloadManager.setDefaultAllowedAttempCount(1);
		downloadManager.setDefaultHttpReadTimeOut(5000);
		downloadManager.setDefaultHttpConnectionTimeOut(5000);


	}
	
	public void doCheck(FirmwareRemoteRepositoryCheckerMonitorAdapter monitor)
	{
		this.monitor=monitor;
		// The single thread runs Ping to completion before PerformanceTest starts, so
		// PerformanceTest can rely on status already holding the ping outcome. shutdown only stops
		// new submissions: both queued jobs still run, and doCheck returns before either finishes,
		// so results arrive through the monitor's endTask callbacks and the getters.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		
		executor.execute(new Ping(monitor.getPingMonitor()));
		executor.execute(new PerformanceTest(monitor.getPerformanceMonitor()));
		executor.shutdown();
	}
	
	/**
	 * The HashSet collects a firmware listed by both a family and a board only once. Only HAL_LIB
	 * and STD_PERIPH_LIB types are kept, and null release or patch names are skipped.
	 */
	private void getAllSTM32FirmwareFiles() 
	{
		Set<Firmware> firmwareSet= new HashSet<Firmware>();
		for(Family f : MCUIdeResources.getInstance().getSupportedFamilySet(false))
		{
			firmwareSet.addAll(f.getListFirmwares());					
		}
		Set<Board> boardSet = new HashSet<Board>(MCUIdeResources.getInstance().getSupportedBoardSet(false));
		for(Board board : boardSet)
		{
			firmwareSet.addAll(board.getListFirmwares());					
		}
		for(Firmware firmware : firmwareSet)
		{
			if(firmware.getType().equals(Firmware.Type.HAL_LIB))
			{
				if(firmware.getReleaseFileName() != null)
				{
					this.halFirmwareFileNameSet.add(firmware.getReleaseFileName());
				}
				if (firmware.getPatchFileName() != null)
				{
					this.halFirmwareFileNameSet.add(firmware.getPatchFileName());							
				}
			}
			else if (firmware.getType().equals(Firmware.Type.STD_PERIPH_LIB))
			{
				if(firmware.getReleaseFileName() != null)
				{
					this.stdFirmwareFileNameSet.add(firmware.getReleaseFileName());
				}
				if (firmware.getPatchFileName() != null)
				{
					this.stdFirmwareFileNameSet.add(firmware.getPatchFileName());
				}
				
			}
		}
	}
	
	private void doPerformanceTest(IFirmwareRemoteRepositoryPeformanceTestMonitorAdapter monitor)
	{
		// Reads the monitor stored by doCheck, so this must only run after doCheck.
		if(this.monitor.isCanceled())
		{
			return;
		}		
		// Translates download progress for the performance monitor. The total is always reported
		// as the 10,000,000-byte budget, whatever the real file size, and byte counts beyond that
		// budget are not forwarded.
		IDownloadTaskMonitorAdapter downloadMonitor= new IDownloadTaskMonitorAdapter() 
		{
			
			@Override
			public void worked(long byteCount, long totalByteCount, long byteSpeed) 
			{
				if(byteCount<=DEFAULT_DOWNLOAD_BYTE_AMOUT_FOR_BANDWIDTH_PERFORMANCE_TEST)
				{
					monitor.worked(byteCount);
				}
				
			}
			@Override
			public void startTask(long sourceFileSize) 
			{
				monitor.startTask(DEFAULT_DOWNLOAD_BYTE_AMOUT_FOR_BANDWIDTH_PERFORMANCE_TEST);
			}
			
			@Override
			public void endTask(boolean isSuccessful) 
			{
				
			}
			@Override
			public boolean isCanceled() 
			{
				return monitor.isCanceled();
			}
		};
		
		String firmwareFileName = null;
		// When both sets are empty, no file is chosen, nothing is downloaded and the speeds stay
		// null.
		if(halFirmwareFileNameSet.iterator().hasNext())
		{
			firmwareFileName = halFirmwareFileNameSet.iterator().next();
		}
		else
		{
			if(stdFirmwareFileNameSet.iterator().hasNext())
			{
				
				firmwareFileName = stdFirmwareFileNameSet.iterator().next();
			}
		}
		
		if(firmwareFileName != null)
		{
			Path firmwareRepositoryTempInstallPath;
			try 
			{
				// Uses only the first entry of the path-separated repository preference list and
				// creates that directory when it is missing; a failure to create the temporary
				// directory abandons the test.
				File firmwareRepositoryPath = new File(MCUIdePlugin.getDefault().getPreferenceStore().getString("SystemWorkbench.userFirmwareRepositoryLocations").split(File.pathSeparator)[0]);
				if(!firmwareRepositoryPath.exists())
				{
					firmwareRepositoryPath.mkdirs();
				}
				firmwareRepositoryTempInstallPath = Files.createTempDirectory(firmwareRepositoryPath.toPath(), DEFAULT_DOWNLOAD_TEMPORARY_DIRECTORY_PREFIX);
			} 
			catch (IOException e1) 
			{
				e1.printStackTrace();
				return;
			}
			DownloadTask task = new DownloadTask(MCUIdeResources.getInstance().getListServers(),firmwareFileName, firmwareRepositoryTempInstallPath, downloadMonitor);
			if(downloadManager.addTask(task))
			{
				task.setThreadCount(1);
				task.setPerformanceMode(false);
				try 
				{
					if(downloadManager.startAllTasks())
					{
						// Polls once per second. For example, a download whose target file size
						// never exceeds the byte budget is cancelled on the pass where
						// secondCounter reaches 21. An interrupted sleep does not advance the
						// counter.
						int secondCounter=0;
						
						// stop the download once the file is too big or the time budget is spent
						while(!downloadManager.isAllTaskFinished())
						{
							try {
								Thread.sleep(1000);
								secondCounter++;
							} 
							catch (InterruptedException e) 
							{
								e.printStackTrace();
							}
							if(task.getTargetFileSize()>DEFAULT_DOWNLOAD_BYTE_AMOUT_FOR_BANDWIDTH_PERFORMANCE_TEST)
							{
								downloadManager.cancelAllTask();
							}
							else if (secondCounter > DEFAULT_DOWNLOAD_TIME_AMOUT_FOR_BANDWIDTH_PERFORMANCE_TEST)
							{
								downloadManager.cancelAllTask();
							}
						}
						// The speeds are read whether the task finished on its own or was
						// cancelled by the loop above.
						this.maxSpeed = new Long(task.getMaxSpeed());
						this.averageSpeed = new Long(task.getAverageSpeed());
					}
				} 
				// A failed download still has its task removed and its directory deleted below.
				catch (SocketTimeoutException e1) 
				{
				} 
				catch (UnknownHostException e1) 
				{
				}
				catch (MalformedURLException e1) 
				{
				}
				catch (ProtocolException e1) 
				{
				}
				catch (IOException e1) 
				{
				}
					
				// This runs whatever the download outcome, so the shared manager does not keep
				// this task for later pings or tests.
				downloadManager.removeTask(task);
			}
			try
			{
				Thread.sleep(1000);
				FileUtils.delete(firmwareRepositoryTempInstallPath);
			}
			catch (IOException e)
			{
					e.printStackTrace();
			} 
			catch (InterruptedException e) 
			{
				
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Tries the first two names of the list built by buildFirmwareFileNameList, each against the
	 * whole server list, and succeeds on the first reachable one. With the list [a,x,b,y], a is
	 * tried first and x only if a fails. When both fail the result is false, and all four progress
	 * steps have been reported.
	 */
	private boolean doPingSingleServer (IFirmwareRemoteRepositoryPingMonitorAdapter monitor)
	{
		List<String> firmwareFileNameList= new ArrayList<String>();
		firmwareFileNameList.addAll(buildFirmwareFileNameList());

		int attemptLimit=2;

		monitor.startTask(attemptLimit*2); // two progress steps per attempt

		for(int i=0;i<attemptLimit;i++)
		{
			if(monitor.isCanceled())
			{
				return false;
			}
			monitor.worked();
			if (doPing(MCUIdeResources.getInstance().getListServers(), firmwareFileNameList.get(i), monitor))
			{
				// a firmware file is reachable: test finished
				return true;
			}
			monitor.worked();
		}

		return false;

	}

	/**
	 * Checks each server on its own: for every server it walks the file list until one name is
	 * reachable, and it fails as soon as a server has no reachable name. At most twice the server
	 * count of names is tried per server, so with 3 servers that is 6 names. Progress advances one
	 * step per server.
	 */
	private boolean doPingAllServers(IFirmwareRemoteRepositoryPingMonitorAdapter monitor)
	{
		List<String> firmwareFileNameList= new LinkedList<String>();
		firmwareFileNameList.addAll(buildFirmwareFileNameList());
		
		//Test every server, attemptLimit is to avoid infinite loop
		monitor.startTask(MCUIdeResources.getInstance().getListServers().size());
		int attemptLimit=MCUIdeResources.getInstance().getListServers().size()*2; // we double list size
		List<String> serverList=new ArrayList<String>();
		for(String server : MCUIdeResources.getInstance().getListServers())
		{
			// This one-element list is reused so that doPing asks only the current server.
			serverList.clear();
			serverList.add(server);
			int attemptCount=0;
			boolean status=false;
			for(String firmwareFileName : firmwareFileNameList)
			{
				attemptCount++;
				if(monitor.isCanceled())
				{
					return false;
				}
				if(this.doPing(serverList, firmwareFileName, monitor))
				{
					status=true;
					break;
				}
				if(attemptCount>=attemptLimit)
				{
					return false;
				}
			}
			monitor.worked();
			if (status == false)
			{
				return false;
			}
			if(monitor.isCanceled())
			{
				return false;
			}
		}
		return true;
	}
	/**
	 * Builds a list holding every HAL and standard name, alternating between the two kinds so that
	 * the early entries cover both. Example: HAL {a,b} and standard {x,y,z} give a list of size 5.
	 * a and b go to 0 and 2; x goes to 1, and since slot 2 is taken the index jumps to 3. y goes
	 * to 3, and since slot 4 is free, z goes to 4, giving [a,x,b,y,z].
	 */
	private List<String> buildFirmwareFileNameList()
	{
		List<String> firmwareFileNameList= new LinkedList<String>();
		//build a list including all HAL and STD patch/release FW
		
		for(int i=0;i<stdFirmwareFileNameSet.size()+halFirmwareFileNameSet.size();i++)
		{
			firmwareFileNameList.add(null);
		}
		Set<String> firmwareFileNameSet1= new HashSet<String>();
		Set<String> firmwareFileNameSet2= new HashSet<String>();
		// When the sizes are equal, the standard names take the even positions. Order inside each
		// kind follows HashSet iteration, not the sorted order of the source sets.
		if(halFirmwareFileNameSet.size()<stdFirmwareFileNameSet.size())
		{
			firmwareFileNameSet1.addAll(halFirmwareFileNameSet);
			firmwareFileNameSet2.addAll(stdFirmwareFileNameSet);			
		}
		else
		{
			firmwareFileNameSet1.addAll(stdFirmwareFileNameSet);
			firmwareFileNameSet2.addAll(halFirmwareFileNameSet);
		}
		
		// the smaller set goes to the even positions, interleaved with the larger one
		int i=0;
		for(String firmwareFileName :firmwareFileNameSet1)
		{
			firmwareFileNameList.set(i,firmwareFileName);
			i=i+2;
		}
		//the larger set fills the odd positions, then every remaining empty position; with an
		//empty smaller set it fills the list from the start
		i=firmwareFileNameSet1.isEmpty()?0:1;
		for(String firmwareFileName :firmwareFileNameSet2)
		{
			firmwareFileNameList.set(i,firmwareFileName);
			if(firmwareFileNameList.size()>i+1)
			{
				if(firmwareFileNameList.get(i+1)!=null)
				{
					i=i+2;
				}
				else
				{
					i=i+1;
				}
			}
		}
		return firmwareFileNameList;
	}
		
		
	/**
	 * Used when the ENV_SW4STM32_TEST_REMOTE_FIRMWARES variable is set. Every unique file name
	 * must be reachable through the server list, and the first unreachable one fails the whole
	 * check; a name found in both sets is tested once.
	 */
	private boolean doPingAllFirmwareFiles(IFirmwareRemoteRepositoryPingMonitorAdapter monitor)
	{
		Set<String> firmwareFileNameSet= new HashSet<String>();
		firmwareFileNameSet.addAll(halFirmwareFileNameSet);
		firmwareFileNameSet.addAll(stdFirmwareFileNameSet);
		
		monitor.startTask(firmwareFileNameSet.size()*2); // two progress steps per file
		for(String firmwareFileName : firmwareFileNameSet)
		{
			if(monitor.isCanceled())
			{
				return false;
			}
			monitor.worked();
			if(!this.doPing(MCUIdeResources.getInstance().getListServers(), firmwareFileName, monitor))
			{
				return false;
			}
			monitor.worked();
		}
		return true;
	}
	
	/**
	 * A file counts as reachable when the task reports a remote host connection, using the first
	 * repository location as its target directory. Any I/O exception counts as unreachable, and
	 * the finally block removes the task on every path, including the early returns.
	 */
	private boolean doPing(List<String> serverList,String firmwareFileName, IFirmwareRemoteRepositoryPingMonitorAdapter monitor)
	{
		DownloadTask task = new DownloadTask(serverList,firmwareFileName, new File(MCUIdePlugin.getDefault().getPreferenceStore().getString("SystemWorkbench.userFirmwareRepositoryLocations").split(File.pathSeparator)[0]).toPath());
		if(downloadManager.addTask(task))
		{
			try 
			{
				if(!task.isRemoteHostConnectionEstablished())
				{	
					return false;	
				}
			} 
			catch (SocketTimeoutException e1) 
			{
				return false;
			} 
			catch (UnknownHostException e1) 
			{
				return false;
			}
			catch (MalformedURLException e1) 
			{
				return false;
			}
			catch (ProtocolException e1) 
			{
				return false;
			}
			catch (IOException e1) 
			{
				return false;
			}
			finally
			{
				downloadManager.removeTask(task);
			}
		}
		return true;		
	}

	private class Ping implements Runnable
	{
		private IFirmwareRemoteRepositoryPingMonitorAdapter monitor;
		
		public Ping(IFirmwareRemoteRepositoryPingMonitorAdapter monitor) 
		{
			this.monitor=monitor;
			
		}
		
		@Override
		public void run() 
		{
			Thread.currentThread().setName("Remote Checker - Worker");
			// Clears all three results so the getters show no stale values while a new check runs.
			status=null;
			maxSpeed=null;
			averageSpeed=null;
	        
			// Setting the environment variable switches to the stricter all-files check; otherwise
			// the two-name check decides status.
			if(System.getenv("ENV_SW4STM32_TEST_REMOTE_FIRMWARES") != null)
			{
				status=doPingAllFirmwareFiles(monitor);
			}
			else
			{
				status=doPingSingleServer(monitor);
			}
			monitor.endTask();			
		}
	}
	
	private class PerformanceTest implements Runnable
	{
		private IFirmwareRemoteRepositoryPeformanceTestMonitorAdapter monitor;
		
		public PerformanceTest(IFirmwareRemoteRepositoryPeformanceTestMonitorAdapter monitor) 
		{
			this.monitor=monitor;
			
		}
		
		@Override
		public void run() 
		{
			Thread.currentThread().setName("Remote Checker - Worker");
			maxSpeed=null;
			averageSpeed=null;
			// A null or false status skips the download, but endTask is still called, so the
			// monitor is told the job ended either way.
			if(status!=null)
			{
				if(status)
				{
					doPerformanceTest(monitor);
				}
			}
			monitor.endTask();			
		}
	}



	/**
	 * Null until the ping job has finished.
	 */
	public Boolean getStatus() 
	{
		return status;
	}

	public Long getMaxSpeed()
	{
		return maxSpeed;
	}

	public Long getAverageSpeed() 
	{
		return averageSpeed;
	}

}
