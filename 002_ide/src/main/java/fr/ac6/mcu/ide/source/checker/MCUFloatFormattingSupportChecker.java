package fr.ac6.mcu.ide.source.checker;

import fr.ac6.mcu.ide.MCUIdePlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.codan.core.cxx.model.AbstractIndexAstChecker;
import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTInitializerClause;
import org.eclipse.cdt.core.dom.ast.IASTLiteralExpression;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Detects {@code scanf} or {@code printf} alike function calls which uses
 * floating point format.<br>
 *
 */
public class MCUFloatFormattingSupportChecker extends AbstractIndexAstChecker {
	/**
	 * Problem ID.
	 */
	private final static String ER_ID = "fr.ac6.mcu.ide.source.checker.libnano.problem";
	
	/**
	 * Regular expression which matches a float-related format specifier from a
	 * string.
	 */
	private final static Pattern FLOAT_FORMAT_PATTERN = Pattern
		.compile("%[\\-\\+ 0#]?[0-9]*[.0-9\\*]*[lL]?[aAeEfFgG]");
	
	/**
	 * Vulnerable functions.
	 */
	private final static VulnerableFunction VULNERABLE_FUNCTIONS[] = {
		new VulnerableFunction("scanf",    0),
		new VulnerableFunction("fscanf",   1),
		new VulnerableFunction("fwscanf",  1),
		new VulnerableFunction("wscanf",   0),
		new VulnerableFunction("swscanf",  1),
		new VulnerableFunction("sscanf",   1),
		new VulnerableFunction("printf",   0),
		new VulnerableFunction("fprintf",  1),
		new VulnerableFunction("dprintf",  1),
		new VulnerableFunction("sprintf",  1),
		new VulnerableFunction("snprintf", 2),
		new VulnerableFunction("vprintf",  0),
		new VulnerableFunction("vfprintf", 1),
		new VulnerableFunction("vdprintf", 1),
		new VulnerableFunction("vsprintf", 1),
		new VulnerableFunction("vsnprintf", 2)
	};
	
	/**
	 * scanf name.
	 */
	private final static String SCANF = "scanf";

	/**
	 * printf name.
	 */
	private final static String PRINTF = "printf";

	/**
	 * Functions Name Pattern.
	 */
	private final static Pattern FUNCTIONS_PATTERN = Pattern.compile(SCANF + "|" + PRINTF);

	/**
	 * Required Float linker option.
	 */
	private static final Map<String, Pattern> REQUIRED_FLOAT_LINKER_OPT = new HashMap<String, Pattern>();
	static {
		// The whitespace between -u and the symbol is optional, so both "-u _scanf_float" and
		// "-u_scanf_float" count as requesting float support.
		REQUIRED_FLOAT_LINKER_OPT.put(SCANF, Pattern.compile("-u\\s*_scanf_float"));
		REQUIRED_FLOAT_LINKER_OPT.put(PRINTF, Pattern.compile("-u\\s*_printf_float"));
	}

	/**
	 * Runs the visitor only when the project has a C or C++ nature, managed build information, and
	 * a default configuration holding a linker tool of the matching kind; otherwise no check is made.
	 */
	@Override
	public void processAst(IASTTranslationUnit ast) {
		IProject project = getContext().getResource().getProject();
		try {
			String linkerId;
			if (project.hasNature("org.eclipse.cdt.core.ccnature")) {
				linkerId = "fr.ac6.managedbuild.tool.gnu.cross.cpp.linker";
			} else if (project.hasNature("org.eclipse.cdt.core.cnature")) {
				linkerId = "fr.ac6.managedbuild.tool.gnu.cross.c.linker";
			} else {
				return;
			}

			IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
			if (buildInfo == null) {
				return; // Skip checks of a project without managed build
			}
			IConfiguration conf = buildInfo.getDefaultConfiguration();
			ITool[] tools = conf.getToolsBySuperClassId(linkerId);
			if ((tools == null) || (tools.length <= 0)) {
				return; // Skip checks if no specific linked properties has been provided
			}
		} catch (CoreException e) {
			MCUIdePlugin.logException(e);
			return; // Skip checks
		}
		ast.accept(new FormatStringVisitor());
	}
	
	
	/**
	 * Vulnerable functions name/format-string index.
	 */
	private static final class VulnerableFunction {
		/**
		 * Function raw name.
		 */
		private final String name;

		/**
		 * Index of the format string argument.
		 */
		private final int formatStringArgumentIndex;

		private VulnerableFunction(String name, int formatStringArgumentIndex) {
			this.name = name;
			this.formatStringArgumentIndex = formatStringArgumentIndex;
		}

		public String getName() {
			return name;
		}

		public int getFormatStringArgumentIndex() {
			return formatStringArgumentIndex;
		}
	}
	
	
	private class FormatStringVisitor extends ASTVisitor {
		
