/*
 * Adapts two monitor interfaces onto one set of abstract callbacks, so a subclass handles ping and
 * speed-test progress with plain methods. The checker's doCheck fetches pingMonitor and
 * performanceMonitor through the getters and hands them to its two jobs. Both monitors forward
 * isCanceled to the same outer method, so one cancel stops both jobs.
 */
package fr.ac6.mcu.ide.utils.firmware.remotechecker;

public abstract class FirmwareRemoteRepositoryCheckerMonitorAdapter
{
	/**
	 * startTask receives a total of progress steps rather than a server count, for example 4 for
	 * the two-name check.
	 */
	private IFirmwareRemoteRepositoryPingMonitorAdapter pingMonitor= new IFirmwareRemoteRepositoryPingMonitorAdapter() 
	{
		@Override
		public void worked() 
		{
			workedPingTask();
		}
		@Override
		public void startTask(int serverCount) 
		{					
			startPingTask(serverCount);
		}
		@Override
		public boolean isCanceled() 
		{
			return FirmwareRemoteRepositoryCheckerMonitorAdapter.this.isCanceled();
		}
		@Override
		public void endTask() {
			endPingTask();
		}
	};
	
	/**
	 * Its startTask receives the checker's fixed 10,000,000-byte budget, not the size of the
	 * downloaded file.
	 */
	private IFirmwareRemoteRepositoryPeformanceTestMonitorAdapter performanceMonitor= new IFirmwareRemoteRepositoryPeformanceTestMonitorAdapter() 
	{
		
		@Override
		public void worked(long byteCount) 
		{
			workedPerformanceTestTask(byteCount);

		}
		
		@Override
		public void startTask(long sourceFileSize) 
		{
			startPerformanceTestTask(sourceFileSize);
		}
		
		@Override
		public boolean isCanceled() 
		{
			return FirmwareRemoteRepositoryCheckerMonitorAdapter.this.isCanceled();
		}

		@Override
		public void endTask() {
			endPerformanceTestTask();
		}
	};
	
	
	public abstract void workedPingTask();
	
	public abstract void startPingTask(int serverCount);

	public abstract void endPingTask();

	public abstract void workedPerformanceTestTask(long byteCount);
	
	public abstract void startPerformanceTestTask(long sourceFileSize);

	public abstract void endPerformanceTestTask();
	
	public abstract boolean isCanceled();

	public IFirmwareRemoteRepositoryPingMonitorAdapter getPingMonitor() {
		return pingMonitor;
	}

	public IFirmwareRemoteRepositoryPeformanceTestMonitorAdapter getPerformanceMonitor() {
		return performanceMonitor;
	}
	
}
