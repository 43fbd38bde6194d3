/*
 * Singleton that, on first access, reads five Eclipse extension points and creates the contributed
 * provider classes, keeping one set per provider type. Each loader looks up its extension point by
 * id and walks every configuration element of every extension. It keeps only elements with the
 * expected name and creates the class named by the element's "provider" attribute. A contribution
 * whose class cannot be created is logged and skipped, so the other contributions still load.
 * After construction the getters hand out the sets themselves.
 */
package fr.ac6.mcu.ide.registry;

import fr.ac6.mcu.ide.MCUIdePlugin;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * 
 * Loads the providers contributed to the MCU IDE extension points and gives access to them.
 * 
 *
 */
public class MCUIdeRegistry
{

	/**
	 * Null until the first getInstance call, then holds the one registry for the rest of the run.
	 */
	private static MCUIdeRegistry instance;

	/**
	 * These are hash sets, so the order in which callers see providers is not defined.
	 */
	private Set<IMCUIdeResourcesProvider> targetDefinitionDirectoryProviderSet = new HashSet<IMCUIdeResourcesProvider>();
	private Set<IMCUIdeProjectNatureProvider> projectNatureProviderSet = new HashSet<IMCUIdeProjectNatureProvider>();
	private Set<IMCUIdeLinkScriptGeneratorProvider> linkScriptProviderProviderSet = new HashSet<IMCUIdeLinkScriptGeneratorProvider>();
	private Set<IMCUIdeStartupGeneratorProvider> startupProviderSet = new HashSet<IMCUIdeStartupGeneratorProvider>();
	private Set<IMCUIdeSourcesGeneratorProvider> sourcesProviderSet = new HashSet<IMCUIdeSourcesGeneratorProvider>();

	/**
	 * The instance is created on the first call only. Extensions are therefore read once, and
	 * later calls reuse the same sets.
	 */
	public static MCUIdeRegistry getInstance()
	{
		if (instance == null)
		{
			instance = new MCUIdeRegistry();
		}
		return instance;
	}
	
	private MCUIdeRegistry()
	{
		// Loading in the constructor means every provider class is instantiated as soon as the
		// registry is first requested.
		loadExtensions();
	}
	
	private void loadExtensions()
	{
		// The call order only sets the order of instantiation; each loader fills its own set and
		// does not depend on the others.
		loadAddonTargetRepositoryExtensions();
		loadAddonProjectNatureExtensions();
		loadLinkScriptGeneratorExtensions();
		loadStartupGeneratorExtensions();
		loadSourcesGeneratorExtensions();
	}

	private void loadAddonTargetRepositoryExtensions()
	{
		IExtensionRegistry reg = Platform.getExtensionRegistry();		
		// The id must match an extension point declared in a plugin manifest; the Eclipse registry
		// returns null for an unknown id.
		IExtensionPoint ep = reg.getExtensionPoint(MCUIdeRegistryConstants.EXTENSION_POINT_PROVIDER__ADDON_TARGET_REPOSITORY);
		IExtension[] exts = ep.getExtensions();
		for(int i = 0; i < exts.length; i++)
		{
			IConfigurationElement[] elems = exts[i].getConfigurationElements();
			for (IConfigurationElement elem : elems) 
			{
				// Elements with any other name under this extension point are ignored.
				if (elem.getName().equals(MCUIdeRegistryConstants.EXTENSION_ELEMENT__ADDON_TARGET_REPOSITORY))
				{
					try
					{
						// createExecutableExtension instantiates the class named in the provider
						// attribute. Only CoreException is caught, so a class that does not
						// implement the interface makes the cast throw out of the constructor.
						targetDefinitionDirectoryProviderSet.add((IMCUIdeResourcesProvider) elem.createExecutableExtension(MCUIdeRegistryConstants.EXTENSION_ELEMENT_PROVIDER__ADDON_TARGET_REPOSITORY));
					}
					catch (CoreException e) 
					{
						// The failure is logged and the loop continues, so one bad contribution
						// does not stop the remaining ones from loading.
						MCUIdePlugin.log(e);
					}
				}
			}
		}
	}
	
	private void loadAddonProjectNatureExtensions()
	{
		IExtensionRegistry reg = Platform.getExtensionRegistry();		
		// Project nature providers are loaded the same way, from their own extension point and
		// element name.
		IExtensionPoint ep = reg.getExtensionPoint(MCUIdeRegistryConstants.EXTENSION_POINT_PROVIDER__ADDON_PROJECT_NATURE);
		IExtension[] exts = ep.getExtensions();
		for(int i = 0; i < exts.length; i++)
		{
			IConfigurationElement[] elems = exts[i].getConfigurationElements();
			for (IConfigurationElement elem : elems) 
			{
				if (elem.getName().equals(MCUIdeRegistryConstants.EXTENSION_ELEMENT__ADDON_PROJECT_NATURE))
				{
					try 
					{
						projectNatureProviderSet.add((IMCUIdeProjectNatureProvider) elem.createExecutableExtension(MCUIdeRegistryConstants.EXTENSION_ELEMENT_PROVIDER__ADDON_PROJECT_NATURE));
					} 
					catch (CoreException e) 
					{
						MCUIdePlugin.log(e);
					}
				}
			}
		}
	}

