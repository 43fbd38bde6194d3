/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;

/**
 * A build object that holds options. A definition (from the build definitions) inherits the
 * options of its super class; an instance (of a project configuration) holds a copy of each, so
 * that it has values of its own.
 */
public abstract class HoldsOptions implements IHoldsOptions {
	protected final String id;
	protected String name;
	protected HoldsOptions superClass;
	protected final boolean definition;
	protected final List<Option> ownOptions = new ArrayList<>();

	protected HoldsOptions(String id, String name, HoldsOptions superClass) {
		this.id = id;
		this.name = name;
		this.superClass = superClass;
		this.definition = true;
	}

	/** An instance of a definition: one option of its own per option of the definition */
	protected HoldsOptions(HoldsOptions superClass, String id) {
		this.id = id;
		this.superClass = superClass;
		this.definition = false;
		for (IOption option : superClass.getOptions()) {
			ownOptions.add(new Option((Option) option, this));
		}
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

	void addOption(Option option) {
		ownOptions.add(option);
	}

	@Override
	public IOption[] getOptions() {
		List<IOption> options = new ArrayList<>(ownOptions);
		if (superClass != null) {
			for (IOption inherited : superClass.getOptions()) {
				if (ownOptions.stream().noneMatch(own -> own.derivesFrom(inherited.getId()))) {
					options.add(inherited);
				}
			}
		}
		return options.toArray(new IOption[0]);
	}

	@Override
	public IOption getOptionBySuperClassId(String optionId) {
		for (IOption option : getOptions()) {
			if (((Option) option).derivesFrom(optionId)) {
				return option;
			}
		}
		return null;
	}

	/** Whether this object is, or derives from, the object of this id */
	public boolean derivesFrom(String ancestorId) {
		return id.equals(ancestorId) || (superClass != null && superClass.derivesFrom(ancestorId));
	}
}
