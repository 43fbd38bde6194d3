/*
 * Turns the user's preference-store choices into build settings for new projects. The two dialect
 * methods look up the chosen C or C++ dialect value in the cross toolchain's executable project
 * type, compare its enumerated id with that option's default, and return the id only when it
 * differs, else an empty string. setInfoParallelBuild copies the parallel-build choices onto a
 * configuration and its builder. The private helpers share one pattern: fetch every extension
 * configuration of a fixed toolchain and project type, then scan each tool's options whose base id
 * contains the given option id. Every method reads the one static store field.
 */
package fr.ac6.mcu.ide.utils;

import fr.ac6.mcu.ide.MCUIdePlugin;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IMultiConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;

public class ProjectGeneratorUtils {

	    public final static String PREF_USER_CDIALECT_COMPILER_OPTION = "SystemWorkbench.userCDialectCompilerOption";
	    public static final String PREF_USER_CPPDIALECT_FOR_CPPProject_COMPILER_OPTION = "SystemWorkbench.userCppDialectForCPPProjectCompilerOption";
	  	public static final String PREF_USER_PARALLEL_BUILD_ENABLE = "SystemWorkbench.userParallelBuildEnable";
	  	public static final String PREF_USER_PARALLEL_BUILD_OPTIMAL_ENABLE = "SystemWorkbench.userParallelBuildOptimalEnable";
	  	public static final String PREF_USER_PARALLEL_BUILD_NB_JOBS_ENABLE = "SystemWorkbench.userParallelBuildNbJobsEnable";
	  	public static final String PREF_USER_PARALLEL_BUILD_NB_JOBS = "SystemWorkbench.userParallelBuildNbJobs";
	  	public static final String PREF_USER_PARALLEL_BUILD_UNLIMITEDENABLE = "SystemWorkbench.userParallelBuildUlimitedEnable";
	  	
	  	/**
	  	 * Looked up once, when the class is initialized, and shared by every method here.
	  	 */
	  	static IPreferenceStore store = MCUIdePlugin.getDefault().getPreferenceStore();
	  	
	 	/**
	 	 * Callers get "" in three cases: a null id, no matching option, or a choice whose id
	 	 * equals the default ignoring case. A lookup with no match already yields "", so returning
	 	 * it unchanged gives the same empty result.
	 	 */
	 	public static String isCDialectCProjectMustBeChanged() {
	 	 	String prefCDialectCProject = "";
	 	 	String indexPrefCDialectCProject = "";
	 	 	String defaultValueCDialectCProject = "";
	 	 	
	 	 // Read preference request from Preferences Menu 	
	 		prefCDialectCProject = store.getString(ProjectGeneratorUtils.PREF_USER_CDIALECT_COMPILER_OPTION);
	 		// The stored preference is taken as the option's value name and turned into its
	 		// enumerated id, so both sides of the comparison below are ids.
	 		indexPrefCDialectCProject = ProjectGeneratorUtils.getIndexCDialect("gnu.c.compiler.option.dialect.std",prefCDialectCProject);
	 		
	 		defaultValueCDialectCProject =  getDefaultCDialect("gnu.c.compiler.option.dialect.std");
			if(indexPrefCDialectCProject != null)
			{	if(!indexPrefCDialectCProject.equalsIgnoreCase(defaultValueCDialectCProject))
				{
					return indexPrefCDialectCProject;
				}
				else
					return "";
			}
			else
			{
				return "";
			}
	 	}
	 	
	 	/**
	 	 * Same steps as the C method, with the C++ preference key and the C++ dialect option id.
	 	 */
	 	public static String isCPPDialectCPPProjectMustBeChanged() {
	 	 	String prefCPPDialectCPPProject = "";
	 	 	String indexPrefCPPDialectCPPProject = "";
	 	 	String defaultValueCPPDialectCPPProject = "";
	 	 	
	 	 // Read preference request from Preferences Menu 	
	 		prefCPPDialectCPPProject = store.getString(ProjectGeneratorUtils.PREF_USER_CPPDIALECT_FOR_CPPProject_COMPILER_OPTION);
	 		indexPrefCPPDialectCPPProject = ProjectGeneratorUtils.getIndexCDialect("gnu.cpp.compiler.option.dialect.std",prefCPPDialectCPPProject);
	 		
	 		defaultValueCPPDialectCPPProject =  getDefaultCDialect("gnu.cpp.compiler.option.dialect.std");
			if(indexPrefCPPDialectCPPProject != null)
			{	if(!indexPrefCPPDialectCPPProject.equalsIgnoreCase(defaultValueCPPDialectCPPProject))
				{
					return indexPrefCPPDialectCPPProject;
				}
				else
					return "";
			}
			else
			{
				return "";
			}
	 	}
	 	