	private void loadLinkScriptGeneratorExtensions()
	{
		IExtensionRegistry reg = Platform.getExtensionRegistry();
		// Link script generator providers are loaded the same way, from their own extension point
		// and element name.
		IExtensionPoint ep = reg.getExtensionPoint(MCUIdeRegistryConstants.EXTENSION_POINT_PROVIDER__LINK_SCRIPT_GENERATOR);
		IExtension[] exts = ep.getExtensions();
		for(int i = 0; i < exts.length; i++)
		{
			IConfigurationElement[] elems = exts[i].getConfigurationElements();
			for (IConfigurationElement elem : elems) 
			{
				if (elem.getName().equals(MCUIdeRegistryConstants.EXTENSION_ELEMENT__LINK_SCRIPT_GENERATOR))
				{
					try 
					{
						linkScriptProviderProviderSet.add((IMCUIdeLinkScriptGeneratorProvider) elem.createExecutableExtension(MCUIdeRegistryConstants.EXTENSION_ELEMENT_PROVIDER__LINK_SCRIPT_GENERATOR));
					} 
					catch (CoreException e) 
					{
						MCUIdePlugin.log(e);
					}
				}
			}
		}
	}	
	

	private void loadStartupGeneratorExtensions()
	{
		IExtensionRegistry reg = Platform.getExtensionRegistry();
		// Startup generator providers are loaded the same way, from their own extension point and
		// element name.
		IExtensionPoint ep = reg.getExtensionPoint(MCUIdeRegistryConstants.EXTENSION_POINT_PROVIDER__STARTUP_GENERATOR);
		IExtension[] exts = ep.getExtensions();
		for(int i = 0; i < exts.length; i++)
		{
			IConfigurationElement[] elems = exts[i].getConfigurationElements();
			for (IConfigurationElement elem : elems) 
			{
				if (elem.getName().equals(MCUIdeRegistryConstants.EXTENSION_ELEMENT__STARTUP_GENERATOR))
				{
					try 
					{
						startupProviderSet.add((IMCUIdeStartupGeneratorProvider) elem.createExecutableExtension(MCUIdeRegistryConstants.EXTENSION_ELEMENT_PROVIDER__STARTUP_GENERATOR));
					} 
					catch (CoreException e) 
					{
						MCUIdePlugin.log(e);
					}
				}
			}
		}
	}	
	
    private void loadSourcesGeneratorExtensions()
    {
        IExtensionRegistry reg = Platform.getExtensionRegistry();
        // Sources generator providers are loaded the same way, from their own extension point and
        // element name.
        IExtensionPoint ep = reg.getExtensionPoint(MCUIdeRegistryConstants.EXTENSION_POINT_PROVIDER__SOURCES_GENERATOR);
        IExtension[] exts = ep.getExtensions();
        for(int i = 0; i < exts.length; i++)
        {
            IConfigurationElement[] elems = exts[i].getConfigurationElements();
            for (IConfigurationElement elem : elems) 
            {
                if (elem.getName().equals(MCUIdeRegistryConstants.EXTENSION_ELEMENT__SOURCES_GENERATOR))
                {
                    try 
                    {
                        sourcesProviderSet.add((IMCUIdeSourcesGeneratorProvider) elem.createExecutableExtension(MCUIdeRegistryConstants.EXTENSION_ELEMENT_PROVIDER__SOURCES_GENERATOR));
                    } 
                    catch (CoreException e) 
                    {
                        MCUIdePlugin.log(e);
                    }
                }
            }
        }
    }
    
	/**
	 * Returns the registry's own set, not a copy, so a caller that changes it changes what every
	 * later caller sees.
	 */
	public Set<IMCUIdeResourcesProvider> getTargetDefinitionDirectoryProviderSet() 
	{
    	return targetDefinitionDirectoryProviderSet;
	}	
	
	public Set<IMCUIdeProjectNatureProvider> getProjectNatureProviderSet() 
	{
		return projectNatureProviderSet;
	}
    /**
     * The doubled "ProviderProvider" in the name matches the field and must be kept by callers.
     */
    public Set<IMCUIdeLinkScriptGeneratorProvider> getLinkScriptProviderProviderSet()
    {
        return linkScriptProviderProviderSet;
    }
    public Set<IMCUIdeStartupGeneratorProvider> getStartupProviderSet()
    {
        return startupProviderSet;
    }
	public Set<IMCUIdeSourcesGeneratorProvider> getSourcesProviderSet()
	{
	    return sourcesProviderSet;
	}
	
}
