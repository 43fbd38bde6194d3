/*
 * Package-private names that MCUIdeRegistry uses to read its extension points. For each provider
 * kind there are three values: the extension point id, the configuration element name to accept,
 * and the attribute that names the class to instantiate. These values must match the strings used
 * in plugin manifests that declare and contribute to these points; a mismatch makes the loader
 * find no contributions.
 */
package fr.ac6.mcu.ide.registry;

/**
 * Declared abstract and holding only static constants, so it is never instantiated.
 */
public abstract class MCUIdeRegistryConstants 
{
	// --------------------------------------------
	// adding addon target repository
	// --------------------------------------------
	static final String EXTENSION_POINT_PROVIDER__ADDON_TARGET_REPOSITORY = "fr.ac6.mcu.ide.target";
	/**
	 * Element names are compared with equals, so case must match exactly.
	 */
	static final String EXTENSION_ELEMENT__ADDON_TARGET_REPOSITORY = "TargetDefinitionFileRepository";
	/**
	 * All five provider kinds read their class from the same attribute name, "provider".
	 */
	static final String EXTENSION_ELEMENT_PROVIDER__ADDON_TARGET_REPOSITORY = "provider";

	// --------------------------------------------
	// adding a custom project nature per target
	// --------------------------------------------
	static final String EXTENSION_POINT_PROVIDER__ADDON_PROJECT_NATURE = "fr.ac6.mcu.ide.projectnature";
	static final String EXTENSION_ELEMENT__ADDON_PROJECT_NATURE = "ProjectNature";
	static final String EXTENSION_ELEMENT_PROVIDER__ADDON_PROJECT_NATURE = "provider";

	// --------------------------------------------
	// adding a link script generator per target
	// --------------------------------------------
	static final String EXTENSION_POINT_PROVIDER__LINK_SCRIPT_GENERATOR = "fr.ac6.mcu.ide.linkscriptgenerator";
	static final String EXTENSION_ELEMENT__LINK_SCRIPT_GENERATOR = "LinkScriptGenerator";
	static final String EXTENSION_ELEMENT_PROVIDER__LINK_SCRIPT_GENERATOR = "provider";

	// --------------------------------------------
	// adding a startup generator per target
	// --------------------------------------------
	static final String EXTENSION_POINT_PROVIDER__STARTUP_GENERATOR = "fr.ac6.mcu.ide.startupgenerator";
	static final String EXTENSION_ELEMENT__STARTUP_GENERATOR = "StartupGenerator";
	static final String EXTENSION_ELEMENT_PROVIDER__STARTUP_GENERATOR = "provider";

	// --------------------------------------------
    // adding a sources generator per target
    // --------------------------------------------
    static final String EXTENSION_POINT_PROVIDER__SOURCES_GENERATOR = "fr.ac6.mcu.ide.sourcesgenerator";
    static final String EXTENSION_ELEMENT__SOURCES_GENERATOR = "SourcesGenerator";
    static final String EXTENSION_ELEMENT_PROVIDER__SOURCES_GENERATOR = "provider";
}