	 	/**
	 	 * Does nothing unless the enable preference reads "true" ignoring case. The three
	 	 * job-count blocks run in order: optimal (-1), fixed count, then unlimited
	 	 * (Integer.MAX_VALUE). Each overwrites the last, so when several flags are set the last
	 	 * wins; optimal and unlimited both true leave Integer.MAX_VALUE. A config may pass both
	 	 * instanceof tests, and each applies independently.
	 	 */
	 	public static void setInfoParallelBuild(IConfiguration config) {
	 		
   	 	 	// Read preference request from Preferences Menu 
  	 	
	 		boolean bParallelEnable = ((store.getString(ProjectGeneratorUtils.PREF_USER_PARALLEL_BUILD_ENABLE)).equalsIgnoreCase("true"))?true:false;
	 		boolean bParallelOptimalEnable = ((store.getString(ProjectGeneratorUtils.PREF_USER_PARALLEL_BUILD_OPTIMAL_ENABLE)).equalsIgnoreCase("true"))?true:false;
	 		boolean bParallelNbJobsEnable = ((store.getString(ProjectGeneratorUtils.PREF_USER_PARALLEL_BUILD_NB_JOBS_ENABLE)).equalsIgnoreCase("true"))?true:false;
	 		
	 		String	tmp = store.getString(ProjectGeneratorUtils.PREF_USER_PARALLEL_BUILD_NB_JOBS);
	 		
	 		int 	aParallelBuildnbJobs;
	 		// An empty count falls back to the processor-based optimum. Text that is not an
	 		// integer makes parseInt throw NumberFormatException, outside the try below and even
	 		// when parallel build is off.
	 		if(tmp.isEmpty())
	 		{
	 			aParallelBuildnbJobs = ProjectGeneratorUtils.getOptimalParallelJobNum();
	 		}
	 		else
	 		{
	 			aParallelBuildnbJobs = Integer.parseInt(tmp);
	 		}
	 			
	 		boolean bParallelUnlimitedEnable = ((store.getString(ProjectGeneratorUtils.PREF_USER_PARALLEL_BUILD_UNLIMITEDENABLE)).equalsIgnoreCase("true"))?true:false;
	 		
	 	   if(bParallelEnable)
		   {
	  			/* Set Parallel Build From Menu */
	  			IBuilder bld = config.getBuilder();
	  	          
	  			// A CoreException from a builder setter is printed and every later step in the
	  			// block is skipped, leaving earlier changes in place.
	  			try {
						bld.setParallelBuildOn(bParallelEnable);
				
					    if(config instanceof Configuration)
					    {
					    		Configuration data = (Configuration)config;
					    		data.setParallelDef(bParallelEnable);
					    }
					    if(config instanceof IMultiConfiguration)
					    {
					    		IMultiConfiguration data = (IMultiConfiguration)config;
					    		data.setParallelDef(bParallelEnable);
					    }	
					    
					     if(bParallelOptimalEnable)
						 {
					 		 if(config instanceof Configuration)
						     {
					 		    	 Configuration data = (Configuration)config;
							    	 data.setParallelNumber(-1);	//Enable Optimal Nb Jobs
						     }
					    	 
						     if(config instanceof IMultiConfiguration)
						     {
						    		 IMultiConfiguration data = (IMultiConfiguration)config;
						    		 data.setParallelNumber(-1);	//Enable Optimal Nb Jobs
						     }
						     bld.setParallelizationNum(-1);	//Enable Optimal Nb Jobs
						 }
					    
					    
					     if(bParallelNbJobsEnable)
						 {
					    	 if(config instanceof Configuration)
						     {
					    		 Configuration data = (Configuration)config;
						    	 data.setParallelNumber(aParallelBuildnbJobs);	//Set the Nb Jobs
						     }
					    	 
						     if(config instanceof IMultiConfiguration)
						     {
						    	 IMultiConfiguration data = (IMultiConfiguration)config;
						    	 data.setParallelNumber(aParallelBuildnbJobs);	//Set the Nb Jobs
						     }
					    	 bld.setParallelizationNum(aParallelBuildnbJobs);	//Set the Nb Jobs
						 }
					     
					     if(bParallelUnlimitedEnable)
						 {
					 		 if(config instanceof Configuration)
						     {
					    		Configuration data = (Configuration)config;
						     	data.setParallelNumber(Integer.MAX_VALUE);	//Enable Unlimited Run Job in Parallel
						     }
					    	 
					 		 if(config instanceof IMultiConfiguration)
						     {
						     IMultiConfiguration data = (IMultiConfiguration)config;
						     data.setParallelNumber(Integer.MAX_VALUE);	//Enable Unlimited Run Job in Parallel
						     }
					 		bld.setParallelizationNum(Integer.MAX_VALUE);	//Enable Unlimited Run Job in Parallel
						 }
				
				} catch (CoreException e) {
						e.printStackTrace();
				}
	  			
		   }
	 	}
	 	
