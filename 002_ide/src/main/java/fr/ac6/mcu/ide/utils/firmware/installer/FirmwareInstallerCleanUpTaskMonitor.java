/*
 * Adapts a start, end and cancel task interface to the installer-wide monitor for the post-install
 * clean-up phase, forwarding each call to the wrapped FirmwareInstallerMonitor.
 */
package fr.ac6.mcu.ide.utils.firmware.installer;

public class FirmwareInstallerCleanUpTaskMonitor 
{
    private FirmwareInstallerMonitor monitor;
    
    @SuppressWarnings("unused")
    private FirmwareInstallerCleanUpTaskMonitor(){}
    
    public FirmwareInstallerCleanUpTaskMonitor(FirmwareInstallerMonitor monitor){
        this.monitor = monitor;
    }
    
    public FirmwareInstallerMonitor getParent(){
        return monitor;
    }
    
    public void startTask(long sourceFileSize){
        monitor.startPostInstallCleanUpTask();
    }
    
    public void endTask(boolean isSuccessful){
        monitor.endPostInstallCleanUpTask();
    }
    
    /**
     * Cancellation comes from the application monitor through the parent, which answers false when
     * none is set.
     */
    public boolean isCanceled(){
        return monitor.isCanceled();
    }
}