		private FormatStringVisitor() {
			this.shouldVisitExpressions = true;
		}

		
		public int visit(IASTExpression expression) {
			if( expression instanceof IASTFunctionCallExpression) {
				long begin = System.currentTimeMillis();
				IASTFunctionCallExpression callExpression = (IASTFunctionCallExpression)expression;
				VulnerableFunction vulnerableFunction = getVulnerableFunctionForExpression( callExpression);
				if( vulnerableFunction != null) {
					IASTInitializerClause arguments[] = callExpression.getArguments();
					int stringArgumentIndex = vulnerableFunction.getFormatStringArgumentIndex();
					try {
						detectFaulyArguments( callExpression, arguments, stringArgumentIndex);
					} catch (CoreException e) {
						MCUIdePlugin.logException(e);
					}
				}
				// Timing is logged for every call expression, including ones that are not in the
				// list.
				MCUIdePlugin.debugLog( "fr.ac6.mcu.ide/debug/sourcechecker", String.format( "Code checker execution time: %d ms", System.currentTimeMillis() - begin));
			}
			return PROCESS_CONTINUE;
		}
		
		private VulnerableFunction getVulnerableFunctionForExpression( IASTFunctionCallExpression callExpression) {
			final String rawSignature = callExpression.getFunctionNameExpression().getRawSignature();
			for (int i = 0; i < VULNERABLE_FUNCTIONS.length; ++i) {
				if( VULNERABLE_FUNCTIONS[i].getName().equals(rawSignature)) {
					return VULNERABLE_FUNCTIONS[i];
				}
			}
			
			return null;
		}
		
		
		/**
		 * Reports a problem if the current expression uses a float format
		 * specifier while the linker flags do not request float support.
		 */
		private void detectFaulyArguments( IASTFunctionCallExpression callExpression, IASTInitializerClause arguments[], int formatStringArgumentIndex)
			throws CoreException
		{

			// A call with fewer arguments than the format index needs, e.g. snprintf with two
			// arguments, has no format string to inspect.
			if( (arguments.length - 1) < formatStringArgumentIndex) {
				return; // Not enough argument.
			}
			
			final IASTInitializerClause formatArgument = arguments[ formatStringArgumentIndex];
			// Only a literal can be matched; a format built from a variable or macro result is
			// skipped rather than guessed.
			if( !(formatArgument instanceof IASTLiteralExpression)) {
				return; // The format string is not literal, some dependent computation might occur which are not suitable for constant evaluation of edition stage. 
			}
			// The raw signature still includes the surrounding quotes, which does not affect the
			// regex search.
			final String formatArgumentValue = formatArgument.getRawSignature();

			// One float specifier is enough, e.g. "%5.2f" or "%-lf"; "%d" alone returns without a
			// report.
			final Matcher m = FLOAT_FORMAT_PATTERN.matcher(formatArgumentValue);
			if( !m.find()) {
				return; // No float specifier found in the format string.
			}
			
			final IProject project = getContext().getResource().getProject();
			if( project == null) {
				return;
			}
			
			String linkerId, ldflagsOptId;
			if (project.hasNature("org.eclipse.cdt.core.ccnature")) {
				linkerId = "fr.ac6.managedbuild.tool.gnu.cross.cpp.linker";
				ldflagsOptId = "gnu.cpp.link.option.flags";
			} else if (project.hasNature("org.eclipse.cdt.core.cnature")) {
				linkerId = "fr.ac6.managedbuild.tool.gnu.cross.c.linker";
				ldflagsOptId = "gnu.c.link.option.ldflags";
			} else {
				return;
			}

			IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
			IConfiguration conf = buildInfo.getDefaultConfiguration();
			// Looked up again because processAst only confirms such tools exist; this call has no
			// access to that earlier result.
			ITool[] tools = conf.getToolsBySuperClassId(linkerId);

			// The float specifier was found - ensure the float print/scan support is requested by the linker
			for( ITool tool : tools) {
				IOption opt = tool.getOptionBySuperClassId(ldflagsOptId);
				// Finds "scanf" or "printf" inside names like "vsnprintf" or "fwscanf", so every
				// listed function maps onto one of the two linker keys.
				Matcher matcher = FUNCTIONS_PATTERN.matcher(callExpression.getFunctionNameExpression().getRawSignature());
				if ((opt != null) && matcher.find()) {
					final String fctKey = matcher.group();
					// The flags value is searched as text, so the required option may appear
					// anywhere among the other linker flags.
					if (!REQUIRED_FLOAT_LINKER_OPT.get(fctKey).matcher(opt.getValue().toString()).find()) {
						// The message is the pattern with "\s*" turned into a space, e.g. "-u
						// _printf_float", giving the flag to add.
						reportProblem(ER_ID, callExpression, REQUIRED_FLOAT_LINKER_OPT.get(fctKey).pattern().replaceAll("\\\\s\\*", " ")); //$NON-NLS-1$
					}
				}
			}
		}
	}
	
}