    /**
     * Available processors, minus one on macOS when there are at least two: eight processors on
     * macOS give 7, one gives 1, and other systems get the count unchanged.
     */
    public static int getOptimalParallelJobNum() {
      int j = Runtime.getRuntime().availableProcessors();
      if (j > 1 && Platform.getOS().equals(Platform.OS_MACOSX)) --j;
      return j;
    }  
    	
    /**
     * Returns the enumerated id of value name idCDialect for the matching option, or "" when no
     * option's base id contains idOption. The break leaves only the option loop, so later tools
     * and configurations are still scanned and the last match wins. A BuildException is printed
     * and keeps the previous result.
     */
    private static String getIndexCDialect(String idOption, String idCDialect)
    {
    	String ret = "";
    	
		IToolChain managedToolChain = ManagedBuildManager.getExtensionToolChain("fr.ac6.managedbuild.toolchain.gnu.cross.base");
		IProjectType projType = ManagedBuildManager.getProjectType("fr.ac6.managedbuild.target.gnu.cross.exe");
		IConfiguration configs[] = ManagedBuildManager.getExtensionConfigurations(managedToolChain, projType);
	
		for (IConfiguration cfg : configs)
		{
			for (ITool o : cfg.getTools())
			{
				for (IOption opt : o.getOptions())
				{
					if(opt.getBaseId().contains(idOption))
					{
						try {
							ret = opt.getEnumeratedId(idCDialect);
							break;
						} catch (BuildException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return ret;
    }
     
    /**
     * Reverse of getIndexCDialect: returns the first applicable value name whose enumerated id
     * equals idx ignoring case, or "" when none does. A BuildException on one value is printed and
     * the scan moves on.
     */
    private static String getValueCDialect(String idOption, String idx)
    {
    	String ret = "";
    	
		IToolChain managedToolChain = ManagedBuildManager.getExtensionToolChain("fr.ac6.managedbuild.toolchain.gnu.cross.base");
		IProjectType projType = ManagedBuildManager.getProjectType("fr.ac6.managedbuild.target.gnu.cross.exe");
		IConfiguration configs[] = ManagedBuildManager.getExtensionConfigurations(managedToolChain, projType);
	
		for (IConfiguration cfg : configs)
		{
			for (ITool o : cfg.getTools())
			{
				for (IOption opt : o.getOptions())
				{
					if(opt.getBaseId().contains(idOption))
					{
						for(String s : opt.getApplicableValues())
						{
							try {
								String x = opt.getEnumeratedId(s);
								if(x.equalsIgnoreCase(idx))
								{
									return s;
								}
							} catch (BuildException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		return ret;
    }

    /**
     * Returns the id of the selected enum of the first matching option whose value type is
     * ENUMERATED. Matches of other types are passed over, and "" comes back when none qualifies.
     */
    private static String getDefaultCDialect(String idOption)
    {
      	String ret = "";
    	
		IToolChain managedToolChain = ManagedBuildManager.getExtensionToolChain("fr.ac6.managedbuild.toolchain.gnu.cross.base");
		IProjectType projType = ManagedBuildManager.getProjectType("fr.ac6.managedbuild.target.gnu.cross.exe");
		IConfiguration configs[] = ManagedBuildManager.getExtensionConfigurations(managedToolChain, projType);
	
		for (IConfiguration cfg : configs)
		{
			for (ITool o : cfg.getTools())
			{
				for (IOption opt : o.getOptions())
				{
					if(opt.getBaseId().contains(idOption))
					{
						try {
							int valueType = opt.getValueType();
							if (valueType == IOption.ENUMERATED) {
								// The selected enum is turned into its name and then back into
								// an id, so the result compares with what getIndexCDialect
								// returns.
								String Val = opt.getSelectedEnum();
								Val = opt.getEnumName(Val);
								Val = opt.getEnumeratedId(Val);
								return Val;
							}
						} catch (BuildException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return ret;
    }
}
