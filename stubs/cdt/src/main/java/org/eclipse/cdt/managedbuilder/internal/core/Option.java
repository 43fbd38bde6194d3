/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IManagedOptionValueHandler;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionApplicability;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedOptionValueHandler;
import org.eclipse.core.runtime.IConfigurationElement;

/** An option: a definition, or an instance with its own value that falls back to its super class */
public class Option implements IOption {

	/** An enumerated value of a definition */
	public static class EnumValue {
		final String id, name, command;
		final boolean isDefault;

		EnumValue(String id, String name, String command, boolean isDefault) {
			this.id = id;
			this.name = name;
			this.command = command;
			this.isDefault = isDefault;
		}
	}

	private final String id;
	private final String name;
	private final boolean definition;
	private Option superClass;
	private final IBuildObject parent;
	private String superClassId;
	private Integer valueType;
	private Object value;
	private String command;
	private IManagedOptionValueHandler valueHandler;
	private IOptionApplicability applicabilityCalculator;
	private final List<EnumValue> enumValues = new ArrayList<>();

	/** A definition, read from the build definitions */
	Option(IConfigurationElement element, IBuildObject parent) throws Exception {
		this.id = element.getAttribute("id");
		this.name = element.getAttribute("name");
		this.definition = true;
		this.parent = parent;
		this.superClassId = element.getAttribute("superClass");
		this.command = element.getAttribute("command");
		String type = element.getAttribute("valueType");
		if (type != null) {
			valueType = Arrays.asList("boolean", "enumerated", "string", "stringList", "includePath", "definedSymbols",
					"libs", "userObjs", "libPaths").indexOf(type);
		}
		if (element.getAttribute("valueHandler") != null) {
			valueHandler = (IManagedOptionValueHandler) element.createExecutableExtension("valueHandler");
		}
		if (element.getAttribute("applicabilityCalculator") != null) {
			applicabilityCalculator = (IOptionApplicability) element.createExecutableExtension("applicabilityCalculator");
		}
		for (IConfigurationElement enumValue : element.getChildren("enumeratedOptionValue")) {
			enumValues.add(new EnumValue(enumValue.getAttribute("id"), enumValue.getAttribute("name"),
					enumValue.getAttribute("command"), Boolean.parseBoolean(enumValue.getAttribute("isDefault"))));
		}
		String defaultValue = element.getAttribute("defaultValue");
		if (defaultValue != null) {
			value = valueType != null && valueType == BOOLEAN ? Boolean.valueOf(defaultValue)
					: valueType != null && valueType >= STRING_LIST ? defaultValue.split(",") : defaultValue;
		}
	}

	/** An instance of a definition, held by a project configuration's tool or tool-chain */
	Option(Option superClass, IBuildObject parent) {
		this.id = superClass.getBaseId() + "." + BuildModel.nextNumber();
		this.name = null;
		this.definition = false;
		this.superClass = superClass;
		this.parent = parent;
	}

	void resolve(java.util.Map<String, Option> definitions) {
		if (superClassId != null) {
			superClass = definitions.get(superClassId);
			superClassId = null;
		}
	}

	public boolean derivesFrom(String ancestorId) {
		return id.equals(ancestorId) || (superClass != null && superClass.derivesFrom(ancestorId));
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name != null || superClass == null ? name : superClass.getName();
	}

	@Override
	public String getBaseId() {
		return definition ? id : superClass.getBaseId();
	}

	@Override
	public IOption getSuperClass() {
		return superClass;
	}

	@Override
	public IBuildObject getParent() {
		return parent;
	}

	@Override
	public int getValueType() {
		return valueType != null ? valueType : superClass != null ? superClass.getValueType() : STRING;
	}

	private List<EnumValue> enums() {
		return enumValues.isEmpty() && superClass != null ? superClass.enums() : enumValues;
	}

	@Override
	public Object getValue() {
		if (value != null) {
			return value;
		}
		if (superClass != null) {
			return superClass.getValue();
		}
		if (getValueType() == ENUMERATED) {
			return enums().stream().filter(e -> e.isDefault).map(e -> e.id).findFirst()
					.orElse(enums().isEmpty() ? null : enums().get(0).id);
		}
		return getValueType() == BOOLEAN ? Boolean.FALSE : getValueType() >= STRING_LIST ? new String[0] : "";
	}

