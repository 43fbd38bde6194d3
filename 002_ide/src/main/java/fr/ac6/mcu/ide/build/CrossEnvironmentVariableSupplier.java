/*
 * Provides CDT with two build environment variables for a configuration. PATH is prepended with
 * the cross compiler's directory and the make directory. compiler_prefix is replaced with the
 * toolchain's prefix option. Each getVariable or getVariables call builds fresh variable objects
 * from the configuration's toolchain options, which are looked up by superclass id. In the
 * compiler path, ${...} references are resolved first through the Eclipse string variable manager
 * and then, if any remain, through the CDT variable manager.
 */
package fr.ac6.mcu.ide.build;

import fr.ac6.mcu.ide.MCUIdePlugin;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashSet;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.cdtvariables.ICdtVariableManager;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.envvar.IBuildEnvironmentVariable;
import org.eclipse.cdt.managedbuilder.envvar.IConfigurationEnvironmentVariableSupplier;
import org.eclipse.cdt.managedbuilder.envvar.IEnvironmentVariableProvider;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.variables.VariablesPlugin;

/**
 * Manages the path and prefix environment variable
 *
 */
public class CrossEnvironmentVariableSupplier implements
		IConfigurationEnvironmentVariableSupplier {

	/**
	 * Matching PATH ignores case on Windows and is exact elsewhere; compiler_prefix always needs
	 * an exact match, and any other name returns null.
	 */
	@Override
	public IBuildEnvironmentVariable getVariable(String variableName,
			IConfiguration configuration, IEnvironmentVariableProvider provider) {
		
		// Return the appropriate variable if is a supported variable, 
		// null otherwise
		if(PathEnvironmentVariable.isVar(variableName)){	
			return PathEnvironmentVariable.create(configuration);
		} else if ( PrefixEnvironmentVariable.isVar(variableName)) {
			return PrefixEnvironmentVariable.create(configuration);
		}else {
			return null;			
		}
		
	}

	@Override
	public IBuildEnvironmentVariable[] getVariables(
			IConfiguration configuration, IEnvironmentVariableProvider provider) {
		
		// Neither nested class overrides equals or hashCode, so the set compares by identity and
		// always keeps both new objects; the array order is whatever the HashSet iteration gives.
		HashSet<IBuildEnvironmentVariable> envVars = new HashSet<IBuildEnvironmentVariable>();
		
		envVars.add(PathEnvironmentVariable.create(configuration));
		envVars.add(PrefixEnvironmentVariable.create(configuration));

		return envVars.toArray( new IBuildEnvironmentVariable[ envVars.size() ] );
	}

	
	/**
	 * The PATH environment variable
	 */
	private static class PathEnvironmentVariable implements IBuildEnvironmentVariable {

		/**
		 * Public, static and non-final; isVar and getName both read this field.
		 */
		public static String name = "PATH";
		/**
		 * create always sets this to a non-null File; makePath, by contrast, is null when the make
		 * location could not be obtained.
		 */
		private File gccPath;
		private File makePath;
		
		private PathEnvironmentVariable(File gccPath, File makePath) {
			this.gccPath = gccPath;
			this.makePath = makePath;
		}
		
		/**
		 * Creates the object with the information of the GCC compiler path
		 * and the make path
		 */
		public static PathEnvironmentVariable create(IConfiguration configuration){
			// Getting the location of the gcc compiler
			IToolChain toolchain = configuration.getToolChain();
			IOption option = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.path");
			String pathCompiler = (String)option.getValue();

			// Substitution runs only when the path contains a "${" reference; plain paths are used
			// unchanged.
			if(pathCompiler.contains("${")) {
				// Try StringVariableManager
				try {
					// With reportUndefinedVariables set to false, unknown variables do not raise
					// an error; on a CoreException the failure is logged and the path keeps its
					// previous text.
					pathCompiler = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(pathCompiler, false);
				} catch (CoreException e) {
					MCUIdePlugin.log(e);
				}
				
				// A second pass runs only if a "${" reference survived the first one, resolving
				// against the CDT description of this configuration.
				if(pathCompiler.contains("${")) {
					// Try CdtVariableManager
					ICdtVariableManager mngr = CCorePlugin.getDefault().getCdtVariableManager();
					try {
						String resolvedPath = mngr.resolveValue(pathCompiler, "", null, 
								ManagedBuildManager.getDescriptionForConfiguration(configuration));
						// An empty or null result is discarded, so the path stays as the first
						// pass left it.
						if (resolvedPath != null && !resolvedPath.isEmpty())
							pathCompiler = resolvedPath;
					} catch (CdtVariableException e) {
						MCUIdePlugin.log(e);
					}
				}
			}

			File gccRoot = new File(pathCompiler);
			// If a "bin" subfolder exists it replaces the root; for example, "/opt/gcc" with a
			// "/opt/gcc/bin" directory becomes "/opt/gcc/bin".
			File bin = new File(gccRoot, "bin"); // Some packages place executables in the "bin" sub-folder
			if (bin.isDirectory())
				gccRoot = bin;
			String makePath = null;
			try {
				// Each listed exception is only printed, leaving makePath null, so PATH then gets
				// only the compiler directory.
				makePath = MCUIdePlugin.getMakeLocation();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OperationCanceledException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			File makeRoot = null;
			if (makePath != null) {
				makeRoot = new File(makePath);
				File makeBin = new File(makeRoot, "bin"); // Some packages place executables in the "bin" sub-folder
				if (makeBin.isDirectory())
					makeRoot = makeBin;
			}
			return new PathEnvironmentVariable(gccRoot, makeRoot);
		}
		
		public static boolean isVar(String name){			
			// Environment variable names ignore case on Windows, so "Path" also matches there.
			if (Platform.getOS().equals(Platform.OS_WIN32)){
				return name.equalsIgnoreCase(PathEnvironmentVariable.name);
			}else{
				return name.equals(PathEnvironmentVariable.name);
			}
		}	

		@Override
		public String getDelimiter() {
			// Follows the platform's PATH list separator, and is also used inside getValue to join
			// the two directories.
			if (Platform.getOS().equals(Platform.OS_WIN32)){
				return ";";
			}else{
				return ":";
			}
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public int getOperation() {
			// Prepending puts these directories ahead of the existing PATH entries, so their
			// compiler and make are found first.
			return IBuildEnvironmentVariable.ENVVAR_PREPEND;
		}

		@Override
		public String getValue() {
			// On Linux, a gcc path of "/opt/gcc/bin" and a make path of "/opt/make/bin" give
			// "/opt/gcc/bin:/opt/make/bin"; without a make path, only the gcc part is returned.
			String value = "";
			if(gccPath!= null) {
				value += gccPath.getAbsolutePath();
			}
			if (makePath != null) {
				value += getDelimiter() + makePath.getAbsolutePath();
			}	
			return value;
		}
	}
	
	
	/**
	 * The prefix environment variable
	 */
	private static class PrefixEnvironmentVariable implements IBuildEnvironmentVariable {

		public static String name = "compiler_prefix";
		private String prefix;

		private PrefixEnvironmentVariable(String prefix) {
			this.prefix = prefix;
		}
		
		/**
		 * Creates the object with the GCC compiler prefix
		 */
		public static PrefixEnvironmentVariable create(IConfiguration configuration){
			// Getting the prefix option
			IToolChain toolchain = configuration.getToolChain();		
			IOption option = toolchain
			.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.prefix");
			// The option value is cast directly to String and stored as is, with no variable
			// substitution, unlike the PATH compiler path.
			String prefixCompiler = (String)option.getValue();
			
			return new PrefixEnvironmentVariable(prefixCompiler);
		}
		
		public static boolean isVar(String name){
			// The name is always compared case-sensitively, unlike PATH on Windows.
			return name.equals(PrefixEnvironmentVariable.name);
		}	

		@Override
		public String getDelimiter() {
			// A null delimiter marks the value as a single string rather than a list.
			return null;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public int getOperation() {
			// Replacing means any existing compiler_prefix value is overwritten by the toolchain
			// option.
			return IBuildEnvironmentVariable.ENVVAR_REPLACE;
		}

		@Override
		public String getValue() {
			return prefix;
		}
	}

}
