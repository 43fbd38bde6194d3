/*
 * Constant ids for converting a managed-build project between C and C++: the CDT language ids for
 * gcc and g++, the ids of the C and C++ cross linker tools, and paired C/C++ ids for each linker
 * option so that a value read under one tool's option can be written under the other's.
 */
package fr.ac6.mcu.ide.handlers.convert;

public interface IConvertCCPPConstants {

	/**
	 * Language ids that CDT registers for the GNU C and C++ compilers; as interface fields they
	 * are implicitly public static final.
	 */
	public String C_LAND_ID = "org.eclipse.cdt.core.gcc";
	public String CPP_LAND_ID = "org.eclipse.cdt.core.g++";

	/** Linker */
	public String TOOL_C_LINKER_ID = "fr.ac6.managedbuild.tool.gnu.cross.c.linker";
	/**
	 * Tool ids of the two cross linkers, matched against a configuration's tools to tell which
	 * side of the conversion a linker is on.
	 */
	public String TOOL_CPP_LINKER_ID = "fr.ac6.managedbuild.tool.gnu.cross.cpp.linker";

	/** Linker option ids */
	String TOOL_C_LINKER_OPTION_NOSTART_ID = "gnu.c.link.option.nostart";
	/**
	 * From here each option comes as a C id followed by its C++ counterpart, so adding an option
	 * means adding both lines of the pair; most pairs differ only in the "c"/"cpp" segment, but
	 * some C++ ids below do not follow that pattern and must be kept exactly as written.
	 */
	String TOOL_CPP_LINKER_OPTION_NOSTART_ID = "gnu.cpp.link.option.nostart";
	String TOOL_C_LINKER_OPTION_NODEFLIBS_ID = "gnu.c.link.option.nodeflibs";
	String TOOL_CPP_LINKER_OPTION_NODEFLIBS_ID = "gnu.cpp.link.option.nodeflibs";
	String TOOL_C_LINKER_OPTION_NOSTDLIBS_ID = "gnu.c.link.option.nostdlibs";
	String TOOL_CPP_LINKER_OPTION_NOSTDLIBS_ID = "gnu.cpp.link.option.nostdlibs";
	String TOOL_C_LINKER_OPTION_STRIP_ID = "gnu.c.link.option.strip";
	String TOOL_CPP_LINKER_OPTION_STRIP_ID = "gnu.cpp.link.option.strip";
	String TOOL_C_LINKER_OPTION_NOSHARED_ID = "gnu.c.link.option.noshared";
	String TOOL_CPP_LINKER_OPTION_NOSHARED_ID = "macosx.c.link.option.noshared";
	String TOOL_C_LINKER_OPTION_LIBS_ID = "gnu.c.link.option.libs";
	String TOOL_CPP_LINKER_OPTION_LIBS_ID = "gnu.cpp.link.option.libs";
	String TOOL_C_LINKER_OPTION_PATHS_ID = "gnu.c.link.option.paths";
	String TOOL_CPP_LINKER_OPTION_PATHS_ID = "gnu.cpp.link.option.paths";
	String TOOL_C_LINKER_OPTION_LDFLAGS_ID = "gnu.c.link.option.ldflags";
	String TOOL_CPP_LINKER_OPTION_LDFLAGS_ID = "gnu.cpp.link.option.flags";
	String TOOL_C_LINKER_OPTION_OTHER_ID = "gnu.c.link.option.other";
	String TOOL_CPP_LINKER_OPTION_OTHER_ID = "gnu.cpp.link.option.other";
	String TOOL_C_LINKER_OPTION_USEROBJS_ID = "gnu.c.link.option.userobjs";
	String TOOL_CPP_LINKER_OPTION_USEROBJS_ID = "gnu.cpp.link.option.userobjs";
	String TOOL_C_LINKER_OPTION_SHARED_ID = "gnu.c.link.option.shared"; //$NON-NLS-1$
	String TOOL_CPP_LINKER_OPTION_SHARED_ID = "gnu.cpp.link.option.shared"; //$NON-NLS-1$
	String TOOL_C_LINKER_OPTION_SONAME_ID = "gnu.c.link.option.soname";
	String TOOL_CPP_LINKER_OPTION_SONAME_ID = "gnu.cpp.link.option.soname";
	String TOOL_C_LINKER_OPTION_IMPLNAME_ID = "gnu.c.link.option.implname";
	String TOOL_CPP_LINKER_OPTION_IMPLNAME_ID = "gnu.cpp.link.option.implname";
	String TOOL_C_LINKER_OPTION_DEFNAME_ID = "gnu.c.link.option.defname";
	String TOOL_CPP_LINKER_OPTION_DEFNAME_ID        = "gnu.cpp.link.option.defname"; //$NON-NLS-1$
	String TOOL_C_LINKER_OPTION_DEBUG_PROF_ID   = "gnu.c.link.option.debugging.prof"; //$NON-NLS-1$
	String TOOL_CPP_LINKER_OPTION_DEBUG_PROF_ID = "gnu.cpp.link.option.debugging.prof"; //$NON-NLS-1$
	String TOOL_C_LINKER_OPTION_DEBUG_GPROF_ID   = "gnu.c.link.option.debugging.gprof"; //$NON-NLS-1$
	String TOOL_CPP_LINKER_OPTION_DEBUG_GPROF_ID = "gnu.cpp.link.option.debugging.gprof"; //$NON-NLS-1$


}
