package fr.ac6.mcu.ide.ui.dialogs.targetdefinition;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.ui.UiMessages;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Text field holding a regular expression that filters mcus by name, with an error line shown
 * while the expression is invalid.
 */
public abstract class McuFilterControlAbstract extends Composite {

    // -- Composite elements

    private Composite parent;
    private Composite filterComposite;

    // -- -- Regular Expretion text field

    private static final String DEFAULT_REGEXP = ".*";
    private Text regExpText;
    /**
     * Always holds a pattern that compiles: either the typed text or the match-all default.
     */
    private String runningRegex = DEFAULT_REGEXP;

    // -- -- Invalid Regular Expretion message

    private Composite invalidMessageComposite;
    private GridData invalidMessageGridData;

    /**
     * Constructor
     */
    public McuFilterControlAbstract(Composite parent) {
        super(parent, SWT.NONE);

        // Create controls
        createMcuFilterControl(this);
    }

    /**
     * Create filter composant
     * 
     * @param composite
     */
    private void createMcuFilterControl(Composite composite) {

        // -- Filer Composite
        this.filterComposite = new Composite(composite, SWT.NONE);
        this.filterComposite.setLayout(new GridLayout(2, false));
        this.filterComposite.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

        // -- -- Invalid Regular Expretion message

        this.invalidMessageComposite = new Composite(this.filterComposite, SWT.NONE);
        this.invalidMessageComposite.setLayout(new GridLayout(2, false));
        this.invalidMessageGridData = new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1);
        this.invalidMessageComposite.setLayoutData(this.invalidMessageGridData);

        Label invalidRegExpErrorIcon = new Label(this.invalidMessageComposite, SWT.NONE);
        invalidRegExpErrorIcon.setImage(MCUIdePlugin.getImage("icons/error_icon.png"));
        Label invalidRegExpLabel = new Label(this.invalidMessageComposite, SWT.NONE);
        invalidRegExpLabel.setText(UiMessages.TargetSelection_Composite_McuRegExp_Invalid_Text);
        invalidRegExpLabel.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_RED));

        // -- -- Regular Expretion text field

        Label regExpLabel = new Label(this.filterComposite, SWT.NONE);
        regExpLabel.setText(UiMessages.TargetSelection_Composite_McuRegExp_Label);
        regExpLabel.setLayoutData(new GridData());

        this.regExpText = new Text(this.filterComposite, SWT.BORDER);
        this.regExpText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
        this.regExpText.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                // Validation runs before the callback so subclasses filter with an up-to-date
                // runningRegex.
                checkRegex();
                doOnMcuFilterUpdate();
            }
        });
    }

    /**
     * Update this control looking for valid regular expression in junction with
     * the correlative graphical elements
     * 
     * @param isValid
     */
    private void udpdateRegExpValidityMessage(boolean isValid) {

        this.invalidMessageComposite.setVisible(!isValid);

        // Excluding the hidden message from the grid layout removes its space, not only its
        // visibility; relayout of both levels is needed for the size change.
        this.invalidMessageGridData.exclude = isValid;

        this.filterComposite.layout(true);
        this.filterComposite.getParent().layout(true);
    }

    /**
     * This method uses pattern compile and trap to check full regex validity
     * and updates running value
     */
    private void checkRegex() {
        try {
            this.runningRegex = this.regExpText.getText();
            Pattern.compile(this.runningRegex);
            udpdateRegExpValidityMessage(true);
        } catch (PatternSyntaxException e) {
            // An invalid expression falls back to ".*", so filtering then keeps every mcu instead
            // of none.
            this.runningRegex = DEFAULT_REGEXP;
            udpdateRegExpValidityMessage(false);
        }
    }

    /**
     * Method do initialize this component
     */
    protected void initialize() {
        // Initiate with default regexp
        this.regExpText.setText(DEFAULT_REGEXP);
    }

    /**
     * Filter the McuSet according to set filter
     * 
     * @param mcuSet
     * @return the filtered mcu set, empty if none
     */
    protected Set<Mcu> getFilteredMcuSet(Set<Mcu> mcuSet) {
        Set<Mcu> filteredMcuSet = new HashSet<Mcu>();

        if (mcuSet != null) {

            // Revalidates from the current text before filtering, so a stale value is never used.
            checkRegex();

            // Matching is case-insensitive and on the whole name; "stm32f4" does not match
            // "STM32F407" but "stm32f4.*" does.
            Pattern pattern = Pattern.compile(this.runningRegex, Pattern.CASE_INSENSITIVE);

            for (Iterator<Mcu> iterator = mcuSet.iterator(); iterator.hasNext();) {
                final Mcu mcu = iterator.next();
                final Matcher matcher = pattern.matcher(mcu.getName());

                if (matcher.matches()) {
                    filteredMcuSet.add(mcu);
                }
            }

        }

        // A null input gives an empty set, never null.
        return filteredMcuSet;
    }

    /**
     * Should be implemented for calling correlated concrete method to manage
     * Mcu filter update
     */
    protected abstract void doOnMcuFilterUpdate();

}
