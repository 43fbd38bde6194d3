/*
 * Sorts the user components of a firmware script into ST libraries or third-party libraries by
 * testing their source paths against a directory keyword. Both static methods pick the keyword
 * from the script file name. A name containing "hal" selects the Middlewares layout, a name
 * containing "stdperiph" selects the standard peripheral layout, and any other name gives an empty
 * set. They then walk the user components and add a component's name when one of its source
 * directory or sub-script paths contains the keyword. No state is kept between calls.
 */
package fr.ac6.mcu.ide.process.internal.libraries;

import fr.ac6.mcu.firmware.core.FirmwareScript;
import fr.ac6.mcu.firmware.core.script.Component;
import fr.ac6.mcu.firmware.core.script.ISFile;
import fr.ac6.mcu.firmware.core.script.SSubScript;

import java.util.HashSet;
import java.util.Set;

/**
 * Use this class to scan for firmware library sources
 */
public class STM32FirmwareScriptScanner
{
    
    // ========================================================================
    // Constants
    // ------------------------------------------------------------------------
    
    // The firmware driver
    public static final String STDPERIPH_DRIVER = "stdperiph"; //$NON-NLS-1$
    /**
     * Both driver names are matched against the lowercased file name. The HAL test runs first, so
     * a name containing both words takes the HAL branch.
     */
    public static final String HAL_DRIVER = "hal"; //$NON-NLS-1$
    
    private static final String STDPERIPH_LIBRARIES_DIRECTORY = "Libraries"; //$NON-NLS-1$
    private static final String STDPERIPH_UTILITIES_DIRECTORY = "Utilities"; //$NON-NLS-1$
    private static final String HAL_MIDDLEWARE_DIRECTORY = "Middlewares"; //$NON-NLS-1$
    private static final String THIRD_PARTY_DIRECTORY = "Third_Party"; //$NON-NLS-1$
    private static final String STDRIVER_DIRECTORY = "ST"; //$NON-NLS-1$
    
    /**
     * Keywords are joined with this separator and matched as plain substrings, so a path written
     * with another separator does not match.
     */
    private static final String FIRMWARESCRIPT_PATH_SEPARATOR = "/"; //$NON-NLS-1$

    // ========================================================================
    // Public Methods
    // ------------------------------------------------------------------------

    /**
     * Identify the ST libraries of a firmware script
     * 
     * Uses the source paths of the user components to identify the ST ones
     * 
     * @return a set of ST Library names
     */
    public static Set<String> getSTLibraries(FirmwareScript firmwareScript)
    {
        Set<String> listLib = new HashSet<String>();
        String keyword = null;

        // A null script or a script whose file does not exist on disk gives an empty set instead
        // of an exception.
        if ((firmwareScript == null) || (!firmwareScript.getFile().exists()))
        {
            return listLib;
        }
        
        String scriptFileName = firmwareScript.getFile().getName();
        
        // The test is a substring test, so "hal" anywhere in the name counts. For example,
        // "f4_hal.xml" lowercased contains "hal", which gives the keyword "Middlewares/ST".
        if (scriptFileName.toLowerCase().contains(HAL_DRIVER))
        {
            keyword = HAL_MIDDLEWARE_DIRECTORY + FIRMWARESCRIPT_PATH_SEPARATOR + STDRIVER_DIRECTORY;
        }
        else if (scriptFileName.toLowerCase().contains(STDPERIPH_DRIVER))
        {
            // For standard peripheral scripts the keyword is the bare "Libraries" text, so any
            // path containing it counts as an ST library.
            keyword = STDPERIPH_LIBRARIES_DIRECTORY;
        }
        else
        {
            // Unknown driver
            return listLib;
        }
        
        for (Component component : firmwareScript.getListComponents())
        {
            // Only user components are classified; other components are never added.
            if (component.isUser())
            {
                // Check the directories
                for (ISFile file : component.getListSDirectories())
                {
                    // The match is case-sensitive. For example, "X/Middlewares/ST/Lib" contains
                    // "Middlewares/ST". The break stops the scan after the first hit because the
                    // name is already in the set.
                    if (file.getSrcPath().contains(keyword))
                    {
                        listLib.add(component.getName());
                        break;
                    }
                }
                
                // Sub-scripts are checked even when a directory already matched; adding the same
                // name twice leaves the set unchanged.
                for (SSubScript subScript : component.getListSSubScripts())
                {
                    if (subScript.getSrcPath().contains(keyword))
                    {
                        listLib.add(component.getName());
                        break;
                    }
                }
            }
        }

        // The set has no defined order, and each component name appears at most once.
        return listLib;
    }

    /**
     * Identify the third party libraries of a firmware script
     * 
     * Uses the source paths of the user components to identify the third party ones
     * 
     * @return a set of third party library names
     */
    public static Set<String> getThirdParties(FirmwareScript firmwareScript)
    {
        Set<String> listLib = new HashSet<String>();
        String keyword = null;

        if ((firmwareScript == null) || (!firmwareScript.getFile().exists()))
        {
            return listLib;
        }
        
        String scriptFileName = firmwareScript.getFile().getName();
        
        if (scriptFileName.toLowerCase().contains(HAL_DRIVER))
        {
            // HAL third-party code is expected under "Middlewares/Third_Party", which differs from
            // the ST keyword only in the last segment.
            keyword = HAL_MIDDLEWARE_DIRECTORY + FIRMWARESCRIPT_PATH_SEPARATOR + THIRD_PARTY_DIRECTORY;
        }
        else if (scriptFileName.toLowerCase().contains(STDPERIPH_DRIVER))
        {
            // Standard peripheral third-party code is expected under "Utilities/Third_Party"
            // rather than under the "Libraries" tree.
            keyword = STDPERIPH_UTILITIES_DIRECTORY + FIRMWARESCRIPT_PATH_SEPARATOR + THIRD_PARTY_DIRECTORY;
        }
        else
        {
            // Unknown driver
            return listLib;
        }
        
        // This uses the same walk as getSTLibraries. A component appears in both results only if
        // its paths contain both keywords.
        for (Component component : firmwareScript.getListComponents())
        {
            if (component.isUser())
            {
                // Check the directories
                for (ISFile file : component.getListSDirectories())
                {
                    if (file.getSrcPath().contains(keyword))
                    {
                        listLib.add(component.getName());
                        break;
                    }
                }
                
                for (SSubScript subScript : component.getListSSubScripts())
                {
                    if (subScript.getSrcPath().contains(keyword))
                    {
                        listLib.add(component.getName());
                        break;
                    }
                }
            }
        }

        return listLib;
    }

}
