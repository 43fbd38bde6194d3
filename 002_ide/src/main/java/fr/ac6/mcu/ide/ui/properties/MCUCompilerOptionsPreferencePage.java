/*
 * Preference page where the user picks a default C and C++ language dialect and parallel build
 * settings, kept in the plugin's preference store. The dialect choices are the enumerated values
 * of options on the cross toolchain's extension configurations. createContents fills the combos
 * through getOption and seeds them by turning the stored name into an enum ID and back into a
 * name, using getIndexCDialect and getValueCDialect. The chosen names wait in two static fields
 * until performOk writes them, and updateParallelBlock keeps the three job-count radios exclusive.
 * initDefaults registers store defaults from the toolchain's selected enums and the processor
 * count, and performDefaults resets the widgets to the same values.
 */
package fr.ac6.mcu.ide.ui.properties;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.ui.UiMessages;

import java.text.MessageFormat;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class MCUCompilerOptionsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	
	public final static String PAGE_ID = "fr.ac6.mcu.ide.ui.properties.CDialectPreferencePage"; //$NON-NLS-1$
	
	/**
	 * Each call to getOption sets this to the last option whose base ID matched, so after
	 * createContents it holds the C++ dialect option, because that lookup runs second.
	 */
	private static IOption cdialectOption;
	
	/**
	 * Display names of the dialect enum values in combo order, so a combo index maps straight back
	 * into these arrays; null when no option matched.
	 */
	String[] listOptionCpp;
	String[] listOptionC;
	
	Combo cDialectCombo;
	Combo cppDialectForCPPProjectCombo;
	
	/**
	 * The checkbox gates the three radios and the spinner. The radios choose optimal, specific or
	 * unlimited job counts, and the spinner holds the specific count.
	 */
	private Button b_parallel;
	private Button b_parallelOptimal;
	private Button b_parallelSpecific;
	private Button b_parallelUnlimited;
	private Spinner s_parallelNumber;
	
	/**
	 * Range passed to Spinner.setValues, which clamps the selection into it; on a one-core machine
	 * the optimal count of 1 therefore shows as 2.
	 */
	private static final int SPINNER_MAX_VALUE = 10000;
	private static final int SPINNER_MIN_VALUE = 2;
	/**
	 * Raw processor count taken when the page object is built; performDefaults seeds the spinner
	 * with it, while the other paths use getOptimalParallelJobNum, which can be one lower on
	 * macOS.
	 */
	protected final int cpuNumber = Runtime.getRuntime().availableProcessors();
	
	/* PREFERENCE KEYS */
	public static final String PREF_USER_CDIALECT_COMPILER_OPTION  = "SystemWorkbench.userCDialectCompilerOption"; //$NON-NLS-1$
	public static final String PREF_USER_CPPDIALECT_FOR_CPPProject_COMPILER_OPTION = "SystemWorkbench.userCppDialectForCPPProjectCompilerOption"; //$NON-NLS-1$
	
	/**
	 * The flag keys are read back as strings compared with "true" ignoring case; the job-count key
	 * holds decimal text parsed with Integer.parseInt.
	 */
	public static final String PREF_USER_PARALLEL_BUILD_ENABLE = "SystemWorkbench.userParallelBuildEnable"; //$NON-NLS-1$
	public static final String PREF_USER_PARALLEL_BUILD_OPTIMAL_ENABLE = "SystemWorkbench.userParallelBuildOptimalEnable"; //$NON-NLS-1$
	public static final String PREF_USER_PARALLEL_BUILD_NB_JOBS_ENABLE = "SystemWorkbench.userParallelBuildNbJobsEnable"; //$NON-NLS-1$
	public static final String PREF_USER_PARALLEL_BUILD_NB_JOBS = "SystemWorkbench.userParallelBuildNbJobs"; //$NON-NLS-1$
	public static final String PREF_USER_PARALLEL_BUILD_UNLIMITEDENABLE = "SystemWorkbench.userParallelBuildUlimitedEnable"; //$NON-NLS-1$
	
	/**
	 * Static, so these pending names are shared by every instance of the page and outlive it;
	 * createContents and performDefaults overwrite them before the user can act.
	 */
	public static String sCDialectToRegister="";
	public static String sCPPDialectForCPPProjectToRegister="";

	/**
	 * Each constructor sets the same description; the widgets are only built later, in
	 * createContents.
	 */
	public MCUCompilerOptionsPreferencePage() {
		super();
		setDescription(UiMessages.PreferencePage_CDialect_PageDescription_Label);
	}

	public MCUCompilerOptionsPreferencePage(String title) {
		super(title);
		setDescription(UiMessages.PreferencePage_CDialect_PageDescription_Label);
	}

	public MCUCompilerOptionsPreferencePage(String title, ImageDescriptor image) {
		super(title, image);
		setDescription(UiMessages.PreferencePage_CDialect_PageDescription_Label);
	}
	
	/**
	 * Nothing to prepare here; the store is fetched from the plugin whenever it is needed.
	 */
	public void init(IWorkbench workbench) {
	}

	/**
	 * Builds two groups, one with the dialect combos and one with the parallel build controls,
	 * each seeded from the preference store. The widget fields assigned here are read by the
	 * listeners, updateParallelBlock, performOk and performDefaults, so those must run only after
	 * this method.
	 */
	@Override
	protected Control createContents(Composite parent) {
		// Store for preferences to interact with
		IPreferenceStore store = MCUIdePlugin.getDefault().getPreferenceStore();
		
		String pref;
		String valuePref;
		String valueOption;		
		
		Composite pageArea = new Composite(parent, SWT.FILL);
		GridLayout layout = new GridLayout(1, false);
		pageArea.setLayout(layout);
		pageArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
        /* ****************************************
			CDIALECT
		 ***************************************** */
		Group groupCDialect = new Group(pageArea, SWT.NONE);
		groupCDialect.setLayout(new GridLayout(1, false));
		groupCDialect.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		groupCDialect.setText("Compiler options");
		
		Composite cialectArea = new Composite(groupCDialect, SWT.FILL);
		layout = new GridLayout(1, false);
		cialectArea.setLayout(layout);
		cialectArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// The option ID is matched as a substring of each option's base ID, so every option whose
		// base ID contains it is a candidate.
		listOptionC = getOption("gnu.c.compiler.option.dialect.std");
		
		Label lbl = new Label(cialectArea, SWT.NONE);
		lbl.setText("CDialect");
		lbl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		
		Composite cialectAreaGCC = new Composite(groupCDialect, SWT.FILL);
		layout = new GridLayout(3, false);
		cialectAreaGCC.setLayout(layout);
		cialectAreaGCC.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		lbl = new Label(cialectAreaGCC, SWT.NONE);
		lbl.setText(" ");
		lbl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		
		Label gccLabel = new Label(cialectAreaGCC, SWT.NONE);
		gccLabel.setText("GCC compiler:");
		gccLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		
		cDialectCombo = new Combo(cialectAreaGCC, SWT.NONE);
		cDialectCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		// Stored name to enum ID, then back to the toolchain's own display name; this resolved
		// name is what performOk writes back if the user never touches the combo.
		pref = store.getString(PREF_USER_CDIALECT_COMPILER_OPTION);
		valuePref = getIndexCDialect("gnu.c.compiler.option.dialect.std", pref);	
		valueOption = getValueCDialect("gnu.c.compiler.option.dialect.std", valuePref);
		sCDialectToRegister = valueOption;

		// Entries are added at their array index, so combo index i matches listOptionC[i], which
		// the listener relies on. Matching ignores case, and when nothing matches, no entry is
		// selected.
		if((listOptionC != null) && (listOptionC.length>0)){
			for(int i = 0; i<listOptionC.length; i++){
				cDialectCombo.add(listOptionC[i], i);
				if(listOptionC[i].equalsIgnoreCase(valueOption)){
					cDialectCombo.select(i);
				}
			}
		}
		
		cDialectCombo.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The combo is editable (its style is not READ_ONLY), so the index is -1 when the
				// text was not picked from the list; the guard keeps such text out of the pending
				// value.
				int idx = cDialectCombo.getSelectionIndex();
				if (idx >= 0) {
					// This holds the user's choice until performOk stores it; it starts from the
					// stored choice.
					sCDialectToRegister = listOptionC[idx];
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		
		Composite cppDialectArea = new Composite(groupCDialect, SWT.FILL);
		layout = new GridLayout(1, false);
		cppDialectArea.setLayout(layout);
		cppDialectArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				
		listOptionCpp = getOption("gnu.cpp.compiler.option.dialect.std");
		
		Composite cppDialectAreaGCC = new Composite(groupCDialect, SWT.FILL);
		layout = new GridLayout(3, false);
		cppDialectAreaGCC.setLayout(layout);
		cppDialectAreaGCC.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		lbl = new Label(cppDialectAreaGCC, SWT.NONE);
		lbl.setText(" ");
		lbl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		
		gccLabel = new Label(cppDialectAreaGCC, SWT.NONE);
		gccLabel.setText("G++ compiler:");
		gccLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		
		cppDialectForCPPProjectCombo = new Combo(cppDialectAreaGCC, SWT.NONE);
		cppDialectForCPPProjectCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Same round trip as for the C dialect, with the G++ option ID and its own key.
		pref = store.getString(PREF_USER_CPPDIALECT_FOR_CPPProject_COMPILER_OPTION);
		valuePref = getIndexCDialect("gnu.cpp.compiler.option.dialect.std", pref);
		valueOption = getValueCDialect("gnu.cpp.compiler.option.dialect.std", valuePref);
		sCPPDialectForCPPProjectToRegister = valueOption;

		// Index alignment as above, so listOptionCpp[idx] in the listener names the clicked entry.
		if((listOptionCpp != null) && (listOptionCpp.length>0)){
			for(int i = 0; i<listOptionCpp.length; i++){
				cppDialectForCPPProjectCombo.add(listOptionCpp[i], i);
				if(listOptionCpp[i].equalsIgnoreCase(valueOption)){
					cppDialectForCPPProjectCombo.select(i);
				}
			}
		}
		
		cppDialectForCPPProjectCombo.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int idx = cppDialectForCPPProjectCombo.getSelectionIndex();
				if (idx >= 0) {
					sCPPDialectForCPPProjectToRegister = listOptionCpp[idx];
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		
		// The note text is placed inside the dialect group, under the two compiler rows.
		Composite firmwareRepositoryListEditorNotes = createNoteComposite(
				JFaceResources.getDialogFont(), groupCDialect,
				UiMessages.PreferencePage_Note_Label, UiMessages.PreferencePage_CDialect_Note_Text);
		firmwareRepositoryListEditorNotes.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
				
        /* ****************************************
			Parallel Build
		 ***************************************** */
		Group groupParallelBuild = new Group(pageArea, SWT.NONE);
		groupParallelBuild.setLayout(new GridLayout(1, false));
		groupParallelBuild.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		groupParallelBuild.setText("Build options");
				
		Composite buildArea = new Composite(groupParallelBuild, SWT.FILL);
		layout = new GridLayout(1, false);
		buildArea.setLayout(layout);
		buildArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Composite buildParallelArea = new Composite(groupParallelBuild, SWT.FILL);
		layout = new GridLayout(3, false);
		buildParallelArea.setLayout(layout);
		buildParallelArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	
		// Read values of prefs
		boolean isParallelBuild = store.getString(PREF_USER_PARALLEL_BUILD_ENABLE).equalsIgnoreCase("true");
		// Sub-options count only while parallel build is on; when it is off they read as false
		// whatever the store holds.
		boolean isParallelBuildOptimal = isParallelBuild?store.getString(PREF_USER_PARALLEL_BUILD_OPTIMAL_ENABLE).equalsIgnoreCase("true"):false;
		boolean isParallelBuildNbJobs = isParallelBuild?store.getString(PREF_USER_PARALLEL_BUILD_NB_JOBS_ENABLE).equalsIgnoreCase("true"):false;
		// An empty stored count falls back to the optimal count, while non-numeric text makes
		// Integer.parseInt throw NumberFormatException while the page is being built.
		String tmp = store.getString(PREF_USER_PARALLEL_BUILD_NB_JOBS);
		int aParallelBuildnbJobs;
		if (tmp.isEmpty()) {
			aParallelBuildnbJobs = getOptimalParallelJobNum();
		} else {
			aParallelBuildnbJobs = Integer.parseInt(tmp);
		}
		boolean isParallelBuildUnlimited = isParallelBuild?store.getString(PREF_USER_PARALLEL_BUILD_UNLIMITEDENABLE).equalsIgnoreCase("true"):false;
		// Makes sure one radio starts selected. For example, with parallel build off all three
		// flags read false, so optimal is turned on.
		if(!isParallelBuildNbJobs && !isParallelBuildUnlimited)
			isParallelBuildOptimal = true;
		
		// Toggling the checkbox runs updateParallelBlock, which enables the options or resets them
		// to optimal mode.
		b_parallel = new Button(buildParallelArea, SWT.CHECK);
		b_parallel.setText(UiMessages.PreferencePage_Build_Enable);
		GridData gd = new GridData(SWT.BEGINNING);
		gd.horizontalSpan = 1;
		buildParallelArea.setLayoutData(gd);

		b_parallel.setSelection(isParallelBuild);
		b_parallel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				updateParallelBlock();
			}
		});

		Composite parallelOptionsArea = new Composite(groupParallelBuild, 0);
		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 1;
		parallelOptionsArea.setLayoutData(gd);

		GridLayout gl = new GridLayout(2, false);
		gl.verticalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		parallelOptionsArea.setLayout(gl);

		b_parallelOptimal = new Button(parallelOptionsArea, SWT.RADIO);
		b_parallelOptimal.setEnabled(isParallelBuild);
		b_parallelOptimal.setSelection(isParallelBuildOptimal);
		// The count from getOptimalParallelJobNum is substituted into the message through
		// MessageFormat, so the label shows the number the optimal mode stands for on this
		// machine.
		b_parallelOptimal.setText(MessageFormat.format(
				UiMessages.PreferencePage_Build_UseOptimalJobs,
				getOptimalParallelJobNum()));
		gd = new GridData(SWT.BEGINNING);
		gd.horizontalSpan = 2;
		b_parallelOptimal.setLayoutData(gd);
		((GridData) b_parallelOptimal.getLayoutData()).horizontalIndent = 15;
		b_parallelOptimal.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				updateParallelBlock();
			}
		});

		b_parallelSpecific = new Button(parallelOptionsArea, SWT.RADIO);
		b_parallelSpecific.setEnabled(isParallelBuild);
		b_parallelSpecific.setSelection(isParallelBuildNbJobs);
		b_parallelSpecific.setText(UiMessages.PreferencePage_Build_UseParallelJobs);
		gd = new GridData(SWT.BEGINNING);
		gd.horizontalSpan = 1;
		b_parallelSpecific.setLayoutData(gd);
		((GridData) b_parallelSpecific.getLayoutData()).horizontalIndent = 15;
		b_parallelSpecific.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				updateParallelBlock();
			}
		});

		// At creation the spinner's enabled state follows only the checkbox; the first
		// updateParallelBlock call disables it again unless specific mode is chosen.
		s_parallelNumber = new Spinner(parallelOptionsArea, SWT.BORDER);
		s_parallelNumber.setEnabled(isParallelBuild);
		gd = new GridData(SWT.BEGINNING);
		gd.horizontalSpan = 1;
		s_parallelNumber.setLayoutData(gd);
		// Arguments are selection, minimum, maximum, zero decimal digits, a step of 1 and a page
		// step of 10.
		s_parallelNumber.setValues(aParallelBuildnbJobs, SPINNER_MIN_VALUE, SPINNER_MAX_VALUE, 0, 1, 10);
		s_parallelNumber.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			}
		});
		// Gives the spinner the same accessible name as the specific-jobs radio, since it has no
		// label of its own.
		s_parallelNumber.getAccessible().addAccessibleListener(new AccessibleAdapter() {
			@Override
			public void getName(AccessibleEvent e) {
				e.result = UiMessages.PreferencePage_Build_UseParallelJobs;
			}
		});
		s_parallelNumber.setToolTipText(UiMessages.PreferencePage_Build_UseParallelJobs);

		b_parallelUnlimited = new Button(parallelOptionsArea, SWT.RADIO);
		b_parallelUnlimited.setEnabled(isParallelBuild);
		b_parallelUnlimited.setSelection(isParallelBuildUnlimited);
		b_parallelUnlimited.setText(UiMessages.PreferencePage_Build_UseUnlimitedJobs);
		gd = new GridData(SWT.BEGINNING);
		gd.horizontalSpan = 2;
		b_parallelUnlimited.setLayoutData(gd);
		((GridData) b_parallelUnlimited.getLayoutData()).horizontalIndent = 15;
		b_parallelUnlimited.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				updateParallelBlock();
			}
		});
		
		Dialog.applyDialogFont(groupCDialect);
		return pageArea;
	}
	
	/**
	 * Search C Dialect ID from the name
	 * 
	 * @param idOption
	 * @param idCDialect
	 * @return the ID, or an empty string if not found
	 */
	private String getIndexCDialect(final String idOption, String idCDialect) {
		String ret="";
		// Only the extension configurations of the cross toolchain for the cross executable
		// project type are scanned, and each tool's options are tried in turn.
		IConfiguration[] configs= ManagedBuildManager.getExtensionConfigurations(ManagedBuildManager.getExtensionToolChain("fr.ac6.managedbuild.toolchain.gnu.cross.base"),ManagedBuildManager.getProjectType("fr.ac6.managedbuild.target.gnu.cross.exe"));
		for (IConfiguration config : configs) {
		    for (ITool tool : config.getTools()) {
		        for (IOption option : tool.getOptions()) {
					if (option.getBaseId().contains(idOption)) {
						try {
							// getEnumeratedId maps a display name to its enum ID. The break leaves
							// only the current tool's options loop, so later tools and
							// configurations can still overwrite ret; a BuildException is printed
							// and the scan goes on.
							ret=option.getEnumeratedId(idCDialect);
							break;
						} catch (BuildException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Search the default C Dialect ID of the option
	 * 
	 * @param idOption
	 * @return the ID, or an empty string if not found
	 */
	private static String getDefaultCDialect(final String idOption) {
		// This returns from the first matching ENUMERATED option, unlike getIndexCDialect, where
		// the last match wins. The selected enum is mapped to its name and then back to an ID.
		// When no enum has that name, the ID of the enum with an empty name is used instead. The
		// result may be null if neither lookup finds an ID.
		String ret="";
		IConfiguration[] configs= ManagedBuildManager.getExtensionConfigurations(ManagedBuildManager.getExtensionToolChain("fr.ac6.managedbuild.toolchain.gnu.cross.base"),ManagedBuildManager.getProjectType("fr.ac6.managedbuild.target.gnu.cross.exe"));
		for (IConfiguration config : configs) {
		    for (ITool tool : config.getTools()) {
		        for (IOption option : tool.getOptions()) {
					if (option.getBaseId().contains(idOption)) {
						try {
							int valueType = option.getValueType();
					        // A matching option that is not enumerated is skipped, and the search
					        // moves on to the next option.
					        if (valueType != IOption.ENUMERATED)
					          continue;
							String value = option.getSelectedEnum();
					        
					        String name = option.getEnumName(value);
					        value = option.getEnumeratedId(name);
					        if (value == null) {
					        	value = option.getEnumeratedId("");
					        }
					        return value;
						} catch (BuildException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Search C Dialect name from the ID
	 * 
	 * @param idOption
	 * @param idCDialect
	 * @return the name, or an empty string if not found
	 */
	private static String getValueCDialect(final String idOption, final String idCDialect) {
		// Reverse lookup: returns the first applicable name whose enum ID equals idCDialect
		// ignoring case. A null idCDialect matches nothing, since equalsIgnoreCase(null) is false,
		// so "" comes back.
		String ret="";
		IConfiguration[] configs= ManagedBuildManager.getExtensionConfigurations(ManagedBuildManager.getExtensionToolChain("fr.ac6.managedbuild.toolchain.gnu.cross.base"),ManagedBuildManager.getProjectType("fr.ac6.managedbuild.target.gnu.cross.exe"));
		for (IConfiguration config : configs) {
		    for (ITool tool : config.getTools()) {
		        for (IOption option : tool.getOptions()) {
					if (option.getBaseId().contains(idOption)) {
						for(String item : option.getApplicableValues()) {
							try {
								if (option.getEnumeratedId(item).equalsIgnoreCase(idCDialect)) {
									return item;
								}
							} catch (BuildException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Returns the applicable value names of the last option whose base ID contains idOption, or
	 * null when none does, and records each match in cdialectOption along the way.
	 */
	String [] getOption( String idOption){
		String [] values = null;
		IConfiguration[] configs= ManagedBuildManager.getExtensionConfigurations(ManagedBuildManager.getExtensionToolChain("fr.ac6.managedbuild.toolchain.gnu.cross.base"),ManagedBuildManager.getProjectType("fr.ac6.managedbuild.target.gnu.cross.exe"));
		for (IConfiguration config : configs) {
		    for (ITool tool : config.getTools()) {
		        for (IOption option : tool.getOptions()) {
					if (option.getBaseId().contains(idOption)) {
						cdialectOption = option;
						values = option.getApplicableValues();
					}
				}
			}
		}
		return values;
	}
	
	/**
	 * Get the C Dialect names from the preference.
	 * 
	 * @return A {@link String} containing the name of C Dialect.
	 */
	public static String getCDialectPref() {
		// getString falls back to the default registered by initDefaults when the user has never
		// saved a value.
		return MCUIdePlugin.getDefault().getPreferenceStore().getString(PREF_USER_CDIALECT_COMPILER_OPTION);
	}
	
		
	// Number of jobs used for the optimal -j setting
	public static int getOptimalParallelJobNum() {
		// Example: eight cores give 7 on macOS and 8 elsewhere, while one core stays 1 because of
		// the cores > 1 test.
		int cores = Runtime.getRuntime().availableProcessors();
		if (cores > 1 && Platform.getOS().equals(Platform.OS_MACOSX)) {
			// keep one core free on macOS
			cores = cores - 1;
		}
		return cores;
	}
	
	// Updating parallel block after clicking
	private void updateParallelBlock() {
		// Called from the checkbox and from each radio's listener. It reads the current widget
		// states rather than the event, so it behaves the same whichever widget fired.
		boolean isParallelSelected = b_parallel.getSelection();
		/* Set the enable/disable state of all the widgets depending on the parallel selection. */
		b_parallelOptimal.setEnabled(isParallelSelected);
		b_parallelSpecific.setEnabled(isParallelSelected);
		b_parallelUnlimited.setEnabled(isParallelSelected);

		/* Keep the job options mutually exclusive. */
		if (isParallelSelected) {
			// The modes are checked in this fixed order, so if several are still set, the later
			// checks clear the earlier ones. The spinner is reset to the optimal count, except while
			// the specific mode was already on, so a number typed there is kept.
			if (b_parallelOptimal.getSelection()) {
				b_parallelSpecific.setSelection(false);
				b_parallelUnlimited.setSelection(false);
				s_parallelNumber.setEnabled(false);
				s_parallelNumber.setSelection(getOptimalParallelJobNum());
			}
			if (b_parallelSpecific.getSelection()) {
				b_parallelOptimal.setSelection(false);
				b_parallelUnlimited.setSelection(false);
				// A disabled spinner means the mode was optimal or unlimited just before, so it
				// gets a fresh count; an enabled one keeps what the user typed.
				if (!s_parallelNumber.getEnabled()) {
					s_parallelNumber.setSelection(getOptimalParallelJobNum());
				}
				s_parallelNumber.setEnabled(true);
			}
			if (b_parallelUnlimited.getSelection()) {
				b_parallelOptimal.setSelection(false);
				b_parallelSpecific.setSelection(false);
				s_parallelNumber.setEnabled(false);
				s_parallelNumber.setSelection(getOptimalParallelJobNum());
			}
		}else {
			// With parallel build off the page shows the same state that performOk writes for that
			// case: optimal on, the others off and the spinner at the optimal count.
			b_parallelOptimal.setSelection(true);
			b_parallelSpecific.setSelection(false);
			b_parallelUnlimited.setSelection(false);
			s_parallelNumber.setEnabled(false);
			s_parallelNumber.setSelection(getOptimalParallelJobNum());
		}	
	}

	/**
	 * The dialect defaults are the names of the selected enums of the toolchain's options. The job-count
	 * default follows the machine it runs on. The prefs argument is not used, since every default
	 * goes into the plugin's own store.
	 */
	public static void initDefaults(IPreferenceStore prefs) {
		// The dialect default is the toolchain's selected enum ID turned into its display name,
		// the same form the combos list and performOk stores.
		String s = getValueCDialect("gnu.c.compiler.option.dialect.std", getDefaultCDialect("gnu.c.compiler.option.dialect.std"));
		MCUIdePlugin.getDefault().getPreferenceStore().setDefault(PREF_USER_CDIALECT_COMPILER_OPTION, s);
		s = getValueCDialect("gnu.cpp.compiler.option.dialect.std", getDefaultCDialect("gnu.cpp.compiler.option.dialect.std"));
		MCUIdePlugin.getDefault().getPreferenceStore().setDefault(PREF_USER_CPPDIALECT_FOR_CPPProject_COMPILER_OPTION, s);
		// Flags are registered as strings, the form createContents compares with "true".
		MCUIdePlugin.getDefault().getPreferenceStore().setDefault(PREF_USER_PARALLEL_BUILD_ENABLE, "false");
		MCUIdePlugin.getDefault().getPreferenceStore().setDefault(PREF_USER_PARALLEL_BUILD_OPTIMAL_ENABLE, "true");
		MCUIdePlugin.getDefault().getPreferenceStore().setDefault(PREF_USER_PARALLEL_BUILD_NB_JOBS_ENABLE, "false");
		// The job count is registered as decimal text, for example "7" on an eight-core macOS
		// host.
		MCUIdePlugin.getDefault().getPreferenceStore().setDefault(PREF_USER_PARALLEL_BUILD_NB_JOBS, String.valueOf(getOptimalParallelJobNum()));
		MCUIdePlugin.getDefault().getPreferenceStore().setDefault(PREF_USER_PARALLEL_BUILD_UNLIMITEDENABLE, "false");
	}
	
	@Override
	public boolean performOk() {
		/* store the selections into the preference store */
		MCUIdePlugin.getDefault().getPreferenceStore().setValue(PREF_USER_CDIALECT_COMPILER_OPTION, sCDialectToRegister);
		// Both dialect values come from the static pending fields rather than from the combos.
		MCUIdePlugin.getDefault().getPreferenceStore().setValue(PREF_USER_CPPDIALECT_FOR_CPPProject_COMPILER_OPTION, sCPPDialectForCPPProjectToRegister);
		// While parallel build is on, the sub-options are copied from the widgets. Otherwise fixed
		// values matching initDefaults are written, so a later createContents finds optimal mode
		// and the optimal count.
		MCUIdePlugin.getDefault().getPreferenceStore().setValue(PREF_USER_PARALLEL_BUILD_ENABLE, b_parallel.getSelection());
		if (b_parallel.getSelection()) {
			MCUIdePlugin.getDefault().getPreferenceStore().setValue(PREF_USER_PARALLEL_BUILD_OPTIMAL_ENABLE, b_parallelOptimal.getSelection());
			MCUIdePlugin.getDefault().getPreferenceStore().setValue(PREF_USER_PARALLEL_BUILD_NB_JOBS_ENABLE, b_parallelSpecific.getSelection());
			// The count is stored as a number, and createContents reads it back with getString and
			// Integer.parseInt.
			MCUIdePlugin.getDefault().getPreferenceStore().setValue(PREF_USER_PARALLEL_BUILD_NB_JOBS, s_parallelNumber.getSelection());
			MCUIdePlugin.getDefault().getPreferenceStore().setValue(PREF_USER_PARALLEL_BUILD_UNLIMITEDENABLE, b_parallelUnlimited.getSelection());
		}else {
			MCUIdePlugin.getDefault().getPreferenceStore().setValue(PREF_USER_PARALLEL_BUILD_OPTIMAL_ENABLE, "true");
			MCUIdePlugin.getDefault().getPreferenceStore().setValue(PREF_USER_PARALLEL_BUILD_NB_JOBS_ENABLE, "false");
			MCUIdePlugin.getDefault().getPreferenceStore().setValue(PREF_USER_PARALLEL_BUILD_NB_JOBS, String.valueOf(getOptimalParallelJobNum()));
			MCUIdePlugin.getDefault().getPreferenceStore().setValue(PREF_USER_PARALLEL_BUILD_UNLIMITEDENABLE, "false");
		}
		// PreferencePage.performOk returns true, which lets the dialog accept the page.
		return super.performOk();
	}

	/**
	 * Set default values into C Dialect Combo and the parallel build options.
	 */
	@Override
	protected void performDefaults() {
		// Only the widgets and the pending dialect fields are reset; the user's stored values
		// change only when performOk runs afterwards.
		sCDialectToRegister = getValueCDialect("gnu.c.compiler.option.dialect.std", getDefaultCDialect("gnu.c.compiler.option.dialect.std"));
		// When no entry matches the default name, the combo keeps its previous selection while the
		// pending field already holds the default.
		if((listOptionC != null) && (listOptionC.length>0)){
			String dft = sCDialectToRegister;
			for(int i = 0; i<listOptionC.length; i++){
				if(listOptionC[i].equalsIgnoreCase(dft)){
					cDialectCombo.select(i);
				}
			}
		}
		sCPPDialectForCPPProjectToRegister = getValueCDialect("gnu.cpp.compiler.option.dialect.std", getDefaultCDialect("gnu.cpp.compiler.option.dialect.std"));
		if((listOptionCpp != null) && (listOptionCpp.length>0)){
			String dft = sCPPDialectForCPPProjectToRegister;
			for(int i = 0; i<listOptionCpp.length; i++){
				if(listOptionCpp[i].equalsIgnoreCase(dft)){
					cppDialectForCPPProjectCombo.select(i);
				}
			}
		}
		// setDefault registers the defaults again; it does not replace any value the user has
		// saved.
		MCUIdePlugin.getDefault().getPreferenceStore().setDefault(PREF_USER_PARALLEL_BUILD_ENABLE, "false");
		b_parallel.setSelection(false);
		MCUIdePlugin.getDefault().getPreferenceStore().setDefault(PREF_USER_PARALLEL_BUILD_OPTIMAL_ENABLE, "true");
		b_parallelOptimal.setSelection(true);
		// The radios and the spinner are disabled here directly, matching the checkbox-off state
		// that updateParallelBlock would produce.
		b_parallelOptimal.setEnabled(false);
		MCUIdePlugin.getDefault().getPreferenceStore().setDefault(PREF_USER_PARALLEL_BUILD_NB_JOBS_ENABLE, "false");
		b_parallelSpecific.setSelection(false);
		b_parallelSpecific.setEnabled(false);
		MCUIdePlugin.getDefault().getPreferenceStore().setDefault(PREF_USER_PARALLEL_BUILD_NB_JOBS, String.valueOf(getOptimalParallelJobNum()));
		// The spinner is reset to cpuNumber clamped into its range, which on macOS can be one more
		// than the optimal count written to the store default.
		s_parallelNumber.setValues(cpuNumber, SPINNER_MIN_VALUE, SPINNER_MAX_VALUE, 0, 1, 10);
		s_parallelNumber.setEnabled(false);
		MCUIdePlugin.getDefault().getPreferenceStore().setDefault(PREF_USER_PARALLEL_BUILD_UNLIMITEDENABLE, "false");
		b_parallelUnlimited.setSelection(false);
		b_parallelUnlimited.setEnabled(false);
	}
	
}
