/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IOption extends IBuildObject {
	int BOOLEAN = 0;
	int ENUMERATED = 1;
	int STRING = 2;
	int STRING_LIST = 3;
	int INCLUDE_PATH = 4;

	IOption getSuperClass();

	IBuildObject getParent();

	int getValueType() throws BuildException;

	Object getValue();

	String getStringValue() throws BuildException;

	boolean getBooleanValue() throws BuildException;

	String[] getStringListValue() throws BuildException;

	String[] getBasicStringListValue() throws BuildException;

	String getSelectedEnum() throws BuildException;

	String getCommand();

	/** Command of the enumerated value of this id */
	String getCommand(String id) throws BuildException;

	/** Id of the enumerated value of this name, null when none */
	String getEnumeratedId(String name) throws BuildException;

	String getEnumName(String id) throws BuildException;

	String[] getApplicableValues();

	void setValue(String value) throws BuildException;

	void setValue(boolean value) throws BuildException;

	void setValue(String[] value) throws BuildException;

	IManagedOptionValueHandler getValueHandler();

	IOptionApplicability getApplicabilityCalculator();
}
