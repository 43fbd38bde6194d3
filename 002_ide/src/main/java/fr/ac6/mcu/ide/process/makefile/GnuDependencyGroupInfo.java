package fr.ac6.mcu.ide.process.makefile;

/**
 * Source group information
 */
public class GnuDependencyGroupInfo
{

    // ========================================================================
    // Public Fields
    // ------------------------------------------------------------------------

    // The name of the group
    public String groupBuildVar;

    // Whether the group is included conditionally
    public boolean conditionallyInclude;

    // ========================================================================
    // Constructor
    // ------------------------------------------------------------------------
    public GnuDependencyGroupInfo(String groupName, boolean conditionallyInclude)
    {
        // The group name is stored as the build variable name used for the group.
        this.groupBuildVar = groupName;
        // When true, the group is wrapped in a condition instead of being always included.
        this.conditionallyInclude = conditionallyInclude;
    }
}