	@Override
	public String getStringValue() {
		Object v = getValue();
		return v instanceof String ? (String) v : "";
	}

	@Override
	public boolean getBooleanValue() {
		return Boolean.TRUE.equals(getValue());
	}

	@Override
	public String[] getStringListValue() {
		Object v = getValue();
		return v instanceof String[] ? ((String[]) v).clone() : new String[0];
	}

	@Override
	public String[] getBasicStringListValue() {
		return getStringListValue();
	}

	@Override
	public String getSelectedEnum() throws BuildException {
		if (getValueType() != ENUMERATED) {
			throw new BuildException("Option " + id + " is not enumerated");
		}
		return getStringValue();
	}

	@Override
	public String getCommand() {
		return command != null || superClass == null ? command : superClass.getCommand();
	}

	@Override
	public String getCommand(String enumId) {
		return enums().stream().filter(e -> e.id.equals(enumId)).map(e -> e.command).findFirst().orElse("");
	}

	@Override
	public String getEnumeratedId(String enumName) {
		return enums().stream().filter(e -> e.name.equals(enumName)).map(e -> e.id).findFirst().orElse(null);
	}

	@Override
	public String getEnumName(String enumId) {
		return enums().stream().filter(e -> e.id.equals(enumId)).map(e -> e.name).findFirst().orElse("");
	}

	@Override
	public String[] getApplicableValues() {
		IManagedOptionValueHandler handler = getValueHandler();
		// The value handler gets null as its extra argument in this stub, while CDT passes the
		// option's valueHandlerExtraArgument from the build definitions. A handler that relies on
		// that argument therefore decides here from null.
		return enums().stream().filter(e -> handler.isEnumValueAppropriate(configuration(), (IHoldsOptions) parent, this,
				null, e.name)).map(e -> e.name).toArray(String[]::new);
	}

	/** The configuration whose tool-chain or tool holds this option */
	private IConfiguration configuration() {
		IBuildObject holder = parent;
		while (holder instanceof ITool || holder instanceof IToolChain) {
			holder = holder instanceof ITool ? ((ITool) holder).getParent() : ((IToolChain) holder).getParent();
		}
		return holder instanceof IConfiguration ? (IConfiguration) holder : null;
	}

	@Override
	public void setValue(String newValue) {
		// This setter, like the two below it, stores the value whatever the option's value type
		// is. CDT's Option throws BuildException when the type does not fit the setter, for
		// example a string given to a boolean option.
		value = newValue;
	}

	@Override
	public void setValue(boolean newValue) {
		value = newValue;
	}

	@Override
	public void setValue(String[] newValue) {
		value = newValue.clone();
	}

	@Override
	public IManagedOptionValueHandler getValueHandler() {
		if (valueHandler != null) {
			return valueHandler;
		}
		return superClass != null ? superClass.getValueHandler() : new ManagedOptionValueHandler();
	}

	@Override
	public IOptionApplicability getApplicabilityCalculator() {
		return applicabilityCalculator != null || superClass == null ? applicabilityCalculator
				: superClass.getApplicabilityCalculator();
	}

	/** The option's part of a command line: its command with its value, as CDT writes it */
	public List<String> commandFlags() {
		List<String> flags = new ArrayList<>();
		String cmd = getCommand() != null ? getCommand() : "";
		switch (getValueType()) {
		case BOOLEAN:
			if (getBooleanValue() && !cmd.isEmpty()) {
				flags.add(cmd);
			}
			break;
		case ENUMERATED:
			String enumCommand = getCommand(getStringValue());
			if (enumCommand != null && !enumCommand.isEmpty()) {
				flags.add(enumCommand);
			}
			break;
		case STRING:
			if (!getStringValue().isEmpty()) {
				flags.add(cmd + getStringValue());
			}
			break;
		default:
			for (String item : getStringListValue()) {
				flags.add(getValueType() == INCLUDE_PATH ? cmd + "\"" + item + "\"" : cmd + item);
			}
		}
		return flags;
	}
}
